/*
 * Runs two live channels side by side, each in its own embedded VLC player, with sound only from
 * the pane whose index equals active. When data saving is on, the other pane is requested with
 * shorter caching and capped adaptive resolution. The constructor builds the layout and chooses
 * both starting channels but plays nothing. The first shown() opens both panes, later shown() and
 * hidden() calls resume and pause them, and closed() releases the players once. select, swapPanes
 * and toggleSaveData change the shared active or saveData state and reload the panes whose stream
 * options depend on it, while a Picker dialog hands a chosen entry to one pane's open().
 */
package es.dorrabex.player;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;
import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;

/**
 * Pantalla múltiple. Dos paneles lado a lado, cada uno con su propio canal: se elige cuál
 * suena, se pueden intercambiar los canales y se eligen por carpetas. Si «ahorro de datos en
 * la pantalla secundaria» está activo, la pantalla sin sonido se pide a menor calidad.
 */
final class MultiViewScreen extends Screen {

    /** Clave del ajuste «ahorrar datos también en la pantalla secundaria». */
    private static final String SAVE_DATA_KEY = "save_secondary_video";

    /**
     * Private copy of the caller's list, never null; pickSecond scans it in order for the second
     * pane's starting channel.
     */
    private final List<Catalog.Entry> pool;
    private final Pane[] panes = new Pane[2];
    /**
     * Starting channels chosen in the constructor and consumed by the first shown() call only.
     */
    private final Catalog.Entry[] initial = new Catalog.Entry[2];

    /** Pantalla que tiene el sonido (0 = primera, 1 = segunda). */
    private int active;
    /**
     * Read from the store with true as the fallback argument, and written back by toggleSaveData.
     */
    private boolean saveData;
    /**
     * Separates the first show, which opens both panes, from later shows, which only resume them.
     */
    private boolean started;
    /**
     * Makes closed() run once, so each player is released a single time.
     */
    private boolean closed;
    private PlayerWidgets.Control savingsBtn;

    MultiViewScreen(MainWindow window, List<Catalog.Entry> pool, Catalog.Entry first) {
        super(window);
        this.pool = pool == null ? new ArrayList<>() : new ArrayList<>(pool);
        this.saveData = window.store.flag(SAVE_DATA_KEY, true);

        Lin root = Lin.v();
        root.bg((g, w, h) -> { g.setColor(Ui.c(-16577512)); g.fillRect(0, 0, w, h); });
        root.add(buildTopBar(), LP.of(LP.MATCH, LP.WRAP));

        Lin split = Lin.h().pad(3, 3, 3, 3);
        panes[0] = new Pane(0);
        panes[1] = new Pane(1);
        // Both panes have weight 1, so they split the width equally, with 3 + 3 of margin between
        // them.
        split.add(panes[0], LP.of(0, LP.MATCH, 1).margins(0, 0, 3, 0));
        split.add(panes[1], LP.of(0, LP.MATCH, 1).margins(3, 0, 0, 0));
        root.add(split, LP.of(LP.MATCH, 0, 1));
        setRoot(root);

        // Primera pantalla: el canal recibido o, si no tiene dirección, el primero de la lista.
        // Segunda: otro canal en directo disponible.
        Catalog.Entry primary = (first != null && first.url != null && !first.url.isEmpty())
                ? first : (this.pool.isEmpty() ? emptySlot(null) : this.pool.get(0));
        // Example: if first has an empty url and the pool is empty, primary is an emptySlot with
        // no url, so that pane shows the channel prompt instead of playing.
        initial[0] = primary;
        // Chosen against primary so that both panes do not start on the same stream.
        initial[1] = pickSecond(primary);

        // Gives the first pane its caption before shown() runs; open() sets it again when playback
        // starts.
        panes[0].label.text((primary != null && primary.name != null && !primary.name.isEmpty())
                ? primary.name : Tr.t("Elegir canal"));
    }

    @Override String title() { return Tr.t("Pantalla múltiple"); }
    @Override boolean immersive() { return true; }
    /**
     * Focus starts on the first pane's audio button, since that pane begins with the sound.
     */
    @Override Component initialFocus() { return panes[0].audioBtn; }

