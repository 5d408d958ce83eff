/*
 * Plays one live channel or on-demand item on an embedded VLC player, with bars, dialogs and
 * panels layered over the video. The constructor wires player events and builds every overlay and
 * key binding. shown() starts the timers and the first load, hidden() pauses, and closed() stops
 * everything and releases the player. Player callbacks are reposted to the Swing event thread,
 * where a one-second health tick drives the spinner, freeze detection, seek bar and REC label.
 * Live channels change in place through zap, which bumps a generation counter so stale retries and
 * async results are dropped. Live pause records to disk through a TimeshiftSession and reloads the
 * player at byte offsets into it.
 */
package es.dorrabex.player;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;
import uk.co.caprica.vlcj.media.MediaStatistics;
import uk.co.caprica.vlcj.player.base.DeinterlaceMode;
import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;
import uk.co.caprica.vlcj.player.base.State;
import uk.co.caprica.vlcj.player.base.TrackDescription;
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;

/**
 * A Screen subclass whose state is owned by the Swing event thread. Background work goes through
 * Async.run or dedicated threads, and each result is checked against closed and generation before
 * it touches that state.
 */
final class PlayerScreen extends Screen {

    /* --- historial de canales: permite volver al anterior --- */
    private static Catalog.Entry currentLive;
    /**
     * Both history fields are static, so they outlive this screen. A later player can still offer
     * Backspace back to the channel watched in an earlier one. currentLive is the channel now
     * shown, and lastLive is the one before it.
     */
    private static Catalog.Entry lastLive;

    /**
     * Clearing both fields makes previousChannel report that there is no earlier channel.
     */
    static void resetHistory() { currentLive = null; lastLive = null; }

    /**
     * This field is not final because zap swaps in the new live channel without rebuilding the
     * screen. Title, EPG, recording, reconnection and quality lookups all read it afresh.
     */
    private Catalog.Entry entry;
    /**
     * Start position in milliseconds for on-demand items. applyResumeOnce applies it on the first
     * playing event, and a value of zero or less means start from the beginning.
     */
    private final long resume;
    /**
     * Ordered list used for previous and next, channel numbers, typed digits, the quality pool and
     * the channel panel. choose() in the panel replaces its content.
     */
    private final PlaybackQueue queue;
    /**
     * Fixed at construction from the entry kind. zap only swaps entries in place from live to live
     * and relaunches the player for anything else, so this flag keeps matching entry.
     */
    private final boolean live;
    private boolean isLive() { return live; }
    private final VideoView video;
    private final EmbeddedMediaPlayer player;

    /**
     * Single root for all layers. The video is added at the bottom and every overlay goes above
     * it.
     */
    private final Layers root = new Layers();
    /**
     * Set once by closed(). Callbacks, timers and async continuations check it so they leave the
     * released player and the discarded UI alone.
     */
    private boolean closed;
    /**
     * Marks a pause the screen requested itself, from hidden() or the sleep timer. onPaused
     * consumes the flag so such a pause does not start live pause.
     */
    private boolean internalPause;
    /**
     * Lets onPlaying register the channel in recents only on the first playing event. zap clears
     * it so the new channel is registered too.
     */
    private boolean playedOnce;
    /**
     * Keeps the resume seek to one application, so later playing events after a pause or
     * reconnection do not jump back.
     */
    private boolean resumeApplied;
    /**
     * Set by hidden() only when it actually paused playing media. shown() then resumes exactly
     * that case and nothing else.
     */
    private boolean autoPausedForHidden;
    /**
     * Limits the automatic alternative-channel proposal to one per channel. zap clears it, and
     * openAlternative sets it again after switching.
     */
    private boolean altOffered;
    /**
     * The first shown() starts the stream. Later shown() calls only resume what hidden() paused.
     */
    private boolean streamStarted;
    /**
     * Starts true because both bars are visible as soon as they are built.
     */
    private boolean controlsShown = true;

    /* --- reconexion --- */
    private int attempt;
    /**
     * attempt counts consecutive reconnection tries and feeds PlaybackPolicy.retryDelay. onPlaying
     * and zap reset it. generation is bumped by zap, and timers and async loads capture it so they
     * can discard their work if the channel changed meanwhile.
     */
    private int generation;
    /**
     * Only the latest pending retry is kept here. It is stopped on success, zap and close.
     */
    private Timer retryTimer;

    /* --- canal alternativo --- */
    private String currentMrl = "";
    /**
     * currentMrl is the last source handed to the player, possibly a timeshift URI, and retries
     * and freeze reconnections reload it. triedUrls collects the URLs already attempted for the
     * current channel so the alternative search skips them.
     */
    private final Set<String> triedUrls = new java.util.HashSet<>();

    /* --- barra superior --- */
    private Img topLogo;
    private Txt titleTxt;
    private Txt subTxt;
    /**
     * recordCtl exists only for live channels. For on-demand items it stays null, and
     * refreshRecordButton returns early.
     */
    private PlayerWidgets.Control recordCtl, fullCtl;

    /* --- barra inferior --- */
    private Layers topBar, bottomBar;
    /**
     * nowNext is built only for live channels. seek, timeLeft and timeRight exist only for
     * on-demand items, so the code using them checks for null or for live first.
     */
    private NowNext nowNext;
    private PlayerWidgets.SeekBar seek;
    private Txt timeLeft, timeRight;
    private PlayerWidgets.PlayButton playBtn;
    private PlayerWidgets.Control prevCtl, nextCtl, qualityCtl, audioCtl, subsCtl, aspectCtl, infoCtl,
            sleepCtl, muteCtl, restartCtl;
    private PlayerWidgets.Slider volume;
    /**
     * While muted, applyVolume sends zero to the player but leaves the slider value alone, so
     * unmuting restores the previous level.
     */
    private boolean muted;
    /**
     * Filled asynchronously by loadQualityOptions, best quality first. The quality button appears
     * only with two or more entries.
     */
    private final List<Catalog.Entry> qualityOptions = new ArrayList<>();

    /* --- EPG --- */
    private java.util.List<Epg.Program> epgList = new java.util.ArrayList<>();
    /**
     * epgList holds upcoming programs with the current or next one first, and renderEpg removes
     * ended ones from the head. epgLoadedAt records when the last request was sent so epgTicker
     * reloads at most every five minutes.
     */
    private long epgLoadedAt;

    /* --- numeros: marcar un canal --- */
    private Lin digitsBox;
    private Txt digitsTxt;
    /**
     * Digits typed so far for direct channel selection. typeDigit caps it at six characters, and
     * applyDigits empties it.
     */
    private final StringBuilder digits = new StringBuilder();
    private Timer digitTimer;

    /* -- PAUSA EN DIRECTO: guardamos en disco lo que vas dejando pasar
    y puedes retroceder 10/30 s o volver cuando quieras. Aparece solo
    cuando pulsas Pausa estando en directo. -- */
    private TimeshiftSession timeshift;
    /**
     * timeshift is non-null while a live-pause session is recording. timeshiftPlaying is true only
     * once the player is reading from that session instead of the live stream.
     */
    private boolean timeshiftPlaying;
    /**
     * Byte offset in the timeshift buffer where the currently loaded segment starts.
     * timeshiftPosition adds the bytes played since then.
     */
    private long timeshiftOffset;
    private Lin timeshiftBar;
    private Txt timeshiftLabel;
    private Btn timeshiftResumeBtn;
    private Btn timeshiftBack10, timeshiftBack30, timeshiftFwd;

    /* --- errores y reproduccion automatica --- */
    private Lin errorBox;
    private Txt errorText;
    /**
     * A single spinner instance is shown and hidden through showSpinner, which keeps it off in
     * picture-in-picture mode.
     */
    private final Pages.Spinner spinner = new Pages.Spinner();
    private Lin nextBox;
    private Txt nextText;
    private Timer nextTimer;
    /**
     * nextTimer fires each second and counts nextCountdown down to the automatic launch of the
     * next episode.
     */
    private int nextCountdown;

    /* --- diagnostico --- */
    private StatsBox statsBox;
    /**
     * Timestamps of buffering starts and forced reconnections. recentRebuffers trims this to the
     * last two minutes, and zap clears it.
     */
    private final java.util.ArrayDeque<Long> rebufferTimes = new java.util.ArrayDeque<>();
    /**
     * bufferingSince is zero when not buffering, otherwise the moment buffering began. lastFrames
     * starts at minus one so the first tick compares against no real count, and frozenSince is
     * zero until identical frame counts are seen.
     */
    private long bufferingSince;
    private boolean isBuffering;
    private long lastFrames = -1;
    private long frozenSince;

    /* --- formato de imagen --- */
    private int formatIndex;

    /* --- temporizador de apagado --- */
    private long sleepAt;
    /**
     * sleepAt is a wall-clock deadline in milliseconds, or zero when the sleep timer is off. The
     * alert is kept so the grace timer can dismiss it before closing.
     */
    private Alert sleepStillThereAlert;

    /* --- lista de canales --- */
    private ChannelPanel channelPanel;

    /* --- imagen en imagen --- */
    private JFrame pipFrame;
    /**
     * inPip is true while the video component lives in the separate small window. Most handlers
     * return early then.
     */
    private boolean inPip;
    /**
     * Kept in a field so exitPip can remove the exact listener that enterPip added.
     */
    private java.awt.event.MouseAdapter pipMouse;

    /* --- temporizadores --- */
    private final Timer epgTicker = new Timer(30000, e -> {
        renderEpg();
        if (isLive() && epgList.size() <= 1 && System.currentTimeMillis() - epgLoadedAt > 300000) loadEpg();
    });
    /**
     * Polls the player once a second, because spinner, freeze detection, seek bar and REC label
     * all depend on values the player does not push.
     */
    private final Timer healthTicker = new Timer(1000, e -> tickHealth());
    /**
     * The sleep button shows whole minutes, and expiry is noticed on the next 15 s tick after
     * sleepAt.
     */
    private final Timer sleepTicker = new Timer(15000, e -> {
        updateSleepButton();
        if (sleepAt > 0 && System.currentTimeMillis() >= sleepAt) sleepExpired();
    });
    /**
     * Saves the on-demand position every 10 s. It is started only for non-live items in shown().
     */
    private final Timer progressTimer = new Timer(10000, e -> persistProgress());
    /**
     * Made one-shot in the constructor. showControls restarts it, and maybeHide restarts it again
     * when the bars must stay.
     */
    private final Timer hideTimer = new Timer(4000, e -> maybeHide());
    private final Timer timeshiftTick = new Timer(1000, e -> refreshTimeshiftBar());
    /**
     * The same Runnable instance must be passed to addListener and removeListener, so it is
     * created once here.
     */
    private final Runnable recorderListener = this::refreshRecordButton;

