/*
 * Keeps a provider account's server URL and its backup servers in one normalized form, and finds
 * new ones. normalize reduces a URL to its scheme, lowercase host and path, without API script or
 * trailing slash; candidates and extract build de-duplicated lists of such URLs. backups,
 * setBackups and promote read and rewrite the account JSON so that the active server never also
 * appears as a backup. fetch downloads a remote configuration, following up to five redirects by
 * hand and reading at most 64 KiB. parseRemote turns a JSON object, a JSON array or plain text
 * into servers plus a message of at most 300 characters.
 */
package es.dorrabex.player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Normalización y descubrimiento de servidores alternativos del proveedor. */
final class ServerFailover {
    static final String BACKUPS = "backup_servers";
    static final String CONFIG = "config_url";
    static final String NOTICE = "config_message";
    /**
     * Allows spaces around ":" and inside "//", and ends a match at whitespace, angle brackets,
     * quotes, "]" or ",".
     */
    private static final Pattern URL =
            Pattern.compile("(?i)https?\\s*:\\s*/\\s*/[^\\s<>\"'\\],]+");

    private ServerFailover() {
    }

    /** Quita los endpoints de la API y la barra final, y pasa esquema y host a minúsculas. */
    static String normalize(String source) {
        if (source == null) return "";
        String url = XtreamAccess.cleanUrl(source).trim();
        url = url.replaceAll("/(?:player_api|get|xmltv)\\.php.*$", "");
        url = url.replaceAll("/+$", "");
        int scheme = url.indexOf("://");
        // Without "://" there is no host to isolate, so the whole string, path included, is
        // lowercased.
        if (scheme < 0) return url.toLowerCase(Locale.ROOT);
        int path = url.indexOf('/', scheme + 3);
        // The host part still includes the scheme, so both are lowercased while the path keeps its
        // case.
        final String host = path < 0 ? url : url.substring(0, path);
        final String suffix = path < 0 ? "" : url.substring(path);
        return host.toLowerCase(Locale.ROOT) + suffix;
    }

    /** What normalize() cuts off a link (a get.php path and query), kept for each server of an M3U list. */
    static String tail(String link) {
        return XtreamAccess.cleanUrl(link).trim().substring(normalize(link).length());
    }

    /**
     * The active URL comes first, then the backups, and each is normalized. Only http or https
     * URLs with a host are kept, in order, without duplicates, so a null or empty active URL is
     * dropped.
     */
    static List<String> candidates(String activeUrl, List<String> backups) {
        final LinkedHashSet<String> visited = new LinkedHashSet<>();
        final List<String> result = new ArrayList<>();
        final List<String> ordered = new ArrayList<>();
        ordered.add(activeUrl);
        if (backups != null) ordered.addAll(backups);
        for (String candidate : ordered) {
            String normalized = normalize(candidate);
            if (normalized.matches("(?i)https?://[^/\\s]+.*") && visited.add(normalized))
                result.add(normalized);
        }
        return result;
    }

    static List<String> extract(String text) {
        final List<String> result = new ArrayList<>();
        if (text == null) return result;
        final LinkedHashSet<String> visited = new LinkedHashSet<>();
        final Matcher matcher = URL.matcher(text);
        while (matcher.find()) {
            final String normalized = normalize(matcher.group());
            if (visited.add(normalized)) result.add(normalized);
        }
        for (String line : text.split("[\\r\\n,;]+")) {
            final String value = line.trim();
            if (value.isEmpty() || value.contains("://")
                    || !value.matches("[\\w.-]+\\.[a-zA-Z]{2,}(:\\d{1,5})?(/.*)?")) continue;
            final String normalized = normalize("http://" + value);
            if (visited.add(normalized)) result.add(normalized);
        }
        return result;
    }

    static List<String> backups(JSONObject account) {
        final List<String> result = new ArrayList<>();
        // optJSONArray gives null when the key is missing or not an array, so the result is then
        // empty.
        final JSONArray array = account == null ? null : account.optJSONArray(BACKUPS);
        if (array != null) for (int i = 0; i < array.length(); i++) {
            final String value = array.optString(i, "").trim();
            if (!value.isEmpty()) result.add(value);
        }
        return result;
    }

    static void setBackups(JSONObject account, List<String> backups) throws JSONException {
        final JSONArray array = new JSONArray();
        // Xtream accounts keep their server under "server" and others under "url". The active
        // value is normalized only for this comparison and is not rewritten.
        final String active = normalize(account.optString(
                "xtream".equals(account.optString("type")) ? "server" : "url"));
        // Passing the active URL as the first candidate puts it into the visited set, so a backup
        // equal to it is dropped along with duplicates and non-http entries.
        for (String url : candidates(active, backups)) if (!url.equals(active)) array.put(url);
        account.put(BACKUPS, array);
    }