    @Override void shown() {
        if (!started) {
            started = true;
            panes[0].open(initial[0]);
            panes[1].open(initial[1]);
        } else {
            // resume() skips panes without a url, so empty slots stay idle.
            for (Pane p : panes) p.resume();
        }
    }

    @Override void hidden() { for (Pane p : panes) p.pause(); }

    @Override void closed() {
        if (closed) return;
        closed = true;
        // Each Pane.release also stops any pending retry timer before freeing the player.
        for (Pane p : panes) p.release();
    }

    /* ------------------------------------------------------------------ paneles */

    /** Un panel de vídeo con su canal, su etiqueta de nombre y el botón de audio/elección. */
    private final class Pane extends Layers {
        /**
         * Position 0 or 1; compared with active to decide mute, frame and stream quality.
         */
        final int index;
        final VideoView canvas;
        final EmbeddedMediaPlayer player;
        final Txt label;
        final Txt indexTag;
        final Txt errorText;
        final PlayerWidgets.Control audioBtn;
        final PlayerWidgets.Control pickBtn;
        final Lin errorBox;
        /**
         * May be an emptySlot entry with no url, in which case hasChannel() is false.
         */
        Catalog.Entry entry;
        /**
         * Retries scheduled since the last open, success or manual retry; onError passes attempt +
         * 1 to the retry policy.
         */
        int attempt;
        /**
         * Single-shot timer for the pending retry, stopped whenever a new load or success
         * supersedes it.
         */
        Timer retryTimer;
        /**
         * Set by release(); reload, the player callbacks and the retry timer check it so nothing
         * touches a freed player.
         */
        boolean released;

        Pane(int index) {
            this.index = index;
            MediaPlayerFactory factory = app.vlc.factory();
            // Each pane gets its own player from the shared factory, so the two streams play
            // independently.
            player = factory.mediaPlayers().newEmbeddedMediaPlayer();
            canvas = new VideoView(factory, 1280, 720);
            canvas.attach(player);
            // Listeners are registered before any playback, so the first playing or error event is
            // not missed.
            wireEvents();

            bg((g, w, h) -> { g.setColor(Color.BLACK); g.fillRect(0, 0, w, h); });
            // The video is the bottom layer; the bar, number tag, audio button and error box added
            // later are drawn over it.
            addBottom(canvas, Layers.fill());

            // Franja inferior con el nombre del canal y el botón «Canales».
            Lin bar = Lin.h().gravity(LP.CENTER_V).pad(10, 6, 8, 6);
            bar.bg((g, w, h) -> {
                g.setPaint(Ui.gradient(Ui.Dir.BOTTOM_TOP, 0, 0, w, h, -435809242, 398374));
                g.fillRect(0, 0, w, h);
            });
            label = Txt.of("", 14, -1, true).lines(1).pad(0, 0, 8, 0);
            bar.add(label, LP.of(0, LP.WRAP, 1));
            pickBtn = new PlayerWidgets.Control("ic_list", Tr.t("CANALES"), Tr.t("Elegir canal para esta pantalla"),
                    () -> openPicker(index));
            bar.add(pickBtn, LP.of(LP.WRAP, LP.WRAP));
            add(bar, LP.of(LP.MATCH, LP.WRAP).gravity(LP.BOTTOM));

            // Número de la pantalla (1 / 2).
            indexTag = Txt.of(String.valueOf(index + 1), 13, -1, true).center();
            add(indexTag, LP.dp(28, 26).gravity(LP.START | LP.TOP).margins(8, 8, 0, 0));

            // Botón de audio: activa esta pantalla. La activa muestra el icono de sonido.
            audioBtn = new PlayerWidgets.Control("ic_volume_off", Tr.t("ACTIVAR"),
                    Tr.t("Activar el sonido de esta pantalla"), () -> select(index));
            audioBtn.setFocusable(true);
            audioBtn.backdrop();
            add(audioBtn, LP.of(LP.WRAP, LP.WRAP).gravity(LP.END | LP.TOP)
                    .margins(0, 8, 8, 0));

            // Aviso de error con reintento, oculto por defecto.
            errorBox = Lin.v().gravity(LP.CENTER).pad(16, 14, 16, 14);
            errorBox.bg((g, w, h) -> Ui.box(g, 0, 0, w, h, 12, Ui.Dir.TOP_BOTTOM,
                    new int[]{-301262544}, 1, -14004616));
            errorText = Txt.of("", 13, -1, false).center().lines(4).pad(0, 0, 0, 10);
            errorBox.add(errorText, LP.of(LP.MATCH, LP.WRAP));
            // Resets attempt so a manual retry starts the retry policy from its first delay again.
            errorBox.add(Btn.button(Tr.t("Reintentar"), () -> { attempt = 0; errorBox.setVisible(false); reload(); }),
                    LP.dp(LP.MATCH, 38));
            errorBox.setVisible(false);
            add(errorBox, LP.dp(230, LP.WRAP).gravity(LP.CENTER));

            // Clic en el vídeo también activa esa pantalla.
            canvas.addMouseListener(new MouseAdapter() {
                // select ignores a click on the pane that already has the sound.
                @Override public void mouseClicked(MouseEvent e) { select(index); }
            });

            // Marco del panel activo.
            fg((g, w, h) -> {
                // Only the active pane draws the frame; refreshAudio repaints both panes when the
                // sound moves.
                if (index != active) return;
                float t = Ui.dpf(2);
                g.setStroke(new BasicStroke(t));
                g.setColor(Ui.c(Neon.TV_LIGHT));
                // Inset by half the stroke width so the whole line stays inside; with a 2-pixel
                // stroke the rectangle is (1, 1, w - 2, h - 2).
                g.draw(new Rectangle2D.Float(t / 2, t / 2, w - t, h - t));
            });

            // active is still 0 while the panes are built, so the first pane starts unmuted and
            // the second muted.
            refreshAudio();
        }

