/*
 * Runs the player end to end on libVLC against the Stubs provider, in one MainWindow built once
 * and shared by every test. The window, its temp folder and its live channel list are static, so
 * each test starts from the home screen that the AfterEach hook returns to. Tests drive screens by
 * firing their action-map entries through edt, read the media player with onVlc and poll with
 * until. The helpers at the end (plays, frames, act, row, rows) turn "it plays" into checks on the
 * recent list and on frame counts.
 */
package es.dorrabex.player;

import static es.dorrabex.player.Swing.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;

/** The playback jobs on libVLC against the stand-in provider, in a MainWindow built as PcMain builds it. */
class PlaybackTest {
    /**
     * Shared by all tests, so a test that changes its size, settings or static instance must
     * restore them.
     */
    static MainWindow win;
    static File dir;
    /**
     * The provider's live channels in list order; zapping by arrow, digit and panel is checked
     * against indexes in it.
     */
    static List<Catalog.Entry> live;

    @BeforeAll static void start() throws Exception {
        String base = Stubs.provider();
        dir = Files.createTempDirectory("rv-playback").toFile();
        DataStore store = new DataStore(dir);
        // A folder name with a space and an accent, as the default "Vídeos" one.
        store.put("record_dir", new File(dir, "Mis Vídeos").getPath());
        VlcRuntime vlc = new VlcRuntime();
        // Hardware decoding follows the stored flag, which defaults to true; if libVLC fails to
        // load, the whole class fails here.
        assertTrue(vlc.init(store.flag("hw_decoding", true)), "libVLC loads");
        win = window(store, vlc, base);
        live = win.session.all("live");
    }

    @AfterEach void home() throws Exception { edt(() -> win.home()); }

    @AfterAll static void stop() throws Exception { close(win); }

    @Test void liveChannelZapsByArrowDigitsPanelPreviousAndQuality() throws Exception {
        Catalog.Entry hd = named(live, "La 1 HD"), sd = named(live, "La 1 SD");
        edt(() -> win.launchPlayer(hd, 0, live));
        PlayerScreen p = player();
        plays(p, hd);
        // rv-down steps to the next entry of live, so hd must not be the last channel.
        act(p, "rv-down");
        plays(p, live.get(live.indexOf(hd) + 1));
        act(p, "rv-prevch");
        plays(p, hd);
        // Digits count from 1: with five channels, rv-digit-5 must land on live.get(4).
        act(p, "rv-digit-" + (live.size()));
        plays(p, live.get(live.size() - 1));
        act(p, "rv-channels");
        JList<?> panel = find(p, c -> c instanceof JList && c.isShowing());
        edt(() -> {
            panel.setSelectedIndex(live.indexOf(hd));
            // The panel's own rv-choose action is fired with a null event, as a key binding would
            // fire it.
            panel.getActionMap().get("rv-choose").actionPerformed(null);
        });
        plays(p, hd);
        // rv-quality is fired again on each poll until an Alert opens, because the choice only
        // appears once the stream's alternatives are known. Row 1 is then expected to be the SD
        // variant.
        until("the quality choice appears", 10_000, () -> { act(p, "rv-quality"); return Alert.anyOpen(); });
        row(1);
        plays(p, sd);
    }

    @Test void channelListPreviewPlaysTheSelectedChannel() throws Exception {
        edt(() -> win.openCatalog("live"));
        until("the channel list fills", 20_000, () -> win.top() instanceof LiveScreen
                && ((JList<?>) find(win.top(), c -> c instanceof JList)).getModel().getSize() > 1);
        edt(() -> ((JList<?>) find(win.top(), c -> c instanceof JList)).setSelectedIndex(1));
        until("the preview starts", 10_000, () -> find(win.top(), c -> c instanceof VideoView) != null);
        frames(find(win.top(), c -> c instanceof VideoView));
        // A window too narrow for the preview hides it and stops its stream; widened, it plays again.
        Lin preview = (Lin) field(win.top(), "preview");
        // The preview's media player is read through reflection so its status can be asked
        // directly.
        EmbeddedMediaPlayer mp = (EmbeddedMediaPlayer) field(preview, "player");
        try {
            // 900 px is narrower than the preview needs; the finally block puts back the 1440 px
            // width that later tests rely on.
            edt(() -> win.frame.setSize(900, 900));
            until("the preview hides", 10_000, () -> !preview.isVisible());
            assertFalse(onVlc(() -> mp.status().isPlaying()), "the hidden preview plays nothing");
        } finally {
            edt(() -> win.frame.setSize(1440, 900));
        }
        // Both visibility and the preview's started field must be true, so that a shown but idle
        // pane does not pass.
        until("the preview plays again", 10_000, () -> preview.isVisible() && (boolean) field(preview, "started"));
    }

