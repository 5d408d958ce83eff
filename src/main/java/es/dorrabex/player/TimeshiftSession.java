package es.dorrabex.player;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Sesión de diferido: une la captura ({@link CaptureEngine}) con el buffer en disco
 * y expone el flujo por HTTP local para que el reproductor lo lea como un flujo
 * normal. Cada posición es un byte concreto del buffer.
 */
final class TimeshiftSession {

    /** Capacidad máxima del diferido en disco (700 MiB). */
    static final long CAPACITY = 700L * 1024 * 1024;

    final long startedAt = System.currentTimeMillis();

    private final TimeshiftBuffer buffer;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final String token = UUID.randomUUID().toString().replace("-", "");

    private HttpServer server;
    private int port;
    private Thread capture;

    TimeshiftSession(File dir) throws IOException {
        buffer = new TimeshiftBuffer(dir, CAPACITY);
        // En loopback y puerto efímero: nadie de fuera llega hasta aquí.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        port = server.getAddress().getPort();
        server.createContext("/" + token, this::serve);
        // Each request blocks in a reader loop for the length of playback, so a cached pool lets
        // several readers run without waiting on each other; daemon threads do not keep the JVM
        // alive.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "rv-timeshift-http");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    TimeshiftBuffer buffer() { return buffer; }

    /** Arranca la captura. Si termina con error (y no se ha cancelado) avisa a la
     *  app con el motivo legible. */
    void start(final Catalog.Entry entry, final Consumer<String> onEnded) {
        capture = new Thread(new Runnable() { @Override public void run() {
            String why = null;
            try {
                // Long.MAX_VALUE places no byte limit on capture; it ends only on error or when
                // cancelled.get() turns true.
                new CaptureEngine().capture(entry, buffer.output(), Long.MAX_VALUE,
                        cancelled::get, total -> { });
            } catch (Exception e) {
                why = e.getMessage() == null
                        ? Tr.t("No se pudo mantener el diferido.") : e.getMessage();
            }
            // finish runs whether capture fails or ends normally, so readers waiting at the live
            // edge stop waiting.
            buffer.finish(why);
            // Errors after stop() are not reported, since stopping cancels capture on purpose.
            if (why != null && !cancelled.get() && onEnded != null) {
                final String msg = why;
                SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
                    onEnded.accept(msg);
                }});
            }
        }}, "rv-timeshift-capture");
        capture.setDaemon(true);
        capture.start();
    }

    /** URL local que sirve el MPEG-TS ({@code video/mp2t}) desde {@code pos}. */
    String uri(long pos) { return "http://127.0.0.1:" + port + "/" + token + "?pos=" + Math.max(0, TimeshiftBuffer.align(pos)); }

    /** Milisegundos de atraso de una posición respecto al borde en vivo. */
    long delayAt(long pos) {
        double rate = buffer.byteRate();
        if (rate <= 0) return 0;
        // Example: 2 MB behind at 500 kB/s is 4000 ms. A position past written counts as 0 ms.
        return (long) (Math.max(0, buffer.written() - pos) * 1000L / rate);
    }

    /** Posición que corresponde a un atraso en milisegundos. Si se pide más de lo
     *  disponible, en vez de fallar se lleva al borde más viejo de lo que aún hay. */
    long positionForDelay(long delayMs) {
        double rate = buffer.byteRate();
        long earliest = buffer.earliest();
        if (rate <= 0) return earliest;
        long back = (long) (Math.max(0, delayMs) * rate / 1000.0);
        // The target is aligned to a packet and clamped to the oldest kept byte; with no rate yet
        // it returns earliest itself.
        return Math.max(earliest, TimeshiftBuffer.align(buffer.written() - back));
    }

    private void serve(HttpExchange ex) {
        final TimeshiftBuffer.Reader reader = buffer.new Reader();
        try {
            long pos = 0;
            String q = ex.getRequestURI().getQuery();
            if (q != null) {
                for (String part : q.split("&")) {
                    if (part.startsWith("pos=")) {
                        // A malformed pos is ignored and the stream starts at 0; if that was
                        // trimmed, the first read fails and the response ends empty.
                        try { pos = Long.parseLong(part.substring(4)); } catch (Exception ignored) { }
                    }
                }
            }
            pos = TimeshiftBuffer.align(Math.max(0, pos));
            ex.getResponseHeaders().add("Content-Type", "video/mp2t");
            // Length 0 means chunked transfer, which allows an endless live stream.
            ex.sendResponseHeaders(200, 0);
            byte[] buf = new byte[64 * 1024];
            long p = pos;
            try (OutputStream os = ex.getResponseBody()) {
                while (!cancelled.get()) {
                    int n;
                    try { n = reader.read(p, buf, 0, buf.length); }
                    catch (IOException e) { break; } // posición ya borrada
                    if (n < 0) break;                // fin del flujo
                    // Flushing on each chunk sends live data to the player right away instead of
                    // holding it in a buffer.
                    if (n > 0) { os.write(buf, 0, n); os.flush(); p += n; }
                }
            }
        } catch (IOException ignored) {
            // Conexión cortada por el cliente: no es un error.
        } finally {
            reader.close();
            try { ex.close(); } catch (Exception ignored) { }
        }
    }

    void stop() {
        cancelled.set(true);
        buffer.finish(null);
        // The wait for capture to end is capped at 3 s; the buffer is deleted either way.
        if (capture != null) try { capture.join(3000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        if (server != null) try { server.stop(0); } catch (Exception ignored) { }
        buffer.delete();
    }
}