        boolean hasChannel() { return entry != null && entry.url != null && !entry.url.isEmpty(); }

        /* ---------- reproducción ---------- */

        void open(Catalog.Entry c) {
            // Resets retry state and hides any old error before loading, so a new channel starts
            // clean.
            entry = c;
            attempt = 0;
            if (retryTimer != null) retryTimer.stop();
            errorBox.setVisible(false);
            label.text(c != null && c.name != null && !c.name.isEmpty() ? c.name : Tr.t("Elegir canal"));
            reload();
        }

        void reload() {
            // Once released, no reload may reach the freed player.
            if (released) return;
            // With no URL, the pane stops, shows the prompt and plays nothing.
            if (!hasChannel()) {
                Vlc.stop(player);
                label.text(Tr.t("Elige un canal con «Canales»"));
                refreshAudio();
                return;
            }
            // Only User-Agent and Referer/Referrer headers, matched case-insensitively, become VLC
            // options; other headers are dropped.
            List<String> opts = new ArrayList<>();
            for (Map.Entry<String, String> h : entry.headers.entrySet()) {
                String k = h.getKey().toLowerCase(Locale.ROOT);
                if (k.equals("user-agent")) opts.add(":http-user-agent=" + h.getValue());
                else if (k.equals("referer") || k.equals("referrer")) opts.add(":http-referrer=" + h.getValue());
            }
            // Transmisión a menor calidad únicamente en la pantalla que no tiene el sonido.
            boolean saver = index != active && saveData;
            // The stored caching value is floored at 300 ms. Example: 1500 gives 1500 on the audio
            // pane and min(1500, 800) = 800 on a saver pane; 100 gives 300 on both.
            long cache = Math.max(300, app.store.longValue("network_caching_ms", 1500));
            opts.add(":network-caching=" + (saver ? Math.min(cache, 800) : cache));
            if (saver) {
                // Caps adaptive streams at 854×480 on the muted pane only.
                opts.add(":adaptive-maxheight=480");
                opts.add(":adaptive-maxwidth=854");
            }
            // Stops any pending retry so this load is not followed by a second one.
            if (retryTimer != null) retryTimer.stop();
            Vlc.play(player, entry.url, opts.toArray(new String[0]));
            refreshAudio();
        }

        /* ---------- foco de audio ---------- */

