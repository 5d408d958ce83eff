/*
 * Starts the whole program with PcMain on an empty temporary data folder, against the provider
 * stub. It drives one shared MainWindow through Swing key bindings, clicks and events, always on
 * the event thread. Setup goes through the source choice and the paste-and-connect login until the
 * home screen has a client. After each test any alert is dismissed and the window goes home, so
 * every test starts from HomeScreen. Tests that add favourites remove them in finally blocks so
 * later tests see the same state.
 */
package es.dorrabex.player;

import static es.dorrabex.player.Swing.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The program from its own start: PcMain on an empty data folder under Xvfb, against the stand-in provider. */
class StartTest {
    /**
     * The data folder and the window are shared by every test in the class, so the program starts
     * only once.
     */
    static File dir;
    static MainWindow win;

    @BeforeAll static void start() throws Exception {
        String provider = Stubs.provider();
        dir = Files.createTempDirectory("rv-start").toFile();
        // The old instance is kept so the wait below can tell when PcMain has made a new window.
        MainWindow before = MainWindow.instance;
        PcMain.main(new String[]{"--data", dir.getPath()});
        until("the source choice", 30_000, () -> MainWindow.instance != before
                && MainWindow.instance.top() instanceof SourceTypeScreen);
        win = MainWindow.instance;
        // A new user picks Xtream and pastes the distributor's message with «Pegar y conectar».
        edt(() -> ((Tap) win.top().initialFocus()).fire());
        // The clipboard gets a distributor-style message holding the provider stub's URL, user and
        // password, which the paste button reads.
        edt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(
                "¡Hola! Tus datos:\nURL: " + provider + "\nUsuario: demo\nContraseña: demo1234"), null));
        click(win, "Pegar y conectar");
        // Home alone is not enough. The wait also needs a logged-in client before any test runs.
        until("home", 30_000, () -> win.top() instanceof HomeScreen && win.client() != null);
    }

    @AfterAll static void stop() throws Exception { close(win); }

    /**
     * Dismissing alerts and going home resets the window for the next test, whatever screen or
     * question the last one left open.
     */
    @AfterEach void home() throws Exception { edt(() -> { Alert.dismissAll(); win.home(); }); }

    /** Runs the window's own binding for a key, as the key press does. */
    static void key(int code, int modifiers) throws Exception {
        // The action bound on the root pane's focused-window input map for this key is called with
        // a null event. If no binding exists, the test fails with an exception.
        edt(() -> {
            JComponent root = win.frame.getRootPane();
            Object name = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(code, modifiers));
            root.getActionMap().get(name).actionPerformed(null);
        });
    }

    /** The texts draw in the Roboto faces that the build takes from fonts-roboto-unhinted, not the system's sans-serif. */
    @Test void textsDrawInRoboto() {
        // Ui.font must resolve to the Roboto faces by font name, not to a fallback family.
        assertEquals("Roboto", Ui.font(16, false).getFontName());
        assertEquals("Roboto Condensed Bold", Ui.font(16, Ui.CONDENSED, 0f).getFontName());
    }

    @Test void escapeAndAltLeftGoBack() throws Exception {
        edt(() -> win.settings());
        assertTrue(onEdt(() -> win.top() instanceof SettingsScreen));
        key(KeyEvent.VK_ESCAPE, 0);
        assertTrue(onEdt(() -> win.top() instanceof HomeScreen));
        edt(() -> win.openCatalog("movie"));
        until("the films", 20_000, () -> win.top() instanceof CatalogScreen);
        key(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK);
        assertTrue(onEdt(() -> win.top() instanceof HomeScreen));
        // At the root, the first Escape opens the exit question and the second closes it, leaving
        // the program running.
        key(KeyEvent.VK_ESCAPE, 0);
        assertTrue(onEdt(Alert::anyOpen), "backing out of the root asks to exit");
        key(KeyEvent.VK_ESCAPE, 0);
        assertFalse(onEdt(Alert::anyOpen));
    }

    @Test void f11TogglesFullScreenAndBack() throws Exception {
        // The windowed bounds are kept so the second F11 can be checked to restore them exactly.
        Rectangle windowed = onEdt(win.frame::getBounds);
        key(KeyEvent.VK_F11, 0);
        assertTrue(onEdt(() -> win.isFullScreen() && win.frame.isUndecorated()));
        Rectangle screen = onEdt(() -> win.frame.getGraphicsConfiguration().getBounds());
        // Full screen means undecorated and sized to the screen of the window's graphics
        // configuration.
        assertEquals(screen, onEdt(win.frame::getBounds));
        key(KeyEvent.VK_F11, 0);
        assertFalse(onEdt(() -> win.isFullScreen() || win.frame.isUndecorated()));
        assertEquals(windowed, onEdt(win.frame::getBounds));
    }

    @Test void ctrlFOpensSearchOrTheListsOwnField() throws Exception {
        key(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK);
        assertTrue(onEdt(() -> win.top() instanceof SearchScreen));
        key(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK);
        // Home plus one search screen. A second Ctrl+F over a search adds nothing.
        assertEquals(2, onEdt(() -> win.screens().size()), "no second search over the first");
        edt(() -> win.home());
        edt(() -> win.openCatalog("live"));
        until("the channel list", 20_000, () -> win.top() instanceof LiveScreen);
        // On the live list, Ctrl+F stays on LiveScreen and moves focus to a text field instead of
        // opening the search screen.
        key(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK);
        until("its search field has the focus", 5_000, () -> {
            Component f = win.frame.getFocusOwner();
            return f instanceof JTextComponent && win.top() instanceof LiveScreen;
        });
    }

    /** Favoritos › Series › the star of «Los vecinos»: the card leaves and the section counts follow at once. */
    @Test void theStarOfAFavouriteCardTakesItOutOfTheList() throws Exception {
        // The entries are loaded on the test thread. Only the store changes and the screen switch
        // run on the event thread.
        Catalog.Entry show = win.client().content("series", "20", "Drama").get(0);
        Catalog.Entry film = win.client().content("movie", "10", "Acción").get(0);
        edt(() -> {
            win.store.toggleFavorite(show, win.ownerId());
            win.store.toggleFavorite(film, win.ownerId());
            win.openFavorites();
        });
        // The tab label carries the count. One series is a favourite and the film is another.
        click(win, "Series (1)");
        clickStarArea();
        try {
            assertFalse(onEdt(() -> win.store.isFavorite(show, win.ownerId())), "the star removed it");
            assertNull(find(win.top(), c -> c instanceof EntryGrid && c.isShowing()), "no card is left");
            assertNotNull(onEdt(() -> button(win.top(), "Series (0)")));
            assertNotNull(onEdt(() -> button(win.top(), "Todos (1)")));
        } finally {
            // The film favourite added above is removed so later tests start without it.
            edt(() -> win.store.toggleFavorite(film, win.ownerId()));
        }
    }

    /** The top-right corner of a favourite channel's card opens the channel: live cards have no star to toggle there. */
    @Test void theCornerOfALiveCardOpensTheChannel() throws Exception {
        Catalog.Entry channel = win.session.all("live").get(0);
        edt(() -> {
            win.store.toggleFavorite(channel, win.ownerId());
            win.openFavorites();
        });
        try {
            click(win, "Canales (1)");
            // A click on the star area of a live card opens the player and leaves the favourite as
            // it was.
            clickStarArea();
            until("the channel opens", 10_000, () -> win.top() instanceof PlayerScreen);
            assertTrue(onEdt(() -> win.store.isFavorite(channel, win.ownerId())), "it stays a favourite");
        } finally {
            // The favourite is removed only if it is still set, since toggling would otherwise add
            // it back.
            edt(() -> { if (win.store.isFavorite(channel, win.ownerId())) win.store.toggleFavorite(channel, win.ownerId()); });
        }
    }

    /** Left-clicks the first card of the shown grid where EntryGrid puts a poster's star. */
    static void clickStarArea() throws Exception {
        // The grid of the screen on top, found while it is showing.
        EntryGrid grid = find(win.top(), c -> c instanceof EntryGrid && c.isShowing());
        edt(() -> {
            Rectangle star = grid.starRect(0);
            // A release of the left button at the centre of the first card's star rectangle, sent
            // straight to the grid.
            grid.dispatchEvent(new MouseEvent(grid, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_DOWN_MASK,
                    (int) star.getCenterX(), (int) star.getCenterY(), 1, false, MouseEvent.BUTTON1));
        });
    }

    /** Channel logos and posters that arrive after the list is drawn each repaint the row or card that asked for them. */
    @Test void eachLogoAndPosterRepaintsItsOwnCell() throws Exception {
        edt(() -> win.openCatalog("live"));
        // The wait needs more than one channel in the list, so the check covers several cells.
        until("the channel list", 20_000, () -> win.top() instanceof LiveScreen
                && ((JList<?>) find(win.top(), c -> c.getClass().getSimpleName().equals("ChannelList"))).getModel().getSize() > 1);
        repaintsEachCellForItsImage(find(win.top(), c -> c.getClass().getSimpleName().equals("ChannelList")));
        edt(() -> win.openCatalog("movie"));
        until("the films", 20_000, () -> win.top() instanceof CatalogScreen
                && find(win.top(), c -> c instanceof EntryGrid && c.isShowing() && ((EntryGrid) c).getModel().getSize() > 1) != null);
        repaintsEachCellForItsImage(find(win.top(), c -> c instanceof EntryGrid && c.isShowing()));
    }

    /** Draws the list with no image cached and waits until each shown cell is repainted by its own image's arrival. */
    static void repaintsEachCellForItsImage(JList<?> list) throws Exception {
        // A concurrent set, because the repaint manager adds to it while the wait below reads it.
        Set<Rectangle> repainted = ConcurrentHashMap.newKeySet();
        // The current manager is kept so the finally block can put it back.
        RepaintManager manager = onEdt(() -> RepaintManager.currentManager(list));
        // The shared image cache is kept and restored afterwards, since a fresh Images is made
        // below.
        Images images = Images.shared;
        try {
            edt(() -> {
                // Counts the list's repaints that an arriving image asks for.
                RepaintManager.setCurrentManager(new RepaintManager() {
                    // Only dirty regions of this list are recorded, and only when an Images frame
                    // is on the call stack. That means the repaint came from image loading. Every
                    // region is still passed on so painting goes on as usual.
                    @Override public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                        if (c == list && Arrays.stream(Thread.currentThread().getStackTrace())
                                .anyMatch(f -> f.getClassName().startsWith(Images.class.getName())))
                            repainted.add(new Rectangle(x, y, w, h));
                        super.addDirtyRegion(c, x, y, w, h);
                    }
                });
                // An empty temporary folder means no image is cached, so every logo or poster must
                // arrive after the list is drawn.
                new Images(Files.createTempDirectory("rv-images").toFile());   // no image is cached yet
                list.repaint();
            });
            // Each visible row or card must have been repainted with exactly its own cell bounds,
            // not the whole list.
            until("each cell shown is repainted for its image", 10_000, () -> {
                for (int i = list.getFirstVisibleIndex(); i <= list.getLastVisibleIndex(); i++)
                    if (!repainted.contains(list.getCellBounds(i, i))) return false;
                return true;
            });
        } finally {
            // The manager and the image cache go back even when the wait fails.
            edt(() -> RepaintManager.setCurrentManager(manager));
            Images.shared = images;
        }
    }

    @Test void closingTheWindowAsksFirst() throws Exception {
        // A window-closing event acts like the close button, so the exit question must appear
        // instead of an exit.
        edt(() -> win.frame.dispatchEvent(new WindowEvent(win.frame, WindowEvent.WINDOW_CLOSING)));
        until("the exit question", 5_000, () -> button(win.frame.getLayeredPane(), "SALIR") != null);
        click(win, "CANCELAR");
        // After cancelling, the window is still displayable, no alert is open, and home is on top.
        assertTrue(onEdt(() -> win.frame.isDisplayable() && !Alert.anyOpen() && win.top() instanceof HomeScreen));
    }

    @Test void aSecondLaunchOnTheSameDataShowsTheFirstAndLeaves() throws Exception {
        // The first window is hidden so the test can see the second launch bring it back.
        edt(() -> win.frame.setVisible(false));
        // A second JVM runs PcMain on the same data folder with the same class path and
        // rv.netHost.
        Process second = Stubs.logged(new ProcessBuilder(Stubs.java(), "-Drv.netHost=" + System.getProperty("rv.netHost"),
                "-cp", System.getProperty("java.class.path"), "es.dorrabex.player.PcMain", "--data", dir.getPath())).start();
        try {
            // The second launch must end on its own within 60 s, with exit code 0.
            assertTrue(second.waitFor(60, TimeUnit.SECONDS), "the second launch ends by itself");
            assertEquals(0, second.exitValue());
            until("the first window comes back", 10_000, () -> win.frame.isVisible());
        } finally {
            // This kills the second process if the wait failed. After a normal exit it changes
            // nothing.
            second.destroyForcibly();
        }
    }
}
