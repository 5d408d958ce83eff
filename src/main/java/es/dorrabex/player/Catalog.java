package es.dorrabex.player;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Catálogo del proveedor: cliente de la API Xtream Codes, listas M3U y la caché de respuestas en
 * memoria y en disco (cache/catalog), compartida por todos los clientes de una cuenta.
 */
final class Catalog {

    static final String DENIED = Tr.t("Acceso denegado por el servidor. Revisa el usuario y la contraseña.");

    /** Attribute pairs of an #EXTINF line, such as tvg-logo="…". */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    /**
     * Parsed answers by account, server and request, each held as {value, fetch time in ms}: the
     * entries carry addresses on the server they were read through. The disk keeps the raw answer,
     * with the file's modification time as its fetch time.
     */
    private static final Map<String, Object[]> MEMORY = new ConcurrentHashMap<>();
    private static volatile File cacheDir;

    private Catalog() {}

    /** The folder is created only when the first answer is written, since it may be deleted at runtime. */
    static void setCacheDir(File dir) { cacheDir = dir; }

    /** Borra de memoria y de disco todo lo guardado de una cuenta. */
    static void clearCache(String accountId) {
        // The "\n" after the id keeps one account from clearing another whose id it merely begins.
        MEMORY.keySet().removeIf(key -> key.startsWith(accountId + "\n"));
        File dir = cacheDir;
        // This is the same folder that file() writes into: the first 16 hex characters of the
        // account id's hash. listFiles gives null when the folder does not exist yet.
        File[] files = dir == null ? null : new File(dir, hash(accountId).substring(0, 16)).listFiles();
        if (files != null) for (File file : files) file.delete();
    }

    /** SHA-1 en hexadecimal: 40 caracteres. */
    static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the 20-byte digest positive; %040x pads leading zeros to a fixed 40
            // characters.
            return String.format("%040x", new BigInteger(1, digest));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Only the form is checked, not whether the file exists: a file: URI, a drive or an absolute path. */
    static boolean isFile(String text) {
        String s = text == null ? "" : text.trim();
        // "\\\\" matches a UNC path (\\host\share); the pattern below matches a drive such as C:\
        // or C:/.
        return s.regionMatches(true, 0, "file:", 0, 5) || s.startsWith("/") || s.startsWith("\\\\")
                || s.matches("[A-Za-z]:[\\\\/].*");
    }

    /** La URI file: de un archivo que existe (ruta, ruta entre comillas o URI), o null. */
    static String fileUrl(String raw) {
        // Any run of single or double quotes is stripped from both ends.
        String s = raw == null ? "" : raw.trim().replaceAll("^[\"']+|[\"']+$", "");
        if (!isFile(s)) return null;
        try {
            // A malformed or non-hierarchical file: URI throws here and gives null.
            File file = s.regionMatches(true, 0, "file:", 0, 5) ? new File(new URI(s)) : new File(s);
            return file.isFile() ? file.toURI().toString() : null;
        } catch (Exception e) { return null; }
    }

    /** Texto descargado y la URL que lo dio. */
    static final class Text {
        final String text, url;

        Text(String text, String url) {
            this.text = text;
            this.url = url;
        }
    }

