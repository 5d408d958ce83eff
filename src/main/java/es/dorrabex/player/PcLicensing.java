/*
 * Keeps the PC's licence state: a device code from a stable machine id, plus signed trial and
 * licence tokens and server time data kept in `DataStore`. `state` checks the stored tokens
 * against a clock adjusted by a saved server offset. `refresh` reads the manifest to turn checking
 * on and choose the API, renews the trial token at most every 12 hours, and rechecks the
 * activation code at most every 24 hours. `activate` trades a user code for a licence. Store
 * writes happen inside `synchronized (this)`, while network calls run outside the lock.
 */
package es.dorrabex.player;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Estado de licencia del PC: token de prueba y licencia firmados por el
 * servidor de activación. El manifiesto decide si la verificación está activa
 * y qué servidor se usa.
 */
final class PcLicensing {

    private final DataStore store;
    /**
     * Computed once in the constructor and sent in every request. A token is accepted only if its
     * `device` equals this value.
     */
    private final String device;

    private static final String ENABLED = "lic_enabled";     // bool (manifiesto)
    private static final String API = "lic_api";             // string
    private static final String TRIAL = "lic_trial";         // token
    private static final String LICENSE = "lic_license";     // token
    private static final String CODE = "lic_code";           // string
    private static final String LOCAL = "lic_local_start";   // long
    private static final String SEEN = "lic_last_seen";      // long
    private static final String CHECK = "lic_last_check";    // long
    /**
     * Holds server time minus local time in milliseconds, saved as text. Empty means no server
     * time has been seen yet.
     */
    private static final String OFFSET = "lic_offset";       // string: servidor-local (ms)
    private static final String TRIAL_AT = "lic_trial_at";   // long

    // Clave pública del servidor en X.509 SubjectPublicKeyInfo (Base64).
    private static final String PUB_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEqjrpOyVRhxMVCC3Qcos4iXds6guBX7ScIAY1U8Q1n6qqMjcRuxOjhzYQ/meLm2WvGaw9LPFABuVFGNCEUEgaVw==";

    /**
     * Until a manifest has turned it on, checking stays off.
     */
    static final boolean DEFAULT_ENABLED = false;

    PcLicensing(DataStore store) {
        this.store = store;
        String id = stableId(store);
        this.device = LicenseCore.deviceCode(id);
    }

    String device() { return device; }

    /**
     * The first configured call records the local start time, once. SEEN is moved forward at most
     * once a minute: with SEEN=100000, a now of 150000 leaves it unchanged, while 170000 updates
     * it.
     */
    synchronized LicenseCore.State state() {
        boolean configured = store.flag(ENABLED, DEFAULT_ENABLED);
        long now = now();
        if (configured && store.longValue(LOCAL, 0) == 0) store.put(LOCAL, now);
        if (now > store.longValue(SEEN, 0) + 60_000) store.put(SEEN, now);
        return LicenseCore.evaluate(configured, device,
                token(LICENSE), token(TRIAL),
                store.longValue(LOCAL, 0), now);
    }

    private long now() {
        // An empty offset is passed as 0 with the has-offset flag false, so a missing offset stays
        // distinct from a real offset of zero.
        String off = store.text(OFFSET, "");
        return LicenseCore.effectiveNow(System.currentTimeMillis(),
                off.isEmpty() ? 0 : Long.parseLong(off), !off.isEmpty(),
                store.longValue(SEEN, 0));
    }

    private LicenseCore.Token token(String key) {
        String raw = store.text(key, "");
        // An empty stored value gives null without parsing. `parse` can itself return null, as
        // `refresh` checks.
        return raw.isEmpty() ? null : LicenseCore.parse(raw, PUB_KEY);
    }

    String code() {
        String raw = store.text(CODE, "");
        // Eight stored characters are shown split, so "K7M2Q9XP" becomes "K7M2-Q9XP". Any other
        // length, including empty, is returned unchanged.
        return raw.length() == 8 ? raw.substring(0, 4) + "-" + raw.substring(4) : raw;
    }

    void refresh() { refresh(false); }