    static void promote(JSONObject account, String url) throws JSONException {
        final String field = "xtream".equals(account.optString("type")) ? "server" : "url";
        final String oldActive = account.optString(field);
        final List<String> backups = backups(account);
        // The old active URL goes to the front of the backups. setBackups then removes the new one
        // from the list if it was there. The new URL is stored as given, without normalizing.
        backups.add(0, oldActive);
        account.put(field, url);
        setBackups(account, backups);
    }

    static final class Remote {
        final List<String> servers = new ArrayList<>();
        String message = "";
    }

    static Remote parseRemote(String raw) {
        final Remote remote = new Remote();
        if (raw == null) return remote;
        final String clean = raw.trim();
        try {
            if (clean.startsWith("{")) {
                final JSONObject json = new JSONObject(clean);
                // Every one of these keys is read, in this order; an item that is an object
                // contributes its "url" field.
                for (String key : new String[] {"servers", "dns", "urls", "hosts"}) {
                    final JSONArray array = json.optJSONArray(key);
                    if (array == null) continue;
                    for (int i = 0; i < array.length(); i++) {
                        Object item = array.opt(i);
                        String value = item instanceof JSONObject
                                ? ((JSONObject) item).optString("url", "")
                                : String.valueOf(item);
                        remote.servers.addAll(extract(value));
                    }
                }
                // The single "server" or "url" field is used only when none of the list keys gave
                // a server.
                if (remote.servers.isEmpty())
                    remote.servers.addAll(extract(json.optString("server", json.optString("url", ""))));
                remote.message = json.optString("message", json.optString("mensaje", "")).trim();
                return dedupe(remote);
            }
            if (clean.startsWith("[")) {
                final JSONArray array = new JSONArray(clean);
                for (int i = 0; i < array.length(); i++) remote.servers.addAll(extract(array.optString(i)));
                return dedupe(remote);
            }
        } catch (JSONException ignored) {
            // Si no es JSON válido, se buscan las URLs en el texto plano.
        }
        // Reached by input that is neither a JSON object nor a JSON array, or that failed to parse
        // as JSON.
        remote.servers.addAll(extract(clean));
        return dedupe(remote);
    }

    private static Remote dedupe(Remote remote) {
        // Using the first server as the active one keeps it first; candidates then drops repeats
        // and anything that is not http or https.
        final List<String> unique = candidates(remote.servers.isEmpty() ? "" : remote.servers.get(0),
                remote.servers);
        remote.servers.clear();
        remote.servers.addAll(unique);
        // Messages longer than 300 characters are cut to 300.
        if (remote.message.length() > 300) remote.message = remote.message.substring(0, 300);
        return remote;
    }

    static Remote fetch(String source) throws IOException {
        final String clean = XtreamAccess.cleanUrl(source);
        // Only http and https configuration URLs are accepted.
        if (!clean.matches("(?i)https?://.+"))
            throw new IOException("La URL de configuración debe empezar por http:// o https://");
        URL url = new URL(clean);
        for (int redirect = 0; redirect < 5; redirect++) {
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(6_000);
            connection.setReadTimeout(6_000);
            // Redirects are followed by hand, resolving relative Location values against the
            // current URL; HttpURLConnection on its own does not follow a switch between http and
            // https.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", AppInfo.USER_AGENT);
            connection.setUseCaches(false);
            try {
                final int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    final String location = connection.getHeaderField("Location");
                    // A redirect without a Location header leaves the loop and ends in the generic
                    // error below.
                    if (location == null) break;
                    url = new URL(url, location);
                    continue;
                }
                if (code != 200)
                    throw new IOException(Tr.t("La configuración respondió HTTP ") + code);
                try (InputStream input = connection.getInputStream();
                        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4_096];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        // The 65,536-byte limit is checked before each write, so a body of exactly
                        // 64 KiB is accepted and one more byte fails.
                        if (output.size() + read > 65_536)
                            throw new IOException(Tr.t("La configuración es demasiado grande"));
                        output.write(buffer, 0, read);
                    }
                    return parseRemote(new String(output.toByteArray(), StandardCharsets.UTF_8));
                }
            } finally {
                // Disconnect runs on every path, including redirects and thrown errors.
                connection.disconnect();
            }
        }
        // Reached after five redirects, or after a redirect without a Location header.
        throw new IOException(Tr.t("No se pudo leer la configuración del distribuidor"));
    }
}
