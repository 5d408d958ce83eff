/*
 * Records every Screen hook that MainWindow calls, through Probe screens that append to a shared
 * log, while the stack is pushed, popped, replaced and reset. Each test compares the log with the
 * exact expected order. The last test uses the real settings pages to check the frame title and
 * first-row focus.
 */
package es.dorrabex.player;

import static es.dorrabex.player.Swing.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.KeyboardFocusManager;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The hooks of Screen as MainWindow calls them while the stack moves. */
class ScreenStackTest {
    private static MainWindow app;
    /**
     * An instance field, so JUnit gives each test method its own empty log.
     */
    private final List<String> log = new ArrayList<>();

    /** A screen that writes down every hook the window calls on it. */
    private final class Probe extends Screen {
        private final String name;
        private final boolean keepsBack;

        Probe(String name, boolean keepsBack) {
            super(ScreenStackTest.app);
            this.name = name;
            this.keepsBack = keepsBack;
            // An empty vertical Lin is enough of a root for the window to show the screen.
            setRoot(Lin.v());
        }

        @Override String title() { return name; }
        @Override void shown() { log.add("shown " + name); }
        @Override void hidden() { log.add("hidden " + name); }
        @Override void closed() { log.add("closed " + name); }
        /**
         * Returning true means the screen handled back itself and the window must leave it on top.
         */
        @Override boolean back() { log.add("back " + name); return keepsBack; }
    }

    @BeforeAll static void open() throws Exception {
        app = window(new DataStore(Files.createTempDirectory("rv-stack").toFile()), new VlcRuntime(), null);
    }

    @AfterAll static void stop() throws Exception { close(app); }

    @Test void pushBackReplaceAndResetCallTheHooksInStackOrder() throws Exception {
        edt(() -> {
            Probe a = new Probe("A", false);
            app.reset(a);
            app.push(new Probe("B", false));
            app.back();
            assertSame(a, app.top());
            app.push(new Probe("C", false));
            app.replaceTop(new Probe("D", false));
            app.reset(new Probe("E", false));
        });
        // Push hides the old top, then shows the new one. Back asks B first, then hides and closes
        // it and shows A again. replaceTop hides and closes C before showing D. Reset hides and
        // closes D, then closes A, which was already hidden, top down before showing E.
        assertEquals(List.of("shown A", "hidden A", "shown B", "back B", "hidden B", "closed B", "shown A",
                "hidden A", "shown C", "hidden C", "closed C", "shown D",
                "hidden D", "closed D", "closed A", "shown E"), log);
    }

    @Test void aScreenThatTakesBackItselfStaysOnTop() throws Exception {
        edt(() -> {
            app.reset(new Probe("A", false));
            Probe b = new Probe("B", true);
            app.push(b);
            log.clear();
            app.back();
            assertSame(b, app.top());
        });
        // Because B keeps back, no hidden, closed or shown hook may follow its back call.
        assertEquals(List.of("back B"), log);
    }

    @Test void aShownPageIsTheWindowsTitleAndFocusesItsFirstRow() throws Exception {
        edt(() -> {
            app.reset(new SettingsScreen(app));
            app.push(new ParentalScreen(app));
        });
        // Focus moves later than the push, so it is polled rather than checked at once.
        until("the first row has the focus", 5000,
                () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof Rows.Option);
        edt(() -> {
            // The title is the page's title joined to the application name with " · ".
            assertEquals("Control parental · Ramiro Visión 3.5.1", app.frame.getTitle());
            Rows.Option first = (Rows.Option) KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            assertEquals("Crear PIN parental", first.title.text());
            assertTrue(SwingUtilities.isDescendingFrom(first, app.top()));
            app.back();
            // Going back must also restore the title of the page below.
            assertEquals("Cuenta y ajustes · Ramiro Visión 3.5.1", app.frame.getTitle());
        });
    }
}