        /** Refleja en la interfaz si esta pantalla es la que tiene el sonido. */
        void refreshAudio() {
            // Mute and volume are derived from active, so calling this on both panes after active
            // changes keeps exactly one pane audible.
            boolean on = index == active;
            try {
                // Solo suena la pantalla activa.
                player.audio().setMute(!on);
                // The stored volume, with 100 as the fallback argument, is applied only to the
                // audible pane.
                if (on) player.audio().setVolume(app.store.number("volume", 100));
            } catch (Exception ignored) { }

            audioBtn.icon(on ? "ic_volume" : "ic_volume_off");
            audioBtn.label(on ? Tr.t("AUDIO") : Tr.t("ACTIVAR"));
            audioBtn.active(on);
            audioBtn.describe(on ? Tr.t("El sonido de esta pantalla está activo")
                    : Tr.t("Activar el sonido de esta pantalla"));
            audioBtn.setToolTipText(on ? Tr.t("El sonido sale de esta pantalla") : Tr.t("Escuchar esta pantalla"));

            label.color(on ? Neon.TV_LIGHT : -1);
            // The number tag gets a thicker, highlighted border on the active pane.
            indexTag.bg((g, w, h) -> Ui.box(g, 0, 0, w, h, 8, Ui.Dir.TOP_BOTTOM,
                    new int[]{-586474962}, on ? 2 : 1, on ? Neon.TV_LIGHT : -10911835));
            repaint();
        }

        /* ---------- eventos ---------- */

        void wireEvents() {
            // VLC raises these events off the Swing thread, so both handlers move their work onto
            // it with invokeLater.
            player.events().addMediaPlayerEventListener(new MediaPlayerEventAdapter() {
                @Override public void playing(MediaPlayer mediaPlayer) {
                    SwingUtilities.invokeLater(() -> {
                        if (released) return;
                        // A successful start clears the retry count and any pending retry.
                        attempt = 0;
                        if (retryTimer != null) retryTimer.stop();
                        errorBox.setVisible(false);
                    });
                }
                @Override public void error(MediaPlayer mediaPlayer) {
                    SwingUtilities.invokeLater(Pane.this::onError);
                }
            });
        }

        void onError() {
            if (released) return;
            // Example: on the first error attempt is 0, so retryDelay(1) is asked; a positive
            // delay schedules a reload and counts the attempt, anything else shows the error box.
            long delay = PlaybackPolicy.retryDelay(attempt + 1);
            if (delay > 0) {
                attempt++;
                // The delay is cast to int because Swing timers take milliseconds as an int.
                retryTimer = new Timer((int) delay, e -> {
                    if (!released) reload();
                });
                retryTimer.setRepeats(false);
                retryTimer.start();
                return;
            }
            // A null entry gives an empty name in the message.
            errorText.text(Tr.t("No se pudo reproducir «") + (entry == null ? "" : entry.name)
                    + Tr.t("».\nComprueba la conexión o elige otro canal."));
            errorBox.setVisible(true);
        }

        /**
         * Panes with no url are not paused or resumed, since their player has nothing loaded.
         */
        void pause() { if (hasChannel()) Vlc.run("pause", () -> player.controls().setPause(true)); }
        void resume() { if (hasChannel()) Vlc.run("resume", () -> player.controls().play()); }

        /**
         * The flag is set first so callbacks already queued on the Swing thread see the pane as
         * released.
         */
        void release() {
            released = true;
            if (retryTimer != null) retryTimer.stop();
            Vlc.release(player);
        }
    }

    /* ------------------------------------------------------------------ elección de canal */

    /** Selector de canal en «Todos los canales» o por carpetas. */
    private final class Picker {
        final int index;
        final Pane pane;
        /**
         * Unfiltered entries of the current folder; filter() rebuilds the visible rows from it on
         * every keystroke.
         */
        final List<Catalog.Entry> loaded = new ArrayList<>();
        /**
         * Parallel to folderNames; position 0 holds null, meaning all channels.
         */
        final List<String> folderIds = new ArrayList<>();
        final List<String> folderNames = new ArrayList<>();
        Field search;
        Txt status;
        Lin folderList;
        Lin channelList;
        Alert dialog;
        /**
         * Incremented on each folder load; a result whose captured value no longer matches is
         * discarded.
         */
        int token;

        /**
         * The target pane is fixed when the picker is created.
         */
        Picker(int index) { this.index = index; this.pane = panes[index]; }