    /** forceTrial renueva el token de prueba y la comprobación del código
     *  aunque los anteriores aún sean recientes. */
    void refresh(boolean forceTrial) {
        // El manifiesto decide si la licencia está activa y qué servidor usar.
        try {
            // If fetching or parsing fails, the exception is swallowed and the previously stored
            // ENABLED and API stay in use.
            JSONObject manifest = new JSONObject(PcUpdater.fetchManifest());
            JSONObject lic = manifest.optJSONObject("licensing");
            // A missing "licensing" object or missing "enabled" key counts as disabled.
            boolean enabled = lic != null && lic.optBoolean("enabled", false);
            String api = lic == null ? "" : lic.optString("api", "").trim();
            synchronized (this) {
                store.put(ENABLED, enabled);
                if (api.startsWith("https://") || api.startsWith("http://127.0.0.1"))
                    store.put(API, api.replaceAll("/+$", ""));
            }
        } catch (Exception ignored) {}
        // The flag is read back from the store, so a failed manifest fetch falls back to the last
        // saved value.
        if (!store.flag(ENABLED, DEFAULT_ENABLED)) return;
        String api = store.text(API, "");
        if (api.isEmpty()) return;

        boolean hasTrial = token(TRIAL) != null;
        long now = System.currentTimeMillis();
        long trialAt = store.longValue(TRIAL_AT, 0);
        // Asks for a trial token if forced, if there is no token that parses, if the last one is
        // older than 12 hours (43,200,000 ms), or if the clock now reads earlier than the last
        // request.
        if (forceTrial || !hasTrial
                || now - trialAt > 12 * 3600_000L
                || now < trialAt) {
            try {
                JSONObject out = post(api + "/api/trial", new JSONObject()
                        .put("device", device).put("app", "pc 3.5.1"));
                // Server time is saved even when neither token in the reply parses.
                saveServerTime(out);
                synchronized (this) {
                    LicenseCore.Token t = LicenseCore.parse(out.optString("trial", ""), PUB_KEY);
                    // TRIAL_AT moves only on a successful parse, so a bad reply leads to a retry
                    // on the next refresh.
                    if (t != null) { store.put(TRIAL, out.optString("trial")); store.put(TRIAL_AT, now); }
                    t = LicenseCore.parse(out.optString("license", ""), PUB_KEY);
                    // The licence and its code are adopted only when the token is bound to this
                    // device.
                    if (t != null && device.equals(t.device)) {
                        store.put(LICENSE, t.raw); store.put(CODE, t.code);
                    }
                }
            } catch (Exception ignored) {}
        }

        String code = store.text(CODE, "");
        long last = store.longValue(CHECK, 0);
        // Skipped when no code is stored. Otherwise it runs when forced, after 24 hours, or when
        // the clock has gone back.
        if (!code.isEmpty() && (forceTrial || now - last > 24 * 3600_000L
                || now < last)) {
            try {
                JSONObject out = post(api + "/api/check", new JSONObject()
                        .put("device", device).put("code", code));
                // A reply without `ok` true and a `valid` field changes nothing, not even CHECK,
                // so the next refresh tries again.
                if (out.optBoolean("ok", false) && out.has("valid")) {
                    saveServerTime(out);
                    synchronized (this) {
                        if (out.optBoolean("valid")) {
                            LicenseCore.Token t = LicenseCore.parse(out.optString("license", ""), PUB_KEY);
                            if (t != null && device.equals(t.device)) store.put(LICENSE, t.raw);
                        } else {
                            // A code the server marks invalid clears both the licence and the
                            // code. After that `code()` gives an empty value, and later refreshes
                            // skip the check.
                            store.put(LICENSE, null); store.put(CODE, null);
                        }
                        store.put(CHECK, now);
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    /** Null si se activó; si no, el mensaje de error. */
    String activate(String raw) {
        String code = LicenseCore.normalizeCode(raw);
        if (code == null) return Tr.t("El código tiene 8 letras o números, por ejemplo K7M2-Q9XP");
        // The API comes only from an earlier `refresh`, so activation needs a manifest that was
        // read at least once.
        String api = store.text(API, "");
        if (api.isEmpty())
            return Tr.t("La activación aún no está disponible. Inténtalo más tarde.");
        try {
            JSONObject out = post(api + "/api/activate", new JSONObject().put("device", device).put("code", code));
            saveServerTime(out);
            // Because `read` also returns error bodies, the server's `error` text arrives here and
            // is passed through translation.
            if (!out.optBoolean("ok", false))
                return Tr.t(out.optString("error", Tr.t("No se pudo activar")));
            LicenseCore.Token t = LicenseCore.parse(out.optString("license", ""), PUB_KEY);
            if (t == null || !device.equals(t.device))
                return Tr.t("La respuesta del servidor no es válida");
            synchronized (this) {
                store.put(LICENSE, t.raw); store.put(CODE, t.code);
                // Stamping CHECK stops the next unforced refresh from rechecking a licence just
                // activated.
                store.put(CHECK, System.currentTimeMillis());
            }
            return null;
        } catch (Exception e) {
            return Tr.t("No se pudo conectar con el servidor de activación. Revisa tu conexión.");
        }
    }

    JSONObject info() {
        String api = store.text(API, "");
        // No API or any failure gives an empty object instead of an exception.
        if (api.isEmpty()) return new JSONObject();
        try { return new JSONObject(get(api + "/api/info")); }
        catch (Exception e) { return new JSONObject(); }
    }

    private synchronized void saveServerTime(JSONObject out) {
        long serverNow = out.optLong("now", 0);
        // A missing or non-positive `now` is ignored, so an older offset is kept.
        if (serverNow <= 0) return;
        // For example, a server time of 1,000,500 with a local time of 1,000,000 stores "500".
        store.put(OFFSET, String.valueOf(serverNow - System.currentTimeMillis()));
        store.put(SEEN, serverNow);
    }

    // ── Identificador de equipo estable: Windows MachineGuid, Linux machine-id ──

    static String stableId(DataStore store) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        try {
            // On Windows the machine id is read from the output of `reg query`. Every other OS
            // tries /etc/machine-id.
            if (os.contains("win")) {
                Process p = new ProcessBuilder("reg", "query",
                        "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
                        .redirectErrorStream(true).start();
                String out;
                try (InputStream in = p.getInputStream()) {
                    out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                // Needs at least 20 hex digits or dashes after REG_SZ. The value is lowercased so
                // the id stays the same whatever the case.
                Matcher m = Pattern.compile("MachineGuid\\s+REG_SZ\\s+([0-9A-Fa-f\\-]{20,})").matcher(out);
                if (m.find()) return "win:" + m.group(1).toLowerCase(Locale.ROOT);
            } else {
                File mid = new File("/etc/machine-id");
                if (mid.isFile()) {
                    String id = new String(Files.readAllBytes(mid.toPath()), StandardCharsets.UTF_8).trim();
                    // An id of 8 characters or fewer is not used, and the code falls back to the
                    // random id.
                    if (id.length() > 8) return "linux:" + id;
                }
            }
        } catch (Exception ignored) {}
        // Sin id de máquina: UUID propio guardado en los datos.
        String rnd = store.text("lic_random", "");
        // The UUID is saved, so the same data folder gives the same id on every run. The "win:",
        // "linux:" and "rand:" prefixes keep the three sources apart.
        if (rnd.isEmpty()) { rnd = UUID.randomUUID().toString(); store.put("lic_random", rnd); }
        return "rand:" + rnd;
    }

    private static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Waits at most 8 s to connect and 10 s for each read, so network work cannot block
            // for long.
            conn.setConnectTimeout(8000); conn.setReadTimeout(10000);
            conn.setRequestProperty("User-Agent", AppInfo.USER_AGENT);
            conn.setRequestProperty("Cache-Control", "no-cache");
            return read(conn);
        } finally { conn.disconnect(); }
    }

    private static JSONObject post(String url, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(8000); conn.setReadTimeout(10000);
            conn.setRequestMethod("POST"); conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", AppInfo.USER_AGENT);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The reply is parsed as JSON whatever its status, because `read` also returns bodies
            // for 4xx and 5xx.
            return new JSONObject(read(conn));
        } finally { conn.disconnect(); }
    }

    /** Lee la respuesta con un tope de 256 KB. */
    static String read(HttpURLConnection conn) throws Exception {
        int code = conn.getResponseCode();
        // Codes 400 and above are read from the error stream. If that stream is null, an
        // `IOException` naming the code is thrown.
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) throw new java.io.IOException(Tr.t("HTTP ") + code);
        try (InputStream inputStream = in; ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192]; int n;
            while ((n = inputStream.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
                // The size is checked after each 8 KB chunk, so any body over 262,144 bytes fails.
                // The buffer can pass the cap by less than one chunk before the check throws.
                if (buf.size() > 256 * 1024) throw new java.io.IOException(Tr.t("Respuesta demasiado grande"));
            }
            return buf.toString("UTF-8");
        }
    }
}
