/*
 * Exercises the parts that talk to the maker's stub server and to the network-check host.
 * PcLicensing reads a manifest that points at the stub, and PcUpdater fetches manifests and
 * compares versions. NetworkDiagnostics and SpeedProbe are aimed at a host chosen through the
 * rv.netHost property, and VpnStatus classifies adapters by name. Stubs.with sets a system
 * property only while one job runs, so each block sees its own manifest address or host.
 */
package es.dorrabex.player;

import static es.dorrabex.player.Stubs.with;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The maker's server and the internet checks, through the maker stand-in. */
class ServicesTest {
    /**
     * JUnit gives each test a fresh folder, so every DataStore here starts empty.
     */
    @TempDir Path tmp;

    /**
     * refresh(true) reads the manifest at rv.manifest and stores the maker address as lic_api. The
     * server hands out no trial token, so the state is the local trial.
     */
    @Test void licensingAgainstTheMakerIsRefusedAndFallsBackToTheLocalTrial() throws Exception {
        String maker = Stubs.maker();
        with("rv.manifest", maker + "/manifest.json", () -> {
            DataStore store = new DataStore(tmp.toFile());
            PcLicensing lic = new PcLicensing(store);
            lic.refresh(true);
            assertTrue(store.flag("lic_enabled", false));
            assertEquals(maker, store.text("lic_api", ""));
            assertEquals("", store.text("lic_trial", ""), "no trial token from a refusing server");
            assertEquals(LicenseCore.Kind.TRIAL, lic.state().kind);

            // The server refuses the key, so no license is stored. info() still brings the maker's
            // price, which must match stubs/maker-info.json, and a pay link on the maker's
            // address.
            lic.activate("K7M2-Q9XP");
            assertEquals("", store.text("lic_license", ""));
            assertEquals(new JSONObject(Files.readString(Path.of("stubs/maker-info.json"))).getString("priceYear"),
                    lic.info().getString("priceYear"));
            assertTrue(lic.info().getString("payUrl").startsWith(maker));

            // Moving the local trial start eight days into the past makes the next forced refresh
            // report content as not allowed.
            store.put("lic_local_start", System.currentTimeMillis() - 8 * LicenseCore.DAY);
            lic.refresh(true);
            assertFalse(lic.state().allowed(), "content is blocked once the local trial is over");
            // The store writes on its own thread, so this waits for those writes before the
            // temporary folder is removed.
            store.flush();
        });
    }

    @Test void noManifestAddressOrNoManifestIsAnError() throws Exception {
        String maker = Stubs.maker();
        // A null value clears the property, so fetchManifest has no address at all. The second
        // call points at a file the server lacks.
        with("rv.manifest", null, () -> assertThrows(Exception.class, PcUpdater::fetchManifest));
        with("rv.manifest", maker + "/nothing.json", () -> assertThrows(Exception.class, PcUpdater::fetchManifest));
    }

    @Test void versionComparison() {
        // Parts compare as numbers, so 10 beats 9 although "10" sorts before "9" as text.
        assertTrue(PcUpdater.newer("3.10.0", "3.9.9"));
        // An extra fourth part makes a version newer.
        assertTrue(PcUpdater.newer("3.5.1.1", "3.5.1"));
        assertFalse(PcUpdater.newer("3.5.1", "3.5.1"));
        // A missing trailing part is not newer than an explicit zero.
        assertFalse(PcUpdater.newer("3.5", "3.5.0"));
        assertFalse(PcUpdater.newer("3.4.12", "3.5.1"));
        // The leading "v" does not stop the comparison.
        assertTrue(PcUpdater.newer("v3.6", "3.5.1"));
    }

    @Test void onlineCheckProviderProbeAndSpeedTestGoToNetHost() throws Exception {
        String maker = Stubs.maker();
        int closed;
        // The port is taken and released at once, so nothing listens on it during the second
        // block.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        // rv.netHost takes host and port without the scheme.
        with("rv.netHost", maker.substring("http://".length()), () -> {
            NetworkDiagnostics.Result r = NetworkDiagnostics.inspect(maker + "/api/info", true);
            assertTrue(r.validated, "online through the stand-in");
            assertEquals(200, r.status);
            assertEquals("Conexión y proveedor disponibles", r.verdict());
            SpeedProbe.Result speed = SpeedProbe.run();
            // The speed test reads exactly SpeedProbe.MAX_BYTES from the host and must report a
            // positive rate.
            assertEquals(SpeedProbe.MAX_BYTES, speed.bytes);
            assertTrue(speed.mbps > 0);
        });
        // With the check host unreachable, the online check is not validated and the speed test
        // throws.
        with("rv.netHost", "127.0.0.1:" + closed, () -> {
            assertFalse(NetworkDiagnostics.inspect(null, false).validated);
            assertThrows(Exception.class, SpeedProbe::run);
        });
    }

    @Test void vpnRules() {
        assertTrue(VpnStatus.looksVpn("tun0", null), "by the name");
        assertTrue(VpnStatus.looksVpn("eth7", "TAP-Windows Adapter V9"), "by the description");
        assertFalse(VpnStatus.looksVpn("wlan0", "Intel(R) Wi-Fi 6 AX201 160MHz"));
        // A virtual adapter's description alone does not count as a VPN.
        assertFalse(VpnStatus.looksVpn("eth3", "VirtualBox Host-Only Ethernet Adapter"), "a virtual adapter is no tunnel");
        assertFalse(VpnStatus.looksVpn("eth0", null));
        assertEquals("VPN sin configurar", VpnStatus.label("unknown", false));
    }
}