        void open() {
            Layers body = new Layers() {
                // Fixed dialog body height of 440 dp, whatever the width.
                @Override public int heightForWidth(int availW) { return Ui.dp(440); }
            };
            Lin layout = Lin.h().pad(0, 4, 0, 0);

            Lin folders = Lin.v();
            folders.add(caption(Tr.t("CARPETAS")), LP.of(LP.MATCH, LP.WRAP));
            folderList = Lin.v();
            folders.add(Scroll.vertical(folderList, false), LP.of(LP.MATCH, 0, 1));
            layout.add(folders, LP.of(0, LP.MATCH, 1).margins(0, 0, 8, 0));

            Lin listing = Lin.v();
            listing.add(caption(Tr.t("CANALES  ·  PANTALLA ") + (index + 1)), LP.of(LP.MATCH, LP.WRAP));
            search = Field.search(Tr.t("Buscar canal en esta carpeta"));
            listing.add(search, LP.dp(LP.MATCH, 40).margins(0, 2, 0, 4));
            status = caption(Tr.t("Cargando carpetas…"));
            listing.add(status, LP.of(LP.MATCH, LP.WRAP));
            channelList = Lin.v();
            listing.add(Scroll.vertical(channelList, false), LP.of(LP.MATCH, 0, 1));
            // Weight 2 against the folder column's 1 gives the channel list two thirds of the
            // width.
            layout.add(listing, LP.of(0, LP.MATCH, 2));

            body.add(layout, Layers.fill());

            dialog = Alert.with(app.frame)
                    .title(Tr.t("Elegir canal · pantalla ") + (index + 1))
                    .view(body)
                    .width(780)
                    .negative(Tr.t("Cerrar"), null)
                    .show();
            search.watch(this::filter);

            // Results are applied only while the dialog is still showing; a dialog closed earlier
            // ignores them.
            Async.run(LiveChannels::folders, folderMap -> {
                if (!dialog.showing()) return;
                // The synthetic all-channels folder always takes position 0.
                folderIds.add(null);
                folderNames.add(Tr.t("Todos los canales"));
                for (Map.Entry<String, String> e : folderMap.entrySet()) {
                    folderIds.add(e.getKey());
                    folderNames.add(e.getValue());
                }
                rebuildFolders();
                // Abre la carpeta del canal actual de la pantalla al entrar.
                String current = pane.entry == null ? "" : pane.entry.group;
                // The pane's group is matched to a folder name. Example: with folders A and B and
                // group B, best is 2; with an unknown group, best is 1, the first real folder, or
                // 0 when there are none.
                int best = folderNames.indexOf(current);
                if (best < 0) best = folderNames.size() > 1 ? 1 : 0;
                loadFolder(best);
            }, error -> {
                if (dialog.showing()) status.text(Tr.t("No se pudieron cargar las carpetas."));
            });
        }

        void rebuildFolders() {
            folderList.removeAll();
            for (int i = 0; i < folderNames.size(); i++) {
                final int folder = i;
                folderList.add(Btn.folder(folderNames.get(i), () -> loadFolder(folder)), Pages.compactFull());
            }
            folderList.revalidate();
            folderList.repaint();
        }

        /**
         * This index is a folder position and hides the picker's pane index within the method.
         */
        void loadFolder(int index) {
            if (index < 0 || index >= folderIds.size()) return;
            final String folderId = folderIds.get(index);
            final String folderName = folderNames.get(index);
            status.text(Tr.t("Cargando ") + folderName + "…");
            // The old folder's rows are cleared before the request, so they never sit beside a new
            // folder's status.
            loaded.clear();
            channelList.removeAll();
            channelList.revalidate();
            channelList.repaint();
            // Example: clicking folder 1 and then folder 2 sets token to 1 and then 2; if folder
            // 1's reply arrives late, 1 != 2 and it is dropped.
            final int current = ++token;
            // A null id loads every channel; otherwise the folder is loaded by id and name.
            Async.run(() -> folderId == null ? LiveChannels.allChannels()
                    : LiveChannels.channels(folderId, folderName), result -> {
                if (current != token || !dialog.showing()) return;
                loaded.addAll(result);
                filter();
            }, error -> {
                if (current != token || !dialog.showing()) return;
                status.text(Tr.t("No se pudo abrir la carpeta. Inténtalo de nuevo."));
            });
        }

