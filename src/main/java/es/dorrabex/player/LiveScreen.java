/*
 * Shows a live-TV browser with three parts: a sidebar of special lists, a guide button and
 * provider folders; a list of channels; and, when `app.vlc` is available and the `live_preview`
 * flag is on, a preview pane that plays the selected channel after a short delay. Choosing a
 * folder or running a search increments `epoch` and loads entries in the background. Results are
 * applied only while `epoch` still matches, so answers from superseded requests are dropped.
 * `show` filters and publishes entries, restores the remembered row and queues guide fetches for
 * the visible rows. Those fetches run on a shared pool and repaint their row when data arrives.
 * The page's lifecycle hooks pause, resume and release the preview player.
 */
package es.dorrabex.player;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;
import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;

final class LiveScreen extends Pages.CatalogPage {
    /**
     * Keys of the three special lists. `reselect` accepts any saved key beginning with "__" even
     * when the folder map does not contain it, which is how these keys are kept across reloads.
     */
    private static final String FAV = "__fav__", RECENT = "__recent__", ALL = "__all__";
    /**
     * Last chosen sidebar key per `folderKey` (owner id plus ":live"). Because it is static, every
     * `LiveScreen` in the process shares it, and a newly built screen reopens the same folder.
     */
    private static final Map<String, String> selectedFolders = new HashMap<>();
    /**
     * Selected row index per owner id and list title, e.g. "u1:Sports" -> 12. `show` clamps it to
     * the current list size before selecting it.
     */
    private static final Map<String, Integer> positions = new HashMap<>();
    /**
     * Folder id to display name, in the caller's order. The first entry is the fallback selection
     * when no valid key was saved.
     */
    private final LinkedHashMap<String, String> folders;
    private final Session owner;
    private final String folderKey;
    private final Field search = Field.search(Tr.t("Buscar canal…"));
    private final Lin folderList = Lin.v();
    /**
     * Special and folder buttons by key, so `markSelected` can restyle them and the Left key can
     * move focus back to the selected one. `put` replaces a button whenever `drawFolders` rebuilds
     * the same key.
     */
    private final Map<String, Btn> buttons = new LinkedHashMap<>();
    private final DefaultListModel<Catalog.Entry> model = new DefaultListModel<>();
    private final ChannelList list = new ChannelList();
    private final JScrollPane listScroll;
    private final Layers center = new Layers();
    private final Txt message = Txt.of("", 16, 0xFFB7CDE8, false).center().pad(20, 40, 20, 20);
    private final Pages.Spinner spinner = new Pages.Spinner();
    private final Preview preview;
    private final boolean previewEnabled;
    /**
     * Entries currently shown after filtering and optional grouping. The list is index-aligned
     * with `model`, which the guide code relies on when it maps rows back to entries.
     */
    private List<Catalog.Entry> items = new ArrayList<>();
    private String currentTitle = "";
    /**
     * Load generation. Every folder load, every search and every locked-folder visit increments
     * it, and background callbacks compare their captured value before touching the UI. Example:
     * choosing A captures 5 and a search then moves it to 6; when A's result arrives, 5 != 6 and
     * the result is ignored.
     */
    private int epoch;
    /**
     * One-shot debounce timer for the search field, replaced on each change of its text.
     */
    private Timer pendingSearch;

