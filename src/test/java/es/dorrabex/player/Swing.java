package es.dorrabex.player;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

/** Swing steps shared by the window tests: run on the event thread, wait for a state, find a component. */
final class Swing {
    private Swing() { }

    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Container root, Predicate<Component> match) throws Exception {
        return onEdt(() -> {
            for (Component c : tree(root)) if (match.test(c)) return (T) c;
            return null;
        });
    }

    static List<Component> tree(Container root) {
        List<Component> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            out.add(c);
            if (c instanceof Container) out.addAll(tree((Container) c));
        }
        return out;
    }

    static void until(String what, long ms, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!holds(done)) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            Thread.sleep(100);
        }
    }

    static boolean holds(Callable<Boolean> done) {
        try { return onEdt(done); } catch (Exception e) { return false; }
    }

    static <T> T onEdt(Callable<T> task) throws Exception {
        FutureTask<T> f = new FutureTask<>(task);
        if (SwingUtilities.isEventDispatchThread()) f.run(); else SwingUtilities.invokeAndWait(f);
        return f.get();
    }

    /** Reads libVLC on its own thread, in turn with the program's orders to its players. */
    static <T> T onVlc(Callable<T> task) throws Exception {
        FutureTask<T> f = new FutureTask<>(task);
        Vlc.run(f);
        return f.get(10, TimeUnit.SECONDS);
    }

    interface Step { void run() throws Exception; }

    static void edt(Step task) throws Exception { onEdt(() -> { task.run(); return null; }); }

    /** Closes a window as MainWindow.exit does, without leaving the JVM: every screen hidden and closed,
     *  recordings and the connection monitor stopped, libVLC's queue drained before its factory goes,
     *  then the frame disposed and the store written. */
    static void close(MainWindow w) throws Exception {
        if (w == null) return;
        edt(() -> {
            Alert.dismissAll();
            w.reset(new Screen(w) { });
            w.recorder.shutdown();
            w.monitor.stop();
        });
        Vlc.drain(5000);
        w.vlc.release();
        edt(w.frame::dispose);
        w.store.flush();
    }
}
