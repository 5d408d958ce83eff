package es.dorrabex.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import uk.co.caprica.vlcj.player.base.MediaPlayer;

/**
 * El hilo de VLC: las órdenes a los reproductores (reproducir, parar, liberar y el resto)
 * se ejecutan en un único hilo y en el orden en que se piden, así la interfaz nunca espera
 * a libVLC. También arma las opciones de cada emisión.
 */
final class Vlc {

    /**
     * One thread keeps the commands in order. It is a daemon, so it never keeps the JVM alive.
     */
    private static final ExecutorService THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "rv-vlc");
        t.setDaemon(true);
        return t;
    });
    /** Players already released; only touched on the VLC thread. */
    private static final Set<MediaPlayer> RELEASED = Collections.newSetFromMap(new WeakHashMap<>());

    private Vlc() {}

    static void play(MediaPlayer p, String mrl, String... options) {
        // Resolved on the caller's thread, before queueing.
        String target = mend(mrl);
        // Checked when the task runs, so a play queued before a release still runs, but one queued
        // after it does nothing.
        run("play", () -> { if (!RELEASED.contains(p)) p.media().play(target, options); });
    }

    static void stop(MediaPlayer p) {
        run("stop", () -> { if (!RELEASED.contains(p)) p.controls().stop(); });
    }

    /** Libera el reproductor una sola vez; las órdenes que sigan para él no hacen nada. */
    static void release(MediaPlayer p) {
        // Stopped first, in the same task: libVLC 3 stops synchronously, so no frame reaches the
        // video callbacks once vlcj's release has let go of them. The "stopped" event this sends
        // finds a closed screen.
        run("release", () -> { if (RELEASED.add(p)) { p.controls().stop(); p.release(); } });
    }

    static void run(Runnable task) { run("task", task); }

    static void run(String label, Runnable task) {
        THREAD.execute(() -> {
            // A failing task is reported and dropped, so the thread keeps serving the queue.
            try { task.run(); }
            catch (Throwable t) { System.err.println("VLC " + label + ": " + t); }
        });
    }

    /** Espera a que termine lo ya pedido, como mucho {@code timeoutMs}. */
    static void drain(long timeoutMs) {
        try {
            // An empty task queued behind everything already asked for. Once it is done, so are
            // they. A timeout or interruption just returns.
            Future<?> marker = THREAD.submit(() -> { });
            marker.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) { }
    }

    /** Opciones de la emisión: user-agent, referer y reserva de red de los ajustes. */
    static String[] options(DataStore store, Map<String, String> headers) {
        String agent = AppInfo.USER_AGENT, referrer = null;
        // Header names are matched case-insensitively; libVLC takes no other HTTP headers.
        for (Map.Entry<String, String> h : headers.entrySet()) {
            // If two keys differ only in case, the one that comes last in the map's order wins.
            String k = h.getKey().toLowerCase(Locale.ROOT);
            if (k.equals("user-agent")) agent = h.getValue();
            else if (k.equals("referer") || k.equals("referrer")) referrer = h.getValue();
        }
        List<String> opts = new ArrayList<>();
        opts.add(":http-user-agent=" + agent);
        if (referrer != null) opts.add(":http-referrer=" + referrer);
        // Same default and floor as the setting: 3 s, never under 300 ms.
        opts.add(":network-caching=" + Math.max(300, store.longValue("network_caching_ms", 3000)));
        return opts.toArray(new String[0]);
    }

    /** File.toURI() gives "file:/path", which libVLC reads as a relative path; it wants "file:///path". */
    private static String mend(String mrl) {
        return mrl != null && mrl.startsWith("file:/") && !mrl.startsWith("file://")
                ? "file:///" + mrl.substring("file:/".length()) : mrl;
    }
}