    LiveScreen(MainWindow app, LinkedHashMap<String, String> folders) {
        super(app, Tr.t("TV en directo"), true);
        header.sectionTabs(app, "live");
        this.folders = folders;
        this.owner = app.session;
        this.folderKey = app.ownerId() + ":live";
        // The preview needs both the player backend and the `live_preview` setting, which defaults
        // to true.
        this.previewEnabled = app.vlc.available() && app.store.flag("live_preview", true);

        var browser = Lin.h();
        body.add(browser, LP.of(LP.MATCH, LP.MATCH));

        var sidebar = Lin.v().pad(0, 0, 8, 0);
        sidebar.add(search, LP.dp(LP.MATCH, 44).margins(0, 2, 0, 6));
        sidebar.add(special(FAV, Tr.t("Favoritos"), "ic_star_fill", Neon.AMBER), Pages.compactFull());
        sidebar.add(special(RECENT, Tr.t("Vistos recientemente"), "ic_history", 0xFF8FDCFF), Pages.compactFull());
        sidebar.add(special(ALL, Tr.t("Todos los canales"), "ic_list", 0xFF8FDCFF), Pages.compactFull());
        sidebar.add(Btn.folder(Tr.t("▦ Guía de TV"), this::openGuide), Pages.compactFull());
        sidebar.add(Txt.of(Tr.t("CARPETAS"), 11.5f, 0xFF6F8FB3, true).letterSpacing(.14f).pad(10, 12, 0, 4), LP.of(LP.MATCH, LP.WRAP));
        sidebar.add(Scroll.vertical(folderList, false), LP.of(LP.MATCH, 0, 1));
        browser.add(sidebar, LP.dp(236, LP.MATCH));
        browser.add(Pages.divider(), LP.dp(1, LP.MATCH).margins(2, 0, 8, 0));

        listScroll = new JScrollPane(list);
        listScroll.setBorder(BorderFactory.createEmptyBorder());
        listScroll.setOpaque(false);
        listScroll.getViewport().setOpaque(false);
        listScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        listScroll.getVerticalScrollBar().setUI(new Scroll.ThinBar());
        listScroll.getVerticalScrollBar().setOpaque(false);
        listScroll.getVerticalScrollBar().setPreferredSize(new Dimension(Ui.dp(8), 0));
        listScroll.getVerticalScrollBar().setUnitIncrement(Ui.dp(66));
        // Any scroll or resize of the viewport asks for guide data for rows that have just come
        // into view.
        listScroll.getViewport().addChangeListener(event -> requestVisibleEpg());

        center.add(listScroll, Layers.fill());
        center.add(message, LP.of(LP.MATCH, LP.WRAP).gravity(LP.TOP));
        center.add(spinner, LP.dp(64, 64).gravity(LP.CENTER));
        message.setVisible(false);
        spinner.setVisible(false);
        browser.add(center, LP.of(0, LP.MATCH, previewEnabled ? 1.05f : 1));

        // The preview object is built even when disabled, so `show`, the lifecycle hooks and the
        // selection listener can call it without null checks. It is only added to the layout when
        // enabled.
        preview = new Preview();
        if (previewEnabled) browser.add(preview, LP.of(0, LP.MATCH, 1).margins(10, 0, 0, 0));

        // `drawFolders` registers the folder buttons before the first `reselect`, so
        // `markSelected` can highlight the saved key.
        drawFolders();
        search.watch(() -> {
            if (pendingSearch != null) pendingSearch.stop();
            String term = search.text();
            // Each change restarts a 350 ms timer. Only the text captured at the last change is
            // acted on: an empty field returns to the saved folder, and any other text searches
            // all channels.
            pendingSearch = new Timer(350, event -> {
                if (term.isEmpty()) reselect();
                else searchAll(term);
            });
            pendingSearch.setRepeats(false);
            pendingSearch.start();
        });
        // Submitting the search moves keyboard focus into the results list.
        search.onSubmit(list::requestFocusInWindow);
        reselect();

        body.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                // The preview shows only when it is enabled and the body is wider than
                // `Ui.dp(1020)`. Each resize toggles it just when that answer flips, and the
                // existing comment below gives the matching stream action.
                boolean wide = previewEnabled && body.getWidth() > Ui.dp(1020);
                if (preview.isVisible() != wide) {
                    preview.setVisible(wide);
                    // A hidden preview stops its stream; shown again, it plays the selected channel.
                    if (wide) preview.resume(); else preview.pause();
                    browser.revalidate();
                }
            }
        });
    }

    @Override
    Component initialFocus() {
        // An empty list sends the first focus to the search input instead.
        return model.isEmpty() ? search.input : list;
    }

    void focusSearch() {
        search.focus();
    }

    @Override
    void shown() {
        // The repaint picks up favourites and guide lines that changed while the page was covered.
        // `resume` restarts the preview only if it was paused.
        list.repaint();
        preview.resume();
    }

    @Override
    void hidden() {
        // A covered page stops the preview stream and cancels any pending start.
        preview.pause();
    }

    @Override
    void closed() {
        // Frees the native player when the page closes for good.
        preview.release();
    }

    /**
     * Builds one special sidebar button and registers it under its key, so selection styling and
     * Left-key focus can find it.
     */
    private Btn special(String key, String title, String icon, int color) {
        Btn button = Btn.folder(title, () -> choose(key, title));
        button.icon(icon, 22, color).gap(10);
        buttons.put(key, button);
        return button;
    }

    /**
     * Rebuilds the folder buttons, drawing a lock icon for folders that `Parental.folderLocked`
     * reports as locked. `onLong` on each button opens the lock menu for that folder.
     */
    private void drawFolders() {
        folderList.removeAll();
        for (var entry : folders.entrySet()) {
            boolean locked = Parental.folderLocked(app.ownerId(), "live", entry.getKey(), entry.getValue());
            Btn button = Btn.folder(entry.getValue(), () -> choose(entry.getKey(), entry.getValue()));
            button.icon(locked ? "ic_lock_small" : "ic_folder", 20, locked ? Ui.AMBER : 0xFF6FB8FF).gap(10);
            var folderId = entry.getKey();
            var folderName = entry.getValue();
            button.onLong(() -> folderOptions(folderId, folderName));
            button.setToolTipText(entry.getValue() + Tr.t(" · clic derecho para bloquear con PIN"));
            folderList.add(button, Pages.compactFull());
            buttons.put(entry.getKey(), button);
        }
        markSelected();
        folderList.revalidate();
        folderList.repaint();
    }

    /**
     * Only the button whose key equals the saved selection gets the selected style. If the saved
     * key has no button, every button gets the normal style.
     */
    private void markSelected() {
        String selected = selectedFolders.get(folderKey);
        for (var entry : buttons.entrySet()) {
            entry.getValue().style(entry.getKey().equals(selected) ? Btn.Style.SELECTED : Btn.Style.BUTTON);
        }
    }

    /**
     * Restores the saved key when it is still a folder id or a "__" key. Otherwise it falls back
     * to the first folder, or to all channels when there are no folders. Example: saved "42" is
     * absent and folders are {"7":"News"}, so it chooses "7" titled "News".
     */
    private void reselect() {
        String saved = selectedFolders.get(folderKey);
        String chosen = saved != null && (folders.containsKey(saved) || saved.startsWith("__")) ? saved
                : folders.isEmpty() ? ALL : folders.keySet().iterator().next();
        choose(chosen, FAV.equals(chosen) ? Tr.t("Favoritos")
                : RECENT.equals(chosen) ? Tr.t("Vistos recientemente")
                : ALL.equals(chosen) ? Tr.t("Todos los canales")
                : folders.get(chosen));
    }

    /**
     * Central loader for a sidebar key. It clears the search text, records and highlights the key,
     * then fills the list. Favourites and recents are read synchronously; all channels and folders
     * load in the background, guarded by `epoch`.
     */
    private void choose(String key, String title) {
        if (!search.text().isEmpty()) search.setText("");
        // The key is stored before loading, so `markSelected`, `openGuide` and the Left key see
        // the new choice while the load is still pending.
        selectedFolders.put(folderKey, key);
        markSelected();
        if (FAV.equals(key)) {
            show(title, app.favorites("live"), "");
            return;
        }
        if (RECENT.equals(key)) {
            show(title, app.store.recent(app.ownerId()), "");
            return;
        }
        // A locked folder stays empty until the PIN is entered. `ALL` skips this check, but `show`
        // still drops individually locked entries from it.
        if (!ALL.equals(key) && Parental.folderLocked(app.ownerId(), "live", key, title)
                && !Parental.unlocked()) {
            // Incrementing `epoch` discards any load still running for the previous folder, so it
            // cannot fill the list behind the lock message.
            epoch++;
            model.clear();
            items = new ArrayList<>();
            String folderName = title;
            showMessage("«" + folderName + Tr.t("» está protegida con el PIN parental.\nPulsa aquí o Intro para desbloquearla."));
            setStatus(folderName + Tr.t(" · bloqueada"));
            // The hand cursor is set after `showMessage` because `showMessage` resets the cursor
            // to the default.
            message.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Clicking the message asks for the PIN and then runs `choose` again for this folder.
            // `showMessage` has just removed older listeners, so this is the only click handler.
            message.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent event) {
                    app.requirePin(Tr.t("Carpeta bloqueada"), () -> choose(key, title));
                }
            });
            return;
        }
        // A normal load removes the hand cursor a previous lock message may have left.
        message.setCursor(Cursor.getDefaultCursor());
        loading();
        // Captures this load's generation; each callback compares it with `epoch` before showing
        // anything.
        final int mine = ++epoch;
        Session userSession = owner;
        if (ALL.equals(key)) {
            Async.run(() -> userSession.all("live"), list -> {
                if (mine == epoch) show(title, list, "");
            }, error -> {
                if (mine == epoch) failed(error);
            });
            return;
        }
        // A cached folder is shown at once. If the cache is older than ten minutes (600,000 ms), a
        // background refresh runs, and refresh errors are swallowed, so the cached list stays.
        List<Catalog.Entry> cached = userSession.contentCached("live", key, title);
        if (cached != null) {
            show(title, cached, "");
            if (userSession.contentAge("live", key) > 10 * 60_000) {
                Async.run(() -> userSession.content("live", key, title), fresh -> {
                    // Sizes are compared first, so `fresh.get(0)` is reached only when both lists
                    // have the same non-zero size. Example: 50 cached and 50 fresh entries with
                    // the same first id count as unchanged, and the list and its selection are
                    // left alone.
                    boolean changed = cached.size() != fresh.size()
                            || (!cached.isEmpty() && !cached.get(0).id.equals(fresh.get(0).id));
                    // The refresh replaces the list only when it differs, no newer load started
                    // and this page is still on top.
                    if (changed && mine == epoch && app.top() == this) {
                        show(title, fresh, "");
                    }
                }, ignored -> {});
            }
        } else {
            // With no cache, the spinner stays until the folder arrives; a failure replaces it
            // with the error text.
            Async.run(() -> userSession.content("live", key, title), list -> {
                if (mine == epoch) show(title, list, "");
            }, error -> {
                if (mine == epoch) failed(error);
            });
        }
    }

    private void failed(Throwable error) {
        // The model stays empty from `loading()`; only the message overlay changes, using the text
        // built by `Async.message`.
        spinner.setVisible(false);
        showMessage(Async.message(error));
    }

    private void loading() {
        // Clears the list and shows the spinner. The status reads loading until `show` replaces
        // it.
        spinner.setVisible(true);
        message.setVisible(false);
        model.clear();
        setStatus(Tr.t("Cargando…"));
    }

    private void showMessage(String text) {
        // A new message drops the click handler of a locked folder's message, so a later message
        // asks for no PIN and repeated visits to locked folders do not stack several PIN prompts.
        for (var listener : message.getMouseListeners()) message.removeMouseListener(listener);
        message.setCursor(Cursor.getDefaultCursor());
        message.text(text);
        message.setVisible(true);
        spinner.setVisible(false);
        // The overlay's visibility changed, so the stacked layers are laid out again.
        center.revalidate();
        center.repaint();
    }

    private void openGuide() {
        // Only a real folder id becomes `staticKey`. Special lists and no selection open the guide
        // for all channels with a null key.
        String key = selectedFolders.get(folderKey);
        String title = key != null && folders.containsKey(key) ? folders.get(key) : Tr.t("Todos los canales");
        String staticKey = key != null && folders.containsKey(key) ? key : null;
        // A folder marked locked goes through `app.requirePin` before the guide opens.
        if (staticKey != null && Parental.folderLocked(app.ownerId(), "live", staticKey, title)) {
            app.requirePin(Tr.t("Carpeta bloqueada"), () -> app.openGuide(staticKey, title));
        } else {
            app.openGuide(staticKey, title);
        }
    }

    /**
     * Offers a single lock or unlock action depending on the folder's current state. The change
     * runs only after a PIN is created (when none exists) or the existing one is confirmed.
     * Afterwards the buttons are redrawn and the saved key is reloaded, so the list reflects the
     * new state.
     */
    private void folderOptions(String key, String title) {
        // This local `folderKey` is the key `Parental` uses for the folder; it hides the screen's
        // own selection key of the same name.
        String folderKey = Parental.folderKey(app.ownerId(), "live", key);
        boolean locked = Parental.lockedFolders().contains(folderKey);
        Alert.with(app.frame).title(title)
                .items(new String[]{locked ? Tr.t("Quitar el bloqueo parental") : Tr.t("Bloquear con PIN parental")}, index -> {
                    Runnable change = () -> {
                        Parental.setFolderLocked(folderKey, !locked);
                        Parental.lockNow();
                        app.toast(locked ? Tr.t("Carpeta desbloqueada") : Tr.t("Carpeta bloqueada con PIN"));
                        drawFolders();
                        reselect();
                    };
                    if (!Parental.hasPin()) {
                        app.createPin(change);
                    } else {
                        app.requirePin(Tr.t("Confirma con tu PIN"), change);
                    }
                }).negative(Tr.t("Cerrar"), null).show();
    }

    /**
     * Searches every live channel off the UI thread. The term is folded with `SearchScreen.fold`
     * and split on whitespace, and an entry matches when each word occurs in its folded "name
     * group" text. Example: words [sport, hd] match "sport 1 hd de" but not "sport 2 de".
     */
    private void searchAll(String rawTerm) {
        loading();
        final int mine = ++epoch;
        Session userSession = owner;
        String userId = app.ownerId();
        // Trimming before splitting keeps a leading space from producing an empty first word.
        String[] words = SearchScreen.fold(rawTerm.trim()).split("\\s+");
        Async.run(() -> {
            // Works on a copy of the session's list of all channels.
            List<Catalog.Entry> source = new ArrayList<>(userSession.all("live"));
            List<Catalog.Entry> found = new ArrayList<>();
            for (Catalog.Entry entry : source) {
                // Locked entries are skipped before matching; `show` would drop them as well.
                if (Parental.entryLocked(userId, entry)) continue;
                String blob = SearchScreen.fold(entry.name + " " + entry.group);
                boolean all = true;
                for (String word : words) {
                    if (!blob.contains(word)) {
                        all = false;
                        break;
                    }
                }
                if (all) found.add(entry);
            }
            return found;
        }, result -> {
            // The title embeds the raw term, and positions are keyed by title, so each search term
            // remembers its own selected row.
            if (mine == epoch) show(Tr.t("Resultados de «") + rawTerm + "»", result, rawTerm);
        }, error -> {
            if (mine == epoch) failed(error);
        });
    }

    /**
     * Publishes a loaded list in order: keep what `PlayableChannels.filter` returns, drop
     * parental-locked entries, merge variants with `ChannelGroups.group` when `group_channels` is
     * set, fill empty owners, refill the model and status. It then shows an empty-state message or
     * restores the remembered row.
     */
    private void show(String title, List<Catalog.Entry> result, String term) {
        spinner.setVisible(false);
        currentTitle = title;
        List<Catalog.Entry> streams = PlayableChannels.filter(result);
        streams.removeIf(entry -> Parental.entryLocked(app.ownerId(), entry));
        items = app.store.pref("group_channels") ? ChannelGroups.group(streams, app.store.quality()) : streams;
        // Entries with an empty owner field are given the current owner id in place.
        for (Catalog.Entry entry : items) if (entry.owner.isEmpty()) entry.owner = app.ownerId();
        model.clear();
        for (Catalog.Entry entry : items) model.addElement(entry);
        // Example status: "Sports · 1 canal" for one entry, "Sports · 12 canales" for twelve.
        setStatus(title + " · " + items.size() + (items.size() == 1 ? Tr.t(" canal") : Tr.t(" canales")));
        if (items.isEmpty()) {
            // A search with no hits names the term. An empty favourites list explains how to add
            // one, and any other empty list says the folder has no channels.
            showMessage(term.isEmpty()
                    ? FAV.equals(selectedFolders.get(folderKey))
                    ? Tr.t("Aún no tienes canales favoritos.\nClic derecho sobre un canal → Añadir a favoritos.")
                    : Tr.t("No hay canales en esta carpeta.")
                    : Tr.t("No hay canales que coincidan con «") + term + "»."
            );
            // With no row to select, the preview stops playing and blanks its details.
            preview.reset();
            return;
        }
        message.setVisible(false);
        // Clamps the remembered row to the list. Example: saved 40 with 12 items gives 11; nothing
        // saved gives 0.
        int saved = Math.max(0, Math.min(items.size() - 1,
                positions.getOrDefault(app.ownerId() + ":" + currentTitle, 0)));
        // Setting the selection notifies the list's selection listener, which hands the entry to
        // the preview.
        list.setSelectedIndex(saved);
        list.ensureIndexIsVisible(saved);
        // Deferred so the visible indexes are read after the list has laid out its new rows.
        SwingUtilities.invokeLater(this::requestVisibleEpg);
    }

    private void openFull(Catalog.Entry selected) {
        if (selected == null) return;
        // Remembers the row, then stops the preview so the full player is the only stream, and
        // passes a copy of the current list.
        positions.put(app.ownerId() + ":" + currentTitle, list.getSelectedIndex());
        preview.pause();
        app.open(selected, new ArrayList<>(items));
    }

    /**
     * Fetches guide data for the visible rows plus four below. It skips entries already in
     * `EpgCache` and any url requested less than five minutes (300,000 ms) ago. Example: rows
     * 10–17 visible in 100 items leads to requests for rows 10–21.
     */
    private void requestVisibleEpg() {
        Catalog.Client client = app.client();
        if (client == null || items.isEmpty()) return;
        int first = list.getFirstVisibleIndex();
        int last = list.getLastVisibleIndex();
        // -1 means no row is visible yet, as with an empty or not yet laid out list.
        if (first < 0) return;
        // Also prefetch a few rows below the visible area.
        int end = Math.min(items.size() - 1, last + 4);
        long now = System.currentTimeMillis();
        for (int row = first; row <= end; row++) {
            Catalog.Entry entry = items.get(row);
            if (EpgCache.get(entry.url) != null) continue;
            Long asked = requested.get(entry.url);
            if (asked != null && now - asked < 300_000) continue;
            // The url is stamped before queuing, so further scroll events within five minutes do
            // not queue it again.
            requested.put(entry.url, now);
            final int index = row;
            EPG.execute(() -> {
                // A task that runs after the page stopped showing does nothing; its url stays
                // stamped, so it is not asked again for five minutes.
                if (!isShowing()) return;
                try {
                    List<Epg.Program> programs = client.epg(entry, 3);
                    EpgCache.put(entry.url, programs);
                    SwingUtilities.invokeLater(() -> {
                        // The model may have been reloaded during the fetch, so the row is
                        // repainted only if it still holds the same entry object. Later paints
                        // still read the cached data.
                        if (index < model.size() && model.get(index) == entry) {
                            Rectangle bounds = list.getCellBounds(index, index);
                            if (bounds != null) list.repaint(bounds);
                        }
                    });
                } catch (Exception ignored) {
                }
            });
        }
    }

    /**
     * One pool shared by all screens: three threads, with core and maximum both 3, so the 30 s
     * keep-alive never retires them. The unbounded deque acts as a stack.
     */
    static final ExecutorService EPG =
            new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
                    new LinkedBlockingDeque<>() {
                        // Newest requests run first, so the rows just scrolled to are fetched
                        // before older ones still waiting in the queue.
                        @Override
                        public boolean offer(Runnable task) {
                            return offerFirst(task);
                        }
                    },
                    runnable -> {
                        // Daemon threads do not keep the JVM running at exit.
                        Thread thread = new Thread(runnable, "rv-epg");
                        thread.setDaemon(true);
                        return thread;
                    });
    /**
     * Last request time per url, shared by all screens; it drives the five-minute throttle.
     */
    private static final Map<String, Long> requested = new ConcurrentHashMap<>();

    /**
     * Channel list over `model` with fixed-height rows painted by `Row`. It tracks the hovered row
     * so only changed cells repaint, and maps clicks and keys to the preview, full-screen playback
     * and the entry menu.
     */
    private final class ChannelList extends JList<Catalog.Entry> {
        /**
         * -1 while the pointer is over no row.
         */
        private int hover = -1;

        ChannelList() {
            super(model);
            setOpaque(false);
            setBackground(new Color(0, 0, 0, 0));
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            setFixedCellHeight(Ui.dp(68));
            setCellRenderer(new Row());
            putClientProperty("List.isFileList", Boolean.FALSE);
            setBorder(BorderFactory.createEmptyBorder(Ui.dp(2), Ui.dp(2), Ui.dp(12), Ui.dp(6)));

            // Intermediate events during a drag are ignored. Each settled selection saves its row
            // under the current title and gives the preview the entry with its 1-based channel
            // number.
            addListSelectionListener(event -> {
                if (event.getValueIsAdjusting()) return;
                Catalog.Entry entry = getSelectedValue();
                if (entry != null) {
                    positions.put(app.ownerId() + ":" + currentTitle, getSelectedIndex());
                    preview.select(entry, getSelectedIndex() + 1);
                }
            });
            // A hover change repaints only the previous row and the new one.
            addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseMoved(MouseEvent event) {
                    int row = indexAt(event.getPoint());
                    if (row != hover) {
                        int before = hover;
                        hover = row;
                        repaintRow(before);
                        repaintRow(row);
                    }
                }
            });
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseExited(MouseEvent event) {
                    int before = hover;
                    hover = -1;
                    repaintRow(before);
                }

                @Override
                public void mouseClicked(MouseEvent event) {
                    int row = indexAt(event.getPoint());
                    if (row < 0) return;
                    Catalog.Entry entry = model.get(row);
                    if (SwingUtilities.isRightMouseButton(event)) {
                        setSelectedIndex(row);
                        // The repaint callback lets a favourite change in the menu show up as a
                        // star.
                        app.entryOptions(entry, new ArrayList<>(items), ChannelList.this::repaint);
                    } else if (event.getClickCount() >= 2 || !previewEnabled || !preview.isVisible()) {
                        openFull(entry);
                    }
                }
            });

            // Enter and Space open the channel, the context-menu key or Shift+F10 open the menu,
            // and Left moves focus to the selected sidebar button or, when there is none, to the
            // search field.
            var input = getInputMap(JComponent.WHEN_FOCUSED);
            var actions = getActionMap();
            input.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "rv-open");
            input.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "rv-open");
            input.put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTEXT_MENU, 0), "rv-menu");
            input.put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_DOWN_MASK), "rv-menu");
            input.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "rv-left");
            // `openFull` returns at once when nothing is selected.
            actions.put("rv-open", MainWindow.action(() -> openFull(getSelectedValue())));
            actions.put("rv-menu", MainWindow.action(() -> {
                Catalog.Entry entry = getSelectedValue();
                if (entry != null) app.entryOptions(entry, new ArrayList<>(items), this::repaint);
            }));
            actions.put("rv-left", MainWindow.action(() -> {
                Btn folder = buttons.get(selectedFolders.get(folderKey));
                if (folder != null) folder.requestFocusInWindow();
                else search.focus();
            }));
            putClientProperty("rv.noReveal", true);
            // An empty tooltip registers the list with Swing's tooltip manager, so the per-row
            // `getToolTipText(MouseEvent)` below is consulted.
            setToolTipText("");
        }

        @Override
        public String getToolTipText(MouseEvent event) {
            int row = indexAt(event.getPoint());
            if (row < 0) return null;
            Catalog.Entry entry = model.get(row);
            Epg.Program now = EpgCache.now(entry.url);
            return entry.name + (now != null ? " · " + now.title : "");
        }

        /**
         * `locationToIndex` returns the nearest row even below the last one, so checking the cell
         * bounds turns points outside any cell into -1. Example: a click under three rows gives 2
         * from `locationToIndex`, the bounds miss, and the result is -1.
         */
        private int indexAt(Point mouse) {
            int row = locationToIndex(mouse);
            if (row < 0) return -1;
            Rectangle bounds = getCellBounds(row, row);
            return bounds != null && bounds.contains(mouse) ? row : -1;
        }

        /**
         * Ignores -1 and indexes past the end of a model that shrank.
         */
        private void repaintRow(int row) {
            if (row < 0 || row >= model.size()) return;
            Rectangle bounds = getCellBounds(row, row);
            if (bounds != null) repaint(bounds);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        /**
         * One renderer component reused for every cell. `getListCellRendererComponent` copies the
         * row's state into fields, and `paintComponent` draws only from those fields.
         */
        private final class Row extends JComponent implements ListCellRenderer<Catalog.Entry> {
            private Catalog.Entry e;
            private int index;
            private boolean selected;
            private boolean focus;
            private boolean hovered;

            @Override
            public Component getListCellRendererComponent(JList<? extends Catalog.Entry> list, Catalog.Entry value,
                                                          int row, boolean isSelected, boolean isFocus) {
                e = value;
                index = row;
                selected = isSelected;
                // This uses the list's focus, not the cell's, so the selected row gets the neon
                // frame whenever the list itself has focus.
                focus = list.hasFocus();
                hovered = row == hover;
                return this;
            }

            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = Ui.smooth(g);
                int w = getWidth(), h = getHeight();
                // The card is inset from the cell: 4 on the left and 3 at the top, in `Ui.dp`
                // units, with a total of 8 and 6 taken off the width and height.
                float pad = Ui.dp(4), top = Ui.dp(3), cw = w - Ui.dp(8), ch = h - Ui.dp(6),
                        radius = Ui.dpf(10);
                boolean playing = preview.isPlaying(e);

                if (selected) {
                    g2.setPaint(new GradientPaint(pad, top, Ui.c(0xEE143A6E), pad + cw, top, Ui.c(0xCC0C2448)));
                    g2.fill(new RoundRectangle2D.Float(pad, top, cw, ch, radius * 2, radius * 2));
                    if (focus) Neon.frame(g2, pad, top, cw, ch, radius, 0xFF34D2FF, Ui.dpf(1.8f), Ui.dpf(6), .55f);
                    else {
                        g2.setStroke(new BasicStroke(Ui.dpf(1.2f)));
                        g2.setColor(Ui.c(0xAA2E7FC0));
                        g2.draw(new RoundRectangle2D.Float(pad + .5f, top + .5f, cw - 1, ch - 1, radius * 2, radius * 2));
                    }
                } else if (hovered) {
                    g2.setColor(Ui.c(0x66102A50));
                    g2.fill(new RoundRectangle2D.Float(pad, top, cw, ch, radius * 2, radius * 2));
                } else if (index % 2 == 0) {
                    g2.setColor(Ui.c(0x22102038));
                    g2.fill(new RoundRectangle2D.Float(pad, top, cw, ch, radius * 2, radius * 2));
                }
                if (playing) {
                    g2.setColor(Ui.c(Neon.RED));
                    g2.fill(new RoundRectangle2D.Float(pad + Ui.dp(2), top + ch * .2f, Ui.dp(3), ch * .6f, Ui.dp(3), Ui.dp(3)));
                }

                Font number = Ui.font(13, Ui.BOLD, 0);
                // The number is index + 1, so it matches the "CANAL n" number the preview shows
                // for the same row.
                String numberText = String.valueOf(index + 1);
                g2.setFont(number);
                g2.setColor(Ui.c(selected ? 0xFF9FE6FF : 0xFF5F86B0));
                float number_w = Ui.dp(44);
                // Centred horizontally in a 44-wide column; vertically, the line height is centred
                // in the card and the text is placed on its ascent.
                Ui.text(g2, numberText, pad + (number_w - Ui.width(number, numberText)) / 2,
                        top + (ch - Ui.lineHeight(number)) / 2 + Ui.ascent(number));

                float logo_x = pad + number_w, logo_w = Ui.dp(62), logo_h = ch - Ui.dp(12), logo_y = top + Ui.dp(6);
                g2.setColor(Ui.c(0xFF0A1A33));
                g2.fill(new RoundRectangle2D.Float(logo_x, logo_y, logo_w, logo_h, Ui.dp(8), Ui.dp(8)));
                final int row = index;   // the row a logo that arrives later repaints
                // When `Images.shared` is null or the image is not ready, the TV icon is drawn.
                // The callback repaints the captured row once the image arrives.
                BufferedImage logo = Images.shared == null ? null : Images.shared.get(e.logo, 200, 200, () -> repaintRow(row));
                if (logo != null) Ui.fit(g2, logo, logo_x + Ui.dp(4), logo_y + Ui.dp(3), logo_w - Ui.dp(8), logo_h - Ui.dp(6));
                else Vec.paint(g2, "ic_tv", logo_x + logo_w / 2 - Ui.dp(11), logo_y + logo_h / 2 - Ui.dp(11), Ui.dp(22), 0x55FFFFFF);

                // `right` is the running right edge available to the name. A star takes its 16
                // plus an 8 gap, and each badge takes its text width plus 10, then another 8.
                float text_x = logo_x + logo_w + Ui.dp(12), right = pad + cw - Ui.dp(10);
                if (app.store.isFavorite(e, app.ownerId())) {
                    float star = Ui.dp(16);
                    Vec.paint(g2, "ic_star_fill", right - star, top + Ui.dp(10), star, Neon.AMBER);
                    right -= star + Ui.dp(8);
                }
                String badge = ChannelGroups.badge(e);
                Font small = Ui.font(9.5f, Ui.BLACK, .04f);
                if (!badge.isEmpty()) {
                    float width = Ui.width(small, badge) + Ui.dp(10), height = Ui.lineHeight(small) + Ui.dp(1);
                    right -= width;
                    g2.setColor(Ui.c(0x3369DBF3));
                    g2.fill(new RoundRectangle2D.Float(right, top + Ui.dp(10), width, height, Ui.dp(6), Ui.dp(6)));
                    g2.setFont(small);
                    g2.setColor(Ui.c(0xFF8FE8FF));
                    Ui.text(g2, badge, right + Ui.dp(5), top + Ui.dp(10) + Ui.ascent(small));
                    right -= Ui.dp(8);
                }
                // A catch-up badge appears only for entries with archive days greater than zero.
                if (e.archiveDays > 0) {
                    String catchup = Tr.t("DIFERIDO");
                    float width = Ui.width(small, catchup) + Ui.dp(10), height = Ui.lineHeight(small) + Ui.dp(1);
                    right -= width;
                    g2.setColor(Ui.c(0x33FFC24A));
                    g2.fill(new RoundRectangle2D.Float(right, top + Ui.dp(10), width, height, Ui.dp(6), Ui.dp(6)));
                    g2.setFont(small);
                    g2.setColor(Ui.c(0xFFFFD27A));
                    Ui.text(g2, catchup, right + Ui.dp(5), top + Ui.dp(10) + Ui.ascent(small));
                    right -= Ui.dp(8);
                }

                Font name_font = Ui.font(15, Ui.BOLD, 0);
                g2.setFont(name_font);
                g2.setColor(Ui.c(playing ? 0xFFFF8A9A : Neon.TEXT));
                // An entry grouped from more than one variant shows `ChannelMatcher.displayName`
                // of its name instead of the raw name.
                String shown = e.variants != null && e.variants.size() > 1 ? ChannelMatcher.displayName(e.name) : e.name;
                Ui.text(g2, Ui.ellipsize(shown, name_font, Math.round(right - text_x)), text_x, top + Ui.dp(8) + Ui.ascent(name_font));

                Epg.Program now = EpgCache.now(e.url);
                Font info = Ui.font(12.5f, Ui.REGULAR, 0);
                g2.setFont(info);
                // `line_w` runs to the card's right padding, because the star and badges occupy
                // only the top line.
                float line_y = top + ch - Ui.dp(10), line_w = (pad + cw - Ui.dp(10)) - text_x;
                if (now != null) {
                    String programText = now.hours() + "   " + now.title;
                    g2.setColor(Ui.c(0xFFB4C4DA));
                    Ui.text(g2, Ui.ellipsize(programText, info, Math.round(line_w)), text_x, line_y - Ui.dp(6));
                    float bar_w = Math.min(line_w, Ui.dp(220));
                    g2.setColor(Ui.c(0x33FFFFFF));
                    g2.fill(new RoundRectangle2D.Float(text_x, line_y, bar_w, Ui.dp(3), Ui.dp(3), Ui.dp(3)));
                    g2.setColor(Ui.c(Neon.TV_LIGHT));
                    // Progress is divided by 100, so it is read as a percentage: 40 fills 40% of
                    // `bar_w`.
                    g2.fill(new RoundRectangle2D.Float(text_x, line_y, bar_w * now.progress(System.currentTimeMillis()) / 100, Ui.dp(3), Ui.dp(3), Ui.dp(3)));
                } else {
                    g2.setColor(Ui.c(0xFF64799A));
                    // Without a current programme the group is shown instead, or nothing when the
                    // group is null.
                    Ui.text(g2, e.group == null ? "" : Ui.ellipsize(e.group, info, Math.round(line_w)), text_x, line_y - Ui.dp(2));
                }
                g2.dispose();
            }
        }
    }

    /**
     * Right-hand pane for the selected channel: a 16:9 screen with a lazily created player, a
     * header with a favourite toggle, full-screen and optional record actions, and upcoming guide
     * entries. `token` works like the screen's `epoch`: `select`, `reset`, `pause` and `release`
     * increment it, so pending timers and guide loads for an older selection do nothing.
     */
    private final class Preview extends Lin {
        private final Layers screen = new Layers();
        private final Txt state = Txt.of("", 14, 0xFFD5E2F2, false).center();
        private final Img logo = new Img().scale(Img.Scale.FIT).placeholder("ic_tv", 0x55FFFFFF);
        private final Txt name = Txt.of("", 20, Ui.WHITE, false).bold(true).lines(2);
        private final Txt meta = Txt.of("", 12.5f, 0xFF8FDCFF, true).letterSpacing(.06f);
        private final Lin epg = Lin.v();
        private final Txt epgTitle = Pages.text("", 12, 0xFF6F8FB3);
        private final Neon.IconButton favBtn;
        /**
         * Created on first playback by `ensurePlayer` and set back to null by `release`.
         */
        private EmbeddedMediaPlayer player;
        private VideoView video;
        /**
         * Entry last passed to `select`; null after `reset`.
         */
        private Catalog.Entry current;
        /**
         * One-shot timer that starts playback 450 ms after a selection, so moving quickly through
         * rows does not open a stream for each row.
         */
        private Timer delay;
        private int number;
        private int token;
        private boolean hoverScreen;
        /**
         * Set by `pause` and `release` and cleared only by `resume`. While it is set, a pending
         * start does nothing.
         */
        private boolean paused;
        /**
         * True from the moment playback is requested until an error, end of stream, pause, reset
         * or new selection. `isPlaying` uses it for the red row marker.
         */
        private boolean started;

        Preview() {
            super(true);
            screen.bg((g, w, h) -> {
                g.setColor(Color.BLACK);
                g.fill(new RoundRectangle2D.Float(0, 0, w, h, Ui.dp(12), Ui.dp(12)));
            });
            // The frame brightens while hovered, and a full-screen icon on a dark circle appears
            // when a channel is loaded.
            screen.fg((g, w, h) -> {
                Neon.frame(g, 0, 0, w, h, Ui.dpf(12), hoverScreen ? 0xFF9AE9FF : Neon.TV, Ui.dpf(2), Ui.dpf(10), hoverScreen ? .9f : .5f);
                if (hoverScreen && current != null) {
                    float button = Ui.dp(54);
                    g.setColor(new Color(0, 0, 0, 120));
                    g.fill(new Ellipse2D.Float(w / 2f - button / 2 - Ui.dp(8), h / 2f - button / 2 - Ui.dp(8), button + Ui.dp(16), button + Ui.dp(16)));
                    Vec.paint(g, "ic_fullscreen", w / 2f - button / 2, h / 2f - button / 2, button, Ui.WHITE);
                }
            });
            screen.add(state, LP.of(LP.MATCH, LP.WRAP).gravity(LP.CENTER_V));
            screen.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            screen.setToolTipText(Tr.t("Ver a pantalla completa"));
            var screenMouse = new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent event) {
                    if (current != null) openFull(list.getSelectedValue());
                }

                @Override
                public void mouseEntered(MouseEvent event) {
                    hoverScreen = true;
                    screen.repaint();
                }

                @Override
                public void mouseExited(MouseEvent event) {
                    hoverScreen = false;
                    screen.repaint();
                }
            };
            screen.addMouseListener(screenMouse);

            // Holder whose height is 9/16 of its width: 640 wide gives 360.
            add(new Layers() {
                { add(Preview.this.screen, Layers.fill()); }
                public int heightForWidth(int max) {
                    return Math.round(max * 9 / 16f);
                }
            }, LP.of(LP.MATCH, LP.WRAP));

            var header = Lin.h().gravity(LP.CENTER_V);
            logo.bg((g, w, h) -> {
                g.setColor(Ui.c(0xFF0A1A33));
                g.fill(new RoundRectangle2D.Float(0, 0, w, h, Ui.dp(10), Ui.dp(10)));
            });
            logo.pad(6, 4, 6, 4);
            header.add(logo, LP.dp(84, 58).margins(0, 0, 12, 0));
            Lin text_box = Lin.v();
            text_box.add(meta, LP.of(LP.MATCH, LP.WRAP));
            text_box.add(name, LP.of(LP.MATCH, LP.WRAP));
            header.add(text_box, LP.of(0, LP.WRAP, 1));
            favBtn = new Neon.IconButton("ic_star_line", Neon.FAV, false, Tr.t("Añadir o quitar de favoritos"), this::toggleFav);
            header.add(favBtn, LP.dp(48, 48));
            add(header, LP.of(LP.MATCH, LP.WRAP).margins(0, 12, 0, 6));

            var actions = Lin.h();
            Btn full = Btn.primary(Tr.t("Pantalla completa"), "ic_fullscreen", () -> openFull(list.getSelectedValue()));
            full.minHeight(46);
            actions.add(full, LP.dp(0, 48, 1).margins(0, 0, 6, 0));
            // The record button is added only when a client exists at construction time.
            if (app.client() != null) {
                Btn record = Btn.secondary(Tr.t("Grabar"), () -> {
                    Catalog.Entry entry = list.getSelectedValue();
                    if (entry != null) app.openRecordings("record", entry);
                });
                record.icon("ic_recording", 20).gap(8);
                record.minHeight(46);
                actions.add(record, LP.dp(LP.WRAP, 48));
            }
            add(actions, LP.of(LP.MATCH, LP.WRAP).margins(0, 4, 0, 8));
            add(epgTitle, LP.of(LP.MATCH, LP.WRAP));
            add(Scroll.vertical(epg, false), LP.of(LP.MATCH, 0, 1));
            pad(0, 0, 4, 6);
        }

        boolean isPlaying(Catalog.Entry entry) {
            // Entries are compared by url, so any entry object with the same stream url shows as
            // playing.
            return current != null && entry != null && current.url.equals(entry.url) && started;
        }

        private void ensurePlayer() {
            // Creates the player, video view and event listener the first time playback is needed.
            // It does nothing when a player exists or the preview is disabled.
            if (player != null || !previewEnabled) return;
            MediaPlayerFactory factory = app.vlc.factory();
            player = factory.mediaPlayers().newEmbeddedMediaPlayer();
            video = new VideoView(factory, 1280, 720);
            video.attach(player);
            var videoMouse = new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent event) {
                    if (current != null) openFull(list.getSelectedValue());
                }

                @Override
                public void mouseEntered(MouseEvent event) {
                    hoverScreen = true;
                    screen.repaint();
                }

                @Override
                public void mouseExited(MouseEvent event) {
                    hoverScreen = false;
                    screen.repaint();
                }
            };
            video.addMouseListener(videoMouse);
            video.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            screen.addBottom(video, LP.of(LP.MATCH, LP.MATCH).margins(2, 2, 2, 2));
            try {
                // The stored volume (default 100) is clamped to 0–100; any failure is ignored so
                // playback can still start.
                player.audio().setVolume(Math.max(0, Math.min(100, app.store.number("volume", 100))));
            } catch (Throwable ignored) {
            }
            // Player events may arrive off the Swing thread, so each handler moves its UI changes
            // onto it with `invokeLater`.
            player.events().addMediaPlayerEventListener(new MediaPlayerEventAdapter() {
                @Override
                public void playing(MediaPlayer media) {
                    SwingUtilities.invokeLater(() -> {
                        state.setVisible(false);
                        list.repaint();
                    });
                }

                @Override
                public void error(MediaPlayer media) {
                    SwingUtilities.invokeLater(() -> {
                        // Clearing `started` removes the red marker from the list row.
                        started = false;
                        state.text(Tr.t("Este canal no responde ahora mismo"));
                        state.setVisible(true);
                        list.repaint();
                    });
                }

                @Override
                public void finished(MediaPlayer media) {
                    SwingUtilities.invokeLater(() -> {
                        started = false;
                        state.text(Tr.t("La emisión se ha detenido"));
                        state.setVisible(true);
                    });
                }
            });
            screen.revalidate();
        }

        void select(Catalog.Entry entry, int position) {
            // Shows the entry's details at once and renders cached guide data (null shows
            // "loading") while eight programmes are fetched. When the preview is enabled and
            // visible it also schedules playback. The timer checks `token`, `paused` and that this
            // screen is on top, so a newer selection, a pause or another page cancels it.
            current = entry;
            number = position;
            final int mine = ++token;
            String shown = entry.variants != null && entry.variants.size() > 1 ? ChannelMatcher.displayName(entry.name) : entry.name;
            name.text(shown);
            meta.text((Tr.t("CANAL ") + position + (entry.group == null || entry.group.isEmpty() ? "" : "  ·  " + entry.group)).toUpperCase(Locale.ROOT));

            Catalog.Client client = app.client();
            logo.url(entry.logo, 240);
            refreshFav();
            renderEpg(client == null ? new ArrayList<>() : EpgCache.get(entry.url));
            if (client != null) Async.run(() -> client.epg(entry, 8), programs -> {
                if (mine != token) return;
                EpgCache.put(entry.url, programs);
                renderEpg(programs);
                list.repaint();
            }, error -> {
                // A failed guide load renders the empty state only when nothing is cached, so
                // earlier cached programmes stay on screen.
                if (mine == token && EpgCache.get(entry.url) == null) renderEpg(new ArrayList<>());
            });

            // A hidden or disabled preview starts nothing here; `resume` calls `select` again when
            // the pane is shown.
            if (previewEnabled && isVisible()) {
                state.text(Tr.t("Cargando vista previa…"));
                state.setVisible(true);
                started = false;
                // Clears the previous channel's picture while the new one loads.
                if (video != null) video.clear();
                if (delay != null) delay.stop();
                delay = new Timer(450, event -> {
                    if (mine != token || paused || app.top() != LiveScreen.this) return;
                    ensurePlayer();
                    if (player == null) return;
                    // `started` is set before play is requested, so the repaint draws the row
                    // marker at once.
                    started = true;
                    Vlc.play(player, entry.url, Vlc.options(app.store, entry.headers));
                    list.repaint();
                });
                delay.setRepeats(false);
                delay.start();
            }
        }

        /**
         * Called when a list comes up empty. It stops playback and blanks all details; the player
         * object is kept for reuse.
         */
        void reset() {
            current = null;
            token++;
            if (player != null) Vlc.stop(player);
            name.text("");
            meta.text("");
            logo.url("", 240);
            epg.removeAll();
            epg.revalidate();
            epgTitle.text("");
            state.text("");
            started = false;
        }

        /**
         * Stops the stream and cancels any pending start while keeping the player object, so
         * `resume` can reuse it.
         */
        void pause() {
            paused = true;
            token++;
            if (delay != null) delay.stop();
            if (player != null) Vlc.stop(player);
            started = false;
            if (video != null) video.clear();
            state.text("");
        }

        void resume() {
            // Acts only after `pause` or `release`, replaying the list's current selection through
            // `select`, which recreates the player if `release` dropped it.
            if (!paused) return;
            paused = false;
            Catalog.Entry entry = list.getSelectedValue();
            if (entry != null) select(entry, list.getSelectedIndex() + 1);
        }

        /**
         * Frees the native player. `paused` stays set, so nothing plays again until `resume`.
         */
        void release() {
            paused = true;
            token++;
            if (delay != null) delay.stop();
            if (player != null) {
                Vlc.release(player);
                player = null;
            }
        }

        private void toggleFav() {
            // Acts on the list's selection; the callback refreshes the star and repaints the rows.
            Catalog.Entry selected = list.getSelectedValue();
            if (selected == null) return;
            app.toggleFavorite(selected, () -> {
                refreshFav();
                list.repaint();
            });
        }

        private void refreshFav() {
            // The filled star and favourite colour reflect `current`; with no entry the outline
            // star is shown.
            boolean favorite = current != null && app.store.isFavorite(current, app.ownerId());
            favBtn.setIcon(favorite ? "ic_star_fill" : "ic_star_line");
            favBtn.color = favorite ? Neon.FAV : Neon.SETTINGS;
            favBtn.repaint();
        }

        /**
         * A null list means the guide is still loading. A non-empty list shows up to seven
         * programmes that have not ended, marking those already started as airing. An empty list
         * shows a no-data line only when a client exists. Example: at 9:30, programmes ending at
         * 9:00, 10:00 and 11:00 show the last two, with the 10:00 one airing.
         */
        private void renderEpg(List<Epg.Program> programs) {
            epg.removeAll();
            long now = System.currentTimeMillis();
            if (programs == null) {
                epgTitle.text(Tr.t("GUÍA · CARGANDO…"));
            } else if (!programs.isEmpty()) {
                epgTitle.text(Tr.t("GUÍA DE HOY"));
                int shown = 0;
                for (Epg.Program item : programs) {
                    if (item.end <= now) continue;
                    // `shown++ >= 7` lets only counts 0–6 through, which caps the list at seven
                    // rows.
                    if (shown++ >= 7) break;
                    epg.add(new ProgramRow(item, item.start <= now), LP.of(LP.MATCH, LP.WRAP).margins(0, 2, 0, 2));
                }
            } else {
                epgTitle.text(app.client() == null ? "" : Tr.t("GUÍA"));
                if (app.client() != null) epg.add(Pages.text(Tr.t("Sin información de guía para este canal."), 13, 0xFF7F93B0), LP.of(LP.MATCH, LP.WRAP));
            }
            epg.revalidate();
            epg.repaint();
        }
    }

    /**
     * Guide row: a compact one-line row for later programmes, or, for the airing one, a
     * highlighted card with a progress bar and up to three description lines. Its height follows
     * its width through `heightForWidth`.
     */
    static final class ProgramRow extends JComponent implements LP.HeightForWidth {
        private final Epg.Program p;
        private final boolean airing;

        ProgramRow(Epg.Program program, boolean airing) {
            p = program;
            this.airing = airing;
            // The tooltip is the title alone, or the HTML-escaped description in a 320px-wide HTML
            // block.
            setToolTipText(program.description == null || program.description.isEmpty()
                    ? program.title
                    : "<html><div style='width:320px'>" + MainWindow.escape(program.description) + "</div></html>");
        }

        /**
         * Example: an airing row whose description wraps to two lines is `Ui.dp(58)` plus two line
         * heights; a non-airing row is `Ui.dp(34)`.
         */
        public int heightForWidth(int width) {
            if (!airing) return Ui.dp(34);
            int desc_lines = Math.min(3, Ui.wrap(p.description, Ui.font(12, false), width - Ui.dp(24), 3).size());
            return Ui.dp(58) + desc_lines * Ui.lineHeight(Ui.font(12, false));
        }

        public Dimension getPreferredSize() {
            // The preferred size uses a nominal width of 300, and the height follows from it.
            return new Dimension(Ui.dp(300), heightForWidth(Ui.dp(300)));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Ui.smooth(g);
            int w = getWidth(), h = getHeight();
            if (airing) {
                g2.setColor(Ui.c(0x991A3A66));
                g2.fill(new RoundRectangle2D.Float(0, 0, w, h, Ui.dp(10), Ui.dp(10)));
                g2.setColor(Ui.c(Neon.TV_LIGHT));
                g2.fill(new RoundRectangle2D.Float(0, Ui.dp(8), Ui.dp(3), h - Ui.dp(16), Ui.dp(3), Ui.dp(3)));
            }
            Font name_font = Ui.font(13, Ui.BOLD, 0);
            Font time_font = Ui.font(12.5f, Ui.MEDIUM, 0);
            // The start time uses the default locale's short time style.
            String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(p.start));
            float pad = Ui.dp(12), first = Ui.dp(8) + Ui.ascent(name_font);
            g2.setFont(time_font);
            g2.setColor(Ui.c(airing ? 0xFF8FE8FF : 0xFF7F93B0));
            Ui.text(g2, time, pad, first);

            // The title starts 58 past the left padding, leaving a column for the time.
            float name_x = pad + Ui.dp(58);
            g2.setFont(name_font);
            g2.setColor(Ui.c(airing ? Neon.TEXT : 0xFFC7D2E2));
            Ui.text(g2, Ui.ellipsize(p.title, name_font, Math.round(w - name_x - Ui.dp(10))), name_x, first);
            if (airing) {
                float bar_y = first + Ui.dp(9), bar_w = w - name_x - Ui.dp(14);
                g2.setColor(Ui.c(0x33FFFFFF));
                g2.fill(new RoundRectangle2D.Float(name_x, bar_y, bar_w, Ui.dp(4), Ui.dp(4), Ui.dp(4)));
                g2.setColor(Ui.c(Neon.RED));
                // Progress is read as a percentage of the bar width, as in the channel rows.
                g2.fill(new RoundRectangle2D.Float(name_x, bar_y, bar_w * p.progress(System.currentTimeMillis()) / 100, Ui.dp(4), Ui.dp(4), Ui.dp(4)));
                Font desc_font = Ui.font(12, false);
                g2.setFont(desc_font);
                g2.setColor(Ui.c(0xFF9FB0C8));
                float desc_y = bar_y + Ui.dp(14) + Ui.ascent(desc_font);
                // The wrap width and three-line cap are the same as in `heightForWidth`, so the
                // painted lines fit the height computed there.
                for (var line : Ui.wrap(p.description, desc_font, w - Ui.dp(24), 3)) {
                    Ui.text(g2, line, pad, desc_y);
                    desc_y += Ui.lineHeight(desc_font);
                }
            }
            g2.dispose();
        }
    }
}
