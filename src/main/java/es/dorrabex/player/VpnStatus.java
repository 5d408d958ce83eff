package es.dorrabex.player;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/** Estado de la VPN del equipo, leído de las interfaces de red locales. */
final class VpnStatus {
    private static final String[] NAMES = {"tun", "tap", "wg", "utun", "ppp", "ipsec", "tailscale", "nordlynx"};
    private static final String[] DISPLAYS = {"vpn", "wireguard", "wintun", "tap-windows", "tailscale"};

    private VpnStatus() {}

    /** Hay un túnel VPN levantado: el mismo criterio que NetworkDiagnostics.inspect. */
    static boolean active() {
        try {
            for (NetworkInterface ni : Net.interfaces()) {
                // Only interfaces that are up, not loopback, not virtual sub-interfaces, and named
                // like a tunnel are checked.
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual() || !looksVpn(ni.getName(), ni.getDisplayName())) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                    if (a instanceof Inet4Address && !a.isLinkLocalAddress()) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    static String label(String mode, boolean active) { return ProfileVpn.label(mode, active); }

    /** Adaptador de túnel o VPN por su nombre (tun0, wg0, ppp0…) o su descripción (WireGuard, TAP-Windows…). */
    static boolean looksVpn(String name, String displayName) {
        // A null name or description becomes "null", which matches no entry.
        String n = String.valueOf(name).toLowerCase(Locale.ROOT), d = String.valueOf(displayName).toLowerCase(Locale.ROOT);
        // Names match by prefix (tun0, wg0). Descriptions match anywhere in the text.
        for (String p : NAMES) if (n.startsWith(p)) return true;
        for (String p : DISPLAYS) if (d.contains(p)) return true;
        return false;
    }
}