    @Test void filmResumesWhereItWasLeftThenSeeksAndPauses() throws Exception {
        Catalog.Entry film = named(win.session.all("movie"), "Tormenta de acero");
        // The owner must match the window's, or the stored progress would belong to someone else
        // and no resume choice would be offered.
        film.owner = win.ownerId();
        // Progress is stored at 60 s of 150 s; picking CONTINUAR must then start at or after
        // 60_000 ms.
        win.store.recordProgress(film, win.ownerId(), 60_000, 150_000);
        edt(() -> win.play(film, List.of(film)));
        click(win, "CONTINUAR");
        PlayerScreen p = player();
        EmbeddedMediaPlayer mp = vlc(p);
        frames(find(p, c -> c instanceof VideoView));
        until("resumed at minute 1", 10_000, () -> onVlc(() -> mp.status().time() >= 60_000));
        long at = onVlc(() -> mp.status().time());
        act(p, "rv-right");
        // rv-right should jump 10 s; 9_000 leaves room for timing between the read and the seek.
        until("10 s further on", 10_000, () -> onVlc(() -> mp.status().time() >= at + 9_000));
        act(p, "rv-play");
        until("paused", 10_000, () -> onVlc(() -> !mp.status().isPlaying()));
        long still = onVlc(() -> mp.status().time());
        // After 1.5 s of pause, the position may drift by less than 250 ms.
        Thread.sleep(1500);
        assertTrue(Math.abs(onVlc(() -> mp.status().time()) - still) < 250, "the film stays where it was paused");
        edt(() -> win.closeTop());
        // closeTop must save the position reached after the seek, not the stored 60 s.
        assertTrue(win.store.resumePosition(film, win.ownerId()) >= at + 9_000, "the position is kept");
    }

    @Test void theNextEpisodeStartsWhenOneEnds() throws Exception {
        List<Catalog.Entry> episodes = win.client().episodes(named(win.session.all("series"), "Los vecinos"));
        Catalog.Entry first = episodes.get(0), second = episodes.get(1);
        // Starting 145 s into the first episode lets it end within the 40 s wait, so the queue
        // must open the second one on its own.
        edt(() -> win.launchPlayer(first, 145_000, episodes));
        PlayerScreen p = player();
        until("the next episode opens", 40_000, () -> win.top() != p && second.name.equals(win.top().title()));
        frames(find(win.top(), c -> c instanceof VideoView));
    }

    @Test void tracksPictureVolumeInfoPipAndSleepTimer() throws Exception {
        Catalog.Entry film = named(win.session.all("movie"), "Horizonte rojo");
        edt(() -> win.launchPlayer(film, 0, List.of(film)));
        PlayerScreen p = player();
        EmbeddedMediaPlayer mp = vlc(p);
        VideoView video = find(p, c -> c instanceof VideoView);
        frames(video);
        act(p, "rv-audio");
        until("the audio tracks are named by their language", 10_000, () -> {
            List<Object> names = rows().stream().map(c -> field(c, "text")).toList();
            // Exactly two audio rows are expected, and none may carry the generic "Pista N" name.
            return names.size() == 2 && names.stream().noneMatch(n -> ((String) n).matches("Pista \\d+"));
        });
        row(1);
        until("the second audio track plays", 10_000,
                () -> onVlc(() -> mp.audio().track() == mp.audio().trackDescriptions().get(2).id()));
        act(p, "rv-subs");
        row(1);
        until("subtitles are on", 10_000, () -> onVlc(() -> mp.subpictures().track() == mp.subpictures().trackDescriptions().get(1).id()));
        act(p, "rv-aspect");
        // One press of rv-aspect stores resize_mode 1.
        assertEquals(1, win.store.number("resize_mode", 0));
        act(p, "rv-voldown");
        // One volume step down is expected to leave the player at 95.
        until("the volume follows", 10_000, () -> onVlc(() -> mp.audio().volume() == 95));
        act(p, "rv-mute");
        until("muted", 10_000, () -> onVlc(() -> mp.audio().volume() == 0));
        act(p, "rv-info");
        assertTrue(onEdt(() -> find(p, c -> c.getClass().getSimpleName().equals("StatsBox")).isVisible()));
        act(p, "rv-pip");
        // Picture-in-picture moves the video into another window, and a second press brings it
        // back into the main frame.
        assertNotSame(win.frame, onEdt(() -> SwingUtilities.getWindowAncestor(video)));
        frames(video);
        act(p, "rv-pip");
        assertSame(win.frame, onEdt(() -> SwingUtilities.getWindowAncestor(video)));
        PlayerWidgets.Control sleep = find(p, c -> c instanceof PlayerWidgets.Control && "ic_timer".equals(((PlayerWidgets.Control) c).icon));
        // Row 1 of the sleep-timer list is expected to set the control's label to 15 minutes.
        edt(sleep::fire);
        row(1);
        assertEquals("15 MIN", sleep.label);
    }