    /**
     * A cursor built from a 1×1 fully transparent ARGB image. Setting it hides the pointer over
     * the video while the controls are hidden.
     */
    private static final Cursor HIDDEN = java.awt.Toolkit.getDefaultToolkit().createCustomCursor(
            new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB),
            new java.awt.Point(0, 0), "rv-hidden");

    /**
     * Builds the player and every overlay but does not start playback. That waits for the first
     * shown() call.
     */
    PlayerScreen(MainWindow app, Catalog.Entry e, long resume, PlaybackQueue queue) {
        super(app);
        this.entry = e;
        this.resume = resume;
        this.queue = queue;
        this.live = "live".equals(e.kind);
        // The timer is one-shot so maybeHide decides each time whether to hide or to wait another
        // 4 s.
        hideTimer.setRepeats(false);

        /* --- rastrear el canal en directo previo --- */
        if (live) {
            // Moving to a different live URL pushes the previous channel into lastLive. Reopening
            // the same URL keeps the older lastLive intact.
            if (currentLive != null && !currentLive.url.equals(e.url)) lastLive = currentLive;
            currentLive = e;
        }

        // The stored resize mode is clamped into the valid index range of VideoView.NAMES. If
        // NAMES had five entries, a stored 9 would become 4 and -2 would become 0.
        formatIndex = Math.max(0, Math.min(VideoView.NAMES.length - 1, app.store.number("resize_mode", 0)));
        MediaPlayerFactory factory = app.vlc.factory();
        // A new embedded player per screen, created from the application-wide factory and released
        // in closed().
        this.player = factory.mediaPlayers().newEmbeddedMediaPlayer();
        this.video = new VideoView(factory);
        video.attach(player);
        video.mode(formatIndex);
        // Deinterlacing is set to AUTO when the preference is on and to null otherwise. Any
        // failure is swallowed so the player keeps its default.
        try { player.video().setDeinterlace(app.store.pref("deinterlace") ? DeinterlaceMode.AUTO : null); }
        catch (Exception ignored) { /* opcional */ }

        // Listeners are attached before the first load so no early playing or error event is
        // missed.
        wireEvents();

        root.bg((g, w, h) -> { g.setColor(Color.BLACK); g.fillRect(0, 0, w, h); });
        // The video fills the root as its lowest layer. The overlays added next are drawn over it.
        root.addBottom(video, Layers.fill());

        root.add(spinner, LP.dp(72, 72).gravity(LP.CENTER));
        digitsBox = buildDigitsBox();
        root.add(digitsBox, LP.of(LP.WRAP, LP.WRAP).gravity(LP.END | LP.TOP)
                .margins(0, 110, 34, 0));
        timeshiftBar = buildTimeshiftBar();
        root.add(timeshiftBar, LP.of(LP.WRAP, LP.WRAP).gravity(LP.CENTER_H | LP.BOTTOM)
                .margins(0, 0, 0, 200));
        errorBox = buildErrorBox();
        root.add(errorBox, LP.dp(480, LP.WRAP).gravity(LP.CENTER));
        nextBox = buildNextBox();
        root.add(nextBox, LP.dp(420, LP.WRAP).gravity(LP.END | LP.BOTTOM)
                .margins(0, 0, 34, 210));
        statsBox = new StatsBox();
        root.add(statsBox, LP.of(LP.WRAP, LP.WRAP).gravity(LP.END | LP.TOP)
                .margins(0, 100, 24, 0));
        topBar = buildTopBar();
        root.add(topBar, LP.of(LP.MATCH, LP.WRAP).gravity(LP.TOP));
        bottomBar = buildBottom();
        root.add(bottomBar, LP.of(LP.MATCH, LP.WRAP).gravity(LP.BOTTOM));

        setRoot(root);

        /* --- raton: mover muestra los controles, doble clic pantalla completa, rueda para el volumen --- */
        java.awt.event.MouseAdapter mouse = new java.awt.event.MouseAdapter() {
            // Any mouse movement over the video shows the controls and restarts the hide
            // countdown.
            @Override public void mouseMoved(java.awt.event.MouseEvent e) { if (!inPip) showControls(); }
            // A double click also delivers a first click with count 1, so that first click toggles
            // the bars before the second click toggles full screen. Clicks while the channel panel
            // is open always show the controls.
            @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                if (inPip) return;
                if (!javax.swing.SwingUtilities.isLeftMouseButton(e)) return;
                if (e.getClickCount() == 2) app.setFullScreen(!app.isFullScreen());
                else if (controlsShown && !channelPanelOpen()) { hideTimer.stop(); hideNow(); }
                else showControls();
            }
            @Override public void mouseWheelMoved(java.awt.event.MouseWheelEvent e) {
                if (inPip) return;
                // Wheel rotation maps to five volume steps per notch, inverted so rolling away
                // raises the volume. A rotation of 1.0 gives -5, and a precise 0.4 gives -2.
                changeVolume(-(int) Math.round(e.getPreciseWheelRotation() * 5));
            }
        };
        video.addMouseListener(mouse); video.addMouseMotionListener(mouse); video.addMouseWheelListener(mouse);
        // The root also listens for motion, so moving over visible overlays keeps the controls up.
        root.addMouseMotionListener(mouse);

        root.setFocusable(true);
        root.putClientProperty("rv.ownArrows", Boolean.TRUE);
        installKeys();

        // The starting URL counts as tried, so the alternative search never proposes the channel
        // that just failed.
        triedUrls.add(e.url);
        currentMrl = e.url;
        updateTitle();
        // Guide and quality variants only apply to live channels.
        if (live) { loadEpg(); loadQualityOptions(); }
    }

    @Override String title() { return entry.name; }
    @Override Component initialFocus() { return root; }
    @Override boolean immersive() { return true; }

    /**
     * Registers the recorder listener and starts only the timers that fit the current mode. Then
     * it either starts the first load or resumes a pause that hidden() made.
     */
    @Override void shown() {
        app.recorder.addListener(recorderListener);
        refreshRecordButton();
        healthTicker.start();
        if (live) epgTicker.start();
        if (!live) progressTimer.start();
        if (timeshift != null) timeshiftTick.start();
        if (sleepAt > 0) sleepTicker.start();
        showControls();

        if (!streamStarted) {
            streamStarted = true;
            showSpinner(true);
            loadStream(entry.url, entry.headers);
        } else if (autoPausedForHidden) {
            autoPausedForHidden = false;
            Vlc.run(() -> player.controls().play());
        }
        // Focus is requested after the events already queued run, so the root can take it once the
        // screen switch has finished.
        javax.swing.SwingUtilities.invokeLater(root::requestFocusInWindow);
    }

    /**
     * Stops every timer, restores the pointer and pauses playing media. internalPause is set first
     * so the resulting paused event does not start live pause.
     */
    @Override void hidden() {
        app.recorder.removeListener(recorderListener);
        persistProgress();
        healthTicker.stop();
        epgTicker.stop();
        progressTimer.stop();
        timeshiftTick.stop();
        sleepTicker.stop();
        hideTimer.stop();
        root.setCursor(Cursor.getDefaultCursor());
        video.setCursor(Cursor.getDefaultCursor());
        /* --- pausamos al salir --- */
        try {
            if (player.status().isPlaying()) {
                autoPausedForHidden = true;
                internalPause = true;
                Vlc.run(() -> player.controls().setPause(true));
            }
        } catch (Exception ignored) { }
    }

    /**
     * Back is consumed step by step: an open channel panel closes first, then full screen is left,
     * and only then may the player close. Returning false lets the caller handle back itself.
     */
    @Override boolean back() {
        if (channelPanelOpen()) { hideChannelPanel(); return true; }
        if (app.isFullScreen()) { app.setFullScreen(false); return true; }
        /* --- avisa si hay una grabacion en curso --- */
        return confirmCloseIfRecording();
    }

    /**
     * Idempotent through the closed flag. persistProgress runs before closed is set because it
     * returns early once the flag is true. The player is released last, after the timers, the
     * timeshift session and the PiP window.
     */
    @Override void closed() {
        if (closed) return;
        persistProgress();
        closed = true;
        healthTicker.stop();
        epgTicker.stop();
        progressTimer.stop();
        timeshiftTick.stop();
        sleepTicker.stop();
        hideTimer.stop();
        if (retryTimer != null) retryTimer.stop();
        if (digitTimer != null) digitTimer.stop();
        if (nextTimer != null) nextTimer.stop();
        if (timeshift != null) stopTimeshiftAsync();
        if (pipFrame != null) { try { pipFrame.dispose(); } catch (Exception ignored) { } pipFrame = null; }
        Vlc.release(player);
    }

    /**
     * Si este canal se está grabando, pregunta antes de cerrar el reproductor.
     * Devuelve true si se ha mostrado el aviso.
     */
    private boolean confirmCloseIfRecording() {
        // Only live channels can be recording. runningFor returns the job id, or an empty string
        // when nothing runs.
        String running = live ? app.recorder.runningFor(entry) : "";
        if (running.isEmpty()) return false;
        Alert.with(app.frame)
                .title(Tr.t("Grabación en curso"))
                .message(Tr.t("Puedes cerrar el reproductor y la grabación continuará. Mantén la aplicación abierta o minimizada y el equipo encendido. Cerrar completamente la aplicación detiene la grabación."))
                .positive(Tr.t("SALIR Y SEGUIR GRABANDO"), app::closeTop)
                .neutral(Tr.t("DETENER Y SALIR"), () -> { app.recorder.stop(running); app.closeTop(); })
                .negative(Tr.t("QUEDARME"), null)
                .show();
        // Returning true whenever the dialog is shown tells back() the event is handled. The
        // dialog buttons then decide whether to close.
        return true;
    }

    private void requestClosePlayer() {
        // Closes immediately only when no recording warning was needed.
        if (!confirmCloseIfRecording()) app.closeTop();
    }

    /* ---------- reproduccion ---------- */

    private void wireEvents() {
        // Every callback is reposted with invokeLater, so the handlers run on the Swing event
        // thread and may touch components and screen fields.
        player.events().addMediaPlayerEventListener(new MediaPlayerEventAdapter() {
            @Override public void playing(MediaPlayer p) { SwingUtilities.invokeLater(PlayerScreen.this::onPlaying); }
            @Override public void paused(MediaPlayer p) { SwingUtilities.invokeLater(PlayerScreen.this::onPaused); }
            @Override public void stopped(MediaPlayer p) { SwingUtilities.invokeLater(PlayerScreen.this::updatePlayIcon); }
            @Override public void finished(MediaPlayer p) { SwingUtilities.invokeLater(PlayerScreen.this::onFinished); }
            @Override public void buffering(MediaPlayer p, float pct) { SwingUtilities.invokeLater(() -> onBuffering(pct)); }
            @Override public void error(MediaPlayer p) { SwingUtilities.invokeLater(PlayerScreen.this::onError); }
        });
    }

    private void loadStream(String mrl, Map<String, String> headers) {
        if (closed) return;
        currentMrl = mrl;
        // currentMrl is recorded first so a retry or freeze reconnection reloads the same source,
        // including a timeshift URI. Vlc.options builds the player options from the stored
        // settings and these headers.
        Vlc.play(player, mrl, Vlc.options(app.store, headers));
    }

    /* --- PAUSA EN DIRECTO: cargar el tramo diferido --- */

    private void loadTimeshiftStream() { loadStream(timeshift.uri(timeshiftOffset), Collections.emptyMap()); }

    /* --- eventos del reproductor --- */

    private void onPlaying() {
        // A successful start clears the retry state and the error box. On the first start of a
        // live channel it stamps the owner when missing and adds the channel to recents.
        if (closed) return;
        updatePlayIcon();
        attempt = 0;
        if (retryTimer != null) retryTimer.stop();
        errorBox.setVisible(false);
        if (!playedOnce) {
            playedOnce = true;
            if (live) { if (entry.owner.isEmpty()) entry.owner = app.ownerId(); app.store.addRecent(entry); }
        }
        if (!live) applyResumeOnce();
        // Reapplied on every playing event because each new load starts a fresh media with the
        // player's own volume.
        applyVolume();
    }

    /**
     * The internalPause flag is read and cleared before anything else, so it covers exactly one
     * paused event.
     */
    private void onPaused() {
        if (closed) return;
        boolean programmed = internalPause;
        internalPause = false;
        updatePlayIcon();
        showControls();
        if (programmed) return;
        /* --- PAUSA EN DIRECTO: pausar la TV en directo lanza el diferido
         solo. Si el canal no admite timeshift, startLivePause avisa y
         se queda en directo. --- */
        if (live && timeshift == null) startLivePause();
    }

    private void onFinished() {
        if (closed) return;
        // A live stream ending outside timeshift is handled as a failure, so it goes through
        // reconnection or the error box.
        if (live && !timeshiftPlaying) { onError(); return; }
        if (live) return; /* --- en diferido el final del tramo no cierra el reproductor --- */
        // An on-demand item that finished saves its final position, then offers the next queue
        // entry or closes when none follows.
        persistProgress();
        Catalog.Entry next = queue.neighbor(entry, +1);
        if (next != null) offerNextEpisode(next);
        else app.closeTop();
    }

    private void onBuffering(float pct) {
        // Any value below 100 counts as buffering. Only the transition into buffering records a
        // start. A sequence 0, 50, 100 adds one rebuffer entry and resets bufferingSince to zero
        // at 100.
        boolean wasBuffering = isBuffering;
        isBuffering = pct < 100f;
        long now = System.currentTimeMillis();
        if (isBuffering && !wasBuffering) { bufferingSince = now; rebufferTimes.addLast(now); }
        if (!isBuffering) bufferingSince = 0;
    }

    private void onError() {
        // A failure while playing timeshift is not retried: the error box appears and the session
        // is discarded. Otherwise reconnection runs while the preference allows and the policy
        // returns a positive delay. After that, the error is shown and, for live channels, an
        // alternative is searched.
        if (closed) return;
        /* --- si falla el diferido, se para y se avisa --- */
        if (timeshiftPlaying) {
            showError(Tr.t("El diferido se ha interrumpido.\n\nPulsa Reintentar para volver al directo."));
            stopTimeshiftAsync();
            return;
        }
        // With auto reconnect off, the delay is -1 and control goes straight to the error box.
        long delay = app.store.pref("auto_reconnect") ? PlaybackPolicy.retryDelay(attempt + 1) : -1;
        if (delay > 0) {
            attempt++;
            showSpinner(true);
            int gen = generation;
            // The timer captures the generation, so a zap or a newer failure cycle makes an older
            // retry do nothing when it fires.
            retryTimer = new Timer((int) delay, e -> {
                if (closed || gen != generation) return;
                // Timeshift URIs are loaded without the channel headers, matching
                // loadTimeshiftStream.
                loadStream(currentMrl, timeshiftPlaying ? Collections.emptyMap() : entry.headers);
            });
            retryTimer.setRepeats(false);
            retryTimer.start();
            return;
        }
        showSpinner(false);
        showError(live
                ? Tr.t("Este canal no responde ahora mismo.\n\nComprueba la conexión o prueba otro canal.")
                : Tr.t("No se pudo reproducir este contenido.\n\nComprueba la conexión o inténtalo más tarde."));
        if (live) offerAlternative();
    }

    /**
     * Shows the message, removes the spinner and reveals the controls so the Retry button can be
     * reached.
     */
    private void showError(String text) {
        errorText.text(text);
        errorBox.setVisible(true);
        showSpinner(false);
        showControls();
    }

    private void showSpinner(boolean visible) {
        // The spinner never appears in picture-in-picture mode, whatever the caller asks.
        spinner.setVisible(visible && !inPip);
    }

    /** Cortes de los últimos dos minutos. */
    private int recentRebuffers() {
        // Entries are appended in time order, so stale ones sit at the head. With entries at
        // now-130 s, now-60 s and now-5 s, the first is dropped and 2 is returned.
        long now = System.currentTimeMillis();
        while (!rebufferTimes.isEmpty() && now - rebufferTimes.peekFirst() > 120_000) rebufferTimes.pollFirst();
        return rebufferTimes.size();
    }

    /* --- resume / progreso --- */

    private void applyResumeOnce() {
        // Only on-demand items with a positive resume position seek, and only on the first playing
        // event.
        if (live || resumeApplied || resume <= 0) return;
        resumeApplied = true;
        Vlc.run(() -> player.controls().setTime(resume));
    }

    private void persistProgress() {
        // Skipped for live channels and after close. Positions under one second are not recorded,
        // and a negative reported length is stored as zero. Errors from the player are ignored.
        if (live || closed) return;
        try {
            long time = player.status().time();
            long duration = player.status().length();
            if (time < 1000) return;
            app.store.recordProgress(entry, app.ownerId(), time, Math.max(0, duration));
        } catch (Exception ignored) { }
    }

    /* ---------- controles ---------- */

    private void togglePlayPause() {
        /* --- con la pausa en directo activa, reproducir continúa el diferido --- */
        if (timeshift != null && !timeshiftPlaying) { resumeFromTimeshift(); return; }
        // While a live pause is active, play continues timeshift instead of toggling the player.
        // If the status query fails, the player counts as stopped, so the action starts playback.
        boolean playing;
        try { playing = player.status().isPlaying(); } catch (Exception e) { playing = false; }
        if (playing) Vlc.run(() -> player.controls().setPause(true));
        else Vlc.run(() -> player.controls().play());
        showControls();
    }

    private void updatePlayIcon() {
        // playBtn is null until buildBottom has run, and events may arrive before that or after
        // close.
        if (playBtn == null || closed) return;
        boolean playing;
        try { playing = player.status().isPlaying(); } catch (Exception e) { playing = false; }
        playBtn.playing(playing);
    }

    private void tickHealth() {
        if (closed) return;
        // The displayed-frame counter is read once per tick. It serves both the freeze check below
        // and lastFrames.
        long frames = video.frames();
        /* --- spinner sin imagen o con una carga de más de 700 ms --- */
        boolean spin = !inPip && errorBox != null && !errorBox.isVisible() && (!video.hasFrame()
                || (isBuffering && bufferingSince > 0 && System.currentTimeMillis() - bufferingSince > 700));
        // The spinner shows when there is no picture yet, or when buffering has lasted over 700
        // ms, but never while the error box is visible or the player is paused.
        State st;
        try { st = player.status().state(); } catch (Exception e) { st = null; }
        if (st == State.PAUSED) spin = false;
        /* --- reproduciendo sin imagen ni tamaño tras 4 s: sin spinner --- */
        if (spin && !video.hasFrame() && video.frameSize() == null && st == State.PLAYING) {
            // If the player reports playing but there is still no picture and no frame size 4 s
            // after buffering began, the spinner is dropped rather than spinning forever.
            if (System.currentTimeMillis() - bufferingSince > 4000 && bufferingSince > 0) spin = false;
        }
        showSpinner(spin);

        /* --- imagen congelada en directo: reconectar --- */
        if (live && st == State.PLAYING && video.frameSize() != null) {
            // A live stream counts as frozen when the frame counter stays the same on consecutive
            // ticks. After more than 12 s frozen, outside timeshift, the current source is
            // reloaded and logged as a rebuffer. A new frame, another state or a missing frame
            // size resets the timer.
            if (frames == lastFrames) {
                if (frozenSince == 0) frozenSince = System.currentTimeMillis();
                else if (System.currentTimeMillis() - frozenSince > 12_000 && !timeshiftPlaying) {
                    frozenSince = 0;
                    app.toast(Tr.t("La imagen se ha detenido. Reconectando…"));
                    rebufferTimes.addLast(System.currentTimeMillis());
                    loadStream(currentMrl, entry.headers);
                }
            } else frozenSince = 0;
        } else frozenSince = 0;
        lastFrames = frames;

        /* --- barra de tiempo VOD --- */
        if (!live && seek != null) {
            // The on-demand time bar shows elapsed time on the left and remaining time with a
            // minus sign on the right. The right label stays empty while the length is unknown.
            try {
                long time = player.status().time();
                long length = player.status().length();
                seek.update(time, length);
                timeLeft.text(PlayerWidgets.SeekBar.clock(time));
                timeRight.text(length > 0 ? "-" + PlayerWidgets.SeekBar.clock(Math.max(0, length - time)) : "");
            } catch (Exception ignored) { }
        }

        // Stats are rebuilt only while the box is visible. The REC refresh below runs on ticks
        // whose wall-clock milliseconds modulo 5000 fall under 1000, which with a one-second timer
        // is about one tick in five.
        if (statsBox != null && statsBox.isVisible()) refreshStats();
        /* --- el contador del botón REC ("REC · 12 MIN · 340 MB") avanza solo --- */
        if (System.currentTimeMillis() % 5_000 < 1_000) refreshRecordButton();
        updatePlayIcon();
    }

    /* --- zap (cambio de canal) --- */

    private void zap(Catalog.Entry next) {
        // A parental lock asks for the PIN and retries the same zap after unlocking. Leaving live,
        // or reaching a non-live entry, relaunches a full player with the queue.
        if (next == null || closed) return;
        if (Parental.entryLocked(app.ownerId(), next)) {
            app.requirePin(Tr.t("Contenido bloqueado"), () -> zap(next));
            return;
        }
        if (!live || !"live".equals(next.kind)) {
            persistProgress();
            app.launchPlayer(next, 0, queue.all());
            return;
        }
        // The owner is stamped before the entry becomes current, so recents, recording lookups and
        // previousChannel can compare owners.
        if (next.owner.isEmpty()) next.owner = app.ownerId();
        /* --- cambiar de canal abandona el diferido del anterior --- */
        if (timeshift != null) stopTimeshiftAsync();
        // The same history update as in the constructor, for channels changed in place.
        if (currentLive != null && !currentLive.url.equals(next.url)) lastLive = currentLive;
        currentLive = next;
        entry = next;
        // Bumping the generation invalidates pending retries, guide and quality loads and
        // alternative searches for the previous channel. The counters and flags after it reset
        // per-channel state.
        generation++;
        attempt = 0;
        altOffered = false;
        playedOnce = false;      /* --- para que onPlaying registre el canal --- */
        triedUrls.clear();
        triedUrls.add(next.url);
        if (retryTimer != null) retryTimer.stop();
        errorBox.setVisible(false);
        rebufferTimes.clear();
        epgList = new java.util.ArrayList<>();     /* --- el EPG del canal anterior deja de pintarse ya --- */
        // A cached guide, when present, lets the now and next card paint at once while loadEpg
        // fetches a fresh one.
        java.util.List<Epg.Program> cached = EpgCache.get(next.url);
        if (cached != null) epgList = new java.util.ArrayList<>(cached);

        updateTitle();
        renderEpg();
        loadEpg();
        loadQualityOptions();
        refreshRecordButton();    /* --- el botón REC sigue al canal --- */
        updateNav();

        // The last frame of the previous channel is cleared so the spinner does not sit over a
        // stale picture.
        video.clear();
        showSpinner(true);
        loadStream(next.url, next.headers);
        showControls();
        // The window title follows the new channel name.
        app.frame.setTitle(entry.name + Tr.t(" · Ramiro Visión ") + AppInfo.VERSION);
    }

    private void updateTitle() {
        // Returns while the top bar is not built yet. For live channels, the queue position is
        // shown before the name when the queue has more than one entry: index 4 in a 20-entry
        // queue shows "5   " then the name.
        if (titleTxt == null) return;
        int index = queue.indexOf(entry);
        if (live) {
            /* --- número del canal en la lista delante del nombre --- */
            titleTxt.text((index >= 0 && queue.size() > 1 ? (index + 1) + "   " : "")
                    + (entry.variants != null && entry.variants.size() > 1
                    ? ChannelMatcher.displayName(entry.name) : entry.name));
            topLogo.url(entry.logo, 200);
            topLogo.setVisible(true);
        } else {
            titleTxt.text(entry.name);
            topLogo.setVisible(false);
            // A season of 0 or more marks an episode, so the subtitle shows the group, season and
            // episode. Otherwise it shows the year, or nothing.
            subTxt.text(entry.season >= 0
                    ? (entry.group == null ? "" : entry.group + "  ·  ")
                    + Tr.t("Temporada ") + entry.season + Tr.t(" · Episodio ") + entry.episode
                    : (entry.year != null && !entry.year.isEmpty() ? entry.year : ""));
        }
    }

    private void updateNav() {
        // Previous and next controls are hidden at the ends of the queue, and their tooltips name
        // the neighbouring entry.
        Catalog.Entry previous = queue.neighbor(entry, -1);
        Catalog.Entry next = queue.neighbor(entry, +1);
        if (prevCtl != null) {
            prevCtl.setVisible(previous != null);
            prevCtl.setToolTipText(previous == null ? null : (live ? Tr.t("Canal anterior: ") : Tr.t("Episodio anterior: ")) + previous.name);
        }
        if (nextCtl != null) {
            nextCtl.setVisible(next != null);
            nextCtl.setToolTipText(next == null ? null : (live ? Tr.t("Canal siguiente: ") : Tr.t("Siguiente episodio: ")) + next.name);
        }
        // The restart button is hidden here and shown again only by renderEpg when the guide
        // allows it.
        if (restartCtl != null) restartCtl.setVisible(false);   /* --- renderEpg decide si se muestra --- */
        if (bottomBar != null) bottomBar.revalidate();
    }

    private void step(int delta) {
        // At either end of the queue only a toast appears. Live channels change in place, while
        // on-demand items save progress and open through app.play.
        Catalog.Entry next = queue.neighbor(entry, delta);
        if (next == null) { app.toast(delta < 0 ? Tr.t("Es el primero de la lista") : Tr.t("Es el último de la lista")); return; }
        if (live) zap(next); else { persistProgress(); app.play(next, queue.all()); }
    }

    /* ---------- UI: barra superior ---------- */

    private Layers buildTopBar() {
        // The top bar fades from dark at the top to transparent, so the title stays readable over
        // bright video.
        Layers container = new Layers();
        container.bg((g, w, h) -> {
            g.setPaint(new java.awt.LinearGradientPaint(0, 0, 0, h, new float[]{0f, .6f, 1f},
                    new Color[]{new Color(0,0,0,215), new Color(0,0,0,120), new Color(0,0,0,0)}));
            g.fillRect(0,0,w,h);
        });

        Lin row = Lin.h().gravity(LP.CENTER_V).pad(18, 14, 18, 30);

        row.add(new PlayerWidgets.Control("ic_chevron_left", null, Tr.t("Volver (Esc)"), this::requestClosePlayer),
                LP.dp(46, 46).margins(0, 0, 8, 0));

        topLogo = new Img().scale(Img.Scale.FIT).placeholder("ic_tv", 0x55FFFFFF);
        topLogo.bg((g, w, h) -> { g.setColor(Ui.c(0x990A1A33)); g.fill(new RoundRectangle2D.Float(0,0,w,h,Ui.dp(8),Ui.dp(8))); });
        topLogo.pad(5, 4, 5, 4);
        row.add(topLogo, LP.dp(76, 50).margins(0, 0, 14, 0));

        Lin text = Lin.v();
        titleTxt = Txt.of("", 21, Ui.WHITE, false).weight(3).lines(1).shadow(2f, 1f, 0xFF000000);
        text.add(titleTxt, LP.of(LP.MATCH, LP.WRAP));
        subTxt = Txt.of("", 13.5f, 0xFFC3D2E6, false).lines(1);
        text.add(subTxt, LP.of(LP.MATCH, LP.WRAP));
        // The text column takes all the width left over by the fixed-size controls.
        row.add(text, LP.of(0, LP.WRAP, 1f));

        /* --- botón de grabación, solo en directo --- */
        if (live) {
            // Recording exists only for live channels. The control reflects the recorder state
            // through refreshRecordButton.
            recordCtl = new PlayerWidgets.Control("ic_recording", Tr.t("GRABAR"), Tr.t("Grabar este canal (R)"), this::recordButtonAction);
            recordCtl.activeColor = 0xFFFF5A6E;
            row.add(recordCtl, LP.of(LP.WRAP, LP.WRAP).margins(0, 0, 8, 0));
        }

        /* --- reloj --- */
        row.add(new Neon.Clock(.9f), LP.of(LP.WRAP, LP.WRAP).margins(8, 0, 12, 0));

        /* --- calidad de conexión solo para emisiones http --- */
        if (entry.url != null && entry.url.startsWith("http"))
            row.add(new ConnectionBadge(app.monitor, true, app::openNetworkStatus),
                    LP.dp(LP.WRAP, 32).margins(0, 0, 10, 0));

        // This control and the double click both toggle the application window's full screen
        // state.
        fullCtl = new PlayerWidgets.Control("ic_fullscreen", null, Tr.t("Pantalla completa (F)"),
                () -> app.setFullScreen(!app.isFullScreen()));
        row.add(fullCtl, LP.dp(46, 46).margins(0, 0, 6, 0));
        Neon.IconButton close = Neon.close(this::requestClosePlayer);
        close.setFocusable(false); close.describe(Tr.t("Cerrar el reproductor")); close.setToolTipText(Tr.t("Cerrar el reproductor"));
        row.add(close, LP.dp(50, 50));

        container.add(row, LP.of(LP.MATCH, LP.WRAP));
        return container;
    }

    /** Si el canal ya se graba, ofrece detenerlo; si no, abre el menú de grabación. */
    private void recordButtonAction() {
        // A non-empty id means this channel is recording, so the button offers to stop instead of
        // starting a second recording.
        String id = app.recorder.runningFor(entry);
        if (!id.isEmpty()) {
            Alert.with(app.frame).title(Tr.t("Detener grabación"))
                    .message(Tr.t("¿Quieres cortar la grabación de este canal ahora?"))
                    .positive(Tr.t("DETENER"), () -> app.recorder.stop(id))
                    .negative(Tr.t("Continuar"), null).show();
            return;
        }
        recordMenu();
    }

    /** Elegir la duración de la grabación o programarla. */
    private void recordMenu() {
        // labels and minutes are parallel arrays. Item 1 is preselected, and the holder starts at
        // 60 to match it. The one-element array lets the choice lambda update the value the
        // positive button reads.
        String[] labels = {Tr.t("30 minutos"), Tr.t("1 hora"), Tr.t("1 hora y media"), Tr.t("2 horas")};
        int[] minutes = {30, 60, 90, 120};
        final int[] selected = {60};
        Alert.with(app.frame)
                .title(Tr.t("Grabar · ") + entry.name)
                .message(Tr.t("Elige cuánto tiempo quieres guardar. La grabación empieza al pulsar «Empezar a grabar»."))
                .single(labels, 1, index -> selected[0] = minutes[index])
                .positive(Tr.t("EMPEZAR A GRABAR"), () -> recordNow(selected[0]))
                .neutral(Tr.t("PROGRAMAR"), () -> app.openRecordings("record", entry))
                .negative(Tr.t("Cerrar"), null)
                .show();
    }

    private void recordNow(int minutes) {
        // Recorder failures show their own message when they have one. The button is refreshed
        // either way.
        try {
            app.recorder.recordNow(entry, minutes);
            app.toast(Tr.t("Grabando ahora · ") + minutes + Tr.t(" minutos"));
        } catch (Exception ex) {
            app.toast(ex.getMessage() == null ? Tr.t("No se pudo iniciar la grabación") : ex.getMessage());
        }
        refreshRecordButton();
    }

    /** Estado del botón REC: minutos y megas grabados mientras el canal graba. */
    private void refreshRecordButton() {
        // Elapsed minutes come from the job's actual start. Size is the larger of the job's byte
        // counter and the output file length when a path is set. 754000 ms and 356515840 bytes
        // give "REC 12 MIN · 340 MB".
        if (recordCtl == null || closed) return;
        String id = app.recorder.runningFor(entry);
        boolean recording = !id.isEmpty();
        recordCtl.active(recording).icon(recording ? "ic_stop" : "ic_recording");
        if (recording) {
            RecordJob job = app.recorder.get(id);
            long elapsed = job == null ? 0 : Math.max(0, System.currentTimeMillis() - job.actualStart);
            long outputBytes = job == null ? 0 : (job.output.isEmpty() ? job.bytes : Math.max(job.bytes, new java.io.File(job.output).length()));
            recordCtl.label(Tr.t("REC ") + elapsed / 60000 + Tr.t(" MIN · ") + outputBytes / (1024 * 1024) + Tr.t(" MB"));
            recordCtl.setToolTipText(Tr.t("Grabando · pulsa para detener"));
        } else {
            recordCtl.label(Tr.t("GRABAR"));
            recordCtl.setToolTipText(Tr.t("Grabar este canal (R)"));
        }
    }

    /* ---------- UI: barra inferior ---------- */

    private Layers buildBottom() {
        // The bottom bar fades from transparent to dark. Its first row is the now and next card
        // for live channels or the seek row for on-demand items, and the control row goes below.
        Layers container = new Layers();
        container.bg((g, w, h) -> {
            g.setPaint(new java.awt.LinearGradientPaint(0, 0, 0, h, new float[]{0f, .35f, 1f},
                    new Color[]{new Color(0,0,0,0), new Color(0,0,0,150), new Color(0,0,0,230)}));
            g.fillRect(0,0,w,h);
        });
        Lin column = Lin.v().pad(26, 40, 26, 14);

        if (live) {
            nowNext = new NowNext();
            column.add(nowNext, LP.of(LP.MATCH, LP.WRAP).margins(0, 0, 0, 4));
        } else {
            Lin seekRow = Lin.h().gravity(LP.CENTER_V);
            timeLeft = Txt.of("0:00", 13, Ui.WHITE, true).pad(0, 20, 0, 0);
            timeRight = Txt.of("", 13, 0xFFC3D2E6, true).pad(0, 20, 0, 0);
            // Seeking by dragging or clicking the bar applies only to on-demand items and keeps
            // the controls visible.
            seek = new PlayerWidgets.SeekBar(target -> {
                if (!live) Vlc.run(() -> player.controls().setTime(target));
                showControls();
            });
            seekRow.add(timeLeft, LP.dp(70, LP.WRAP));
            seekRow.add(seek, LP.of(0, LP.WRAP, 1f));
            seekRow.add(timeRight, LP.dp(76, LP.WRAP).margins(8, 0, 0, 0));
            timeRight.gravity(LP.END);
            column.add(seekRow, LP.of(LP.MATCH, LP.WRAP));
        }

        Lin row = Lin.h().gravity(LP.CENTER_V);

        Lin left = Lin.h().gravity(LP.CENTER_V);
        if (live) {
            left.add(new PlayerWidgets.Control("ic_list", Tr.t("CANALES"), Tr.t("Lista de canales (C)"), this::toggleChannelPanel),
                    LP.of(LP.WRAP, LP.WRAP).margins(0, 0, 4, 0));
            // Hidden until loadQualityOptions finds at least two variants of the channel.
            qualityCtl = new PlayerWidgets.Control("ic_tag", Tr.t("CALIDAD"), Tr.t("Elegir la calidad de este canal (Q)"), this::chooseChannelQuality);
            qualityCtl.setVisible(false);
            left.add(qualityCtl, LP.of(LP.WRAP, LP.WRAP).margins(0, 0, 4, 0));
            // Hidden until renderEpg finds a started program with archive support.
            restartCtl = new PlayerWidgets.Control("ic_replay", Tr.t("DESDE EL INICIO"), Tr.t("Ver el programa actual desde el principio"), this::restartProgram);
            restartCtl.setVisible(false);
            left.add(restartCtl, LP.of(LP.WRAP, LP.WRAP));
            left.add(new PlayerWidgets.Control("ic_guide", Tr.t("GUÍA"), Tr.t("Guía de programación"), this::openGuideScreen),
                    LP.of(LP.WRAP, LP.WRAP).margins(4, 0, 0, 0));
        } else {
            // Jumps to zero, the same action as the Home key.
            left.add(new PlayerWidgets.Control("ic_restart", Tr.t("INICIO"), Tr.t("Volver al principio (Inicio)"), () -> { Vlc.run(() -> player.controls().setTime(0)); showControls(); }),
                    LP.of(LP.WRAP, LP.WRAP));
        }
        row.add(left, LP.of(0, LP.WRAP, 1f));

        /* --- centro: anterior / retroceso / play / avance / siguiente --- */
        Lin center = Lin.h().gravity(LP.CENTER_V);
        // Both controls call step, which changes channel in place on live or opens the
        // neighbouring episode.
        prevCtl = new PlayerWidgets.Control("ic_skip_prev", null, live ? Tr.t("Canal anterior (↑)") : Tr.t("Episodio anterior"), () -> step(-1));
        nextCtl = new PlayerWidgets.Control("ic_skip_next", null, live ? Tr.t("Canal siguiente (↓)") : Tr.t("Siguiente episodio"), () -> step(+1));
        center.add(prevCtl, LP.dp(48, 48).margins(0, 0, 8, 0));
        if (!live) center.add(new PlayerWidgets.Control("ic_replay", null, Tr.t("Retroceder 10 s (←)"), () -> seekBy(-10_000)),
                LP.dp(48, 48).margins(0, 0, 8, 0));
        // Not focusable, so keyboard focus stays on the root and the screen's key bindings keep
        // working after a click.
        playBtn = new PlayerWidgets.PlayButton(this::togglePlayPause);
        playBtn.setFocusable(false);
        center.add(playBtn, LP.dp(70, 70).margins(0, 0, 8, 0));
        if (!live) center.add(new PlayerWidgets.Control("ic_forward_arc", null, Tr.t("Avanzar 10 s (→)"), () -> seekBy(10_000)),
                LP.dp(48, 48).margins(0, 0, 8, 0));
        center.add(nextCtl, LP.dp(48, 48));
        row.add(center, LP.of(LP.WRAP, LP.WRAP));

        /* --- derecha: pistas, formato, ajustes y volumen --- */
        Lin right = Lin.h().gravity(LP.END | LP.CENTER_V);
        audioCtl = new PlayerWidgets.Control("ic_audio", null, Tr.t("Idioma del audio (A)"), this::chooseAudio);
        right.add(audioCtl, LP.dp(44, 44).margins(0, 0, 2, 0));
        subsCtl = new PlayerWidgets.Control("ic_subtitles", null, Tr.t("Subtítulos (S)"), this::chooseSubtitles);
        right.add(subsCtl, LP.dp(44, 44).margins(0, 0, 2, 0));
        // The label shows the current format name, and cycleFormat updates it.
        aspectCtl = new PlayerWidgets.Control("ic_aspect", VideoView.NAMES[formatIndex],
                Tr.t("Formato de imagen (Z)"), this::cycleFormat);
        right.add(aspectCtl, LP.of(LP.WRAP, LP.WRAP).margins(0, 0, 2, 0));
        infoCtl = new PlayerWidgets.Control("ic_info", null, Tr.t("Información técnica (I)"), this::toggleStats);
        right.add(infoCtl, LP.dp(44, 44).margins(0, 0, 2, 0));
        sleepCtl = new PlayerWidgets.Control("ic_timer", null, Tr.t("Temporizador de apagado"), this::sleepMenu);
        right.add(sleepCtl, LP.of(LP.WRAP, LP.WRAP).margins(0, 0, 2, 0));
        right.add(new PlayerWidgets.Control("ic_pip", null, Tr.t("Imagen en imagen (P)"), this::togglePip),
                LP.dp(44, 44).margins(0, 0, 2, 0));
        // Multiview receives the live list around this entry and the entry itself.
        if (live) right.add(new PlayerWidgets.Control("ic_multi", null, Tr.t("Multipantalla"),
                        () -> app.launchMultiView(queue.live(entry), entry)),
                LP.dp(44, 44).margins(0, 0, 8, 0));
        muteCtl = new PlayerWidgets.Control("ic_volume", null, Tr.t("Silenciar (M)"), this::toggleMute);
        right.add(muteCtl, LP.dp(44, 44));
        // The stored volume is clamped to 0–100. Moving the slider unmutes, applies and stores the
        // new value.
        volume = new PlayerWidgets.Slider(clamp(app.store.number("volume", 100)), Neon.TV_LIGHT,
                value -> { muted = false; applyVolume(); app.store.put("volume", value); showControls(); });
        right.add(volume, LP.dp(110, 32));
        row.add(right, LP.of(0, LP.WRAP, 1f));

        column.add(row, LP.of(LP.MATCH, LP.WRAP).margins(0, 6, 0, 0));
        container.add(column, LP.of(LP.MATCH, LP.WRAP));
        // Run once both skip controls exist, so their visibility matches the queue from the start.
        updateNav();
        return container;
    }

    /**
     * Keeps a volume in 0–100. 130 becomes 100, and -5 becomes 0.
     */
    private static int clamp(int value) { return Math.max(0, Math.min(100, value)); }

    private void changeVolume(int delta) {
        // The toast shows the value read back from the slider after setting, not the requested
        // sum.
        volume.set(volume.value() + delta, true);
        app.toast(Tr.t("Volumen ") + volume.value() + " %");
    }

    private void toggleMute() {
        muted = !muted;
        applyVolume();
        app.toast(muted ? Tr.t("Sonido silenciado") : Tr.t("Sonido activado"));
    }

    private void applyVolume() {
        // The icon shows off whenever the volume sent is zero, so a slider at 0 looks muted even
        // when muted is false.
        int value = muted ? 0 : volume.value();
        muteCtl.icon(muted || value == 0 ? "ic_volume_off" : "ic_volume");
        Vlc.run(() -> player.audio().setVolume(value));
    }

    private void seekBy(long delta) {
        // Live channels without a pause session ignore seeking. With one, seeking goes through the
        // timeshift buffer.
        if (live) {
            /* --- con el diferido activo, las flechas se mueven por el diferido --- */
            if (timeshift != null) seekTimeshift(delta);
            return;
        }
        try {
            long time = player.status().time();
            long length = player.status().length();
            // With a known length, the target stops 2 s before the end and never below zero.
            // Length 600000, time 595000, +10000 gives 598000. Time 3000, -10000 gives 0.
            long target = length > 0 ? Math.min(length - 2000, time + delta) : time + delta;
            target = Math.max(0, target);
            final long seekTo = target;
            Vlc.run(() -> player.controls().setTime(seekTo));
            // The bar moves immediately rather than waiting for the next health tick.
            if (seek != null) seek.update(target, length);
        } catch (Exception ignored) { }
        showControls();
    }

    private void cycleFormat() {
        // Wraps around to the first format after the last one. The choice is applied to the view,
        // the label and the stored preference.
        formatIndex = (formatIndex + 1) % VideoView.NAMES.length;
        video.mode(formatIndex);
        aspectCtl.label(VideoView.NAMES[formatIndex]);
        app.store.put("resize_mode", formatIndex);
        String[] hints = {Tr.t("Imagen completa sin recortes"),
                Tr.t("Rellena la pantalla recortando bordes"),
                Tr.t("Estirada a toda la pantalla"),
                Tr.t("Forzada a 16:9"),
                Tr.t("Forzada a 4:3")};
        // hints is indexed by formatIndex, so it must keep the same order and count as
        // VideoView.NAMES.
        app.toast(hints[formatIndex]);
    }

    private void chooseAudio() {
        List<TrackDescription> tracks;
        int currentId;
        try { tracks = player.audio().trackDescriptions(); currentId = player.audio().track(); }
        catch (Exception e) { tracks = new ArrayList<>(); currentId = -1; }
        List<TrackDescription> real = new ArrayList<>();
        // Tracks with a negative id are left out, so with at most one real track only a toast is
        // shown.
        for (TrackDescription t : tracks) if (t.id() >= 0) real.add(t);
        if (real.size() <= 1) {
            app.toast(real.isEmpty() ? Tr.t("Esta emisión no tiene otras pistas de audio") : Tr.t("Solo hay un idioma de audio: ") + trackName(real.get(0), 1));
            return;
        }
        String[] items = new String[real.size()];
        int selected = 0;
        for (int i = 0; i < items.length; i++) {
            TrackDescription t = real.get(i);
            items[i] = trackName(t, i + 1);
            if (t.id() == currentId) selected = i;
        }
        // The holder array lets the choice lambda dismiss the very dialog it belongs to, which
        // exists only after show() returns.
        Alert[] box = {null};
        box[0] = Alert.with(app.frame).title(Tr.t("Idioma del audio"))
                .single(items, selected, index -> {
                    int id = real.get(index).id();
                    Vlc.run(() -> player.audio().setTrack(id));
                    box[0].dismiss();
                    app.toast(Tr.t("Audio: ") + items[index]);
                })
                .negative(Tr.t("Cerrar"), null).show();
    }

    private void chooseSubtitles() {
        List<TrackDescription> tracks;
        int currentId;
        try { tracks = player.subpictures().trackDescriptions(); currentId = player.subpictures().track(); }
        catch (Exception e) { tracks = new ArrayList<>(); currentId = -1; }
        List<TrackDescription> real = new ArrayList<>();
        for (TrackDescription t : tracks) if (t.id() >= 0) real.add(t);
        if (real.isEmpty()) { app.toast(Tr.t("Esta emisión no tiene subtítulos")); return; }
        // Item 0 is "off" and maps to id -1. Real tracks shift up by one. With tracks of ids 3 and
        // 5, choosing item 2 selects id 5.
        String[] items = new String[real.size() + 1];
        items[0] = Tr.t("Desactivados");
        int selected = 0;
        for (int i = 0; i < real.size(); i++) {
            items[i + 1] = trackName(real.get(i), i + 1);
            if (real.get(i).id() == currentId) selected = i + 1;
        }
        Alert[] box = {null};
        box[0] = Alert.with(app.frame).title(Tr.t("Subtítulos"))
                .single(items, selected, index -> {
                    int id = index == 0 ? -1 : real.get(index - 1).id();
                    Vlc.run(() -> player.subpictures().setTrack(id));
                    box[0].dismiss();
                    app.toast(index == 0 ? Tr.t("Subtítulos desactivados") : Tr.t("Subtítulos: ") + items[index]);
                    // The subtitle button is lit while any real subtitle track is active.
                    subsCtl.active(index != 0);
                })
                .negative(Tr.t("Cerrar"), null).show();
    }

    private static String trackName(TrackDescription track, int index) {
        // Blank or generic names such as "track 3" become "Pista" plus the position. Otherwise a
        // leading "Track n - " and square brackets are removed, so "Track 1 - [English]" becomes
        // "English".
        String description = track.description();
        if (description == null || description.trim().isEmpty()
                || description.trim().toLowerCase(java.util.Locale.ROOT).matches("track\\s*\\d*"))
            return Tr.t("Pista ") + index;
        return description.replaceAll("(?i)^track\\s*\\d+\\s*-\\s*", "").replace("[", "").replace("]", "").trim();
    }

    private void openGuideScreen() {
        // Opens the guide on the entry's category, or on null when it has none, together with its
        // group.
        app.openGuide(entry.category != null && !entry.category.isEmpty() ? entry.category : null, entry.group);
    }

    private void previousChannel() {
        // Only a previous live channel from the same owner, with a different URL, can be reopened.
        if (!live || lastLive == null || !lastLive.owner.equals(entry.owner) || lastLive.url.equals(entry.url)) {
            app.toast(Tr.t("No hay canal anterior"));
            return;
        }
        zap(lastLive);
    }

    private void restartProgram() {
        // The current program is the first one covering now. Restarting needs a client and that
        // program's raw start value to build the catch-up URL.
        Catalog.Client client = app.client();
        long now = System.currentTimeMillis();
        Epg.Program current = null;
        for (Epg.Program program : epgList) if (program.start <= now && program.end > now) { current = program; break; }
        if (client == null || current == null || current.startRaw.isEmpty()) {
            app.toast(Tr.t("No hay guía suficiente para saber cuándo empezó el programa"));
            return;
        }
        catchup(app, entry, current);
    }

    /** Abre en diferido un programa ya empezado de {@code entry} (también desde la guía). */
    static void catchup(MainWindow app, Catalog.Entry entry, Epg.Program current) {
        // Builds a one-off movie entry for the catch-up URL, covering the program length plus five
        // minutes, with a copy of the channel headers. It opens as a single-item queue, and any
        // failure becomes a toast.
        try {
            String url = app.client().catchupUrl(entry, current.startRaw, current.minutes() + 5);
            Catalog.Entry vod = new Catalog.Entry();
            vod.name = entry.name + " · " + current.title;
            vod.url = url;
            vod.kind = "movie";
            vod.owner = entry.owner;
            vod.headers = new java.util.LinkedHashMap<>(entry.headers);
            app.launchPlayer(vod, 0, Collections.singletonList(vod));
        } catch (Exception ex) {
            app.toast(Tr.t("No se pudo abrir el programa en diferido"));
        }
    }

    private void loadQualityOptions() {
        // The entry, pool and generation are captured on the event thread, so the worker never
        // reads fields that zap may change.
        Catalog.Entry source = entry;
        List<Catalog.Entry> pool = queue.live(source);
        int gen = generation;
        Async.run(() -> {
            List<Catalog.Entry> options = new ArrayList<>();
            String base = ChannelMatcher.base(source.name);
            // Channels whose base name is shorter than two characters get no variants. Variants
            // and matching channels are collected once per URL, the source is added if missing,
            // and the list is sorted by descending quality.
            if (base.length() < 2) return options;
            Set<String> urls = new java.util.HashSet<>();
            for (Catalog.Entry candidate : pool) {
                if (candidate == null || !base.equals(ChannelMatcher.base(candidate.name))) continue;
                if (candidate.variants != null) for (Catalog.Entry v : candidate.variants)
                    if (v.url != null && !v.url.isEmpty() && urls.add(v.url)) options.add(v);
                if (candidate.url != null && !candidate.url.isEmpty() && urls.add(candidate.url)) options.add(candidate);
            }
            if (source.url != null && urls.add(source.url)) options.add(source);
            options.sort((a, b) -> Integer.compare(ChannelMatcher.quality(b.name), ChannelMatcher.quality(a.name)));
            return options;
        }, options -> {
            // The result is dropped after close or a channel change. The button label shows the
            // quality of the channel now playing.
            if (closed || qualityCtl == null || gen != generation) return;
            qualityOptions.clear();
            qualityOptions.addAll(options);
            qualityCtl.setVisible(options.size() >= 2);
            if (options.size() >= 2) qualityCtl.label(qualityName(ChannelMatcher.quality(entry.name)));
            bottomBar.revalidate();
        }, ignored -> { });
    }

    private void chooseChannelQuality() {
        // The current URL is preselected. Choosing it only closes the dialog, and any other option
        // changes channel through zap.
        if (qualityOptions.size() < 2) return;
        String[] labels = new String[qualityOptions.size()];
        int selected = 0;
        for (int i = 0; i < labels.length; i++) {
            Catalog.Entry option = qualityOptions.get(i);
            if (option.url.equals(entry.url)) selected = i;
            labels[i] = qualityName(ChannelMatcher.quality(option.name)) + "  ·  " + option.name
                    + (option.group == null || option.group.isEmpty() ? "" : "  ·  " + option.group);
        }
        Alert[] dialog = new Alert[1];
        dialog[0] = Alert.with(app.frame)
                .title(Tr.t("Calidad · ") + ChannelMatcher.displayName(entry.name))
                .single(labels, selected, index -> {
                    dialog[0].dismiss();
                    Catalog.Entry option = qualityOptions.get(index);
                    if (option.url.equals(entry.url)) return;
                    app.toast(Tr.t("Cambiando a ") + qualityName(ChannelMatcher.quality(option.name)));
                    zap(option);
                })
                .negative(Tr.t("Cerrar"), null).show();
    }

    private static String qualityName(int value) {
        // 0 or 1 give SD, 2 gives HD, 3 gives FHD, and 4 or more give 4K.
        return value >= 4 ? "4K" : value == 3 ? "FHD" : value == 2 ? "HD" : "SD";
    }

    /* ---------- teclas ---------- */

    private void installKeys() {
        // Bindings live in the screen's own maps with the ancestor-of-focused-component condition,
        // so they fire while focus is on the root or on anything inside it.
        InputMap map = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actions = getActionMap();
        bind(map, actions, "rv-play", this::togglePlayPause, KeyEvent.VK_SPACE, KeyEvent.VK_K);
        bind(map, actions, "rv-full", () -> app.setFullScreen(!app.isFullScreen()), KeyEvent.VK_F);
        /* --- en directo las flechas verticales cambian de canal --- */
        bind(map, actions, "rv-up", () -> { if (live) step(-1); else changeVolume(5); }, KeyEvent.VK_UP, KeyEvent.VK_PAGE_UP);
        // On live channels the vertical arrows and page keys change channel. On on-demand items
        // they change the volume by 5.
        bind(map, actions, "rv-down", () -> { if (live) step(+1); else changeVolume(-5); }, KeyEvent.VK_DOWN, KeyEvent.VK_PAGE_DOWN);
        /* --- ← en directo abre la lista; sin diferido, → solo muestra los controles --- */
        bind(map, actions, "rv-left", () -> { if (live && timeshift == null) showChannelPanel(); else seekBy(-10_000); }, KeyEvent.VK_LEFT);
        // On plain live, left opens the channel list and right only shows the controls. With a
        // pause session or on-demand items, both seek 10 s.
        bind(map, actions, "rv-right", () -> {
            if (live && timeshift == null) showControls(); else seekBy(10_000);
        }, KeyEvent.VK_RIGHT);
        // bind only registers keys without modifiers, so the Shift variants that seek 60 s are
        // registered by hand.
        map.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK), "rv-left60");
        actions.put("rv-left60", MainWindow.action(() -> seekBy(-60_000)));
        map.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK), "rv-right60");
        actions.put("rv-right60", MainWindow.action(() -> seekBy(60_000)));
        // Home jumps to the start only on on-demand items.
        bind(map, actions, "rv-home", () -> { if (!live) { Vlc.run(() -> player.controls().setTime(0)); showControls(); } }, KeyEvent.VK_HOME);
        bind(map, actions, "rv-mute", this::toggleMute, KeyEvent.VK_M);
        /* --- subir el volumen acepta varias teclas, con o sin teclado numérico --- */
        bind(map, actions, "rv-volup", () -> changeVolume(5),
                KeyEvent.VK_PLUS, KeyEvent.VK_ADD, KeyEvent.VK_EQUALS);
        bind(map, actions, "rv-voldown", () -> changeVolume(-5), KeyEvent.VK_MINUS, KeyEvent.VK_SUBTRACT);
        bind(map, actions, "rv-channels", () -> { if (live) toggleChannelPanel(); }, KeyEvent.VK_C);
        bind(map, actions, "rv-info", this::toggleStats, KeyEvent.VK_I);
        bind(map, actions, "rv-audio", this::chooseAudio, KeyEvent.VK_A);
        bind(map, actions, "rv-subs", this::chooseSubtitles, KeyEvent.VK_S);
        bind(map, actions, "rv-aspect", this::cycleFormat, KeyEvent.VK_Z);
        bind(map, actions, "rv-fav", () -> app.toggleFavorite(entry, null), KeyEvent.VK_V);
        bind(map, actions, "rv-quality", () -> { if (live) chooseChannelQuality(); }, KeyEvent.VK_Q);
        /* --- empezar o parar la grabacion en cualquier momento --- */
        bind(map, actions, "rv-rec", () -> { if (live) recordButtonAction(); }, KeyEvent.VK_R);
        bind(map, actions, "rv-pip", this::togglePip, KeyEvent.VK_P);
        // Backspace reopens the previous live channel from the shared history.
        bind(map, actions, "rv-prevch", this::previousChannel, KeyEvent.VK_BACK_SPACE);
        // Enter commits a pending channel number at once instead of waiting for the digit timer.
        bind(map, actions, "rv-enter", () -> { if (digits.length() > 0) applyDigits(); else showControls(); }, KeyEvent.VK_ENTER);
        // Relies on VK_0 to VK_9 and VK_NUMPAD0 to VK_NUMPAD9 being consecutive codes, so both
        // number rows map to the same digit.
        for (int i = 0; i <= 9; i++) {
            final int value = i;
            /* --- de los numeros de arriba y del teclado numerico --- */
            map.put(KeyStroke.getKeyStroke(KeyEvent.VK_0 + i, 0), "rv-digit-" + i);
            actions.put("rv-digit-" + i, MainWindow.action(() -> typeDigit(value)));
            map.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0 + i, 0), "rv-digitnp-" + i);
            actions.put("rv-digitnp-" + i, MainWindow.action(() -> typeDigit(value)));
        }
    }

    private static void bind(InputMap map, ActionMap actions, String name, Runnable action, int... keys) {
        // Every key listed gets the same action name, with no modifiers.
        for (int key : keys) map.put(KeyStroke.getKeyStroke(key, 0), name);
        actions.put(name, MainWindow.action(action));
    }

    /* ---------- temporizador de apagado ---------- */

    private void sleepMenu() {
        // labels and minutes are parallel arrays, and 0 turns the timer off. Choosing 45 sets the
        // deadline to now plus 2700000 ms. The long literal keeps the product in long arithmetic.
        String[] labels = {Tr.t("Desactivado"), Tr.t("15 minutos"), Tr.t("30 minutos"), Tr.t("45 minutos"),
                Tr.t("1 hora"), Tr.t("1 hora y 30 minutos"), Tr.t("2 horas")};
        int[] minutes = {0, 15, 30, 45, 60, 90, 120};
        Alert.with(app.frame).title(Tr.t("Temporizador de apagado"))
                .items(labels, index -> {
                    sleepAt = minutes[index] == 0 ? 0 : System.currentTimeMillis() + minutes[index] * 60_000L;
                    updateSleepButton();
                    if (sleepAt > 0) sleepTicker.start(); else sleepTicker.stop();
                    app.toast(sleepAt > 0 ? Tr.t("La reproducción se detendrá en ") + labels[index].toLowerCase(java.util.Locale.ROOT)
                            : Tr.t("Temporizador desactivado"));
                })
                .negative(Tr.t("Cerrar"), null).show();
    }

    private void updateSleepButton() {
        if (sleepCtl == null) return;
        if (sleepAt <= 0) { sleepCtl.label(null).active(false); return; }
        // Remaining time is rounded up to whole minutes. 61 s left shows 2, exactly 60 s shows 1,
        // and a passed deadline shows 0.
        long remaining = Math.max(0, (sleepAt - System.currentTimeMillis() + 59_999) / 60_000);
        sleepCtl.label(remaining + Tr.t(" MIN")).active(true);
        bottomBar.revalidate();
    }

    private void sleepExpired() {
        // Pauses first and asks whether anyone is still watching. The player closes 60 s later
        // unless a button stops the grace timer. The pause is flagged as internal so it does not
        // start live pause.
        sleepTicker.stop();
        sleepAt = 0;
        updateSleepButton();
        persistProgress();
        /* temporizador: pausa PRIMERO, cierre DESPUÉS del aviso */
        internalPause = true;
        Vlc.run(() -> { if (player.status().isPlaying()) player.controls().setPause(true); });
        Timer grace = new Timer(60_000, e -> {
            if (sleepStillThereAlert != null) sleepStillThereAlert.dismiss();
            app.closeTop();
        });
        grace.setRepeats(false);
        grace.start();
        sleepStillThereAlert = Alert.with(app.frame).title(Tr.t("¿Sigues ahí?"))
                .message(Tr.t("El temporizador ha pausado la reproducción. Se cerrará en 60 segundos."))
                .cancelable(false)
                .positive(Tr.t("SEGUIR VIENDO"), () -> { grace.stop(); Vlc.run(() -> player.controls().play()); })
                .negative(Tr.t("CERRAR AHORA"), () -> { grace.stop(); app.closeTop(); })
                .show();
    }

    /* ---------- EPG ---------- */

    /** Tarjeta con el programa actual y el siguiente. */
    private final class NowNext extends JComponent {
        /**
         * Transparent, so the bottom gradient shows through behind the card.
         */
        NowNext() { setOpaque(false); }
        /**
         * Collapses to a 4 dp strip when there is no guide, so the bar barely grows, and to 64 dp
         * otherwise.
         */
        @Override public Dimension getPreferredSize() {
            return new Dimension(Ui.dp(600), epgList.isEmpty() ? Ui.dp(4) : Ui.dp(64));
        }
        /**
         * Paints the badge, hours, title, the following program on the right and a progress bar.
         * The local live means the first program has already started, not that the channel is
         * live.
         */
        @Override protected void paintComponent(Graphics raw) {
            if (epgList.isEmpty()) return;
            Graphics2D g = Ui.smooth(raw);
            int w = getWidth(), h = getHeight();
            long now = System.currentTimeMillis();
            Epg.Program current = epgList.get(0);
            boolean live = current.start <= now;

            Font badgeFont = Ui.font(11, Ui.BLACK, 0.1f);
            Font titleFont = Ui.font(18, Ui.BOLD, 0);
            Font info = Ui.font(13, Ui.MEDIUM, 0);

            /* pastilla AHORA */
            String badge = live ? Tr.t("AHORA") : Tr.t("A CONTINUACIÓN");
            float bw = Ui.width(badgeFont, badge) + Ui.dp(16);
            float bh = Ui.lineHeight(badgeFont) + Ui.dp(6);
            g.setColor(Ui.c(live ? 0xFFE8193A : 0xFF2C5A8C));
            g.fill(new RoundRectangle2D.Float(0, Ui.dp(2), bw, bh, Ui.dp(6), Ui.dp(6)));
            g.setFont(badgeFont);
            g.setColor(Color.WHITE);
            Ui.text(g, badge, Ui.dp(8), Ui.dp(5) + Ui.ascent(badgeFont));

            /* horas */
            float x = bw + Ui.dp(12);
            g.setFont(info);
            g.setColor(Ui.c(0xFFC3D2E6));
            String hours = current.hours();
            Ui.text(g, hours, x, Ui.dp(2) + (bh - Ui.lineHeight(info)) / 2f + Ui.ascent(info));
            x += Ui.width(info, hours) + Ui.dp(14);

            // The following program takes at most 38% of the width. With a width of 600 and text
            // 300 wide, 228 is reserved and the text is ellipsized into it.
            float reserved = 0;
            String next = null;
            if (epgList.size() > 1) {
                Epg.Program following = epgList.get(1);
                String fmt = new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(following.start));
                next = Tr.t("DESPUÉS  ") + fmt + "  " + following.title;
                reserved = Math.min(w * 0.38f, Ui.width(info, next) + Ui.dp(4));
            }

            /* titulo ahora */
            g.setFont(titleFont);
            g.setColor(Color.WHITE);
            // The current title gets whatever width is left between the hours and the reserved
            // area, minus a 24 dp gap.
            Ui.text(g, Ui.ellipsize(current.title, titleFont, Math.round(w - x - reserved - Ui.dp(24))),
                    x, Ui.dp(2) + (bh - Ui.lineHeight(titleFont)) / 2f + Ui.ascent(titleFont));

            if (next != null) {
                g.setFont(info);
                g.setColor(Ui.c(0xFF9FB0C8));
                String fitted = Ui.ellipsize(next, info, Math.round(reserved));
                // The following program is right-aligned against the card edge.
                float nx = w - Ui.width(info, fitted);
                Ui.text(g, fitted, nx, Ui.dp(2) + (bh - Ui.lineHeight(info)) / 2f + Ui.ascent(info));
            }

            /* barra de progreso del programa actual */
            float barY = h - Ui.dp(14), barW = w;
            // The track is always painted. The fill appears only once the program has started,
            // with progress read as a percentage, so 40 fills 0.4 of the width.
            g.setColor(Ui.c(0x40FFFFFF));
            g.fill(new RoundRectangle2D.Float(0, barY, barW, Ui.dp(4), Ui.dp(4), Ui.dp(4)));
            if (live) {
                float frac = current.progress(now) / 100f;
                Neon.haze(g, 0, barY, barW * frac, Ui.dp(4), Ui.dp(2), Neon.RED, Ui.dp(4), .6f);
                g.setColor(Ui.c(0xFFFF2A45));
                g.fill(new RoundRectangle2D.Float(0, barY, barW * frac, Ui.dp(4), Ui.dp(4), Ui.dp(4)));
            }
            g.dispose();
        }
    }

    private void loadEpg() {
        // Without a client, nothing is requested. epgLoadedAt is set when the request is sent, so
        // failed loads are throttled by epgTicker too.
        Catalog.Client client = app.client();
        if (client == null) return;
        epgLoadedAt = System.currentTimeMillis();
        Catalog.Entry snapshot = entry;
        int gen = generation;
        // Results are cached by URL and applied only if the channel has not changed since the
        // request.
        Async.run(() -> client.fullEpg(snapshot), programs -> {
            if (closed || gen != generation) return;
            EpgCache.put(snapshot.url, programs);
            epgList = new java.util.ArrayList<>(programs);
            renderEpg();
        }, ignored -> { });
    }

    private void renderEpg() {
        // Programs are dropped from the head while they have ended, so the list must be in time
        // order. A program ending at exactly now is dropped.
        long now = System.currentTimeMillis();
        /* --- emisiones ya terminadas fuera --- */
        while (!epgList.isEmpty() && epgList.get(0).end <= now) epgList.remove(0);

        if (nowNext != null) { nowNext.revalidate(); nowNext.repaint(); }

        // For live channels, the subtitle shows "Ahora" or "Luego" with the first program, or the
        // group when there is no guide.
        if (subTxt != null && live) {
            Epg.Program first = epgList.isEmpty() ? null : epgList.get(0);
            subTxt.text(first == null ? (entry.group == null ? "" : entry.group)
                    : (first.start <= now ? Tr.t("Ahora: ") : Tr.t("Luego: ")) + first.title);
        }
        if (restartCtl != null) {
            Epg.Program first = epgList.isEmpty() ? null : epgList.get(0);
            // Restart needs archive days on the channel, a program that has started and its raw
            // start value for the catch-up request.
            restartCtl.setVisible(entry.archiveDays > 0 && first != null && first.start <= now
                    && !first.startRaw.isEmpty());
        }
        if (bottomBar != null) bottomBar.revalidate();
    }

    /* ---------- numeros: marcar directamente un canal ---------- */

    /** Digitos maximos para alcanzar todos los canales cargados. */
    private static int digitsNeeded(int listSize) {
        // The number of digits that reaches every channel. 250 channels need 3, 9 need 1, and an
        // empty list still needs 1.
        return Math.max(1, String.valueOf(Math.max(1, listSize)).length());
    }

    /**
     * Ignored outside live channels or while the channel panel is open. A seventh digit restarts
     * the buffer. Input commits 300 ms after enough digits, otherwise after 1600 ms: with 250
     * channels, "1" and "2" each wait, and a third digit commits almost at once.
     */
    private void typeDigit(int value) {
        if (!live || channelPanelOpen()) return;
        if (digits.length() >= 6) digits.setLength(0);
        digits.append(value);
        int number;
        try { number = Integer.parseInt(digits.toString()); } catch (Exception e) { number = 0; }
        Catalog.Entry match = queue.at(number - 1);
        digitsTxt.text(number + (match == null ? "" : "\n" + match.name));
        digitsBox.setVisible(true);
        showControls();
        if (digitTimer != null) digitTimer.stop();
        int delay = digits.length() >= digitsNeeded(queue.size()) ? 300 : 1600;
        digitTimer = new Timer(delay, e -> applyDigits());
        digitTimer.setRepeats(false);
        digitTimer.start();
    }

    /**
     * Clears the buffer before acting. An unknown number shows a message for 1.5 s, and the
     * channel already playing, compared by owner key, is not reloaded.
     */
    private void applyDigits() {
        if (digits.length() == 0) return;
        int number;
        try { number = Integer.parseInt(digits.toString()); } catch (Exception e) { number = 0; }
        digits.setLength(0);
        Catalog.Entry target = queue.at(number - 1);
        if (target == null) {
            digitsTxt.text(Tr.t("Canal ") + number + Tr.t("\nno disponible"));
            Timer clear = new Timer(1500, e -> digitsBox.setVisible(false));
            clear.setRepeats(false);
            clear.start();
            return;
        }
        digitsBox.setVisible(false);
        if (target.key(target.owner).equals(entry.key(entry.owner))) return;
        zap(target);
    }

    /**
     * Starts hidden, and typeDigit reveals it with the typed number and the matching channel name.
     */
    private Lin buildDigitsBox() {
        Lin box = Lin.v().gravity(LP.CENTER).pad(22, 14, 22, 14);
        box.bg((g, w, h) -> {
            g.setColor(Ui.c(0xE6061426));
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, Ui.dp(16), Ui.dp(16)));
            Neon.frame(g, 0, 0, w, h, Ui.dpf(16), Neon.TV, Ui.dpf(1.6f), Ui.dpf(8f), .6f);
        });
        digitsTxt = Txt.of("", 34, Ui.WHITE, false).weight(3).center();
        box.add(digitsTxt, LP.of(LP.WRAP, LP.WRAP));
        box.setVisible(false);
        return box;
    }

    /* ---------- PAUSA EN DIRECTO: activa ---------- */

    private void startLivePause() {
        // Only live HTTP channels with the live_pause preference get a session. If the session
        // cannot be created, the channel stays as it was. The live player is stopped while the
        // session records to the cache directory.
        if (timeshift != null || !live || entry.url == null || !entry.url.startsWith("http")) return;
        if (!app.store.pref("live_pause") || closed) return;   /* --- desactivada en ajustes --- */
        try { timeshift = new TimeshiftSession(new java.io.File(app.store.cacheDir(), "timeshift")); }
        catch (Exception ignored) { timeshift = null; return; }
        timeshiftPlaying = false;
        Vlc.stop(player);

        TimeshiftSession session = timeshift;
        // Problems from a replaced session or a closed screen are ignored. During timeshift
        // playback they only produce a toast. Before playback, the session is abandoned on its own
        // thread and the live stream reloads.
        session.start(entry, problem -> {
            if (timeshift != session || closed) return;     /* --- sesión sustituida o pantalla cerrada --- */
            if (timeshiftPlaying) {
                app.toast(Tr.t("El diferido dejó de recibir emisión: ") + problem);
                return;
            }
            /* --- falla antes de reproducir el diferido: volvemos al directo --- */
            TimeshiftSession doomed = timeshift;
            timeshift = null;
            new Thread(doomed::stop, "rv-timeshift-stop").start();
            app.toast(Tr.t("Este canal no admite pausa en directo. Continuará en directo."));
            refreshTimeshiftBar();
            loadStream(entry.url, entry.headers);
        });
        refreshTimeshiftBar();
        timeshiftTick.start();
        // The bar starts ticking once a second, showing how long the pause has lasted.
        app.toast(Tr.t("Pausado. Guardamos la emisión para que sigas donde lo dejaste"));
    }

    private void resumeFromTimeshift() {
        // Without a session this simply reloads live. The first resume starts at the oldest
        // aligned position in the buffer, and later resumes only unpause the player.
        if (timeshift == null) { loadStream(entry.url, entry.headers); return; }
        if (!timeshiftPlaying) {
            timeshiftPlaying = true;
            /* --- empieza por lo más antiguo que hay en el búfer --- */
            timeshiftOffset = TimeshiftBuffer.align(timeshift.buffer().earliest());
            loadTimeshiftStream();
            refreshTimeshiftBar();
            return;
        }
        Vlc.run(() -> player.controls().play());
    }

    /** Posición en el búfer según el tiempo reproducido y el ritmo de bytes. */
    private long timeshiftPosition() {
        // The formula treats player time as the time played since the segment at timeshiftOffset
        // was loaded, with byteRate in bytes per second. Offset 1000000, 30000 ms at 500000 B/s
        // gives 16000000.
        if (timeshift == null) return 0;
        double rate = timeshift.buffer().byteRate();
        long time;
        try { time = player.status().time(); } catch (Exception e) { time = 0; }
        return timeshiftOffset + (long) (Math.max(0, time) * rate / 1000.0);
    }

    private void seekTimeshift(long delta) {
        // Before timeshift playback starts, any seek just resumes. delay is how far behind live
        // the target is: going back 10 s adds 10000, and a result under 4000 returns to live. A
        // delay of 20 s plus 30 s forward gives -10000, so playback goes live.
        if (timeshift == null) return;
        if (!timeshiftPlaying) { resumeFromTimeshift(); return; }

        long delay = timeshift.delayAt(timeshiftPosition()) - delta;
        /* --- a menos de 4 s del directo, volvemos al directo --- */
        if (delay < 4000) { goLive(); return; }
        // The new offset is loaded as a fresh segment. A toast warns when going back reaches the
        // start of the buffer.
        long target = timeshift.positionForDelay(delay);
        /* --- al retroceder hasta el principio del búfer se avisa --- */
        if (target <= timeshift.buffer().earliest() && delta < 0) {
            app.toast(Tr.t("Has llegado al principio del diferido"));
        }
        timeshiftOffset = target;
        loadTimeshiftStream();
        refreshTimeshiftBar();
    }

    private void goLive() {
        // Drops the session, reloads the live URL with its headers and tells the viewer.
        stopTimeshiftAsync();
        loadStream(entry.url, entry.headers);
        app.toast(Tr.t("En directo"));
    }

    /** Para el diferido; la sesión se cierra en otro hilo. */
    private void stopTimeshiftAsync() {
        // Fields are cleared before stopping, so callbacks from the old session see a different
        // timeshift and ignore themselves. Stopping runs on a separate thread so the event thread
        // never waits for it.
        TimeshiftSession doomed = timeshift;
        timeshift = null;
        timeshiftPlaying = false;
        timeshiftTick.stop();
        if (timeshiftBar != null) timeshiftBar.setVisible(false);
        if (doomed != null) new Thread(doomed::stop, "rv-timeshift-stop").start();
    }

    private void refreshTimeshiftBar() {
        // Hidden without a session or in PiP. While paused before playback, only CONTINUAR shows,
        // with the time since the session started: 95 s shows the clock for 95000 ms, plus
        // "conectando…" until any bytes are written.
        if (timeshiftBar == null) return;
        if (timeshift == null || inPip) { timeshiftBar.setVisible(false); return; }
        timeshiftBar.setVisible(true);

        /* --- en pausa solo se ofrece CONTINUAR --- */
        if (!timeshiftPlaying) {
            timeshiftResumeBtn.setVisible(true);
            timeshiftBack10.setVisible(false);
            timeshiftBack30.setVisible(false);
            timeshiftFwd.setVisible(false);
            long elapsed = Math.max(0, (System.currentTimeMillis() - timeshift.startedAt) / 1000);
            timeshiftLabel.text(Tr.t("PAUSADO · ") + PlayerWidgets.SeekBar.clock(elapsed * 1000)
                    + (timeshift.buffer().written() > 0 ? "" : Tr.t(" · conectando…")));
        } else {
            /* --- reproduciendo el diferido: CONTINUAR solo si está pausado --- */
            boolean paused;
            // During timeshift playback, the label shows how far behind live the current position
            // is, and CONTINUAR appears only while the player is paused.
            try { paused = !player.status().isPlaying(); } catch (Exception e) { paused = false; }
            timeshiftResumeBtn.setVisible(paused);
            timeshiftBack10.setVisible(true);
            timeshiftBack30.setVisible(true);
            timeshiftFwd.setVisible(true);
            timeshiftLabel.text(Tr.t("DIFERIDO  −") + PlayerWidgets.SeekBar.clock(timeshift.delayAt(timeshiftPosition())));
        }
        /* --- al cambiar de botones hay que volver a medir la barra --- */
        timeshiftBar.revalidate();
        timeshiftBar.repaint();
    }

    /** Barra del diferido: retroceder, continuar, avanzar y volver al directo. */
    private Lin buildTimeshiftBar() {
        // Holds -30, -10, continue, the status label, +30 and back to live, in that order. The
        // -10, -30 and +30 buttons are kept in fields so refreshTimeshiftBar can toggle them. The
        // local live is a button and shadows the field.
        Lin box = Lin.h().gravity(LP.CENTER_V).pad(12, 8, 12, 8);
        box.bg((g, w, h) -> {
            g.setColor(Ui.c(0xEE061426));
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, Ui.dp(14), Ui.dp(14)));
            Neon.frame(g, 0, 0, w, h, Ui.dpf(14), Neon.AMBER, Ui.dpf(1.6f), Ui.dpf(8f), .5f);
        });
        Btn back30 = Btn.button("−30 s", () -> seekTimeshift(-30_000));
        back30.size(12.5f); back30.describe(Tr.t("Retroceder 30 segundos"));
        Btn back10 = Btn.button("−10 s", () -> seekTimeshift(-10_000));
        back10.size(12.5f); back10.describe(Tr.t("Retroceder 10 segundos"));
        timeshiftResumeBtn = Btn.primary(Tr.t("CONTINUAR"), "ic_play_fill", this::resumeFromTimeshift);
        timeshiftResumeBtn.size(12.5f); timeshiftResumeBtn.minHeight(40);
        timeshiftResumeBtn.describe(Tr.t("Continuar donde lo dejaste"));
        timeshiftLabel = Txt.of("", 13.5f, Neon.AMBER, true).center();
        Btn fwd30 = Btn.button("+30 s", () -> seekTimeshift(30_000));
        fwd30.size(12.5f); fwd30.describe(Tr.t("Avanzar 30 segundos"));
        Btn live = Btn.button(Tr.t("DIRECTO"), this::goLive);
        live.size(12.5f); live.icon("ic_live", 16, 0xFFFF5A6E).gap(6);
        live.textColor(0xFFFF8A9A);
        live.describe(Tr.t("Volver al directo"));
        LP slot = LP.dp(LP.WRAP, 40).margins(3, 0, 3, 0);
        /* --- los botones de la barra no toman el foco --- */
        fwd30.setFocusable(false);
        back10.setFocusable(false);
        back30.setFocusable(false);
        live.setFocusable(false);
        timeshiftResumeBtn.setFocusable(false);
        box.add(back30, slot);
        box.add(back10, slot);
        box.add(timeshiftResumeBtn, slot);
        box.add(timeshiftLabel, LP.dp(200, 40));
        box.add(fwd30, slot);
        box.add(live, slot);
        timeshiftBack10 = back10;
        timeshiftBack30 = back30;
        timeshiftFwd = fwd30;
        box.setVisible(false);
        return box;
    }

    /* ---------- errores ---------- */

    private Lin buildErrorBox() {
        // Retry always goes back to live: it resets the attempt counter, drops any pause session
        // and reloads the entry URL rather than currentMrl.
        Lin box = Lin.v().gravity(LP.CENTER).pad(24, 22, 24, 22);
        box.bg((g, w, h) -> {
            g.setColor(Ui.c(0xF00A1428));
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, Ui.dp(16), Ui.dp(16)));
            Neon.frame(g, 0, 0, w, h, Ui.dpf(16), Neon.RED, Ui.dpf(1.6f), Ui.dpf(10f), .55f);
        });
        errorText = Txt.of("", 17, Ui.WHITE, false).center().lines(6).pad(0,0,0,16);
        box.add(errorText, LP.of(LP.MATCH, LP.WRAP));

        box.add(Btn.primary(Tr.t("Reintentar"), "ic_refresh", () -> {
            errorBox.setVisible(false);
            attempt = 0;
            /* --- reintentar siempre vuelve al directo --- */
            if (timeshift != null) stopTimeshiftAsync();
            showSpinner(true);
            loadStream(entry.url, entry.headers);
        }), LP.dp(LP.MATCH, 48).margins(0, 0, 0, 8));
        // Opens the network status view from the error box.
        box.add(Btn.secondary(Tr.t("Estado de la conexión"), app::openNetworkStatus), LP.dp(LP.MATCH, 46));
        box.setVisible(false);
        return box;
    }

    /* --- conmutación automática a canal alternativo --- */

    private void offerAlternative() {
        // Runs at most once per channel, only on live channels with the alt_channel preference.
        if (altOffered || !app.store.pref("alt_channel") || closed || !live) return;
        altOffered = true;
        triedUrls.add(entry.url);
        Catalog.Entry failing = entry;
        int gen = generation;
        // The worker reads copies taken here, not the set and owner that zapping changes.
        Set<String> tried = new java.util.HashSet<>(triedUrls);
        String ownerId = app.ownerId();
        // The worker combines the queue's live list with every known live channel, passes the
        // tried URLs and 6 to the matcher, and drops entries locked for this owner.
        Async.run(() -> {
            List<Catalog.Entry> pool = new java.util.ArrayList<>(queue.live(failing));
            /* --- se añaden también todos los canales en directo --- */
            try { pool.addAll(LiveChannels.allChannels()); } catch (Exception ignored) { }
            List<Catalog.Entry> alts = ChannelMatcher.alternatives(failing, pool, tried, 6);
            alts.removeIf(a -> Parental.entryLocked(ownerId, a));   /* --- sin saltos a contenido bloqueado --- */
            return alts;
        }, alternatives -> {
            // The result is dropped after close or a channel change, when nothing was found, or
            // when the error box has gone because the stream recovered.
            if (closed || gen != generation || alternatives.isEmpty()) return;
            if (!errorBox.isVisible()) return;     /* --- se recupero solo --- */
            showAlternative(failing, alternatives);
        }, ignored -> { });
    }

    private void showAlternative(Catalog.Entry failing, List<Catalog.Entry> alternatives) {
        // The first alternative is proposed and opens automatically after 6 s if the dialog is
        // still showing. VER OPCIONES appears only with more than one alternative.
        Catalog.Entry alt = alternatives.get(0);
        Alert dialog = Alert.with(app.frame)
                .title(Tr.t("Canal alternativo encontrado"))
                .message("«" + failing.name + Tr.t("» no funciona ahora mismo.\n\nVamos a cambiar a «") + alt.name + "»"
                        + (alt.group == null || alt.group.isEmpty() ? "" : " (" + alt.group + ")")
                        + Tr.t(" en unos segundos si no eliges antes."))
                .positive(Tr.t("CAMBIAR AHORA"), () -> openAlternative(alt))
                .neutral(alternatives.size() > 1 ? Tr.t("VER OPCIONES") : null,
                        alternatives.size() > 1 ? () -> chooseAlternative(alternatives) : null)
                .negative(Tr.t("CANCELAR"), null)
                .show();
        Timer auto = new Timer(6000, e -> { if (dialog.showing()) { dialog.dismiss(); openAlternative(alt); } });
        auto.setRepeats(false);
        auto.start();
    }

    private void chooseAlternative(List<Catalog.Entry> alternatives) {
        // Each label is the channel name, plus its group when it has one.
        String[] items = new String[alternatives.size()];
        for (int i = 0; i < items.length; i++) {
            Catalog.Entry a = alternatives.get(i);
            items[i] = a.name + (a.group == null || a.group.isEmpty() ? "" : "  ·  " + a.group);
        }
        Alert.with(app.frame).title(Tr.t("Elige un canal alternativo"))
                .items(items, index -> openAlternative(alternatives.get(index)))
                .negative(Tr.t("Cerrar"), null).show();
    }

    private void openAlternative(Catalog.Entry alt) {
        if (closed) return;
        // zap clears triedUrls, so the set is saved and merged back. A later failure then does not
        // propose URLs already tried.
        java.util.Set<String> keep = new java.util.HashSet<>(triedUrls);
        app.toast(Tr.t("Cambiando a «") + alt.name + "»");
        zap(alt);                 /* --- zap limpia triedUrls: lo restauramos --- */
        triedUrls.addAll(keep);
        altOffered = true;        /* --- una sola propuesta automática por directo --- */
    }

    /* --- aviso de siguiente episodio --- */

    private Lin buildNextBox() {
        // The buttons are not focusable, so focus stays on the root. Ver ahora reads the queue
        // neighbour when clicked, and Cancelar closes the player.
        Lin box = Lin.v().pad(20, 16, 20, 16);
        box.bg((g, w, h) -> {
            g.setColor(Ui.c(0xF00A1428));
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, Ui.dp(16), Ui.dp(16)));
            Neon.frame(g, 0, 0, w, h, Ui.dpf(16), Neon.SERIES, Ui.dpf(1.6f), Ui.dpf(10f), .6f);
        });
        nextText = Txt.of("", 15, Ui.WHITE, false).lines(3);
        box.add(nextText, LP.of(LP.MATCH, LP.WRAP).margins(0, 0, 0, 12));
        Lin row = Lin.h();
        Btn now = Btn.primary(Tr.t("Ver ahora"), "ic_play_fill", () -> {
            Catalog.Entry target = queue.neighbor(entry, +1);
            cancelNext();
            if (target != null) app.launchPlayer(target, app.store.resumePosition(target, app.ownerId()), queue.all());
        });
        now.setFocusable(false);
        Btn cancel = Btn.secondary(Tr.t("Cancelar"), () -> { cancelNext(); app.closeTop(); });
        cancel.setFocusable(false);
        row.add(now, LP.dp(0, 46, 1f).margins(0, 0, 8, 0));
        row.add(cancel, LP.dp(0, 46, 1f));
        box.add(row, LP.of(LP.MATCH, LP.WRAP));
        box.setVisible(false);
        return box;
    }

    private void offerNextEpisode(Catalog.Entry next) {
        // Counts down from 10 once a second and then launches the next entry at its stored resume
        // position. With season 2, episode 5, the label begins "T2 E5 · ".
        nextCountdown = 10;
        String label = (next.season >= 0 ? ("T" + next.season + " E" + next.episode + " · ") : "") + next.name;
        nextText.text(Tr.t("Siguiente episodio en ") + nextCountdown + " s\n" + label);
        nextBox.setVisible(true);
        showControls();
        if (nextTimer != null) nextTimer.stop();
        nextTimer = new Timer(1000, e -> {
            nextCountdown--;
            if (nextCountdown <= 0) {
                cancelNext();
                app.launchPlayer(next, app.store.resumePosition(next, app.ownerId()), queue.all());
            } else nextText.text(Tr.t("Siguiente episodio en ") + nextCountdown + " s\n" + label);
        });
        nextTimer.start();
    }

    private void cancelNext() {
        // Stops the countdown and hides the box, without closing anything.
        if (nextTimer != null) nextTimer.stop();
        nextBox.setVisible(false);
    }

    /* ---------- diagnostico tecnico ---------- */

    private void toggleStats() {
        // The info button is lit while the box is visible.
        boolean show = !statsBox.isVisible();
        statsBox.setVisible(show);
        infoCtl.active(show);
        if (show) refreshStats();
    }

    private void refreshStats() {
        // Builds label and value rows. If any player query throws, the rows collected so far stay
        // and a "stopped" row is added.
        java.util.List<String[]> rows = new java.util.ArrayList<>();
        try {
            Dimension resolution = player.video().videoDimension();
            Dimension rendered = video.frameSize();
            // The displayed size is added when it differs in width from the source, for example
            // 1920 × 1080 shown at 1280 × 720.
            rows.add(new String[]{Tr.t("Vídeo"), resolution == null ? "—"
                    : resolution.width + " × " + resolution.height
                    + (rendered != null && resolution != null && rendered.width != resolution.width
                    ? Tr.t("  (se muestra a ") + rendered.width + " × " + rendered.height + ")" : "")});

            MediaStatistics stats = new MediaStatistics();
            // Statistics rows are added only when the player reports them as available.
            if (player.media().info().statistics(stats)) {
                /* --- tasa de entrada a Mbps --- */
                float mbps = stats.inputBitrate() * 8000f / 1000f;
                rows.add(new String[]{Tr.t("Recibido"), String.format(java.util.Locale.ROOT, Tr.t("%.1f Mbps"), mbps)});
                rows.add(new String[]{Tr.t("Fotogramas"), stats.picturesDisplayed() + Tr.t(" mostrados · ") + stats.picturesLost() + Tr.t(" perdidos")});
                if (stats.demuxCorrupted() > 0 || stats.demuxDiscontinuity() > 0)
                    rows.add(new String[]{Tr.t("Errores"), stats.demuxCorrupted() + Tr.t(" dañados · ") + stats.demuxDiscontinuity() + Tr.t(" saltos")});
            }
            State state = player.status().state();
            rows.add(new String[]{Tr.t("Estado"), state == null ? "—" : stateName(state)});
            if (!live) {
                long time = player.status().time();
                long length = player.status().length();
                rows.add(new String[]{Tr.t("Posición"), PlayerWidgets.SeekBar.clock(Math.max(0, time))
                        + (length > 0 ? " / " + PlayerWidgets.SeekBar.clock(length) : "")});
            }
            rows.add(new String[]{Tr.t("Cortes"), recentRebuffers() + Tr.t(" en 2 min")});

            /* --- diagnostico de la emision --- */
            StreamHealth.Sample health = new StreamHealth.Sample();
            // The stream verdict comes from recent rebuffers, play state and how long the current
            // buffering has lasted.
            health.rebuffers = recentRebuffers();
            health.playing = player.status().isPlaying();
            health.buffering = isBuffering;
            health.bufferingForMs = bufferingSince > 0 ? System.currentTimeMillis() - bufferingSince : 0;
            StreamHealth.Report report = StreamHealth.evaluate(health);
            rows.add(new String[]{Tr.t("Emisión"), report.label + (report.advice.isEmpty() ? "" : " · " + report.advice)});
        } catch (Exception ignored) {
            rows.add(new String[]{Tr.t("Estado"), Tr.t("Reproductor detenido")});
        }

        /* ---------- estado de la red ---------- */
        NetworkDiagnostics.Result net = app.monitor.last();
        LinkQuality.Report quality = app.monitor.quality();
        if (net != null && quality != null)
            rows.add(new String[]{Tr.t("Red"), net.summary() + " · " + quality.label});
        rows.add(new String[]{Tr.t("Motor"), Tr.t("VLC ") + app.vlc.version()});
        statsBox.update(rows);
    }

    /**
     * Maps player states to labels, falling back to the enum name for any other state.
     */
    private static String stateName(State state) {
        switch (state) {
            case PLAYING: return Tr.t("Reproduciendo");
            case PAUSED: return Tr.t("En pausa");
            case BUFFERING: return Tr.t("Cargando");
            case OPENING: return Tr.t("Abriendo");
            case ENDED: return Tr.t("Terminado");
            case ERROR: return Tr.t("Error");
            case STOPPED: return Tr.t("Detenido");
            default: return state.name();
        }
    }

    /**
     * update replaces the rows wholesale. Width is the widest value plus a 96 dp label column and
     * 36 dp padding, capped at 560 dp. Height is one line per row plus 52 dp.
     */
    private static final class StatsBox extends JComponent {
        private java.util.List<String[]> rows = new java.util.ArrayList<>();

        StatsBox() { setOpaque(false); setVisible(false); }

        void update(java.util.List<String[]> values) { rows = values; revalidate(); repaint(); }

        @Override public Dimension getPreferredSize() {
            Ui.font(12, Ui.BOLD, 0);
            Font value = Ui.font(12.5f, false);
            int width = 0;
            for (String[] row : rows) width = Math.max(width, Ui.dp(96) + Ui.width(value, row[1]));
            return new Dimension(Math.min(Ui.dp(560), width + Ui.dp(36)),
                    rows.size() * (Ui.lineHeight(value) + Ui.dp(4)) + Ui.dp(52));
        }

        @Override protected void paintComponent(Graphics raw) {
            Graphics2D g = Ui.smooth(raw);
            int w = getWidth(), h = getHeight();
            g.setColor(Ui.c(0xE6060D1D));
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, Ui.dp(14), Ui.dp(14)));
            Neon.frame(g, 0, 0, w, h, Ui.dpf(14), Neon.TV, Ui.dpf(1.4f), Ui.dpf(8f), .5f);

            Font label = Ui.font(12, Ui.BLACK, .12f);
            Font entry = Ui.font(12, Ui.BOLD, 0);
            Font value = Ui.font(12.5f, false);
            g.setFont(label);
            g.setColor(Ui.c(0xFF8FDCFF));
            Ui.text(g, Tr.t("INFORMACIÓN TÉCNICA"), Ui.dp(18), Ui.dp(14) + Ui.ascent(label));

            float y = Ui.dp(40);
            int step = Ui.lineHeight(value) + Ui.dp(4);
            for (String[] row : rows) {
                g.setFont(entry);
                g.setColor(Ui.c(Ui.HELP));
                Ui.text(g, row[0], Ui.dp(18), y + Ui.ascent(value));
                g.setFont(value);
                g.setColor(Color.WHITE);
                // Values are ellipsized to the box width minus 130 dp, so long network summaries
                // stay inside the frame.
                String shown = Ui.ellipsize(row[1], value, w - Ui.dp(130));
                Ui.text(g, shown, Ui.dp(112), y + Ui.ascent(value));
                y += step;
            }
            g.dispose();
        }
    }

    /* ---------- imagen en imagen ----------
     * --- el vídeo pasa a una ventana pequeña siempre encima --- */

    private void togglePip() {
        // A single key or control switches picture-in-picture in either direction.
        if (inPip) exitPip(); else enterPip();
    }

    /**
     * Closes the channel panel and leaves full screen first. The video component itself moves from
     * the root into a small undecorated always-on-top window, and the main window is then
     * iconified.
     */
    private void enterPip() {
        if (inPip) return;
        hideChannelPanel();
        inPip = true;

        if (app.isFullScreen()) app.setFullScreen(false);
        int width = Ui.dp(400), height = Ui.dp(225);   /* --- 16:9 fijo --- */
        java.awt.Rectangle bounds = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();

        pipFrame = new JFrame(Tr.t("Ramiro Visión · ") + entry.name);
        pipFrame.setUndecorated(true);
        pipFrame.setAlwaysOnTop(true);
        pipFrame.setIconImages(app.frame.getIconImages());
        // Placed 20 px in from the bottom-right of the usable screen. With bounds 1920 × 1040 at
        // the origin and a 400 × 225 window, it sits at 1500, 795.
        pipFrame.setBounds(bounds.x + bounds.width - width - 20, bounds.y + bounds.height - height - 20, width, height);
        pipFrame.setLayout(new java.awt.BorderLayout());

        root.remove(video);
        pipFrame.getContentPane().add(video, java.awt.BorderLayout.CENTER);

        /* --- arrastrar la ventana desde el propio vídeo --- */
        java.awt.Point[] grab = {null};
        // Pressing stores the grab point. Dragging moves the window by the pointer delta and marks
        // the gesture as a drag. A release without a drag returns to the player.
        boolean[] dragged = {false};
        pipMouse = new java.awt.event.MouseAdapter() {
            @Override public void mousePressed(java.awt.event.MouseEvent e) { grab[0] = e.getPoint(); dragged[0] = false; }
            @Override public void mouseDragged(java.awt.event.MouseEvent e) {
                if (grab[0] != null && pipFrame != null) {
                    dragged[0] = true;
                    java.awt.Point at = pipFrame.getLocation();
                    pipFrame.setLocation(at.x + e.getX() - grab[0].x, at.y + e.getY() - grab[0].y);
                }
            }
            @Override public void mouseReleased(java.awt.event.MouseEvent e) {
                /* --- un clic vuelve; arrastrar solo mueve --- */
                if (!dragged[0]) SwingUtilities.invokeLater(PlayerScreen.this::exitPip);
                grab[0] = null;
            }
        };
        video.addMouseListener(pipMouse);
        video.addMouseMotionListener(pipMouse);
        video.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        video.setToolTipText(Tr.t("Clic: volver al reproductor · Arrastra para moverla"));

        pipFrame.setVisible(true);

        /* --- ocultar las capas superpuestas --- */
        topBar.setVisible(false);
        bottomBar.setVisible(false);
        statsBox.setVisible(false);
        timeshiftBar.setVisible(false);
        digitsBox.setVisible(false);
        errorBox.setVisible(false);
        showSpinner(false);
        hideTimer.stop();
        app.frame.setState(java.awt.Frame.ICONIFIED);
    }

    private void exitPip() {
        // Removes the PiP handlers and disposes the small window. The video goes back to the
        // bottom of the root, and the main window is restored before the overlays are refreshed.
        if (!inPip) return;
        inPip = false;
        if (pipMouse != null) {
            video.removeMouseListener(pipMouse);
            video.removeMouseMotionListener(pipMouse);
            pipMouse = null;
        }
        video.setCursor(java.awt.Cursor.getDefaultCursor());
        video.setToolTipText(null);
        if (pipFrame != null) {
            pipFrame.getContentPane().remove(video);
            pipFrame.dispose();
            pipFrame = null;
        }
        root.addBottom(video, Layers.fill());

        app.frame.setState(java.awt.Frame.NORMAL);
        app.frame.toFront();
        showControls();
        renderEpg();
        refreshTimeshiftBar();
        root.revalidate();
        root.repaint();
    }

    /* ---------- auto-oculto ---------- */

    private void showControls() {
        // Does nothing after close or in PiP. Each call restarts the 4 s hide countdown and
        // restores the pointer.
        if (closed || inPip) return;
        if (!controlsShown) {
            controlsShown = true;
            topBar.setVisible(true);
            bottomBar.setVisible(true);
            root.revalidate();
        }
        root.setCursor(Cursor.getDefaultCursor());
        video.setCursor(Cursor.getDefaultCursor());
        hideTimer.restart();
    }

    private void maybeHide() {
        // Controls stay up while pinned by preference, paused, while a dialog, the channel panel,
        // the error or next-episode box is open, while the pointer is over a bar, or while a
        // slider is dragged. In those cases it checks again in 4 s.
        if (closed || inPip) return;
        boolean paused;
        try { paused = player.status().state() == State.PAUSED; } catch (Exception e) { paused = false; }

        if (app.store.pref("pin_controls") || paused || Alert.anyOpen() || channelPanelOpen()
                || errorBox.isVisible() || nextBox.isVisible()
                || pointerInside(topBar) || pointerInside(bottomBar) || volume.dragging()
                || (seek != null && seek.dragging())) {
            hideTimer.restart();
            return;
        }
        hideNow();
    }

    private void hideNow() {
        // Hides both bars and the pointer. shown controls come back on mouse movement, clicks or
        // keys.
        controlsShown = false;
        topBar.setVisible(false);
        bottomBar.setVisible(false);
        if (!app.isFullScreen()) { }
        root.setCursor(HIDDEN);
        video.setCursor(HIDDEN);
        root.repaint();
    }

    private static boolean pointerInside(Component c) {
        // Converts the screen pointer position into the component's coordinates. It returns false
        // when the component is not showing or no pointer is available.
        if (!c.isShowing()) return false;
        try {
            java.awt.PointerInfo pi = java.awt.MouseInfo.getPointerInfo();
            if (pi == null) return false;
            java.awt.Point p = pi.getLocation();
            javax.swing.SwingUtilities.convertPointFromScreen(p, c);
            return c.contains(p);
        } catch (java.awt.HeadlessException | SecurityException e) {
            return false;
        }
    }

    /* ---------- panel de canales ---------- */

    private boolean channelPanelOpen() { return channelPanel != null && channelPanel.isVisible(); }

    /**
     * One toggle serves both the C key and the CANALES control.
     */
    private void toggleChannelPanel() {
        if (channelPanelOpen()) hideChannelPanel(); else showChannelPanel();
    }

    private void showChannelPanel() {
        // Only for live channels outside PiP. The panel is created on first use as a 440 dp column
        // at the start edge, and the hide timer stops so the controls remain.
        if (!live || inPip) return;
        if (channelPanel == null) {
            channelPanel = new ChannelPanel();
            root.add(channelPanel, LP.of(Ui.dp(440), LP.MATCH).gravity(LP.START));
        }
        channelPanel.setVisible(true);
        channelPanel.open();
        hideTimer.stop();
        root.revalidate();
        root.repaint();
    }

    private void hideChannelPanel() {
        // Focus returns to the root so the screen's key bindings work again.
        if (channelPanel != null) channelPanel.setVisible(false);
        root.requestFocusInWindow();
        showControls();
    }

    /** Panel lateral con carpetas, logos y programa actual. */
    private final class ChannelPanel extends Layers {
        /**
         * The model mirrors current, the list last shown.
         */
        private final DefaultListModel<Catalog.Entry> model = new DefaultListModel<>();
        private final JList<Catalog.Entry> list = new JList<>(model);
        private final Txt folderTitle = Txt.of(Tr.t("Canales"), 16, Ui.WHITE, false).weight(3).lines(1).center();
        private final Txt status = Txt.of("", 12, Ui.HELP, false).center();
        private final List<String> folderIds = new ArrayList<>();
        private final List<String> folderNames = new ArrayList<>();
        /**
         * Stays -1 until the folder list loads, and then points at the entry's folder.
         */
        private int folderIndex = -1;
        /**
         * Each folder change increments this value. Loads that finish after a newer change are
         * ignored.
         */
        private int loadToken;
        /**
         * The list as shown. Choosing a channel makes it the player's queue.
         */
        private List<Catalog.Entry> current = new ArrayList<>();

        ChannelPanel() {
            bg((g, w, h) -> {
                g.setPaint(new GradientPaint(0, 0, Ui.c(0xF5040A18), w, 0, Ui.c(0xE6060D1D)));
                g.fillRect(0, 0, w, h);
                g.setColor(Ui.c(0x661F8FFF));
                // Draws a 1 dp line on the right edge to separate the panel from the video.
                g.fillRect(w - Ui.dp(1), 0, Ui.dp(1), h);
            });

            Lin root = Lin.v().pad(10, 16, 10, 10);

            Lin header = Lin.h().gravity(LP.CENTER_V);
            PlayerWidgets.Control prev = new PlayerWidgets.Control("ic_chevron_left", null, Tr.t("Carpeta anterior (←)"), () -> changeFolder(-1));
            PlayerWidgets.Control next = new PlayerWidgets.Control("ic_chevron_right", null, Tr.t("Carpeta siguiente (→)"), () -> changeFolder(+1));
            header.add(prev, LP.dp(44, 44));
            Lin titles = Lin.v();
            titles.add(folderTitle, LP.of(LP.MATCH, LP.WRAP));
            titles.add(status, LP.of(LP.MATCH, LP.WRAP));
            header.add(titles, LP.of(0, LP.WRAP, 1f));
            header.add(next, LP.dp(44, 44));
            header.add(new PlayerWidgets.Control("ic_close", null, Tr.t("Cerrar (Esc)"), PlayerScreen.this::hideChannelPanel),
                    LP.dp(44, 44).margins(6, 0, 0, 0));
            root.add(header, LP.of(LP.MATCH, LP.WRAP).margins(0, 0, 0, 8));

            list.setOpaque(false);
            list.setBackground(new Color(0, 0, 0, 0));
            // The fixed 62 dp cell height matches the scroll unit increment, so one wheel step
            // moves one row.
            list.setFixedCellHeight(Ui.dp(62));
            list.setCellRenderer(new Row());
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.putClientProperty("List.isFileList", Boolean.FALSE);
            JScrollPane scroll = new JScrollPane(list);
            scroll.setBorder(BorderFactory.createEmptyBorder());
            scroll.setOpaque(false);
            scroll.getViewport().setOpaque(false);
            scroll.getVerticalScrollBar().setUI(new Scroll.ThinBar());
            scroll.getVerticalScrollBar().setOpaque(false);
            scroll.getVerticalScrollBar().setPreferredSize(new Dimension(Ui.dp(8), 0));
            scroll.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scroll.getVerticalScrollBar().setUnitIncrement(Ui.dp(62));
            root.add(scroll, LP.of(LP.MATCH, 0, 1f));

            root.add(Txt.of(Tr.t("↑ ↓ elegir  ·  Intro ver  ·  ← → carpeta  ·  Esc cerrar"),
                            11.5f, Ui.HINT, false).center().pad(4, 8, 4, 2),
                    LP.of(LP.MATCH, LP.WRAP));
            add(root, Layers.fill());

            list.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                    // locationToIndex returns the nearest index even below the last row, so the
                    // click is also checked against that cell's bounds.
                    int index = list.locationToIndex(e.getPoint());
                    if (index >= 0 && list.getCellBounds(index, index).contains(e.getPoint())) choose(index);
                }
            });
            // While the list has focus, Enter chooses, left and right switch folders and Escape
            // closes. These replace the list's own handling of those keys.
            InputMap keys = list.getInputMap(JComponent.WHEN_FOCUSED);
            ActionMap actions = list.getActionMap();
            keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "rv-choose");
            actions.put("rv-choose", MainWindow.action(() -> choose(list.getSelectedIndex())));
            keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "rv-fl");
            actions.put("rv-fl", MainWindow.action(() -> changeFolder(-1)));
            keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "rv-fr");
            actions.put("rv-fr", MainWindow.action(() -> changeFolder(+1)));
            keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "rv-close");
            actions.put("rv-close", MainWindow.action(PlayerScreen.this::hideChannelPanel));
        }

        void open() {
            /* --- abre con la lista actual y el canal en curso seleccionado --- */
            fill(queue.live(entry));
            folderTitle.text(entry.group == null || entry.group.isEmpty() ? Tr.t("Canales") : entry.group);
            Async.run(LiveChannels::folders, folders -> {
                folderIds.clear();
                folderNames.clear();
                for (Map.Entry<String, String> folder : folders.entrySet()) {
                    folderIds.add(folder.getKey());
                    folderNames.add(folder.getValue());
                }
                String current = entry.category != null && !entry.category.isEmpty()
                        ? entry.category : entry.group;
                folderIndex = Math.max(0, folderIds.indexOf(current));
            }, ignored -> { });
            SwingUtilities.invokeLater(list::requestFocusInWindow);
        }

        private void fill(List<Catalog.Entry> items) {
            // Selects the channel now playing, matched by URL, or the first row. Scrolling to it
            // is deferred until the list has been laid out.
            current = items;
            model.clear();
            for (Catalog.Entry item : items) model.addElement(item);
            status.text(items.size() + Tr.t(" canales"));
            int target = 0;
            for (int i = 0; i < items.size(); i++) if (items.get(i).url.equals(entry.url)) { target = i; break; }
            if (!items.isEmpty()) {
                list.setSelectedIndex(target);
                final int visible = target;
                SwingUtilities.invokeLater(() -> list.ensureIndexIsVisible(visible));
            }
        }

        private void changeFolder(int delta) {
            if (folderIds.isEmpty()) return;
            // Wraps in both directions. With five folders, going left from index 0 lands on 4.
            folderIndex = (folderIndex + delta + folderIds.size()) % folderIds.size();
            String category = folderIds.get(folderIndex);
            String group = folderNames.get(folderIndex);
            folderTitle.text(group);
            status.text(Tr.t("Cargando…"));
            int token = ++loadToken;
            // A locked folder with no unlock in force empties the list without loading.
            if (Parental.folderLocked(app.ownerId(), "live", category, group) && !Parental.unlocked()) {
                model.clear();
                status.text(Tr.t("Carpeta bloqueada con PIN"));
                return;
            }
            Async.run(() -> LiveChannels.channels(category, group), items -> {
                if (token != loadToken) return;
                // Entries locked for this owner are removed before the list is shown.
                items.removeIf(item -> Parental.entryLocked(app.ownerId(), item));
                fill(items);
            }, ignored -> {
                if (token == loadToken) status.text(Tr.t("No se pudo abrir la carpeta"));
            });
        }

        private void choose(int index) {
            if (index < 0 || index >= model.size()) return;
            Catalog.Entry next = model.get(index);
            /* --- la cola pasa a ser la carpeta abierta --- */
            queue.replace(current);
            hideChannelPanel();
            if (next.url.equals(entry.url)) return;
            zap(next);
        }

        /**
         * One component renders every cell. getListCellRendererComponent stores the value, index
         * and selection just before each paint.
         */
        private final class Row extends JComponent implements ListCellRenderer<Catalog.Entry> {
            private Catalog.Entry e;
            private int index;
            private boolean selected;

            @Override public Component getListCellRendererComponent(JList<? extends Catalog.Entry> list, Catalog.Entry value,
                                                                    int index, boolean selected, boolean cellHasFocus) {
                e = value; this.index = index; this.selected = selected;
                return this;
            }

            @Override protected void paintComponent(Graphics raw) {
                Graphics2D g = Ui.smooth(raw);
                int w = getWidth(), h = getHeight();
                float pad = Ui.dp(2), y = Ui.dp(3), cw = w - Ui.dp(6), ch = h - Ui.dp(6);
                float arc = Ui.dpf(10);
                // The channel now playing is matched by URL and gets a highlighted name.
                boolean playing = e.url.equals(entry.url);

                if (selected) {
                    g.setColor(Ui.c(0xEE143A6E));
                    g.fill(new RoundRectangle2D.Float(pad, y, cw, ch, arc * 2, arc * 2));
                    Neon.frame(g, pad, y, cw, ch, arc, 0xFF34D2FF, Ui.dpf(1.6f), Ui.dpf(5f), .5f);
                }

                /* --- numero de canal --- */
                Font numberFont = Ui.font(12.5f, Ui.BOLD, 0);
                // Channel numbers are positions in the shown list, starting at 1.
                String number = String.valueOf(index + 1);
                g.setFont(numberFont);
                g.setColor(Ui.c(0xFF5F86B0));
                Ui.text(g, number, pad + (Ui.dp(38) - Ui.width(numberFont, number)) / 2f,
                        y + (ch - Ui.lineHeight(numberFont)) / 2f + Ui.ascent(numberFont));

                float logoX = pad + Ui.dp(38), logoW = Ui.dp(56), logoH = ch - Ui.dp(12);
                // Logos come from the shared image cache, which repaints the list when a logo
                // arrives. Without the cache, only the empty logo box is drawn.
                BufferedImage logo = Images.shared == null ? null
                        : Images.shared.get(e.logo, 160, 160, list::repaint);
                g.setColor(Ui.c(0xFF0A1A33));
                g.fill(new RoundRectangle2D.Float(logoX, y + Ui.dp(6), logoW, logoH, Ui.dp(8), Ui.dp(8)));
                if (logo != null) Ui.fit(g, logo, logoX + Ui.dp(3), y + Ui.dp(8), logoW - Ui.dp(6), logoH - Ui.dp(4));

                float x = logoX + logoW + Ui.dp(10);
                Font nameFont = Ui.font(14, Ui.BOLD, 0);
                g.setFont(nameFont);
                g.setColor(Ui.c(playing ? 0xFFFF8A9A : Ui.WHITE));
                Ui.text(g, Ui.ellipsize(e.name, nameFont, Math.round(pad + cw - x - Ui.dp(8))), x,
                        y + Ui.dp(8) + Ui.ascent(nameFont));

                // The second line reads "Viendo ahora" or "Viendo ·" with the current title for
                // the channel playing, the cached current title for the others, or nothing.
                Epg.Program now = EpgCache.now(e.url);
                Font epgFont = Ui.font(12, false);
                g.setFont(epgFont);
                g.setColor(Ui.c(0xFF9FB0C8));
                String epg = playing ? Tr.t("Viendo ahora") : (now != null ? now.title : "");
                if (playing && now != null) epg = Tr.t("Viendo · ") + now.title;
                Ui.text(g, Ui.ellipsize(epg, epgFont, Math.round(pad + cw - x - Ui.dp(8))), x, y + ch - Ui.dp(9));
                g.dispose();
            }
        }
    }
}
