/*
 * A small HTTP/1.1 server binds to the first free port in a fixed range and accepts connections on
 * a daemon thread. It hands each connection to a pool of three workers. A worker reads the request
 * line, the headers and a bounded body. It rejects any request whose "t" query value differs from
 * this instance's random token and passes the rest to the Handler. It then writes one response and
 * closes the connection. port returns 0 until start succeeds, and stop ends both the accept loop
 * and the workers.
 */
package es.dorrabex.player;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Servidor HTTP mínimo sobre los sockets de Java para el móvil de la misma red local. */
final class LanServer {

    /** El cuerpo de una petición viene del móvil: está acotado para que un cliente no pueda hacer crecer la memoria. */
    private static final int MAX_BODY = 256 * 1024;

    /**
     * The method is uppercased, the path has its query removed, and the query values are already
     * URL-decoded.
     */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final byte[] body;
        final String remote;

        Request(String method, String path, Map<String, String> query, byte[] body, String remote) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.remote = remote;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static final class Response {
        final int status;
        final String type;
        final byte[] body;

        Response(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Response html(String text) {
            return new Response(200, "text/html; charset=utf-8", text);
        }

        static Response json(String text) {
            return new Response(200, "application/json; charset=utf-8", text);
        }

        static Response error(int status, String message) {
            return new Response(status, "text/plain; charset=utf-8", message);
        }
    }

    /**
     * A null result is sent as 404, and a thrown exception becomes a 500 carrying its message.
     */
    interface Handler {
        Response handle(Request request) throws Exception;
    }

    private final Handler handler;
    /**
     * At most three requests are served at once; further connections wait in the pool's queue.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    private volatile boolean running;
    private ServerSocket socket;
    /**
     * Fixed for the server's lifetime: 8 random bytes give a 16-character hex string.
     */
    private final String token;
    private int failures;

    LanServer(Handler handler) {
        this.handler = handler;
        this.token = randomToken(8);
    }

    String token() {
        return token;
    }

    /** Token aleatorio en hexadecimal para el QR. */
    static String randomToken(int bytes) {
        // Each byte is masked to 0..255 before formatting so negative bytes do not sign-extend,
        // for example -1 becomes "ff".
        byte[] buffer = new byte[bytes];
        new SecureRandom().nextBytes(buffer);
        StringBuilder sb = new StringBuilder();
        for (byte b : buffer) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return sb.toString();
    }

    /** Arranca en el puerto libre más bajo de 8765..8785 y devuelve el puerto. */
    int start() throws IOException {
        IOException last = null;
        for (int port = 8765; port <= 8785; port++) {
            ServerSocket s = null;
            try {
                s = new ServerSocket();
                // Reuse is set before bind so a port left in TIME_WAIT by an earlier run can be
                // bound again.
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(port), 8);
                socket = s;
                break;
            } catch (IOException e) {
                last = e;
                // The socket whose bind failed is closed before the next port is tried.
                if (s != null) s.close();
            }
        }
        if (socket == null) throw last != null ? last : new IOException(Tr.t("No hay puertos libres"));
        // running is set before the accept thread starts; otherwise its loop would exit at once.
        running = true;
        Thread accept = new Thread(this::acceptLoop, "ramiro-lan");
        accept.setDaemon(true);
        accept.start();
        return socket.getLocalPort();
    }

    int port() {
        return socket == null ? 0 : socket.getLocalPort();
    }

    void stop() {
        // running is cleared before the socket is closed, so the accept loop treats the resulting
        // exception as shutdown and returns.
        running = false;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {}
        workers.shutdownNow();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket client = socket.accept();
                // A 10-second read timeout stops a stalled client from holding one of the three
                // workers indefinitely.
                client.setSoTimeout(10_000);
                workers.execute(() -> serve(client));
            } catch (IOException e) {
                // An I/O failure while still running is skipped and accepting continues; any other
                // exception, such as a rejected task after the pool shuts down, ends the loop.
                if (!running) return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        // Closing the client and both streams after a single response matches the "Connection:
        // close" header sent by write.
        try (client;
             InputStream rawIn = new BufferedInputStream(client.getInputStream());
             OutputStream out = client.getOutputStream()) {

            String requestLine = line(rawIn);
            if (requestLine == null || requestLine.isEmpty()) return;
            // "GET /x?t=ab HTTP/1.1" splits into the method "GET" and the target "/x?t=ab".
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                write(out, Response.error(400, "Petición no válida"));
                return;
            }
            Map<String, String> headers = new HashMap<>();
            String header;
            // Headers are read up to the blank line; names are lowercased and trimmed, and a
            // repeated header keeps its last value.
            while ((header = line(rawIn)) != null && !header.isEmpty()) {
                int colon = header.indexOf(':');
                if (colon > 0) headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                                           header.substring(colon + 1).trim());
            }