    @Test void pausingLivePlaysOnBehindAndGoesBackToLive() throws Exception {
        Catalog.Entry channel = named(live, "La 1 HD");
        edt(() -> win.launchPlayer(channel, 0, live));
        PlayerScreen p = player();
        EmbeddedMediaPlayer mp = vlc(p);
        plays(p, channel);
        act(p, "rv-play");
        // A CONTINUAR button means live pause has begun while the channel is still being saved
        // behind it.
        until("live pause starts", 10_000, () -> button(p, "CONTINUAR") != null);
        until("the buffer holds seconds of the channel", 20_000,
                () -> ((TimeshiftSession) field(p, "timeshift")).buffer().written() > 600_000);
        act(p, "rv-play");
        // While resuming from the buffer, the player's MRL is a local HTTP address with a pos
        // query rather than the channel URL.
        until("the buffer plays", 15_000, () -> onVlc(() -> mp.media().info().mrl()).matches("http://127\\.0\\.0\\.1:\\d+/\\w+\\?pos=\\d+"));
        frames(find(p, c -> c instanceof VideoView));
        click(win, "DIRECTO");
        // DIRECTO must switch the MRL back to the channel's own URL.
        until("back to live", 10_000, () -> channel.url.equals(onVlc(() -> mp.media().info().mrl())));
        frames(find(p, c -> c instanceof VideoView));
    }

    @Test void catchUpRestartsTheCurrentProgramme() throws Exception {
        Catalog.Entry channel = named(live, "Canal 24 Horas");
        edt(() -> win.launchPlayer(channel, 0, live));
        PlayerScreen p = player();
        PlayerWidgets.Control restart = find(p, c -> c instanceof PlayerWidgets.Control && "ic_replay".equals(((PlayerWidgets.Control) c).icon));
        // The restart control stays hidden until the guide has a current programme, so it is
        // polled for visibility.
        until("the guide offers the restart", 20_000, restart::isVisible);
        edt(restart::fire);
        // The catch-up player replaces this one, titled with the channel name followed by " · "
        // and the programme.
        until("the programme opens", 20_000, () -> win.top() != p && win.top().title().startsWith(channel.name + " · "));
        EmbeddedMediaPlayer mp = vlc((PlayerScreen) win.top());
        until("from the catch-up address", 10_000, () -> onVlc(() -> mp.media().info().mrl()).contains("/timeshift/"));
        frames(find(win.top(), c -> c instanceof VideoView));
    }

    @Test void multiviewPlaysTwoChannelsAtOnce() throws Exception {
        edt(() -> win.launchMultiView(live, live.get(0)));
        assertInstanceOf(MultiViewScreen.class, win.top());
        List<VideoView> panes = onEdt(() -> all(win.top(), VideoView.class));
        assertEquals(2, panes.size());
        for (VideoView pane : panes) frames(pane);
        // With one channel, the second pane is empty: swapped, the first pane stops instead of playing on as empty.
        edt(() -> win.launchMultiView(List.of(live.get(0)), live.get(0)));
        frames(find(win.top(), c -> c instanceof VideoView));
        // The first pane is read through reflection before the swap so its player can be checked
        // afterwards.
        Object first = ((Object[]) field(win.top(), "panes"))[0];
        PlayerWidgets.Control swap = find(win.top(), c -> c instanceof PlayerWidgets.Control && "INTERCAMBIAR".equals(((PlayerWidgets.Control) c).label));
        edt(swap::fire);
        assertFalse(onVlc(() -> ((EmbeddedMediaPlayer) field(first, "player")).status().isPlaying()), "the empty pane plays nothing");
    }

