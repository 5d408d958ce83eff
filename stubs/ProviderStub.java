/*
 * ProviderStub: a stand-in for the outside IPTV provider, for runs and tests on this machine only.
 * It is not part of the player. It serves the Xtream Codes API (player_api.php), the M3U list
 * (get.php and /list.m3u), a distributor config (/config.json), images, and the media: live
 * channels as an endless MPEG-TS paced in real time and as live HLS, films and episodes as MP4
 * with Range requests, and catch-up as a finite TS. Every answer is computed from the request,
 * the clock and provider-data.json beside this file; the media comes from stubs/media/, made once
 * by stubs/make-media.sh.
 *
 * Run: java stubs/ProviderStub.java <port> [backupPort]
 * It binds 127.0.0.1 only. With a backupPort it answers there too, as the distributor's backup
 * server named in /config.json.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class ProviderStub {
    /** Length of each live segment made by make-media.sh, in ms. */
    static final long SEG_MS = 4000;
    static final long SLOT_S = 1800;
    static final DateTimeFormatter EPG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter SHIFT_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm");

    static Map<String, Object> data;
    static Path media;
    static List<Path> segments;
    static final Map<String, String> ports = new LinkedHashMap<>();
    static final Map<String, byte[]> images = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length < 1) throw new IllegalArgumentException("usage: java stubs/ProviderStub.java <port> [backupPort]");
        System.setProperty("java.awt.headless", "true");
        Path dir = home();
        data = map(new Json(Files.readString(dir.resolve("provider-data.json"))).value());
        media = dir.resolve("media");
        try (var list = Files.list(media.resolve("live"))) {
            segments = list.filter(p -> p.toString().endsWith(".ts")).sorted().collect(Collectors.toList());
        }
        if (segments.isEmpty()) throw new IOException("no live segments in " + media + ": run stubs/make-media.sh");
        ports.put("{port}", args[0]);
        if (args.length > 1) ports.put("{backup}", args[1]);
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ports.put("{closed}", String.valueOf(free.getLocalPort()));
        }
        for (int i = 0; i < Math.min(2, args.length); i++) {
            HttpServer server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[i])), 50);
            server.createContext("/", ProviderStub::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.out.println("ProviderStub on http://127.0.0.1:" + args[i] + "/ (user " + account().get("username") + ")");
        }
    }

    /** The folder of this file: from the launch arguments, else stubs/ under the working directory. */
    static Path home() {
        for (String a : ProcessHandle.current().info().arguments().orElse(new String[0]))
            if (a.endsWith("ProviderStub.java")) return Paths.get(a).toAbsolutePath().getParent();
        return Files.isRegularFile(Paths.get("stubs", "provider-data.json")) ? Paths.get("stubs") : Paths.get(".");
    }

    static void handle(HttpExchange x) {
        try {
            route(x);
        } catch (Exception e) {
            try { send(x, 500, "text/plain", String.valueOf(e)); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
    }

    static void route(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath();
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        String[] p = path.split("/");
        if (path.equals("/player_api.php")) {
            if (!allowed(q.get("username"), q.get("password")))
                send(x, 403, "application/json", "{\"user_info\":{\"auth\":0}}");
            else api(x, q);
        } else if (path.equals("/")) {
            send(x, 200, "text/plain; charset=utf-8", "ok");
        } else if (path.equals("/get.php")) {
            if (!allowed(q.get("username"), q.get("password"))) send(x, 403, "text/plain", "acceso denegado");
            else send(x, 200, "audio/x-mpegurl; charset=utf-8", m3u(base(x), q.getOrDefault("output", "ts")));
        } else if (path.equals("/list.m3u")) {
            send(x, 200, "audio/x-mpegurl; charset=utf-8", m3u(base(x), "ts"));
        } else if (path.equals("/config.json")) {
            Map<String, Object> cfg = map(data.get("config"));
            List<Object> servers = new ArrayList<>();
            for (Object s : list(cfg.get("servers"))) {
                String url = String.valueOf(s);
                for (Map.Entry<String, String> e : ports.entrySet()) url = url.replace(e.getKey(), e.getValue());
                if (!url.contains("{")) servers.add(url);
            }
            send(x, 200, "application/json", Json.write(obj("servers", servers, "message", cfg.get("message"))));
        } else if (p.length == 3 && p[1].equals("img") && p[2].endsWith(".png")) {
            send(x, 200, "image/png", images.computeIfAbsent(p[2], ProviderStub::image));
        } else if (p.length >= 5 && List.of("live", "movie", "series", "timeshift").contains(p[1])) {
            if (!allowed(p[2], p[3])) send(x, 403, "text/plain", "acceso denegado");
            else media(x, p);
        } else {
            send(x, 404, "text/plain", "no encontrado");
        }
    }

    // ---- player_api.php

    static void api(HttpExchange x, Map<String, String> q) throws IOException {
        String action = q.getOrDefault("action", ""), cat = q.get("category_id");
        Object out;
        switch (action) {
            case "": out = login(x); break;
            case "get_live_categories": out = categories("live"); break;
            case "get_vod_categories": out = categories("movies"); break;
            case "get_series_categories": out = categories("series"); break;
            case "get_live_streams": out = rows("live", cat, x); break;
            case "get_vod_streams": out = rows("movies", cat, x); break;
            case "get_series": out = rows("series", cat, x); break;
            case "get_vod_info": out = vodInfo(find("movies", q.get("vod_id")), x); break;
            case "get_series_info": out = seriesInfo(find("series", q.get("series_id")), x); break;
            case "get_short_epg": out = epg(find("live", q.get("stream_id")), q.get("limit"), 4, false); break;
            case "get_simple_data_table": out = epg(find("live", q.get("stream_id")), q.get("limit"), 48, true); break;
            default: send(x, 400, "application/json", "{\"error\":\"acción desconocida\"}"); return;
        }
        if (out == null) send(x, 404, "application/json", "[]");
        else send(x, 200, "application/json; charset=utf-8", Json.write(out));
    }

    static Object login(HttpExchange x) {
        Map<String, Object> a = account();
        long now = System.currentTimeMillis() / 1000;
        // The expiry date is worked out again on every login, as today's UTC midnight plus
        // expires_in_days, so the stub's account never runs out. A real subscription instead has a
        // fixed end date that gets closer each day.
        long expires = (now / 86400 + num(a.get("expires_in_days"))) * 86400;
        String host = host(x);
        int colon = host.lastIndexOf(':');
        // max_connections is only reported here. No handler counts the streams that are open, so
        // the stub serves any number of them at once, where a provider that enforces the limit
        // turns the extra ones away.
        return obj("user_info", obj("username", a.get("username"), "password", a.get("password"), "message", "",
                        "auth", 1, "status", "Active", "exp_date", String.valueOf(expires),
                        "max_connections", String.valueOf(a.get("max_connections")),
                        "allowed_output_formats", List.of("m3u8", "ts")),
                "server_info", obj("url", host.substring(0, colon), "port", host.substring(colon + 1),
                        "server_protocol", "http", "timezone", "UTC",
                        "timestamp_now", now, "time_now", time(now)));
    }

    static List<Object> categories(String type) {
        List<Object> out = new ArrayList<>();
        for (Object c : list(data.get(type)))
            out.add(obj("category_id", map(c).get("id"), "category_name", map(c).get("name"), "parent_id", 0));
        return out;
    }

    static List<Object> rows(String type, String cat, HttpExchange x) {
        List<Object> out = new ArrayList<>();
        String base = base(x);
        for (Object c : list(data.get(type))) {
            String catId = String.valueOf(map(c).get("id"));
            if (cat != null && !cat.isEmpty() && !cat.equals(catId)) continue;
            for (Object o : list(map(c).get("items"))) {
                Map<String, Object> i = map(o);
                Object id = i.get("id");
                if (type.equals("live")) {
                    long days = num(i.get("archive_days"));
                    out.add(obj("num", out.size() + 1, "name", i.get("name"), "stream_type", "live", "stream_id", id,
                            "stream_icon", base + "/img/logo-" + id + ".png", "epg_channel_id", i.get("epg"),
                            "added", i.get("added"), "category_id", catId,
                            "tv_archive", days > 0 ? 1 : 0, "tv_archive_duration", days));
                } else if (type.equals("movies")) {
                    out.add(obj("num", out.size() + 1, "name", i.get("name"), "stream_type", "movie", "stream_id", id,
                            "stream_icon", base + "/img/poster-" + id + ".png", "rating", i.get("rating"),
                            "added", i.get("added"), "category_id", catId, "container_extension", i.get("ext"),
                            "year", year(i.get("releasedate"))));
                } else {
                    out.add(obj("num", out.size() + 1, "name", i.get("name"), "series_id", id,
                            "cover", base + "/img/poster-" + id + ".png", "plot", i.get("plot"), "cast", i.get("cast"),
                            "director", i.get("director"), "genre", i.get("genre"), "releaseDate", i.get("releaseDate"),
                            "last_modified", i.get("last_modified"), "rating", i.get("rating"),
                            "backdrop_path", List.of(base + "/img/backdrop-" + id + ".png"),
                            "youtube_trailer", "", "episode_run_time", String.valueOf(num(i.get("duration")) / 60),
                            "category_id", catId));
                }
            }
        }
        return out;
    }

    static Object vodInfo(Map<String, Object> m, HttpExchange x) {
        if (m == null) return null;
        String base = base(x);
        Object id = m.get("id");
        long secs = num(m.get("duration"));
        return obj("info", obj("name", m.get("name"), "cover_big", base + "/img/poster-" + id + ".png",
                        "movie_image", base + "/img/poster-" + id + ".png",
                        "backdrop_path", List.of(base + "/img/backdrop-" + id + ".png"), "plot", m.get("plot"),
                        "cast", m.get("cast"), "director", m.get("director"), "genre", m.get("genre"),
                        "releasedate", m.get("releasedate"), "duration_secs", secs,
                        "duration", String.format("%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60),
                        "rating", m.get("rating"), "youtube_trailer", ""),
                "movie_data", obj("stream_id", id, "name", m.get("name"), "added", m.get("added"),
                        "category_id", m.get("category"), "container_extension", m.get("ext")));
    }

    static Object seriesInfo(Map<String, Object> s, HttpExchange x) {
        if (s == null) return null;
        String base = base(x);
        Object id = s.get("id");
        List<Object> seasons = new ArrayList<>();
        Map<String, Object> episodes = new LinkedHashMap<>();
        for (Object so : list(s.get("seasons"))) {
            Map<String, Object> season = map(so);
            List<Object> eps = new ArrayList<>();
            for (Object eo : list(season.get("episodes"))) {
                Map<String, Object> e = map(eo);
                eps.add(obj("id", String.valueOf(e.get("id")), "episode_num", eps.size() + 1, "title", e.get("title"),
                        "container_extension", s.get("ext"), "season", season.get("season"),
                        "info", obj("movie_image", base + "/img/backdrop-" + e.get("id") + ".png", "plot", e.get("plot"),
                                "duration_secs", s.get("duration"), "releasedate", s.get("releaseDate"))));
            }
            episodes.put(String.valueOf(season.get("season")), eps);
            seasons.add(obj("season_number", season.get("season"), "name", "Temporada " + season.get("season"),
                    "episode_count", eps.size(), "cover", base + "/img/poster-" + id + ".png"));
        }
        return obj("seasons", seasons,
                "info", obj("name", s.get("name"), "cover", base + "/img/poster-" + id + ".png", "plot", s.get("plot"),
                        "cast", s.get("cast"), "director", s.get("director"), "genre", s.get("genre"),
                        "releaseDate", s.get("releaseDate"), "rating", s.get("rating"),
                        "backdrop_path", List.of(base + "/img/backdrop-" + id + ".png"), "youtube_trailer", "",
                        "category_id", s.get("category")),
                "episodes", episodes);
    }

    /** Programmes of 30 minutes aligned to the half hour, from the one on now; titles cycle through the data. */
    static Object epg(Map<String, Object> ch, String limit, int fallback, boolean table) {
        if (ch == null) return null;
        long now = System.currentTimeMillis() / 1000, slot = now / SLOT_S * SLOT_S;
        int n = limit == null || !limit.matches("\\d+") ? fallback : Math.min(200, Integer.parseInt(limit));
        List<Object> titles = list(ch.get("programmes"));
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            long start = slot + i * SLOT_S, end = start + SLOT_S;
            String title = String.valueOf(titles.get((int) ((start / SLOT_S) % titles.size())));
            Map<String, Object> p = obj("id", String.valueOf(start / SLOT_S), "epg_id", ch.get("epg"),
                    "title", b64(title), "start", time(start), "end", time(end),
                    "description", b64(title + " en " + ch.get("name") + ", emisión de pruebas."),
                    "start_timestamp", String.valueOf(start),
                    "stop_timestamp", String.valueOf(end));
            if (table) {
                p.put("now_playing", start <= now && now < end ? 1 : 0);
                p.put("has_archive", num(ch.get("archive_days")) > 0 && start <= now ? 1 : 0);
            }
            out.add(p);
        }
        return obj("epg_listings", out);
    }

    // ---- M3U

    static String m3u(String base, String output) {
        Map<String, Object> a = account();
        String cred = a.get("username") + "/" + a.get("password") + "/";
        String liveExt = output.equals("m3u8") || output.equals("hls") ? "m3u8" : "ts";
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        for (Object c : list(data.get("live")))
            for (Object o : list(map(c).get("items"))) {
                Map<String, Object> i = map(o);
                extinf(b, i.get("epg"), i.get("name"), base + "/img/logo-" + i.get("id") + ".png", map(c).get("name"),
                        " catchup-days=\"" + num(i.get("archive_days")) + "\"");
                if (i.get("user_agent") != null)
                    b.append("#EXTVLCOPT:http-user-agent=").append(i.get("user_agent")).append('\n');
                b.append(base).append("/live/").append(cred).append(i.get("id")).append('.').append(liveExt).append('\n');
            }
        for (Object c : list(data.get("movies")))
            for (Object o : list(map(c).get("items"))) {
                Map<String, Object> i = map(o);
                extinf(b, "", i.get("name"), base + "/img/poster-" + i.get("id") + ".png", map(c).get("name"), "");
                b.append(base).append("/movie/").append(cred).append(i.get("id")).append('.').append(i.get("ext"))
                        .append('\n');
            }
        for (Object c : list(data.get("series")))
            for (Object o : list(map(c).get("items"))) {
                Map<String, Object> s = map(o);
                for (Object so : list(s.get("seasons"))) {
                    int n = 0;
                    for (Object eo : list(map(so).get("episodes"))) {
                        Object id = map(eo).get("id");
                        String name = String.format("%s S%02d E%02d", s.get("name"), num(map(so).get("season")), ++n);
                        extinf(b, "", name, base + "/img/backdrop-" + id + ".png", map(c).get("name"), "");
                        b.append(base).append("/series/").append(cred).append(id).append('.').append(s.get("ext"))
                                .append('\n');
                    }
                }
            }
        return b.toString();
    }

    static void extinf(StringBuilder b, Object id, Object name, String logo, Object group, String extra) {
        b.append("#EXTINF:-1 tvg-id=\"").append(id).append("\" tvg-name=\"").append(name).append("\" tvg-logo=\"")
                .append(logo).append("\" group-title=\"").append(group).append('"').append(extra).append(',')
                .append(name).append('\n');
    }

    // ---- media

    static void media(HttpExchange x, String[] p) throws IOException {
        String kind = p[1], last = p[p.length - 1];
        String id = last.replaceFirst("\\.[^.]*$", "");
        if (kind.equals("movie") || kind.equals("series")) {
            Map<String, Object> item = kind.equals("movie") ? find("movies", id) : episodeOwner(id);
            if (item == null || p.length != 5) { send(x, 404, "text/plain", "no encontrado"); return; }
            Path file = media.resolve(String.valueOf(item.get("file")));
            sendParts(x, "video/mp4", new long[] {Files.size(file)}, i -> Files.readAllBytes(file));
            return;
        }
        long now = System.currentTimeMillis();
        if (kind.equals("live") && p.length == 5 && find("live", id) != null) {
            if (last.endsWith(".m3u8")) send(x, 200, "application/vnd.apple.mpegurl", hls(id, now / SEG_MS));
            else live(x, now / SEG_MS - 1);
            return;
        }
        if (kind.equals("live") && p.length == 6 && find("live", p[4]) != null && id.matches("\\d{1,15}")) {
            long seq = Long.parseLong(id);
            if (seq < now / SEG_MS && seq >= now / SEG_MS - 60) { send(x, 200, "video/mp2t", segment(seq, 0)); return; }
        }
        if (kind.equals("timeshift") && p.length == 7 && p[4].matches("\\d{1,4}")) {
            Map<String, Object> ch = find("live", id);
            long days = ch == null ? 0 : num(ch.get("archive_days"));
            long start, minutes = Long.parseLong(p[4]);
            try {
                start = LocalDateTime.parse(p[5], SHIFT_TIME).toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (Exception e) { start = -1; }
            if (days > 0 && minutes > 0 && start <= now && start >= now - days * 86_400_000L) {
                long first = start / SEG_MS;
                long[] sizes = new long[(int) (minutes * 60_000 / SEG_MS)];
                for (int i = 0; i < sizes.length; i++)
                    sizes[i] = Files.size(segments.get((int) ((first + i) % segments.size())));
                // Timestamps count from the first loop of the programme, so the file has a plain length.
                sendParts(x, "video/mp2t", sizes, i -> segment(first + i, Math.floorDiv(first, segments.size())));
                return;
            }
        }
        send(x, 404, "text/plain", "no encontrado");
    }

    /**
     * The live loop is the same for every channel: segment number seq is the one on air at seq*SEG_MS.
     * Each pass of the loop after loop number base has its PCR, PTS and DTS moved on by the loop's length,
     * so the picture never jumps back in time.
     */
    static byte[] segment(long seq, long base) throws IOException {
        int n = segments.size();
        byte[] b = Files.readAllBytes(segments.get((int) Math.floorMod(seq, (long) n)));
        long ticks = (Math.floorDiv(seq, n) - base) * n * SEG_MS * 90;
        for (int p = 0; ticks != 0 && p + 188 <= b.length; p += 188) {
            int flags = (b[p + 3] >> 4) & 3, pay = p + 4;
            if ((flags & 2) != 0) {
                if ((b[p + 4] & 0xff) > 0 && (b[p + 5] & 0x10) != 0) {
                    long pcr = ((b[p + 6] & 0xffL) << 25) | ((b[p + 7] & 0xffL) << 17) | ((b[p + 8] & 0xffL) << 9)
                            | ((b[p + 9] & 0xffL) << 1) | ((b[p + 10] & 0xff) >> 7);
                    pcr = (pcr + ticks) & 0x1FFFFFFFFL;
                    b[p + 6] = (byte) (pcr >> 25); b[p + 7] = (byte) (pcr >> 17); b[p + 8] = (byte) (pcr >> 9);
                    b[p + 9] = (byte) (pcr >> 1); b[p + 10] = (byte) ((b[p + 10] & 0x7f) | ((pcr & 1) << 7));
                }
                pay = p + 5 + (b[p + 4] & 0xff);
            }
            // A PES header (00 00 01, an audio or video stream id) at the start of a payload.
            if ((b[p + 1] & 0x40) != 0 && (flags & 1) != 0 && pay + 19 <= p + 188 && b[pay] == 0 && b[pay + 1] == 0
                    && b[pay + 2] == 1 && (b[pay + 3] & 0xff) >= 0xC0) {
                int pts = (b[pay + 7] >> 6) & 3;
                if (pts >= 2) shift(b, pay + 9, ticks);
                if (pts == 3) shift(b, pay + 14, ticks);
            }
        }
        return b;
    }

    static void shift(byte[] b, int o, long ticks) {
        long t = ((b[o] & 0x0eL) << 29) | ((b[o + 1] & 0xffL) << 22) | ((b[o + 2] & 0xfeL) << 14)
                | ((b[o + 3] & 0xffL) << 7) | ((b[o + 4] & 0xffL) >> 1);
        t = (t + ticks) & 0x1FFFFFFFFL;
        b[o] = (byte) ((b[o] & 0xf1) | ((t >> 29) & 0x0e));
        b[o + 1] = (byte) (t >> 22); b[o + 2] = (byte) (((t >> 14) & 0xfe) | 1);
        b[o + 3] = (byte) (t >> 7); b[o + 4] = (byte) (((t << 1) & 0xfe) | 1);
    }

    static String hls(String id, long current) {
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEG_MS / 1000
                + "\n#EXT-X-MEDIA-SEQUENCE:" + (current - 5) + "\n");
        for (long s = current - 5; s < current; s++)
            b.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n%s/%d.ts\n", SEG_MS / 1000.0, id, s));
        return b.toString();
    }

    /** An endless TS: the last finished segment at once, then each next one spread over its own duration. */
    static void live(HttpExchange x, long seq) throws IOException {
        x.getResponseHeaders().set("Content-Type", "video/mp2t");
        if (x.getRequestMethod().equals("HEAD")) { x.sendResponseHeaders(200, -1); return; }
        x.sendResponseHeaders(200, 0);
        OutputStream out = x.getResponseBody();
        long due = System.currentTimeMillis() - SEG_MS;
        try {
            for (;; seq++) {
                byte[] b = segment(seq, 0);
                int pieces = 8, step = (b.length / pieces + 187) / 188 * 188;
                for (int off = 0; off < b.length; off += step) {
                    out.write(b, off, Math.min(step, b.length - off));
                    out.flush();
                    due += SEG_MS / pieces;
                    long wait = due - System.currentTimeMillis();
                    if (wait > 0) Thread.sleep(wait);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    interface Part { byte[] bytes(int index) throws IOException; }

    /** Serves parts one after another as one resource of the given part sizes, with Range requests. */
    static void sendParts(HttpExchange x, String type, long[] sizes, Part part) throws IOException {
        long total = 0;
        for (long size : sizes) total += size;
        long from = 0, to = total - 1;
        int code = 200;
        x.getResponseHeaders().set("Content-Type", type);
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = x.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range.trim());
        if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) from = Math.max(0, total - Long.parseLong(m.group(2)));
            else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from > to) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + total);
                x.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        long left = to - from + 1;
        if (x.getRequestMethod().equals("HEAD")) {
            x.getResponseHeaders().set("Content-Length", String.valueOf(left));
            x.sendResponseHeaders(code, -1);
            return;
        }
        x.sendResponseHeaders(code, left);
        OutputStream out = x.getResponseBody();
        for (int i = 0; i < sizes.length && left > 0; i++) {
            if (from >= sizes[i]) { from -= sizes[i]; continue; }
            int n = (int) Math.min(left, sizes[i] - from);
            out.write(part.bytes(i), (int) from, n);
            left -= n;
            from = 0;
        }
    }

    /** A plain picture whose colour comes from its name; the size from its prefix (logo, poster, backdrop). */
    static byte[] image(String name) {
        int w = name.startsWith("poster") ? 300 : name.startsWith("backdrop") ? 640 : 256;
        int h = name.startsWith("poster") ? 450 : name.startsWith("backdrop") ? 360 : 256;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        float hue = (name.hashCode() & 0xffff) / 65536f;
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, 0.7f, 0.9f),
                w, h, Color.getHSBColor(hue, 0.8f, 0.35f)));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(255, 255, 255, 180));
        int d = Math.min(w, h) / 2;
        g.fillOval((w - d) / 2, (h - d) / 2, d, d);
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers

    static Map<String, Object> account() { return map(data.get("account")); }

    static boolean allowed(String user, String pass) {
        return String.valueOf(account().get("username")).equals(user)
                && String.valueOf(account().get("password")).equals(pass);
    }

    /** The item with this id in a section (live, movies, series), with its folder id put in "category". */
    static Map<String, Object> find(String type, String id) {
        for (Object c : list(data.get(type)))
            for (Object o : list(map(c).get("items")))
                if (String.valueOf(map(o).get("id")).equals(id)) {
                    Map<String, Object> i = new LinkedHashMap<>(map(o));
                    i.put("category", String.valueOf(map(c).get("id")));
                    return i;
                }
        return null;
    }

    /** The series that holds the episode with this id. */
    static Map<String, Object> episodeOwner(String id) {
        for (Object c : list(data.get("series")))
            for (Object o : list(map(c).get("items")))
                for (Object so : list(map(o).get("seasons")))
                    for (Object e : list(map(so).get("episodes")))
                        if (String.valueOf(map(e).get("id")).equals(id)) return map(o);
        return null;
    }

    static String host(HttpExchange x) {
        String h = x.getRequestHeaders().getFirst("Host");
        return h != null && h.matches("[\\w.-]+:\\d+") ? h : "127.0.0.1:" + x.getLocalAddress().getPort();
    }

    static String base(HttpExchange x) { return "http://" + host(x); }

    static String time(long epochSeconds) {
        return EPG_TIME.format(LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSeconds), ZoneOffset.UTC));
    }

    static String year(Object date) { String d = String.valueOf(date); return d.length() >= 4 ? d.substring(0, 4) : ""; }

    static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    static long num(Object o) { return o instanceof Number ? ((Number) o).longValue() : 0; }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void send(HttpExchange x, int code, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        if (x.getRequestMethod().equals("HEAD")) {
            x.getResponseHeaders().set("Content-Length", String.valueOf(b.length));
            x.sendResponseHeaders(code, -1);
            return;
        }
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o == null ? List.of() : (List<Object>) o; }

    /** Just enough JSON for the data file and the answers: objects, arrays, strings, numbers, literals. */
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    ws();
                    String key = (String) value();
                    ws();
                    if (s.charAt(i++) != ':') throw new IllegalArgumentException("':' expected at " + i);
                    m.put(key, value());
                    ws();
                } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                do { l.add(value()); ws(); } while (s.charAt(i++) == ',');
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch != '\\') { b.append(ch); continue; }
                    ch = s.charAt(++i);
                    if (ch == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                    else b.append(ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String t = s.substring(start, i);
            if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
            if (t.equals("null")) return null;
            return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        static void write(StringBuilder b, Object v) {
            if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object o : (List<?>) v) { b.append(sep); write(b, o); sep = ","; }
                b.append(']');
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else {
                b.append(v);
            }
        }
    }
}
