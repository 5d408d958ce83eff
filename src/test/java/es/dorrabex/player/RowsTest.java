/*
 * Builds the real settings and parental pages in a window without a provider or libVLC, finds rows
 * by the text in their rv.description client property, and presses Enter on them. The toggle test
 * compares the row's painted pixels before and after each press, together with the stored
 * live_preview flag; the option test checks that Enter opens the PIN dialog.
 */
package es.dorrabex.player;

import static es.dorrabex.player.Swing.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;

import javax.swing.JComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Settings rows as the real pages use them. */
class RowsTest {
    private static MainWindow app;

    @BeforeAll static void open() throws Exception {
        // A null provider address and an uninitialised VlcRuntime are enough for the settings
        // pages.
        app = window(new DataStore(Files.createTempDirectory("rv-rows").toFile()), new VlcRuntime(), null);
    }

    @AfterAll static void stop() throws Exception { close(app); }

    @Test void aToggleShowsTheValueItsActionStored() throws Exception {
        Rows.Toggle live = onEdt(() -> {
            app.reset(new SettingsScreen(app));
            return row(Rows.Toggle.class, "Vista previa en TV en directo");
        });
        int[] on = onEdt(() -> pixels(live));
        edt(() -> enter(live));
        // The default passed is true, so reading false proves that Enter stored the new value.
        assertFalse(app.store.flag("live_preview", true));
        int[] off = onEdt(() -> pixels(live));
        assertFalse(java.util.Arrays.equals(on, off), "the switch must be drawn off");
        edt(() -> enter(live));
        assertTrue(app.store.flag("live_preview", true));
        // The second press must restore both the flag and the exact pixels drawn at first.
        assertArrayEquals(on, onEdt(() -> pixels(live)), "the switch must be drawn on again");
    }

    @Test void anOptionRunsItsActionOnEnter() throws Exception {
        Rows.Option create = onEdt(() -> {
            app.reset(new ParentalScreen(app));
            return row(Rows.Option.class, "Crear PIN parental");
        });
        edt(() -> enter(create));
        try {
            assertTrue(onEdt(() -> alertTexts().contains("Crear PIN parental")), "Enter opens the PIN dialog");
        } finally {
            // The PIN dialog is cancelled even if the check fails, so it does not cover later
            // tests.
            edt(Alert::cancelTop);
        }
    }

    /** The top screen's row of this type whose description starts with title. */
    private static <T extends JComponent> T row(Class<T> type, String title) throws Exception {
        // String.valueOf turns a missing description into the text null, which matches no title
        // rather than throwing.
        return find(app.top(), c -> type.isInstance(c)
                && String.valueOf(((JComponent) c).getClientProperty("rv.description")).startsWith(title));
    }

    private static void enter(JComponent c) {
        assertNotNull(c);
        // Only a KEY_PRESSED event for VK_ENTER is sent, with no matching release.
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
    }

    private static int[] pixels(JComponent c) {
        // The row must already be laid out: a zero width or height makes BufferedImage throw.
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        c.paint(g);
        g.dispose();
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }
}