    @Test void recordNowScheduleAndPlayTheRecording() throws Exception {
        Catalog.Entry channel = named(live, "La 1 HD");
        edt(() -> win.launchPlayer(channel, 0, live));
        PlayerScreen p = player();
        act(p, "rv-rec");
        click(win, "EMPEZAR A GRABAR");
        // An empty activeId means no recording is running; more than 300_000 bytes shows the
        // stream is really being written.
        until("the live TS is being saved", 20_000, () -> !win.recorder.activeId().isEmpty()
                && win.recorder.get(win.recorder.activeId()).bytes > 300_000);
        String now = win.recorder.activeId();
        act(p, "rv-rec");
        click(win, "DETENER");
        // A recording stopped by hand ends as partial, not done.
        until("stopped", 10_000, () -> "partial".equals(win.recorder.get(now).status));
        assertTs(new File(win.recorder.get(now).output));
        edt(() -> win.closeTop());

        // Scheduled through the form on a live HLS address; the clock is then moved to its start.
        Catalog.Entry hls = Catalog.Entry.from(channel.json());
        // The same channel is given an .m3u8 address, so the scheduled recording goes through the
        // HLS path.
        hls.url = channel.url.replaceAll("\\.ts$", ".m3u8");
        hls.owner = "";
        edt(() -> win.openRecordings("record", hls));
        click(win, "PROGRAMAR");
        RecordJob job = win.recorder.jobs().stream().filter(j -> j.channel.url.equals(hls.url)).findFirst().orElseThrow();
        // The form schedules its start more than a minute ahead, so the job is moved to now with
        // an 18 s length and saved through update.
        assertTrue(job.start > System.currentTimeMillis() + 60_000);
        job.start = System.currentTimeMillis();
        job.duration = 18_000;
        win.recorder.update(job);
        until("the HLS recording is done", 40_000, () -> "done".equals(win.recorder.get(job.id).status));
        assertTs(new File(win.recorder.get(job.id).output));

        // Playing it goes through a "file:/" URI as File.toURI() writes it, which libVLC reads only as "file:///".
        edt(() -> { win.home(); win.openRecordings(null, null); });
        click(win, "Reproducir archivo");
        until("the recording opens", 10_000, () -> win.top() instanceof PlayerScreen);
        frames(find(win.top(), c -> c instanceof VideoView));
    }

    @Test void aDeadChannelIsRetriedThenSwappedForItsAlternative() throws Exception {
        // A copy of the HD channel under id 999 and a /999.ts address that the provider cannot
        // serve.
        Catalog.Entry hd = named(live, "La 1 HD"), sd = named(live, "La 1 SD"), dead = Catalog.Entry.from(hd.json());
        dead.id = "999";
        dead.url = dead.url.replaceAll("/\\d+\\.ts$", "/999.ts");
        edt(() -> win.launchPlayer(dead, 0, List.of(dead, sd)));
        PlayerScreen p = player();
        // The same channel under another address is the closest alternative, then the other quality.
        until("an alternative plays", 45_000, () -> List.of(hd.url, sd.url).contains(win.store.recent(win.ownerId()).get(0).url));
        frames(find(p, c -> c instanceof VideoView));
    }

    @Test void withoutLibVlcTheUserIsToldWhy() throws Exception {
        DataStore store = win.store;
        MainWindow[] bare = {null};
        try {
            edt(() -> {
                // A VlcRuntime that was never initialised stands for a machine without libVLC.
                bare[0] = new MainWindow(store, new VlcRuntime());
                bare[0].frame.setVisible(true);
                bare[0].launchPlayer(live.get(0), 0, live);
            });
            // No player screen may be pushed; instead a visible message must say the video engine
            // is missing.
            assertNull(bare[0].top());
            assertNotNull(find(bare[0].frame.getLayeredPane(), c -> c instanceof Txt && c.isShowing()
                    && ((Txt) c).text().equals("Motor de vídeo no disponible")));
        } finally {
            close(bare[0]);
            // The static instance is set back to the shared window whatever the bare one left
            // there, so later tests find it.
            MainWindow.instance = win;
        }
    }

