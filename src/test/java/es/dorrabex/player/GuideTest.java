/*
 * Drives the TV guide through a real MainWindow on a temporary data folder, logged in to the
 * provider from Stubs.provider(). The ordered tests share one window, and each reopens the guide
 * from the live list through guide(). They find programme rows by the "rv.description" client
 * property, then act through pop-up menu items, the player's guide control and reminder alerts.
 * The M3U test replaces the Xtream session, so it keeps the highest @Order and runs last. All work
 * on Swing components goes through edt or onEdt, and every wait is bounded at 40 seconds.
 */
package es.dorrabex.player;

import static es.dorrabex.player.Swing.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The TV guide as the program joins it: a window on a fresh data folder, an Xtream account on the stand-in provider. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GuideTest {
    static MainWindow app;
    static String provider;

    @BeforeAll
    static void open() throws Exception {
        provider = Stubs.provider();
        // VLC is set up once with init(false) before the window is built, and the window is closed
        // in stop after all tests.
        VlcRuntime vlc = new VlcRuntime();
        vlc.init(false);
        app = window(new DataStore(Files.createTempDirectory("guide").toFile()), vlc, provider);
    }

    @AfterAll
    static void stop() throws Exception { close(app); }

    /** Opens the guide from the channel list's button and waits for its programmes. */
    static GuideScreen guide() throws Exception {
        // Going home first lets each test start from the same place, whatever screen the previous
        // test left on top.
        edt(() -> { app.home(); app.openCatalog("live"); });
        until("the guide job", 40_000, () -> app.top() instanceof LiveScreen);
        click(app, "Guía de TV");
        // Waiting for at least one programme row, not only for the screen, makes sure the guide's
        // data has arrived before rows are read.
        until("the guide job", 40_000, () -> app.top() instanceof GuideScreen && !programs().isEmpty());
        return (GuideScreen) app.top();
    }

    /** The guide's programme rows, in order. */
    static List<Tap> programs() { return programs(app.top()); }

    /** The programme rows of one channel of the guide. */
    static List<Tap> programs(String channel) {
        // A channel's header Tap is described as "Ver " plus the channel name; its parent holds
        // that channel's programme rows.
        for (Tap head : all(app.top(), Tap.class))
            if (("Ver " + channel).equals(head.getClientProperty("rv.description"))) return programs(head.getParent());
        throw new AssertionError("no " + channel + " in the guide");
    }

    static List<Tap> programs(Container in) {
        List<Tap> out = new ArrayList<>();
        for (Tap tap : all(in, Tap.class))
            if (tap.getComponentCount() > 0 && tap.getComponent(0) instanceof LiveScreen.ProgramRow) out.add(tap);
        return out;
    }

    @Test @Order(1)
    void opensFromTheChannelListAndFromThePlayer() throws Exception {
        guide();
        String name = onEdt(() -> {
            Tap head = firstChannel();
            head.fire();
            // substring(4) drops "Ver " to leave the channel name, which the player's title must
            // then equal.
            return ((String) head.getClientProperty("rv.description")).substring(4);
        });
        until("the guide job", 40_000, () -> app.top() instanceof PlayerScreen);
        assertEquals(name, onEdt(() -> app.top().title()));
        edt(() -> {
            // The player's guide button is found by its icon name "ic_guide", because controls
            // carry no text label.
            for (PlayerWidgets.Control c : all(app.top(), PlayerWidgets.Control.class))
                if ("ic_guide".equals(c.icon)) c.fire();
        });
        until("the guide job", 40_000, () -> app.top() instanceof GuideScreen && !programs().isEmpty());
    }

    @Test @Order(3)
    void remindsOfAProgrammeAndForgetsIt() throws Exception {
        guide();
        // The one after next: still to come even if a programme ends while the menu opens.
        Tap next = onEdt(() -> programs().get(2));
        choose(next, "Avisarme cuando empiece");
        List<Reminders.Reminder> set = app.reminders.all();
        assertEquals(1, set.size());
        // The reminder stores the programme title, the same text the row carries as its
        // description.
        assertEquals(next.getClientProperty("rv.description"), set.get(0).programTitle);
        choose(next, "Quitar el recordatorio");
        assertTrue(app.reminders.all().isEmpty());

        choose(next, "Avisarme cuando empiece");
        Reminders.Reminder r = app.reminders.all().get(0);
        // The programme starts: the same reminder, moved to a start that has passed.
        app.reminders.remove(r.channel, r.start);
        app.reminders.add(r.channel, r.programTitle, System.currentTimeMillis() - 1000, r.end);
        // The window's reminder check, as at its start and every 25 s, run now.
        edt(app.reminders::start);
        // The alert raised for the started programme has a "VER AHORA" button. Pressing it plays
        // the channel and uses up the reminder.
        click(app, "VER AHORA");
        until("the guide job", 40_000, () -> app.top() instanceof PlayerScreen);
        assertEquals(r.channel.name, onEdt(() -> app.top().title()));
        assertTrue(app.reminders.all().isEmpty());
    }

    @Test @Order(4)
    void watchesAnArchivedProgrammeFromItsStart() throws Exception {
        guide();
        // The first row of "Canal 24 Horas" is the airing programme, and the test expects it to
        // offer a start-over option.
        Tap airing = onEdt(() -> programs("Canal 24 Horas").get(0));
        choose(airing, "Ver desde el principio");
        until("the guide job", 40_000, () -> app.top() instanceof PlayerScreen);
        // Catch-up playback is titled as the channel followed by " · " and the programme title.
        assertTrue(onEdt(() -> app.top().title().endsWith(" · " + airing.getClientProperty("rv.description"))));
    }

    @Test @Order(5)
    void recordsTheChannel() throws Exception {
        guide();
        choose(onEdt(() -> programs().get(0)), "Grabar este canal");
        // Recording moves to RecordingsScreen and opens an alert, which is dismissed so the next
        // test starts with none open.
        until("the guide job", 40_000, () -> app.top() instanceof RecordingsScreen && Alert.anyOpen());
        edt(Alert::dismissAll);
    }

    @Test @Order(6)
    void tellsAnM3uUserTheGuideIsForXtream() throws Exception {
        edt(() -> app.saveM3uProfile("", "Lista", provider + "/get.php?username=demo&password=demo1234&type=m3u_plus&output=ts",
                "not_required"));
        // A saved M3U profile leaves a session but no Xtream client, and the window goes back to
        // HomeScreen.
        until("the guide job", 40_000, () -> app.session != null && app.client() == null && app.top() instanceof HomeScreen);
        edt(() -> app.openCatalog("live"));
        until("the guide job", 40_000, () -> app.top() instanceof LiveScreen);
        click(app, "Guía de TV");
        assertEquals("La guía está disponible para usuarios Xtream", onEdt(GuideTest::toast));
        // With no Xtream client the guide does not open: a toast explains this and the channel
        // list stays on top.
        assertTrue(onEdt(() -> app.top() instanceof LiveScreen));
    }

    // ---- helpers ----

    /** Fires a programme row and the menu item with this label. */
    static void choose(Tap program, String label) throws Exception {
        edt(program::fire);
        until("the guide job", 40_000, () -> menuItem(app, label) != null);
        edt(() -> menuItem(app, label).fire());
        // The menu counts as handled once no alert is open or the item has gone, so the next step
        // does not act on a stale menu.
        until("the guide job", 40_000, () -> !Alert.anyOpen() || menuItem(app, label) == null);
    }

    static Tap firstChannel() {
        for (Tap tap : all(((GuideScreen) app.top()).body, Tap.class))
            if (String.valueOf(tap.getClientProperty("rv.description")).startsWith("Ver ")) return tap;
        throw new AssertionError("no channel in the guide");
    }

    static String toast() {
        // The toast is a component on the frame's layered pane whose class name ends in
        // ToastLayer. Its private "text" field is read by reflection, and null means no toast is
        // showing.
        for (Component c : app.frame.getLayeredPane().getComponents())
            if (c.getClass().getName().endsWith("ToastLayer") && c.isVisible()) return (String) field(c, "text");
        return null;
    }
}