    /** Descarga por HTTP(S) o lee un archivo local. */
    static Text download(String url) throws IOException {
        if (isFile(url)) {
            File file = url.regionMatches(true, 0, "file:", 0, 5) ? new File(URI.create(url)) : new File(url);
            if (!file.isFile()) throw new IOException(Tr.t("No se encuentra el archivo ") + file.getName());
            return new Text(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), url);
        }
        URL target = new URL(url);
        // Redirects are followed by hand, so a move between http and https is followed too.
        for (int hop = 0; hop < 6; hop++) {
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            connection.setRequestProperty("User-Agent", AppInfo.USER_AGENT);
            try {
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // A 3xx without Location falls through to the non-200 error.
                if (code >= 300 && code < 400 && location != null) {
                    // A relative Location is resolved against the address just asked.
                    target = new URL(target, location);
                    continue;
                }
                // Retrying cannot mend refused credentials, so they get their own exception.
                if (code == 401 || code == 403) throw new ConnectionRetry.AccessDenied(DENIED);
                if (code != 200) throw new IOException(Tr.t("El servidor respondió HTTP ") + code);
                try (InputStream in = connection.getInputStream()) {
                    // The URL asked for is returned rather than the redirect target, since it is
                    // the one stored in the profile.
                    return new Text(new String(in.readAllBytes(), StandardCharsets.UTF_8), url);
                }
            } finally {
                // This runs on redirects too, so each hop's connection is closed before the next
                // opens.
                connection.disconnect();
            }
        }
        throw new IOException(Tr.t("El servidor redirige demasiadas veces"));
    }

    /**
     * Reads #EXTINF entries with their attributes, #EXTVLCOPT headers and "|User-Agent=" suffixes;
     * relative URLs are resolved against {@code baseUrl}. A text with no entry or no M3U tag is refused.
     */
    static List<Entry> parseM3u(String text, String baseUrl) throws IOException {
        List<Entry> out = new ArrayList<>();
        Entry pending = null;
        Map<String, String> headers = new LinkedHashMap<>();
        // This splits on CRLF, LF or a lone CR.
        for (String raw : (text == null ? "" : text).split("\\r?\\n|\\r")) {
            // The byte-order mark is removed wherever it appears, not only at the start of the
            // text.
            String line = raw.replace("\uFEFF", "").trim();
            if (line.isEmpty()) continue;
            if (line.regionMatches(true, 0, "#EXTINF", 0, 7)) {
                pending = new Entry();
                Map<String, String> attributes = new LinkedHashMap<>();
                Matcher m = ATTRIBUTE.matcher(line);
                while (m.find()) attributes.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2).trim());
                // The title follows the first comma outside quotes, since names in attributes may
                // hold commas.
                boolean quoted = false;
                for (int i = 0; i < line.length(); i++) {
                    char c = line.charAt(i);
                    if (c == '"') quoted = !quoted;
                    else if (c == ',' && !quoted) { pending.name = line.substring(i + 1).trim(); break; }
                }
                // The name stays empty when no comma lies outside quotes; tvg-name then stands in.
                if (pending.name.isEmpty()) pending.name = attributes.getOrDefault("tvg-name", "");
                pending.logo = attributes.getOrDefault("tvg-logo", "");
                pending.group = attributes.getOrDefault("group-title", "");
                // A catchup-days value that is not a number leaves archiveDays at 0.
                try { pending.archiveDays = Integer.parseInt(attributes.getOrDefault("catchup-days", "0")); }
                catch (NumberFormatException ignored) { }
            } else if (line.regionMatches(true, 0, "#EXTGRP:", 0, 8)) {
                // #EXTGRP only fills a group that group-title left empty, and is ignored before
                // any #EXTINF.
                if (pending != null && pending.group.isEmpty()) pending.group = line.substring(8).trim();
            } else if (line.regionMatches(true, 0, "#EXTVLCOPT:", 0, 11)) {
                // Options are gathered for the next address line, whether they come before or
                // after its #EXTINF.
                header(headers, line.substring(11));
            } else if (!line.startsWith("#")) {
                Entry entry = pending == null ? new Entry() : pending;
                String url = line;
                int bar = url.indexOf('|');
                if (bar >= 0) {
                    for (String pair : url.substring(bar + 1).split("&")) header(headers, pair);
                    url = url.substring(0, bar).trim();
                }
                try {
                    // Only text without a scheme is resolved. A drive path such as C:\x also
                    // matches the scheme pattern and is kept as is. A failed resolve also keeps
                    // the line unchanged.
                    if (baseUrl != null && !url.matches("(?i)[a-z][a-z0-9+.-]*:.*"))
                        url = new URI(baseUrl).resolve(url).toString();
                } catch (Exception ignored) { }
                entry.url = url;
                if (entry.name.isEmpty()) entry.name = url;
                entry.kind = url.contains("/movie/") ? "movie" : url.contains("/series/") ? "series" : "live";
                // The map is handed to the entry rather than copied, so a fresh one is started
                // below for the next entry.
                entry.headers = headers;
                out.add(entry);
                // The options of one entry do not carry over to the next.
                pending = null;
                headers = new LinkedHashMap<>();
            }
        }
        // A web page (an error or a login form) is not a list, even if its lines look like addresses.
        if (out.isEmpty() || !text.contains("#EXTM3U") && !text.contains("#EXTINF"))
            throw new IOException(Tr.t("El enlace no contiene una lista M3U válida."));
        return out;
    }

    /**
     * "http-user-agent=…", "User-Agent=…" or "http-referrer=…" under the names the player sends;
     * other options are VLC's own and are not headers.
     */
    private static void header(Map<String, String> headers, String option) {
        int eq = option.indexOf('=');
        // Options with no '=' or with an empty name are skipped.
        if (eq <= 0) return;
        // "http-user-agent" and "user-agent" end up under the same name; a later option overwrites
        // an earlier one.
        String name = option.substring(0, eq).trim().toLowerCase(Locale.ROOT).replaceFirst("^http-", "");
        String value = option.substring(eq + 1).trim();
        if (name.equals("user-agent")) headers.put("User-Agent", value);
        else if (name.equals("referrer") || name.equals("referer")) headers.put("Referer", value);
    }

    /** Un canal, película, serie o episodio. */
    static final class Entry {
        String kind = "", id = "", url = "", name = "", group = "", logo = "", owner = "",
                category = "", seriesId = "", plot = "", year = "", rating = "";
        /** Serie entera (abre su ficha), no un episodio reproducible. */
        boolean show;
        /** Desde 0 en un episodio; -1 en lo demás. */
        int season = -1, episode = -1, durationSecs, archiveDays;
        long added;
        Map<String, String> headers = new LinkedHashMap<>();
        /** Solo en memoria: las calidades de un mismo canal. */
        List<Entry> variants;

        Entry() {}

        static Entry from(JSONObject o) {
            Entry e = new Entry();
            e.kind = o.optString("kind");
            e.id = o.optString("id");
            e.url = o.optString("url");
            e.name = o.optString("name");
            e.group = o.optString("group");
            e.logo = o.optString("logo");
            e.owner = o.optString("owner");
            e.category = o.optString("category");
            e.seriesId = o.optString("seriesId");
            e.plot = o.optString("plot");
            e.year = o.optString("year");
            e.rating = o.optString("rating");
            e.show = o.optBoolean("show");
            e.season = o.optInt("season", -1);
            e.episode = o.optInt("episode", -1);
            e.durationSecs = o.optInt("durationSecs");
            e.archiveDays = o.optInt("archiveDays");
            e.added = o.optLong("added");
            JSONObject h = o.optJSONObject("headers");
            if (h != null) for (String key : h.keySet()) e.headers.put(key, h.optString(key));
            return e;
        }

        JSONObject json() {
            return new JSONObject().put("kind", kind).put("id", id).put("url", url).put("name", name)
                    .put("group", group).put("logo", logo).put("owner", owner).put("category", category)
                    .put("seriesId", seriesId).put("plot", plot).put("year", year).put("rating", rating)
                    .put("show", show).put("season", season).put("episode", episode)
                    .put("durationSecs", durationSecs).put("archiveDays", archiveDays).put("added", added)
                    .put("headers", new JSONObject(headers));
        }

        /**
         * Stable per account: the given owner, the kind, a series card apart from its episodes, and
         * the provider id, or the URL when there is none (M3U).
         */
        String key(String owner) {
            // Examples are "o:live:123" for a channel and "o:series:show:45" for a series card. An
            // episode is "o:series:45", so a card and an episode with the same number do not
            // collide.
            return owner + ":" + kind + (show ? ":show:" : ":") + (id.isEmpty() ? url : id);
        }
    }

    /** Ficha de una película o de una serie. */
    static final class Details {
        String title = "", genre = "", plot = "", cast = "", director = "", backdrop = "", cover = "",
                trailer = "", rating = "";
        private String released = "";
        private int durationSecs;

        Details(JSONObject info) {
            title = info.optString("name", info.optString("title"));
            genre = info.optString("genre");
            plot = info.optString("plot", info.optString("description"));
            cast = info.optString("cast", info.optString("actors"));
            director = info.optString("director");
            JSONArray backdrops = info.optJSONArray("backdrop_path");
            // backdrop_path comes either as an array, from which the first element is taken, or as
            // a single string.
            backdrop = backdrops != null ? backdrops.optString(0, "") : info.optString("backdrop_path");
            cover = info.optString("cover_big", info.optString("movie_image", info.optString("cover")));
            String video = info.optString("youtube_trailer");
            // A bare YouTube id becomes a full address, since the button opens it in the browser.
            trailer = video.isEmpty() || video.matches("(?i)https?://.*") ? video
                    : "https://www.youtube.com/watch?v=" + video;
            rating = info.optString("rating");
            released = info.optString("releasedate", info.optString("releaseDate"));
            // duration_secs wins; otherwise episode_run_time counts minutes, so 42 gives 2520
            // seconds.
            durationSecs = info.optInt("duration_secs", info.optInt("episode_run_time") * 60);
        }

        /**
         * "2019-05-01" gives "2019"; text not starting with four digits gives "".
         */
        String year() { return released.matches("\\d{4}.*") ? released.substring(0, 4) : ""; }

        String durationLabel() {
            int minutes = durationSecs / 60;
            if (minutes <= 0) return "";
            // 45 minutes gives "45 min" and 135 gives "2 h 15 min"; under a minute gives "".
            return minutes < 60 ? minutes + " min" : minutes / 60 + " h " + minutes % 60 + " min";
        }
    }

    /** Ficha de una serie con sus episodios en el orden de las temporadas. */
    static final class SeriesInfo {
        final Details details;
        final List<Entry> episodes;

        SeriesInfo(Details details, List<Entry> episodes) {
            this.details = details;
            this.episodes = episodes;
        }
    }

    /** Cliente de la API Xtream Codes (player_api.php) de una cuenta. */
    static final class Client {
        private interface Parser<T> { T parse(String body) throws Exception; }

        /** Cuenta a la que pertenecen la caché y las entradas; es el id del perfil. */
        String accountId;
        String expires = "";
        /** Caducidad en ms, o 0 si no se sabe o no caduca. */
        long expiresAt;
        private final String server, user, pass;

        /** Normalizes the server without touching the network. */
        Client(String server, String user, String pass) throws IOException {
            this.server = ServerFailover.normalize(server);
            if (!this.server.matches("(?i)https?://[^/\\s?#]+.*"))
                throw new IOException(Tr.t("El servidor debe empezar por http:// o https://"));
            this.user = user;
            this.pass = pass;
            // The id is the first 32 hex characters of SHA-1 of "user@server", so the same user on
            // another server is another account.
            this.accountId = hash(user + "@" + this.server).substring(0, 32);
        }

        String serverUrl() { return server; }

        String username() { return user; }

        JSONObject credentials() {
            return new JSONObject().put("server", server).put("username", user).put("password", pass);
        }

        /** Lo necesario para entrar sin conectar: el servidor que respondió y la caducidad. */
        JSONObject session() {
            return new JSONObject().put("server", server).put("expires", expires).put("expiresAt", expiresAt);
        }

        void applySession(JSONObject stored) {
            // A missing key keeps the value already held.
            expires = stored.optString("expires", expires);
            expiresAt = stored.optLong("expiresAt", expiresAt);
        }

        /** Comprueba el acceso en este servidor y lee la caducidad. */
        Client login() throws Exception {
            JSONObject answer;
            try { answer = new JSONObject(api("")); }
            catch (org.json.JSONException e) {
                throw new IOException(Tr.t("El servidor no responde como un servidor IPTV"));
            }
            JSONObject info = answer.optJSONObject("user_info");
            if (info == null) throw new IOException(Tr.t("El servidor no responde como un servidor IPTV"));
            long seconds = info.optLong("exp_date", 0);
            // exp_date is in seconds since the epoch; 0 or absent is stored as 0.
            expiresAt = seconds > 0 ? seconds * 1000 : 0;
            // The date is formatted in the JVM's default time zone.
            expires = seconds > 0 ? new SimpleDateFormat("dd/MM/yyyy").format(new Date(expiresAt))
                    : Tr.t("Ilimitado");
            return this;
        }

        /**
         * Own server first, then each backup once. Each server is tried as ConnectionRetry does,
         * with its other connection form; refused credentials stop the search.
         */
        Client loginWithBackups(List<String> backups, Runnable onAlternate, Consumer<String> onTrying)
                throws Exception {
            for (String url : ServerFailover.candidates(server, backups)) {
                if (onTrying != null) onTrying.accept(url);
                try {
                    return ConnectionRetry.connect(url, address -> {
                        Client client = new Client(address, user, pass);
                        // The backup client keeps this account's id, so its cache and entries stay
                        // under the same account whichever server answered.
                        client.accountId = accountId;
                        return client.login();
                    }, onAlternate);
                } catch (ConnectionRetry.AccessDenied denied) {
                    // Refused credentials are rethrown at once; every other failure moves on to
                    // the next candidate.
                    throw denied;
                } catch (Exception ignored) {
                    // Se prueba el siguiente servidor.
                }
            }
            throw new IOException(ConnectionRetry.HELP);
        }

        // --- Carpetas y contenido ---

        LinkedHashMap<String, String> categories(String type) throws Exception {
            // "movie" maps to the vod actions: get_vod_categories, get_live_categories,
            // get_series_categories.
            String action = "&action=get_" + ("movie".equals(type) ? "vod" : type) + "_categories";
            return fetch("cat:" + type, action, this::categoryMap);
        }

        LinkedHashMap<String, String> categoriesCached(String type) {
            return cached("cat:" + type, this::categoryMap);
        }

        long categoriesAge(String type) { return age("cat:" + type); }

        /** A null category asks for the whole catalogue of that type. */
        List<Entry> content(String type, String category, String label) throws Exception {
            String action = "&action=" + ("live".equals(type) ? "get_live_streams"
                    : "movie".equals(type) ? "get_vod_streams" : "get_series")
                    + (category == null ? "" : "&category_id=" + enc(category));
            // The whole catalogue names each row's folder, so the folders are known first.
            if (category == null && categoriesCached(type) == null) categories(type);
            // A null category gives the key "list:<type>:null".
            return fetch("list:" + type + ":" + category, action, body -> entries(type, category, label, body));
        }

        List<Entry> contentCached(String type, String category, String label) {
            return cached("list:" + type + ":" + category, body -> entries(type, category, label, body));
        }

        long contentAge(String type, String category) { return age("list:" + type + ":" + category); }

        Details details(Entry movie) throws Exception {
            return fetch("vod:" + movie.id, "&action=get_vod_info&vod_id=" + enc(movie.id), this::details);
        }

        Details detailsCached(Entry movie) { return cached("vod:" + movie.id, this::details); }

        SeriesInfo seriesInfo(Entry show) throws Exception {
            return fetch("series:" + show.id, "&action=get_series_info&series_id=" + enc(show.id),
                    body -> seriesInfo(show, body));
        }

        SeriesInfo seriesInfoCached(Entry show) {
            return cached("series:" + show.id, body -> seriesInfo(show, body));
        }

        List<Entry> episodes(Entry show) throws Exception { return seriesInfo(show).episodes; }

        // --- Guía y diferido ---

        List<Epg.Program> epg(Entry channel, int limit) throws Exception {
            return Epg.parse(new JSONObject(api("&action=get_short_epg&stream_id=" + enc(channel.id)
                    + "&limit=" + limit)), System.currentTimeMillis());
        }

        /** The full table of the channel, the only listing that says which programmes are archived. */
        List<Epg.Program> fullEpg(Entry channel) throws Exception {
            return Epg.parse(new JSONObject(api("&action=get_simple_data_table&stream_id=" + enc(channel.id))),
                    System.currentTimeMillis());
        }

        /** {@code startRaw} comes as "YYYY-MM-DD HH:MM:SS", server time; the path wants "YYYY-MM-DD:HH-MM". */
        String catchupUrl(Entry channel, String startRaw, int minutes) throws IOException {
            // A space or a T may separate date and time; seconds are dropped, so "YYYY-MM-DD
            // HH:MM:SS" becomes "YYYY-MM-DD:HH-MM".
            String start = startRaw.trim()
                    .replaceFirst("^(\\d{4}-\\d{2}-\\d{2})[ T](\\d{2}):(\\d{2}).*$", "$1:$2-$3");
            if (!start.matches("\\d{4}-\\d{2}-\\d{2}:\\d{2}-\\d{2}"))
                throw new IOException(Tr.t("Hora de inicio no válida: ") + startRaw);
            return server + "/timeshift/" + user + "/" + pass + "/" + minutes + "/" + start + "/"
                    + channel.id + ".ts";
        }

        /** Titles and descriptions come in base64 from most panels; anything else is returned as is. */
        static String readable(String text) {
            if (text == null) return "";
            String s = text.trim();
            // The original text, not the trimmed one, comes back when the form is not base64.
            if (s.isEmpty() || s.length() % 4 != 0 || !s.matches("[A-Za-z0-9+/]+={0,2}")) return text;
            try {
                // REPORT makes bytes that are not valid UTF-8 throw, which returns the text
                // unchanged.
                String decoded = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(Base64.getDecoder().decode(s))).toString();
                // Plain words such as "Cine" are valid base64 too; their decoding is not text.
                return decoded.matches("(?s)[^\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]*") ? decoded : text;
            } catch (Exception e) { return text; }
        }

        // --- Peticiones y caché ---

        private static String enc(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }

        /** Raw answer of player_api.php; credentials refused with HTTP 200 and auth 0 are refused here too. */
        private String api(String query) throws IOException {
            String body = download(server + "/player_api.php?username=" + enc(user) + "&password=" + enc(pass)
                    + query).text;
            // Only objects that mention "auth" are parsed, so list answers are not parsed twice.
            if (body.trim().startsWith("{") && body.contains("\"auth\"")) {
                JSONObject info = new JSONObject(body).optJSONObject("user_info");
                // An absent auth counts as 1, that is accepted.
                if (info != null && info.optInt("auth", 1) == 0) throw new ConnectionRetry.AccessDenied(DENIED);
            }
            return body;
        }

        private <T> T fetch(String key, String query, Parser<T> parser) throws Exception {
            String body = api(query);
            // Parsed before it is stored, so a broken answer leaves the previous one in place.
            T value = parser.parse(body);
            MEMORY.put(memoryKey(key), new Object[] {value, System.currentTimeMillis()});
            File file = file(key);
            if (file != null) {
                // The temporary name carries the thread id, so two threads storing the same
                // request never write into one part file. The atomic move means a reader sees
                // either the old answer or the new one, never half a file.
                File part = new File(file.getPath() + ".tmp" + Thread.currentThread().getId());
                try {
                    // The folders are made on every write because they may have been deleted since
                    // the last one.
                    file.getParentFile().mkdirs();
                    Files.write(part.toPath(), body.getBytes(StandardCharsets.UTF_8));
                    Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (Exception ignored) {
                    part.delete();   // la caché en disco es opcional
                }
            }
            return value;
        }

        /** Never touches the network: memory first, then the disk; null on a miss. */
        @SuppressWarnings("unchecked")
        private <T> T cached(String key, Parser<T> parser) {
            Object[] held = MEMORY.get(memoryKey(key));
            // A memory hit is returned however old it is; age() reports freshness separately.
            if (held != null) return (T) held[0];
            File file = file(key);
            if (file == null || !file.isFile()) return null;
            try {
                T value = parser.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                // The file's modification time stands as the fetch time, so age() still counts
                // from the original download.
                MEMORY.put(memoryKey(key), new Object[] {value, file.lastModified()});
                return value;
            } catch (Exception e) { return null; }
        }

        /** Milliseconds since the answer was fetched; Long.MAX_VALUE when there is none. */
        private long age(String key) {
            Object[] held = MEMORY.get(memoryKey(key));
            File file = held == null ? file(key) : null;
            // The memory time wins; the disk is looked at only when memory holds nothing.
            long at = held != null ? (long) held[1] : file != null && file.isFile() ? file.lastModified() : -1;
            return at < 0 ? Long.MAX_VALUE : System.currentTimeMillis() - at;
        }

        /** The memory cache's key; it starts with the account id, which clearCache matches. */
        private String memoryKey(String key) { return accountId + "\n" + server + "\n" + key; }

        private File file(String key) {
            File dir = cacheDir;
            return dir == null ? null
                    : new File(new File(dir, hash(accountId).substring(0, 16)),
                            hash(key).substring(0, 24) + ".json");
        }

        // --- Lectura de las respuestas ---

        /** An object instead of a list (some panels answer {} when empty) counts as an empty list. */
        private static JSONArray array(String body) {
            // {} or an error object yields an empty list.
            return body.trim().startsWith("{") ? new JSONArray() : new JSONArray(body);
        }

        private LinkedHashMap<String, String> categoryMap(String body) {
            LinkedHashMap<String, String> out = new LinkedHashMap<>();
            JSONArray rows = array(body);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                // For a repeated id the later name wins but the first position is kept.
                if (row != null) out.put(row.optString("category_id"), row.optString("category_name"));
            }
            return out;
        }

        /**
         * Rows carry only the folder id: a folder's rows take its label as group, and the whole
         * catalogue takes each folder's name from the cached folders.
         */
        private List<Entry> entries(String type, String category, String label, String body) {
            // The folder names come from cache only; content() fetches them beforehand when
            // absent.
            Map<String, String> names = category == null ? categoriesCached(type) : null;
            JSONArray rows = array(body);
            List<Entry> out = new ArrayList<>(rows.length());
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                Entry e = new Entry();
                e.kind = type;
                e.name = row.optString("name");
                e.category = row.optString("category_id");
                e.group = category != null ? (label == null ? "" : label)
                        : names == null ? "" : names.getOrDefault(e.category, "");
                e.rating = row.optString("rating");
                e.plot = row.optString("plot");
                if ("series".equals(type)) {
                    e.id = e.seriesId = row.optString("series_id");
                    e.show = true;
                    e.logo = row.optString("cover");
                    e.year = row.optString("releaseDate", row.optString("year"));
                    // Times come in seconds and are kept in ms.
                    e.added = row.optLong("last_modified") * 1000;
                } else {
                    e.id = row.optString("stream_id");
                    e.logo = row.optString("stream_icon");
                    e.added = row.optLong("added") * 1000;
                    if ("live".equals(type)) {
                        e.url = media("live", e.id, "ts");
                        // tv_archive must be exactly 1 for the archive duration in days to count.
                        e.archiveDays = row.optInt("tv_archive") == 1 ? row.optInt("tv_archive_duration") : 0;
                    } else {
                        e.url = media("movie", e.id, row.optString("container_extension", "mp4"));
                        e.year = row.optString("year", row.optString("releasedate"));
                    }
                }
                out.add(e);
            }
            return out;
        }

        private String media(String path, String id, String extension) {
            return server + "/" + path + "/" + user + "/" + pass + "/" + id + "." + extension;
        }

        private Details details(String body) {
            JSONObject info = new JSONObject(body).optJSONObject("info");
            return new Details(info == null ? new JSONObject() : info);
        }

        /** Seasons in number order, "0" (specials) first; episodes in the order they come. */
        private SeriesInfo seriesInfo(Entry show, String body) {
            JSONObject answer = new JSONObject(body);
            JSONObject info = answer.optJSONObject("info");
            Details details = new Details(info == null ? new JSONObject() : info);
            JSONObject seasons = answer.optJSONObject("episodes");
            TreeMap<Integer, JSONArray> ordered = new TreeMap<>();
            if (seasons != null) for (Iterator<String> it = seasons.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONArray list = seasons.optJSONArray(key);
                // TreeMap orders the seasons numerically, so "10" comes after "2". Keys that are
                // not numbers are skipped, and " 1" and "1" fall on the same season, the later
                // winning.
                if (list != null && key.trim().matches("\\d+")) ordered.put(Integer.parseInt(key.trim()), list);
            }
            List<Entry> episodes = new ArrayList<>();
            for (Map.Entry<Integer, JSONArray> season : ordered.entrySet()) {
                for (int i = 0; i < season.getValue().length(); i++) {
                    JSONObject row = season.getValue().optJSONObject(i);
                    if (row == null) continue;
                    JSONObject about = row.optJSONObject("info");
                    if (about == null) about = new JSONObject();
                    Entry e = new Entry();
                    e.kind = "series";
                    e.id = row.optString("id");
                    e.name = row.optString("title");
                    // The row's own season and number win; otherwise the map key and the 1-based
                    // position are used.
                    e.season = row.optInt("season", season.getKey());
                    e.episode = row.optInt("episode_num", i + 1);
                    e.url = media("series", e.id, row.optString("container_extension", "mp4"));
                    // The episode image wins, then the series cover, then the card's logo.
                    e.logo = about.optString("movie_image", details.cover.isEmpty() ? show.logo : details.cover);
                    e.plot = about.optString("plot");
                    e.durationSecs = about.optInt("duration_secs");
                    e.rating = about.optString("rating");
                    e.group = details.title.isEmpty() ? show.name : details.title;
                    e.seriesId = show.id;
                    e.category = show.category;
                    e.owner = show.owner;
                    episodes.add(e);
                }
            }
            return new SeriesInfo(details, episodes);
        }
    }
}
