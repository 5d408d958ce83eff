package es.dorrabex.player;

import static es.dorrabex.player.Swing.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Settings rows as the real pages use them. */
class RowsTest {
    private static MainWindow app;
    private static DataStore store;

    @BeforeAll static void window() throws Exception {
        store = new DataStore(Files.createTempDirectory("rv-rows").toFile());
        Parental.reload();
        SwingUtilities.invokeAndWait(() -> {
            app = new MainWindow(store, new VlcRuntime());
            app.frame.setSize(1000, 700);
            app.frame.setVisible(true);
        });
    }

    @AfterAll static void stop() throws Exception { Swing.close(app); }

    @Test void aToggleShowsTheValueItsActionStored() throws Exception {
        Rows.Toggle live = onEdt(() -> {
            app.reset(new SettingsScreen(app));
            return find(app.top(), Rows.Toggle.class, "Vista previa en TV en directo");
        });
        int[] on = onEdt(() -> pixels(live));
        onEdt(() -> enter(live));
        assertFalse(store.flag("live_preview", true));
        int[] off = onEdt(() -> pixels(live));
        assertFalse(java.util.Arrays.equals(on, off), "the switch must be drawn off");
        onEdt(() -> enter(live));
        assertTrue(store.flag("live_preview", true));
        assertArrayEquals(on, onEdt(() -> pixels(live)), "the switch must be drawn on again");
    }

    @Test void anOptionRunsItsActionOnEnter() throws Exception {
        Rows.Option create = onEdt(() -> {
            app.reset(new ParentalScreen(app));
            return find(app.top(), Rows.Option.class, "Crear PIN parental");
        });
        onEdt(() -> enter(create));
        try {
            assertTrue(Alert.anyOpen(), "Enter opens the PIN dialog");
        } finally {
            onEdt(() -> { Alert.cancelTop(); return null; });
        }
    }

    private static <T extends JComponent> T find(Container in, Class<T> type, String title) {
        for (Component c : in.getComponents()) {
            if (type.isInstance(c) && String.valueOf(((JComponent) c).getClientProperty("rv.description")).startsWith(title))
                return type.cast(c);
            if (c instanceof Container inner) {
                T found = find(inner, type, title);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Object enter(JComponent c) {
        assertNotNull(c);
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
        return null;
    }

    private static int[] pixels(JComponent c) {
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        c.paint(g);
        g.dispose();
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }
}