        /**
         * Matching is a case-insensitive substring test, so an empty query shows every loaded
         * entry; row numbers count only the shown rows.
         */
        void filter() {
            channelList.removeAll();
            String query = search.text().toLowerCase(Locale.ROOT);
            int count = 0;
            for (Catalog.Entry c : loaded) {
                if (!c.name.toLowerCase(Locale.ROOT).contains(query)) continue;
                channelList.add(row(c, count++), LP.of(LP.MATCH, LP.WRAP).margins(0, 2, 0, 2));
            }
            // The count reflects shown rows, and the suffix is added only while a query is typed.
            status.text(count + (count == 1 ? Tr.t(" canal") : Tr.t(" canales"))
                    + (query.isEmpty() ? "" : Tr.t(" encontrados")));
            channelList.revalidate();
            channelList.repaint();
        }

        Tap row(Catalog.Entry c, int number) {
            // The parental lock is checked once, when the row is built.
            boolean locked = Parental.entryLocked(app.ownerId(), c);
            // The current channel is recognised by url, so an emptySlot pane matches no row.
            boolean sel = pane.entry != null && c.url.equals(pane.entry.url);
            Tap row = new Tap();
            row.bg((g, w, h) -> Ui.box(g, 0, 0, w, h, 10, Ui.Dir.TOP_BOTTOM,
                    new int[]{sel ? 858418856 : 436935214}, row.hot() ? 2 : 0, Neon.TV_LIGHT));
            Lin line = Lin.h().gravity(LP.CENTER_V).pad(8, 6, 8, 6);
            line.add(Txt.of(String.valueOf(number + 1), 13, -7359530, true).center(), LP.dp(26, LP.WRAP));
            Img logo = new Img().scale(Img.Scale.FIT).placeholder("ic_tv", 1442840575)
                    .url(c.logo, 120);
            logo.bg((g, w, h) -> Ui.box(g, 0, 0, w, h, 8, Ui.Dir.TOP_BOTTOM, new int[]{-15916224}, 0, 0));
            line.add(logo, LP.dp(48, 32).margins(6, 0, 10, 0));
            if (locked) line.add(new Img().placeholder("ic_lock", Neon.AMBER),
                    LP.dp(18, 18).margins(0, 0, 8, 0));
            line.add(Txt.of(c.name, 14, sel ? Neon.TV_LIGHT : -1, true).lines(1), LP.of(0, LP.WRAP, 1));
            row.add(line, LP.of(LP.MATCH, LP.WRAP));
            row.describe((number + 1) + ". " + c.name);
            // A locked channel opens, and the dialog closes, only from requirePin's success
            // callback.
            row.onClick(() -> {
                if (locked) app.requirePin(Tr.t("Contenido bloqueado"), () -> {
                    pane.open(c);
                    dialog.dismiss();
                });
                else {
                    pane.open(c);
                    dialog.dismiss();
                }
            });
            return row;
        }
    }

    /* ------------------------------------------------------------------ cabecera y acciones */

