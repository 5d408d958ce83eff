/*
 * Tests the data folder's files: DataStore with the Vault beneath it, the backup codec, and the
 * parental PIN. Each test works in a JUnit temporary folder, and a second DataStore opened on that
 * folder plays the restart, so the asserts check what was written to disk. The text helper decodes
 * files as ISO-8859-1 so that each byte becomes one char and contains() can search raw encrypted
 * bytes for plain fragments.
 */
package es.dorrabex.player;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VaultTest {
    @TempDir Path tmp;

    /**
     * One xtream profile, id p1, whose password serves as the marker searched for in raw files;
     * WindowJobsTest reuses it.
     */
    static JSONArray profiles() {
        return new JSONArray().put(new JSONObject().put("id", "p1").put("type", "xtream").put("name", "Salón")
                .put("server", "http://127.0.0.1:1").put("username", "ana").put("password", "clave-secreta"));
    }

    /**
     * ISO-8859-1 maps each of the 256 byte values to one char, so the decode never fails or drops
     * bytes.
     */
    static String text(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1); }

    @Test void storeKeepsItsDataEncryptedAcrossARestart() throws Exception {
        File dir = tmp.toFile();
        DataStore a = new DataStore(dir);
        a.saveProfiles(profiles());
        a.put(DataStore.VOLUME, 42);
        a.saveSecret("sessions", "{\"p1\":{\"at\":5}}");
        a.mergeFavorites(new JSONObject().put("fav-1", new JSONObject().put("owner", "p1").put("name", "Canal Uno")));
        a.flush();

        DataStore b = new DataStore(dir);
        // A null warning means every file was read back without trouble.
        assertNull(b.takeLoadWarning());
        assertEquals("clave-secreta", b.profile("p1").getString("password"));
        assertEquals(42, b.number(DataStore.VOLUME, 0));
        assertEquals(5, b.session("p1").getInt("at"));
        assertTrue(b.favoritesJson().has("fav-1"));

        // settings.json must still parse as plain JSON, while none of the .bin files may hold the
        // password, the favorite's name or the session key in readable form.
        assertEquals(42, new JSONObject(text(new File(dir, "settings.json"))).getInt(DataStore.VOLUME), "settings.json stays plain");
        for (String name : new String[] {"profiles.bin", "sessions.bin", "favorites.bin"}) {
            String raw = text(new File(dir, name));
            assertFalse(raw.contains("clave-secreta") || raw.contains("Canal Uno") || raw.contains("\"at\""), name + " is encrypted");
        }
    }

    @Test void aDamagedFileIsSetAsideWithAWarning() throws Exception {
        File dir = tmp.toFile();
        new DataStore(dir).saveProfiles(profiles());
        // Two kinds of damage: favorites.bin is replaced by plain JSON, and profiles.bin keeps its
        // bytes except that the low bit of the last one is flipped; the test expects both files to
        // fail to read.
        Files.writeString(new File(dir, "favorites.bin").toPath(), "{\"no\":\"cifrado\"}");
        byte[] p = Files.readAllBytes(new File(dir, "profiles.bin").toPath());
        p[p.length - 1] ^= 1;
        Files.write(new File(dir, "profiles.bin").toPath(), p);

        DataStore s = new DataStore(dir);
        // takeLoadWarning is called twice and yields a different warning each time: first the one
        // naming favorites.bin, then the profiles message.
        assertTrue(s.takeLoadWarning().contains("favorites.bin"));
        assertEquals(0, s.profiles().length());
        assertTrue(s.takeLoadWarning().startsWith("No se pudieron leer los perfiles guardados"));
        String[] names = dir.list();
        // Both damaged files are renamed with .ilegible- and digits rather than deleted, so
        // exactly two such names are found.
        assertEquals(2, java.util.Arrays.stream(names).filter(n -> n.matches("(profiles|favorites)\\.bin\\.ilegible-\\d+")).count());
        s.saveProfiles(profiles());
        // After the damaged file has been set aside, the next save writes a fresh profiles.bin
        // that a new store reads as one profile.
        assertEquals(1, new DataStore(dir).profiles().length(), "the next save starts clean");
    }

    @Test void vaultRoundTripAndUnreadableFiles() throws Exception {
        File dir = tmp.resolve("a").toFile(), other = tmp.resolve("b").toFile();
        dir.mkdirs(); other.mkdirs();
        Vault v = new Vault(dir);
        File f = new File(dir, "x.bin");
        // A file that does not exist reads as null, not as an error.
        assertNull(v.readText(f));
        v.writeText(f, "primera");
        v.writeText(f, "ñandú € fin");
        // The second write replaces the first, and text with non-ASCII characters survives a new
        // Vault on the same folder.
        assertEquals("ñandú € fin", new Vault(dir).readText(f), "the key is kept in the data folder");
        // No .tmp file may be left behind after the writes.
        assertEquals(0, dir.list((d, n) -> n.endsWith(".tmp")).length);

        byte[] sealed = Files.readAllBytes(f.toPath());
        File moved = new File(other, "x.bin");
        Files.write(moved.toPath(), sealed);
        // The same sealed bytes must fail under another folder's Vault, whose key differs.
        assertThrows(Exception.class, () -> new Vault(other).readText(moved), "another folder's key");
        // An empty file, a plain JSON array and a sealed file cut to 20 bytes must each throw
        // instead of returning text.
        for (byte[] bad : new byte[][] {new byte[0], "[1,2]".getBytes(), java.util.Arrays.copyOf(sealed, 20)}) {
            Files.write(moved.toPath(), bad);
            assertThrows(Exception.class, () -> v.readText(moved));
        }

        // A five-byte vault.key counts as damaged: the new Vault renames it with .ilegible-, and
        // files sealed under the old key no longer open.
        Files.write(new File(dir, "vault.key").toPath(), new byte[5]);
        Vault fresh = new Vault(dir);
        assertThrows(Exception.class, () -> fresh.readText(f), "files of a damaged key become unreadable");
        assertEquals(1, dir.list((d, n) -> n.startsWith("vault.key.ilegible-")).length, "the damaged key is set aside");
    }

    @Test void backupFileRoundTrip() throws Exception {
        DataStore a = new DataStore(tmp.resolve("a").toFile());
        a.saveProfiles(profiles());
        a.put(DataStore.ZAP, false);
        a.put("lic_code", "K7M2Q9XP");
        a.mergeFavorites(new JSONObject().put("fav-1", new JSONObject().put("owner", "p1")));
        File file = tmp.resolve("ramiro-vision.rvb").toFile();
        Files.write(file.toPath(), BackupCodec.encrypt(BackupManager.collect(a), "secreto1", 10_000));

        DataStore b = new DataStore(tmp.resolve("b").toFile());
        BackupManager.Summary sum = BackupManager.restore(b, BackupCodec.decrypt(Files.readAllBytes(file.toPath()), "secreto1"));
        // The summary counts what was restored: one profile and one favorite.
        assertEquals(1, sum.profiles);
        assertEquals(1, sum.favorites);
        assertEquals("clave-secreta", b.profile("p1").getString("password"));
        assertTrue(b.favoritesJson().has("fav-1"));
        // The stored false must come through, since b falls back to true when the flag is absent.
        assertFalse(b.flag(DataStore.ZAP, true));
        // lic_code is not carried over, so b returns the default empty string.
        assertEquals("", b.text("lic_code", ""), "licence keys never travel");
        a.flush();
        b.flush();
    }

    @Test void parentalPinBlocksAfterFiveWrongPinsAndIsKept() throws Exception {
        DataStore s = new DataStore(tmp.toFile());
        // Parental is reloaded after the store it should read is opened, again after the reopen,
        // and finally in the finally block.
        Parental.reload();
        try {
            Parental.setPin("2468");
            // Four wrong PINs leave no block; the fifth blocks for more than 50 seconds.
            for (int i = 0; i < 4; i++) assertFalse(Parental.check("1111"));
            assertEquals(0, Parental.blockedSeconds());
            assertFalse(Parental.check("1111"));
            assertTrue(Parental.blockedSeconds() > 50);
            assertFalse(Parental.check("2468"), "blocked even for the right PIN");
            s.flush();

            // After the reopen and reload, the PIN is still set and the right one is accepted
            // again, and the raw parental.bin does not show the pin_hash key.
            new DataStore(tmp.toFile());
            Parental.reload();
            assertTrue(Parental.hasPin());
            assertTrue(Parental.check("2468"));
            assertFalse(text(new File(tmp.toFile(), "parental.bin")).contains("pin_hash"));
        } finally {
            Parental.reload();   // no PIN of this test is left for the next class
        }
    }
}
