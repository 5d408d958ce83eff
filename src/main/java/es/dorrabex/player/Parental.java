package es.dorrabex.player;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Control parental: PIN (guardado hasheado con sal), bloqueo por carpeta + detección
 *  automática de adultos por nombre, y protección de Ajustes. Sin PIN guardado nada se
 *  bloquea. */
final class Parental {
    private static final String KEY = "parental";
    private static final long UNLOCK_TTL = 15L * 60 * 1000;
    private static final String[] ADULT = {"xxx", "adult", "adulto", "adultos", "+18", "18+",
            "porn", "porno", "erotic", "erotico", "playboy", "hustler", "for adults", "x rated"};

    private Parental() {}

    private static JSONObject data;
    private static long unlockedUntil;
    /**
     * Loaded on first use. A missing store, missing value or bad JSON gives an empty object, which
     * means no PIN, so nothing is locked.
     */
    private static synchronized JSONObject data() {
        if (data == null) {
            DataStore store = DataStore.shared;
            String raw = store == null ? null : store.secret(KEY);
            try {
                data = raw == null ? new JSONObject() : new JSONObject(raw);
            } catch (Exception e) {
                data = new JSONObject();
            }
        }
        return data;
    }

    private static synchronized void save() {
        DataStore store = DataStore.shared;
        if (store == null) return;
        // Serialised under the lock and saved off-thread from the snapshot, so later changes can't
        // show up in a half-written save. Save errors are dropped.
        final String snapshot = data().toString();
        store.submit(() -> {
            try { store.saveSecret(KEY, snapshot); } catch (Exception ignored) {}
        });
    }

    /** Nueva sesión: datos recargados y contadores a cero. */
    static synchronized void reload() {
        // Only memory is cleared; the next data() call reads the store again.
        data = null;
        unlockedUntil = 0;
        failures = 0;
        blockedUntil = 0;
    }

    static boolean hasPin() { return !data().optString("pin_hash", "").isEmpty(); }

    static synchronized void setPin(String pin) {
        byte[] salt = new byte[16];
        // A fresh random salt on every change, so the same PIN stores a different hash each time.
        new SecureRandom().nextBytes(salt);
        String s = hex(salt);
        data().put("pin_salt", s).put("pin_hash", hash(s, pin));
        save();
        // Whoever just set the PIN starts with an unlocked session.
        unlock();
    }

    static synchronized void removePin() {
        data().remove("pin_hash");
        data().remove("pin_salt");
        save();
        unlockedUntil = 0;
    }

    /** PIN válido: 4–6 dígitos. */
    static boolean validPinFormat(String pin) { return pin != null && pin.matches("\\d{4,6}"); }

    // Anti fuerza bruta: 5 fallos seguidos bloquean el desbloqueo 60 s (en memoria).
    private static int failures;
    private static long blockedUntil;

    static synchronized boolean check(String pin) {
        // While blocked, even the right PIN fails and does not reset the counter.
        if (System.currentTimeMillis() < blockedUntil) return false;
        JSONObject o = data();
        // With no PIN saved the hash of the input never equals the empty default, so check fails.
        boolean ok = hash(o.optString("pin_salt", ""), pin == null ? "" : pin)
                .equals(o.optString("pin_hash", ""));
        if (ok) {
            failures = 0;
            unlock();
        } else if (++failures >= 5) {
            failures = 0;
            blockedUntil = System.currentTimeMillis() + 60_000;
        }
        return ok;
    }

    /** Segundos restantes del bloqueo por intentos (0 si no hay). */
    static long blockedSeconds() {
        // Rounds up, so 1 ms left shows as 1 s; the max gives 0 once the block is over.
        return Math.max(0, (blockedUntil - System.currentTimeMillis() + 999) / 1000);
    }

    /** Desbloqueo de sesión: 15 min tras acertar el PIN. En memoria, no persistente. */
    static void unlock() { unlockedUntil = System.currentTimeMillis() + UNLOCK_TTL; }
    static void lockNow() { unlockedUntil = 0; }
    static boolean unlocked() { return System.currentTimeMillis() < unlockedUntil; }

    static boolean autoAdult() { return data().optBoolean("auto_adult", true); }
    static synchronized void setAutoAdult(boolean on) {
        data().put("auto_adult", on);
        save();
    }

    static boolean protectSettings() { return data().optBoolean("protect_settings", false); }
    static synchronized void setProtectSettings(boolean on) {
        data().put("protect_settings", on);
        save();
    }

    /** Clave estable de una carpeta del catálogo. */
    static String folderKey(String type, String kind, String name) {
        return type + "|" + kind + "|" + name;
    }

    static synchronized Set<String> lockedFolders() {
        Set<String> out = new HashSet<>();
        JSONArray arr = data().optJSONArray("folders");
        if (arr != null) for (int i = 0; i < arr.length(); i++) out.add(arr.optString(i));
        return out;
    }

    static synchronized void setFolderLocked(String key, boolean locked) {
        Set<String> set = lockedFolders();
        if (locked) set.add(key); else set.remove(key);
        // Stored as an array with no duplicates; order is not kept.
        data().put("folders", new JSONArray(set));
        save();
    }

    /** ¿El nombre parece de adultos? Normaliza (quita acentos), pone espacios en los bordes y
     *  exige borde no alfanumérico a cada lado del término; los términos con '+' basta con
     *  que aparezcan. */
    static boolean looksAdult(String name) {
        if (name == null) return false;
        String n = Normalizer.normalize(name, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        // The added spaces let a term at the very start or end still have a non-alphanumeric
        // border, e.g. "xxx tv" becomes " xxx tv ".
        n = " " + n + " ";
        for (String bad : ADULT) {
            // Terms with '+' have a non-alphanumeric end themselves, so a plain substring test is
            // used; "adult" inside "adulto" does not count.
            if (bad.startsWith("+") || bad.endsWith("+")) {
                if (n.contains(bad)) return true;
            } else if (n.matches("(?s).*[^a-z0-9]" + Pattern.quote(bad)
                    + "[^a-z0-9].*")) {
                return true;
            }
        }
        return false;
    }

    /** ¿Esta carpeta está bloqueada? Sin PIN guardado, nunca. */
    static boolean folderLocked(String type, String kind, String name, String categoryName) {
        if (!hasPin()) return false;
        if (lockedFolders().contains(folderKey(type, kind, name))) return true;
        return autoAdult() && looksAdult(categoryName);
    }

    /** ¿Esta entrada está bloqueada? (carpeta marcada, o nombre de adultos con auto-detección).
     *  Se recalcula cada vez; mientras la sesión está desbloqueada, nada se bloquea. */
    static boolean entryLocked(String type, Catalog.Entry e) {
        if (e == null || !hasPin() || unlocked()) return false;
        // The folder is the category or, when that is empty, the group; the group name is also
        // checked for adult words.
        String cat = (e.category == null || e.category.isEmpty()) ? e.group : e.category;
        return folderLocked(type, e.kind, cat, e.group) || (autoAdult() && looksAdult(e.name));
    }

    private static String hash(String salt, String pin) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] h = md.digest((salt + ":" + pin).getBytes(StandardCharsets.UTF_8));
            // 20,000 more rounds of SHA-256 over the previous digest make each PIN guess slower.
            for (int i = 0; i < 20000; i++) h = md.digest(h);
            return hex(h);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return sb.toString();
    }
}