    private Lin buildTopBar() {
        Lin bar = Lin.h().gravity(LP.CENTER_V).pad(14, 6, 10, 6);
        bar.bg((g, w, h) -> {
            g.setPaint(Ui.gradient(Ui.Dir.TOP_BOTTOM, 0, 0, w, h, -234550506, -872084714));
            g.fillRect(0, 0, w, h);
            // Filete neón bajo la cabecera.
            g.setPaint(new GradientPaint(0, 0, Ui.c(16719677), w / 2f, 0, Ui.c(-1996546243), true));
            g.fillRect(0, h - Ui.dp(1), w, Ui.dp(1));
        });
        bar.add(new Neon.Logo(26, false, null), LP.of(LP.WRAP, LP.WRAP));
        bar.add(Txt.of(Tr.t("PANTALLA MÚLTIPLE"), 15, -1, false).weight(Ui.BLACK).letterSpacing(0.1f).lines(1),
                LP.of(0, LP.WRAP, 1).margins(16, 0, 8, 0));

        bar.add(new PlayerWidgets.Control("ic_refresh", Tr.t("INTERCAMBIAR"), Tr.t("Cambiar los canales de las dos pantallas"),
                this::swapPanes), LP.of(LP.WRAP, LP.WRAP).margins(0, 0, 6, 0));
        savingsBtn = new PlayerWidgets.Control("ic_speed", saveData ? Tr.t("AHORRO: SÍ") : Tr.t("AHORRO: NO"),
                Tr.t("Limitar la calidad de la pantalla secundaria para ahorrar datos"),
                this::toggleSaveData);
        savingsBtn.active(saveData);
        bar.add(savingsBtn, LP.of(LP.WRAP, LP.WRAP).margins(0, 0, 6, 0));
        bar.add(new ConnectionBadge(app.monitor, true, app::openNetworkStatus),
                LP.of(LP.WRAP, LP.WRAP).margins(6, 0, 0, 0));
        // Closing goes through app.closeTop, which is expected to lead to this screen's closed()
        // release.
        Btn close = Btn.exit(app::closeTop);
        close.describe(Tr.t("Cerrar pantalla múltiple"));
        bar.add(close, LP.dp(40, 40).margins(10, 0, 0, 0));
        return bar;
    }

    /** Intercambia los canales de las dos pantallas. */
    private void swapPanes() {
        // active is unchanged, so the sound stays with the same side, not with the channel; an
        // empty slot is swapped like any other entry.
        Catalog.Entry a = panes[0].entry, b = panes[1].entry;
        panes[0].open(b);
        panes[1].open(a);
        app.toast(Tr.t("Canales intercambiados"));
    }

    /**
     * Only the muted pane's options depend on saveData, so only it is reloaded, and only when it
     * has a url.
     */
    private void toggleSaveData() {
        saveData = !saveData;
        app.store.put(SAVE_DATA_KEY, saveData);
        savingsBtn.label(saveData ? Tr.t("AHORRO: SÍ") : Tr.t("AHORRO: NO"));
        savingsBtn.active(saveData);
        app.toast(Tr.t("Ahorro de datos en la pantalla secundaria ") + (saveData ? "activado" : "desactivado"));
        for (int i = 0; i < panes.length; i++) if (i != active && panes[i].hasChannel()) panes[i].reload();
    }

    /** Abre el selector de canal para la pantalla indicada. */
    private void openPicker(int index) { new Picker(index).open(); }

    /**
     * Out-of-range indexes and the current active index are ignored.
     */
    private void select(int index) {
        if (index == active || index < 0 || index >= panes.length) return;
        int previous = active;
        active = index;
        panes[previous].refreshAudio();
        panes[active].refreshAudio();
        // El ajuste de calidad cambia qué flujo pide cada pantalla: recargar ambas.
        if (saveData) {
            if (panes[previous].hasChannel()) panes[previous].reload();
            if (panes[active].hasChannel()) panes[active].reload();
        }
    }

    /** Otro canal elegible para la pantalla secundaria. */
    private Catalog.Entry pickSecond(Catalog.Entry primary) {
        // A null primary yields an emptySlot with no copied fields.
        if (primary == null) return emptySlot(primary);
        for (Catalog.Entry c : pool) {
            // The first pool entry that is live, has a url different from primary's and is not
            // parentally locked wins.
            if (c == null || !"live".equals(c.kind) || c.url == null || c.url.isEmpty()) continue;
            if (c.url.equals(primary.url)) continue;
            if (Parental.entryLocked(app.ownerId(), c)) continue;
            return c;
        }
        return emptySlot(primary);
    }

    /**
     * The slot has no url, so hasChannel() is false; copying the seed's group lets the picker open
     * the same folder as the first pane's channel.
     */
    private static Catalog.Entry emptySlot(Catalog.Entry seed) {
        Catalog.Entry e = new Catalog.Entry();
        e.name = Tr.t("Elegir canal");
        if (seed != null) { e.owner = seed.owner; e.group = seed.group; e.category = seed.category; }
        return e;
    }

    /**
     * Shared small caption style for the picker headings and status line.
     */
    private Txt caption(String text) {
        return Txt.of(text, 12, -8462337, false).pad(4, 6, 2, 4);
    }
}