            int length = 0;
            try {
                // An unparseable length is treated as 0, so the body is skipped.
                length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            } catch (NumberFormatException ignored) {}
            // The length is checked before the array is allocated, so an oversized declaration
            // never reserves memory.
            if (length > MAX_BODY || length < 0) {
                write(out, Response.error(413, "Demasiado grande"));
                return;
            }
            byte[] body = new byte[length];
            int offset = 0;
            // If the client closes early, the unread tail of the body stays zero bytes.
            while (offset < length) {
                int read = rawIn.read(body, offset, length - offset);
                if (read < 0) break;
                offset += read;
            }

            String target = parts[1];
            int question = target.indexOf('?');
            String path = question < 0 ? target : target.substring(0, question);
            Map<String, String> query = question < 0 ? Collections.emptyMap() : parseQuery(target.substring(question + 1));

            // The favicon request is answered before the token check, so a browser's automatic
            // request is not counted as a failure.
            if (path.equals("/favicon.ico")) {
                write(out, Response.error(404, ""));
                return;
            }

            // A missing "t" gives null, which never equals the token, so the request gets 403.
            if (!token.equals(query.get("t"))) {
                synchronized (this) {
                    failures++;
                }
                write(out, Response.error(403, "Código de sesión no válido. Vuelve a escanear el QR de la TV."));
                return;
            }

            Response response;
            try {
                response = handler.handle(new Request(parts[0].toUpperCase(Locale.ROOT), path, query, body,
                                                     client.getInetAddress().getHostAddress()));
            } catch (Exception e) {
                response = Response.error(500, e.getMessage() == null ? "Error" : e.getMessage());
            }
            write(out, response == null ? Response.error(404, "No encontrado") : response);
        } catch (Exception ignored) {}
    }

    /**
     * Splits on "&" and decodes both sides; pairs with no "=" or an empty name are dropped, a
     * malformed escape drops only its pair, and a repeated key keeps its last value. For example
     * "t=ab&q=a%20b" yields t=ab and q=a b.
     */
    static Map<String, String> parseQuery(String query) {
        Map<String, String> out = new HashMap<>();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            try {
                if (equals > 0) {
                    out.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            } catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * Reads byte by byte up to LF and drops every CR. It throws once the line passes 8192 bytes
     * and returns null only at end of stream with nothing read.
     */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') buffer.write(c);
            if (buffer.size() > 8192) throw new IOException(Tr.t("Cabecera demasiado larga"));
        }
        if (c == -1 && buffer.size() == 0) return null;
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void write(OutputStream out, Response response) throws IOException {
        // Codes other than 200, 403 and 404, such as 400, 413 and 500, all get the reason text
        // "Error".
        String status = response.status == 200 ? "OK" : response.status == 403 ? "Forbidden" :
            response.status == 404 ? "Not Found" : "Error";
        StringBuilder head = new StringBuilder()
            .append("HTTP/1.1 ").append(response.status).append(' ').append(status).append("\r\n")
            .append("Content-Type: ").append(response.type).append("\r\n")
            .append("Content-Length: ").append(response.body.length).append("\r\n")
            .append("Cache-Control: no-store\r\n")
            .append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(response.body);
        out.flush();
    }

    /** IP local para el QR. Se prefieren las interfaces wlan/eth; las de túnel, VPN y máquinas virtuales se descartan. */
    static String localAddress() {
        // The rv.lanIp system property, when non-blank, replaces detection entirely.
        String override = System.getProperty("rv.lanIp");
        if (override != null && !override.isBlank()) return override.trim();
        String best = null;
        try {
            for (NetworkInterface ni : Net.interfaces()) {
                // Interfaces that are down, loopback or virtual are skipped, and so are tunnel,
                // mobile-data and VPN-like names and common VM or container adapters.
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) continue;
                String name = ni.getName().toLowerCase(Locale.ROOT);
                String display = String.valueOf(ni.getDisplayName()).toLowerCase(Locale.ROOT);
                if (name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("rmnet") ||
                        name.startsWith("ccmni") || VpnStatus.looksVpn(ni.getName(), ni.getDisplayName())) continue;
                if (display.contains("virtualbox") || display.contains("vmware") || display.contains("hyper-v") ||
                        display.contains("vethernet") || display.contains("docker")) continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Only IPv4 site-local addresses qualify, meaning the 10/8, 172.16/12 and
                    // 192.168/16 ranges.
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        String ip = address.getHostAddress();
                        // The first such address on a wlan, eth, en or wl interface is returned at
                        // once; otherwise the first qualifying address from any other interface is
                        // kept as a fallback.
                        if (name.startsWith("wlan") || name.startsWith("eth") || name.startsWith("en") ||
                                name.startsWith("wl")) return ip;
                        if (best == null) best = ip;
                    }
                }
            }
        } catch (Exception ignored) {}
        return best;
    }

    /** Escape HTML básico para texto insertado en las páginas servidas. */
    static String escape(String value) {
        if (value == null) return "";
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again; "<a&b>" becomes "&lt;a&amp;b&gt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
