package es.dorrabex.player;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Locale;

/**
 * Garantiza una sola instancia de la aplicación. Al abrirla de nuevo,
 * la ventana existente se muestra en vez de crearse otra.
 */
final class SingleInstance {

    /**
     * It is volatile because it is set from the caller's thread and read on the listener thread.
     */
    private static volatile Runnable onShow;

    private SingleInstance() { }

    /** Se ejecuta cuando una segunda instancia pide que la ventana se muestre. */
    static void onShow(Runnable r) { SingleInstance.onShow = r; }

    private static FileChannel channel;
    private static FileLock lock;
    private static ServerSocket server;

    private static final byte[] SHOW = "rv-show".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] OK = "ok".getBytes(StandardCharsets.US_ASCII);

    /** @return true si esta instancia puede arrancar. */
    static boolean acquire(File dir) {
        try {
            // If the data folder cannot be created, startup goes ahead without any single-instance
            // check.
            if (!dir.isDirectory() && !dir.mkdirs()) return true; // sin carpeta: no se comprueba
            File portFile = new File(dir, "instance.port");
            // The channel stays open for as long as the lock is held. Closing it releases the
            // lock.
            channel = FileChannel.open(new File(dir, "instance.lock").toPath(),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.READ);
            // A null result means another process holds the lock or the attempt failed.
            lock = tryLock();
            if (lock == null) {
                // Ya hay una ventana viva: enfocarla y salir. An owner that has just taken the lock
                // may not have written its port yet, so it is asked for up to 1 s.
                for (int i = 0; i < 5; i++) {
                    if (ping(portFile)) return false;
                    Thread.sleep(200);
                }
                // Candado ocupado sin respuesta: cerrar las otras instancias y esperar el candado.
                killOthers();
                // It retries up to 25 times at 200 ms intervals, about 5 s, after killing the
                // other processes.
                for (int i = 0; i < 25 && lock == null; i++) {
                    Thread.sleep(200);
                    lock = tryLock();
                }
                if (lock == null) return true; // no se consiguió: arrancar igualmente
            }
            // Port 0 picks a free port, with a backlog of 4. The socket is bound to loopback only.
            server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
            // The port file is written only after the lock is held, so only the owner publishes
            // its port.
            Files.write(portFile.toPath(), String.valueOf(server.getLocalPort()).getBytes(StandardCharsets.US_ASCII));
            Thread t = new Thread(SingleInstance::listen, "rv-instance");
            // As a daemon thread, the listener does not keep the JVM alive on exit.
            t.setDaemon(true);
            t.start();
            return true;
        } catch (Exception e) {
            return true; // ante cualquier error no bloqueamos el arranque
        }
    }

    /** Libera el puerto y el candado. */
    static void release() {
        // The server is closed first so the listener's accept() fails and the thread stops. Then
        // the lock is released and finally the channel is closed.
        try { if (server != null) server.close(); } catch (Exception ignored) { }
        try { if (lock != null) lock.release(); } catch (Exception ignored) { }
        try { if (channel != null) channel.close(); } catch (Exception ignored) { }
        server = null;
        lock = null;
        channel = null;
    }

    private static FileLock tryLock() {
        try {
            return channel.tryLock();
        } catch (Exception e) {
            return null;
        }
    }

    private static void listen() {
        ServerSocket s = server;
        while (s != null && !s.isClosed()) {
            try (Socket c = s.accept()) {
                // The timeout keeps a silent client from blocking the loop for more than 2 s.
                c.setSoTimeout(2000);
                // readNBytes may return fewer bytes at end of stream. Any mismatch gets no reply.
                byte[] req = c.getInputStream().readNBytes(SHOW.length);
                if (Arrays.equals(req, SHOW)) {
                    OutputStream out = c.getOutputStream();
                    out.write(OK);
                    out.flush();
                    Runnable r = onShow;
                    // The callback runs on the listener thread, not on the UI thread.
                    if (r != null) r.run();
                }
            } catch (Exception e) {
                if (s.isClosed()) return;
            }
        }
    }

    /** Despierta a la instancia viva pidiéndole que muestre su ventana. */
    static boolean ping(File portFile) {
        try {
            // A missing port file, a number that will not parse or a refused connection all lead
            // to false.
            int port = Integer.parseInt(new String(Files.readAllBytes(portFile.toPath()),
                    StandardCharsets.US_ASCII).trim());
            try (Socket c = new Socket()) {
                c.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1500);
                c.setSoTimeout(2500);
                c.getOutputStream().write(SHOW);
                c.getOutputStream().flush();
                // It succeeds only if the other side answers exactly "ok".
                return Arrays.equals(c.getInputStream().readNBytes(OK.length), OK);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** Cierra a la fuerza los demás procesos de la app. */
    private static void killOthers() {
        try {
            long me = ProcessHandle.current().pid();
            // Processes are matched by a case-insensitive ending of their executable path. The
            // current process is excluded by pid.
            ProcessHandle.allProcesses()
                    .filter(p -> p.pid() != me)
                    .filter(p -> p.info().command().map(
                            c -> c.toLowerCase(Locale.ROOT).endsWith("ramiro vision.exe")).orElse(false))
                    .forEach(p -> { try { p.destroyForcibly(); } catch (Exception ignored) { } });
        } catch (Exception ignored) { }
    }
}
