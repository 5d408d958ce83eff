package es.dorrabex.player;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import org.json.JSONObject;

/** Swing steps shared by the window tests: open and close a window, run on the event thread, wait for a state, find a component. */
final class Swing {
    /**
     * Only static helpers, so there is no instance.
     */
    private Swing() { }

    /** A window as PcMain opens it, at its source choice; with a provider, signed in there as demo and at home. */
    static MainWindow window(DataStore store, VlcRuntime vlc, String provider) throws Exception {
        // Set up before the window exists, so its first screen is built with this store's language
        // and the parental state reloaded here.
        Tr.init(store);
        Parental.reload();
        // The frame is built and started on the event thread. onEdt blocks until that is done, so
        // w is complete when it returns.
        MainWindow w = onEdt(() -> {
            PcMain.installLook();
            MainWindow m = new MainWindow(store, vlc);
            // A fixed 1440×900 frame gives every run the same layout.
            m.frame.setBounds(0, 0, 1440, 900);
            m.start();
            return m;
        });
        // The 40-second limits are for startup and for signing in.
        until("the source choice", 40_000, () -> w.top() instanceof SourceTypeScreen);
        if (provider == null) return w;
        edt(() -> w.connectAccount(new JSONObject().put("server", provider).put("username", "demo")
                .put("password", "demo1234"), "Prueba", "", ProfileVpn.NOT_REQUIRED, null));
        until("the account opens", 40_000, () -> w.client() != null && w.top() instanceof HomeScreen);
        return w;
    }

    /** Closes a window as MainWindow.exit does, without leaving the JVM: every screen hidden and closed,
     *  recordings and the connection monitor stopped, libVLC's queue drained before its factory goes,
     *  then the frame disposed and the store written. */
    static void close(MainWindow w) throws Exception {
        // A null window is accepted so an @AfterAll or finally can call this even when opening
        // failed.
        if (w == null) return;
        edt(() -> {
            Alert.dismissAll();
            // Resetting to a blank Screen takes the current screens off the window.
            w.reset(new Screen(w) { });
            w.recorder.shutdown();
            w.monitor.stop();
        });
        Vlc.drain(5000);
        w.vlc.release();
        edt(w.frame::dispose);
        w.store.flush();
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Container root, Predicate<Component> match) throws Exception {
        return onEdt(() -> {
            for (Component c : tree(root)) if (match.test(c)) return (T) c;
            return null;
        });
    }

    /**
     * Depth-first, each container before its children, root itself left out. Hidden components are
     * included.
     */
    static List<Component> tree(Container root) {
        List<Component> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            out.add(c);
            if (c instanceof Container) out.addAll(tree((Container) c));
        }
        return out;
    }

    /** The showing components of a type under root, in order; called on the event thread. */
    static <T> List<T> all(Container root, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component c : tree(root)) if (type.isInstance(c) && c.isShowing()) out.add(type.cast(c));
        return out;
    }

    /** The texts of the top alert, title and message first, or none; called on the event thread. */
    static List<String> alertTexts() {
        List<String> out = new ArrayList<>();
        if (Alert.topScope() != null) for (Txt t : all(Alert.topScope(), Txt.class)) out.add(t.text());
        return out;
    }

    /** The first showing button with this text under root, or null; called on the event thread. */
    static Btn button(Container root, String text) {
        for (Btn b : all(root, Btn.class)) if (text.equals(b.text())) return b;
        return null;
    }

    /** An item of the window's open menu or list (Alert's private Row) by its text, or null; called on the event thread. */
    static Tap menuItem(MainWindow w, String text) {
        for (Tap tap : all(w.frame.getLayeredPane(), Tap.class))
            if (tap.getClass().getName().endsWith("Alert$Row") && text.equals(field(tap, "text"))) return tap;
        return null;
    }

    /** Waits for the button with this text on the window or one of its open dialogs, and fires it. */
    static void click(MainWindow w, String text) throws Exception {
        until("a button " + text, 10_000, () -> button(w.frame.getLayeredPane(), text) != null);
        // The button is looked up again because this is a later turn of the event thread than the
        // wait.
        edt(() -> button(w.frame.getLayeredPane(), text).fire());
    }

    /** A private field's value. */
    static Object field(Object o, String name) {
        try {
            // getDeclaredField sees only the object's own class, not its superclasses. A missing
            // field fails the test.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /**
     * Polls every 100 ms. The check runs before the clock, so a state reached just after the
     * deadline still passes.
     */
    static void until(String what, long ms, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!holds(done)) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            Thread.sleep(100);
        }
    }

    static boolean holds(Callable<Boolean> done) {
        // Any exception from the check counts as "not yet", so a lookup that throws before its
        // target exists keeps the wait going.
        try { return onEdt(done); } catch (Exception e) { return false; }
    }

    static <T> T onEdt(Callable<T> task) throws Exception {
        FutureTask<T> f = new FutureTask<>(task);
        // Runs inline on the event thread, because invokeAndWait throws an Error when called from
        // there. get() rethrows a task's failure wrapped in an ExecutionException.
        if (SwingUtilities.isEventDispatchThread()) f.run(); else SwingUtilities.invokeAndWait(f);
        return f.get();
    }

    /** Reads libVLC on its own thread, in turn with the program's orders to its players. */
    static <T> T onVlc(Callable<T> task) throws Exception {
        FutureTask<T> f = new FutureTask<>(task);
        Vlc.run(f);
        // The 10-second limit makes a stuck libVLC thread fail with a TimeoutException instead of
        // hanging the run.
        return f.get(10, TimeUnit.SECONDS);
    }

    interface Step { void run() throws Exception; }

    /**
     * Step is used instead of Runnable so the task may throw checked exceptions.
     */
    static void edt(Step task) throws Exception { onEdt(() -> { task.run(); return null; }); }
}