    @Test void streamOptionsComeFromTheSettingsAndTheChannelHeaders() throws Exception {
        assertArrayEquals(new String[] {":http-user-agent=" + AppInfo.USER_AGENT, ":network-caching=3000"},
                Vlc.options(win.store, Map.of()));
        Map<String, String> headers = new LinkedHashMap<>();
        // The key is matched whatever its case; Cookie gives no option, and Referer becomes
        // http-referrer.
        headers.put("USER-agent", "RV-Stub-Motor/1.0");
        headers.put("Referer", "http://127.0.0.1/");
        headers.put("Cookie", "a=b");
        try {
            win.store.put("network_caching_ms", 100);
            // A stored caching of 100 ms comes out as 300 in the option.
            assertArrayEquals(new String[] {":http-user-agent=RV-Stub-Motor/1.0", ":http-referrer=http://127.0.0.1/",
                    ":network-caching=300"}, Vlc.options(win.store, headers));
        } finally {
            // Putting null clears the setting so later tests see the default again.
            win.store.put("network_caching_ms", null);
        }
    }

    @Test void timeshiftServesItsBufferFromAPacketBoundary() throws Exception {
        TimeshiftSession session = new TimeshiftSession(new File(dir, "ts-test"));
        try {
            session.start(named(live, "Deportes Uno"), null);
            until("the buffer fills", 20_000, () -> session.buffer().written() > 400_000);
            // Reading from uri(1000) must begin on a 188-byte MPEG-TS packet, so byte 0 and byte
            // 188 both hold the 0x47 sync byte.
            try (InputStream in = new URL(session.uri(1000)).openStream()) {
                byte[] b = in.readNBytes(188 * 3);
                assertEquals(0x47, b[0]);
                assertEquals(0x47, b[188]);
            }
        } finally {
            session.stop();
        }
    }

    // ---- helpers

    static void assertTs(File f) throws Exception {
        // 189 bytes cover the first packet and the sync byte of the second; a shorter file fails
        // the read count.
        byte[] head = new byte[189];
        try (InputStream in = Files.newInputStream(f.toPath())) { assertEquals(189, in.readNBytes(head, 0, 189)); }
        assertEquals(0x47, head[0]);
        assertEquals(0x47, head[188]);
    }

    static Catalog.Entry named(List<Catalog.Entry> list, String name) {
        // Throws if no entry has that exact name, so a renamed stub channel fails loudly.
        return list.stream().filter(e -> e.name.equals(name)).findFirst().orElseThrow();
    }

    static PlayerScreen player() throws Exception {
        // Waits up to 10 s for a PlayerScreen on top and returns it.
        until("the player opens", 10_000, () -> win.top() instanceof PlayerScreen);
        return (PlayerScreen) win.top();
    }

    static EmbeddedMediaPlayer vlc(PlayerScreen p) { return (EmbeddedMediaPlayer) field(p, "player"); }

    /** The channel played: it reached the recent list and frames come after the zap cleared the picture. */
    static void plays(PlayerScreen p, Catalog.Entry e) throws Exception {
        VideoView v = find(p, c -> c instanceof VideoView);
        until(e.name + " plays", 45_000, () -> {
            List<Catalog.Entry> recent = win.store.recent(win.ownerId());
            // The newest recent entry must be this channel and the view must already hold a frame;
            // frames then checks that new ones keep coming.
            return !recent.isEmpty() && recent.get(0).url.equals(e.url) && v.hasFrame();
        });
        frames(v);
    }

    static void frames(VideoView v) throws Exception {
        assertNotNull(v);
        long seen = v.frames();
        // At least six new frames and a known frame size, counted from the moment of the call.
        until("frames are drawn", 20_000, () -> v.frames() > seen + 5 && v.frameSize() != null);
    }

    static void act(PlayerScreen p, String action) throws Exception {
        // Looks up the action by name in the screen's action map and fires it with a null event.
        edt(() -> p.getActionMap().get(action).actionPerformed(null));
    }

    /** Fires a row of the open dialog's list, by its place (libVLC names the tracks in the system's language). */
    static void row(int index) throws Exception {
        // Waits for the row to exist, since dialogs fill their lists after they open.
        until("a list with row " + index, 10_000, () -> rows().size() > index);
        edt(() -> rows().get(index).fire());
    }

    /** The rows of the open dialog's list; called on the event thread. */
    static List<Tap> rows() {
        // Rows are the Tap components whose class is simply named Row, found anywhere in the
        // frame's layered pane.
        return all(win.frame.getLayeredPane(), Tap.class).stream()
                .filter(c -> c.getClass().getSimpleName().equals("Row")).toList();
    }
}
