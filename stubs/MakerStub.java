/*
 * MakerStub: a stand-in for the player maker's server and for the internet checks, for runs and
 * tests on this machine only. It is not part of the player. On one port it serves
 *   GET  /manifest.json   the published version, its download link and the licensing settings
 *                         (enabled, with this stub as the licence API);
 *   POST /api/trial       no trial token;
 *   POST /api/activate    an error message: no code is ever activated;
 *   POST /api/check       not valid;
 *   GET  /api/info        prices and contact from maker-info.json beside this file ({base}
 *                         there becomes this stub's address);
 *   GET  /generate_204    204, the online check's fallback;
 *   GET  /__down?bytes=N  N bytes, the speed test;
 * and accepts the plain TCP connect of the online check. The licence API always refuses: no key,
 * token or setting gets anything past it. The player reaches it through -Drv.manifest and
 * -Drv.netHost.
 *
 * Run: java stubs/MakerStub.java <port>     (binds 127.0.0.1 only)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public class MakerStub {
    /** The version this stand-in publishes as the latest one. */
    static final String LATEST = "3.6.0";
    static String base;
    static Path info;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) throw new IllegalArgumentException("usage: java stubs/MakerStub.java <port>");
        info = home().resolve("maker-info.json");
        if (!Files.isRegularFile(info)) throw new IOException("missing " + info);
        base = "http://127.0.0.1:" + Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 50);
        server.createContext("/", MakerStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("MakerStub on " + base);
    }

    static Path home() {
        for (String a : ProcessHandle.current().info().arguments().orElse(new String[0]))
            if (a.endsWith("MakerStub.java")) return Paths.get(a).toAbsolutePath().getParent();
        return Files.isRegularFile(Paths.get("stubs", "maker-info.json")) ? Paths.get("stubs") : Paths.get(".");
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

    static void route(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        long now = System.currentTimeMillis();
        if (path.startsWith("/api/") && !path.equals("/api/info")) {
            if (!method.equals("POST")) { send(x, 405, "text/plain", "POST only"); return; }
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!body.contains("\"device\"")) {
                send(x, 400, "application/json", "{\"ok\":false,\"error\":\"Falta el código del equipo\",\"now\":" + now + "}");
                return;
            }
            switch (path) {
                case "/api/trial": send(x, 200, "application/json", "{\"now\":" + now + "}"); return;
                case "/api/check": send(x, 200, "application/json", "{\"ok\":true,\"valid\":false,\"now\":" + now + "}"); return;
                case "/api/activate":
                    send(x, 200, "application/json", "{\"ok\":false,\"error\":\"Código no válido. Este servidor local de pruebas no activa ningún código.\",\"now\":" + now + "}");
                    return;
                default: send(x, 404, "text/plain", "not found"); return;
            }
        }
        switch (path) {
            case "/manifest.json":
                send(x, 200, "application/json", "{\"version\":\"" + LATEST + "\",\"url\":\"" + base + "/download\","
                        + "\"licensing\":{\"enabled\":true,\"api\":\"" + base + "\"}}");
                return;
            case "/api/info": send(x, 200, "application/json", Files.readString(info).replace("{base}", base)); return;
            case "/generate_204": x.sendResponseHeaders(204, -1); return;
            case "/__down": down(x); return;
            default: send(x, 404, "text/plain", "not found: this stand-in holds no installer and takes no payment");
        }
    }

    /** The speed test: exactly as many zero bytes as the query's bytes= asks for. */
    static void down(HttpExchange x) throws IOException {
        String q = x.getRequestURI().getRawQuery();
        long n = -1;
        for (String pair : q == null ? new String[0] : q.split("&"))
            if (pair.startsWith("bytes=")) try { n = Long.parseLong(pair.substring(6)); } catch (NumberFormatException ignored) { }
        if (n < 0) { send(x, 400, "text/plain", "bytes=N required"); return; }
        x.getResponseHeaders().set("Content-Type", "application/octet-stream");
        x.sendResponseHeaders(200, n == 0 ? -1 : n);
        byte[] chunk = new byte[64 * 1024];
        try (OutputStream out = x.getResponseBody()) {
            for (long left = n; left > 0; left -= chunk.length) out.write(chunk, 0, (int) Math.min(chunk.length, left));
        }
    }

    static void send(HttpExchange x, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream out = x.getResponseBody()) { out.write(b); }
    }
}
