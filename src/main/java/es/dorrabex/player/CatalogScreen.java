/*
 * Builds a catalog browser with a search field, four special lists and the folder buttons on the
 * left, and sort buttons above an entries panel on the right. Every selection goes through choose,
 * which records the chosen id for this owner and type in a static map. It then renders an
 * in-memory list or starts an async load. render keeps the last unsorted input so a sort change
 * can re-render without reloading. The epoch counter goes up on each load, search or special list,
 * so async callbacks carrying an older value are dropped.
 */
package es.dorrabex.player;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Catalog screen for movies and series: folder list, sorting and search. */
@SuppressWarnings("serial")
final class CatalogScreen extends Pages.CatalogPage {
    /**
     * Ids that start with "__" mark the special lists; drawFolders and reselect use that prefix to
     * tell them apart from catalog folder keys.
     */
    private static final String FAV = "__fav__", CONTINUE = "__continue__", NEW = "__new__", ALL = "__all__";
    /**
     * Static and keyed by folderKey (owner id + ":" + type), so the last chosen folder survives
     * new screen instances for the same owner and type.
     */
    private static final Map<String, String> selectedFolders = new HashMap<String, String>();
    /**
     * Keyed by type only, so every owner shares one sort per type; the value is an index into
     * SORT_NAMES, and 0 when none is set.
     */
    private static final Map<String, Integer> sorts = new HashMap<String, Integer>();
    /** Literales fijos, marcados para su traducción. El orden debe coincidir con {@link #sortActual()}. */
    private static final String[] SORT_NAMES = {
        Tr.t("Por defecto"), "A-Z", Tr.t("Recientes"), Tr.t("Mejor valoradas"), Tr.t("Año")};
    private final String type;
    private final LinkedHashMap<String, String> folders;
    private final Session session;
    private final Field search = Field.search(Tr.t("Buscar en todo…"));
    private final Lin list = Lin.v();
    private final EntriesPanel panel;
    private final String folderKey;
    private Runnable selected;
    /**
     * Each new request captures the incremented value; a callback renders only if epoch still
     * equals it, so a slow earlier load cannot overwrite a newer one.
     */
    private int epoch;
    private Timer pending;
    /**
     * Insertion order puts the four special buttons first, then the folders that drawFolders adds;
     * markSelected styles every entry here.
     */
    private final Map<String, Btn> buttons = new LinkedHashMap<String, Btn>();
    private final List<Btn> sortButtons = new ArrayList<Btn>();
    /**
     * Last list passed to render, unsorted, with its title, query and refresh, so setSort can
     * apply a new order without fetching again.
     */
    private List<Catalog.Entry> raw = new ArrayList<Catalog.Entry>();
    private String rawTitle = "", rawQuery = "";
    private Runnable rawRefresh;

    CatalogScreen(MainWindow window, String type, LinkedHashMap<String, String> folders) {
        super(window, MainWindow.label(type), true);
        header.sectionTabs(window, type);
        this.type = type;
        this.folders = folders;
        session = window.session;
        folderKey = window.ownerId() + ":" + type;
        panel = new EntriesPanel(window, this::setStatus);
        Lin row = Lin.h();
        body.add(row, LP.of(LP.MATCH, LP.MATCH));
        Lin left = Lin.v().pad(0, 0, 8, 0);
        left.add(search, LP.dp(LP.MATCH, 44).margins(0, 2, 0, 6));
        left.add(special(FAV, Tr.t("Favoritos"), "ic_star_fill", Neon.AMBER), Pages.compactFull());
        left.add(special(CONTINUE, Tr.t("Continuar viendo"), "ic_history", 0xFF8FDCFF), Pages.compactFull());
        left.add(special(NEW, window.client() == null ? Tr.t("Últimas de la lista") : Tr.t("Recién añadidas"),
                "ic_calendar", 0xFF8FDCFF), Pages.compactFull());
        left.add(special(ALL, "movie".equals(type) ? Tr.t("Todas las películas") : Tr.t("Todas las series"),
                "ic_grid", 0xFF8FDCFF), Pages.compactFull());
        left.add(Txt.of(Tr.t("CARPETAS"), 11.5f, 0xFF6F8FB3, true).letterSpacing(0.14f).pad(10, 12, 0, 4), LP.of(LP.MATCH, LP.WRAP));
        left.add(Scroll.vertical(list, false), LP.of(LP.MATCH, 0, 1));
        row.add(left, LP.dp(236, LP.MATCH));
        row.add(Pages.divider(), LP.dp(1, LP.MATCH).margins(2, 0, 8, 0));
        Lin right = Lin.v();
        Lin sortRow = Lin.h().gravity(LP.CENTER_V);
        sortRow.add(Txt.of(Tr.t("ORDENAR"), 11.5f, 0xFF6F8FB3, true).letterSpacing(0.14f).pad(6, 0, 10, 0),
                LP.of(LP.WRAP, LP.WRAP));
        // The loop index passed to setSort is the same number render switches on, so the button
        // order and the switch cases must match.
        for (int s = 0; s < SORT_NAMES.length; s++) {
            final int i = s;
            Btn b = new Btn(SORT_NAMES[s], Btn.Style.FLAT, () -> setSort(i)).size(13f).padding(12, 6, 12, 6);
            b.minHeight(34f);
            sortButtons.add(b);
            sortRow.add(b, LP.of(LP.WRAP, LP.WRAP).margins(0, 0, 4, 0));
        }
        right.add(sortRow, LP.of(LP.MATCH, LP.WRAP).margins(0, 0, 0, 2));
        right.add(panel, LP.of(LP.MATCH, 0, 1));
        row.add(right, LP.of(0, LP.MATCH, 1));
        paintSort();
        drawFolders();
        // The debounce timer runs through this field when the query is empty, so clearing the
        // search box restores the stored folder.
        selected = this::reselect;
        // La búsqueda filtra la colección completa según se escribe, con un
        // pequeño margen para no consultar en cada tecla.
        search.watch(() -> {
            // Restarting the timer on each keystroke means typing "abc" quickly fires a single
            // search for "abc", 400 ms after the last key.
            if (pending != null) pending.stop();
            final String q = search.text();
            pending = new Timer(400, e -> {
                if (q.isEmpty()) selected.run(); else globalSearch(q);
            });
            pending.setRepeats(false);
            pending.start();
        });
        search.onSubmit(() -> {
            if (panel.grid() != null) panel.grid().requestFocusInWindow();
        });
        // Initial load: the stored folder, or the first folder, or ALL when there are no folders.
        selected.run();
    }

    void focusSearch() { search.focus(); }

    @Override Component initialFocus() {
        return panel.grid() != null ? panel.grid() : search.input;
    }

    /**
     * Favorites and continue-watching can change while this screen is hidden, so they are rebuilt;
     * other lists only repaint the grid.
     */
    @Override void shown() {
        String s = selectedFolders.get(folderKey);
        if (CONTINUE.equals(s) || FAV.equals(s)) reselect();
        else if (panel.grid() != null) panel.grid().repaint();
    }

    private int sortActual() { return sorts.getOrDefault(type, 0); }

    /**
     * Re-sorts the stored raw list in place of reloading; no network request and no epoch change.
     */
    private void setSort(int i) {
        sorts.put(type, i);
        paintSort();
        render(raw, rawTitle, rawQuery, rawRefresh);
    }

    private void paintSort() {
        for (int i = 0; i < sortButtons.size(); i++) {
            Btn b = sortButtons.get(i);
            boolean on = i == sortActual();
            b.style(on ? Btn.Style.SELECTED : Btn.Style.FLAT);
            b.textColor(on ? Ui.WHITE : 0xFFA9BBD3);
            b.bold(on);
        }
    }

    /**
     * Sorting works on a copy, so raw keeps the source order and choosing "Por defecto" (case 0)
     * later brings it back.
     */
    private void render(List<Catalog.Entry> entries, String title, String query, Runnable refresh) {
        raw = entries;
        rawTitle = title;
        rawQuery = query;
        rawRefresh = refresh;
        List<Catalog.Entry> out = new ArrayList<Catalog.Entry>(entries);
        switch (sortActual()) {
            case 1:
                out.sort(Comparator.comparing(e -> SearchScreen.fold(e.name)));
                break;
            case 2:
                // Más recientes primero.
                out.sort((a, b) -> Long.compare(b.added, a.added));
                break;
            case 3:
                out.sort((a, b) -> Double.compare(num(b.rating), num(a.rating)));
                break;
            case 4:
                // Years are compared as strings in descending order, e.g. "2021" before "1998".
                out.sort((a, b) -> b.year.compareTo(a.year));
                break;
            default:
                break;
        }
        panel.render(title, out, query, refresh);
    }

    /**
     * Accepts a comma decimal, so "7,5" becomes 7.5. Any failure returns 0, including a null
     * rating, which makes the entry sort last under "Mejor valoradas".
     */
    private static double num(String s) {
        try {
            return Double.parseDouble(s.replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Registers the button under its id so markSelected and reselect can find it; clicking it
     * calls choose with the label as the title.
     */
    private Btn special(String id, String label, String name, int iconColor) {
        Btn b = Btn.folder(label, () -> choose(id, label));
        b.icon(name, 22, iconColor).gap(10);
        buttons.put(id, b);
        return b;
    }

    private void markSelected() {
        String selected = selectedFolders.get(folderKey);
        for (Map.Entry<String, Btn> entry : buttons.entrySet()) {
            Btn b = entry.getValue();
            b.style(entry.getKey().equals(selected) ? Btn.Style.SELECTED : Btn.Style.BUTTON);
        }
    }

    /**
     * Rebuilds the folder buttons so lock icons reflect the current parental state. Old folder
     * entries are removed from buttons first, while the special ones keep their place at the
     * front.
     */
    private void drawFolders() {
        list.removeAll();
        Iterator<String> ids = buttons.keySet().iterator();
        while (ids.hasNext()) {
            if (!ids.next().startsWith("__")) ids.remove();
        }
        for (Map.Entry<String, String> folder : folders.entrySet()) {
            // Locked folders get the amber lock icon; others get a color that depends on movie or
            // series.
            boolean locked = Parental.folderLocked(app.ownerId(), type, folder.getKey(), folder.getValue());
            Btn b = Btn.folder(folder.getValue(), () -> choose(folder.getKey(), folder.getValue()));
            b.icon(locked ? "ic_lock_small" : "ic_folder", 20,
                    locked ? Ui.AMBER : "movie".equals(type) ? 0xFFFF8A7A : 0xFFC98CFF).gap(10);
            // The long/right-click action opens the lock/unlock options for this folder.
            b.onLong(() -> folderOptions(folder.getKey(), folder.getValue()));
            b.setToolTipText(folder.getValue() + Tr.t(" · clic derecho para bloquear con PIN"));
            list.add(b, Pages.compactFull());
            buttons.put(folder.getKey(), b);
        }
        markSelected();
        list.revalidate();
        list.repaint();
    }

    /**
     * A stored key that is no longer among the folders falls back to the first folder, or to ALL
     * when there are none. Special keys are kept even though they are not folders.
     */
    private void reselect() {
        String key = selectedFolders.get(folderKey);
        if (key == null || !folders.containsKey(key) && !key.startsWith("__"))
            key = folders.isEmpty() ? ALL : folders.keySet().iterator().next();
        // The title comes from the button's text; with no matching button it is empty.
        Btn b = buttons.get(key);
        choose(key, b == null ? "" : b.text());
    }

    private void choose(String id, String title) {
        if (!search.text().isEmpty()) search.setText("");
        selectedFolders.put(folderKey, id);
        markSelected();
        // Favorites render synchronously. epoch still goes up so that any pending async load is
        // discarded, and the refresh callback reopens favorites.
        if (FAV.equals(id)) {
            epoch++;
            panel.emptyMessage = Tr.t("Aún no tienes ") + MainWindow.label(type).toLowerCase(Locale.ROOT)
                    + Tr.t(" favoritas. Pulsa la estrella de una carátula para añadirla.");
            render(app.favorites(type), Tr.t("Favoritos"), "", () -> choose(FAV, title));
            return;
        }
        if (CONTINUE.equals(id)) {
            epoch++;
            // Takes up to 300 recent items and keeps those whose kind matches this screen; the
            // series screen also keeps items with season >= 0, i.e. episodes.
            List<Catalog.Entry> partial = new ArrayList<Catalog.Entry>();
            for (Catalog.Entry e : app.store.continueWatching(app.ownerId(), 300))
                if (type.equals(e.kind) || "series".equals(type) && e.season >= 0) partial.add(e);
            panel.emptyMessage = Tr.t("Aquí aparecerán las ")
                    + ("movie".equals(type) ? Tr.t("películas") : "series") + Tr.t(" que dejes a medias.");
            render(partial, Tr.t("Continuar viendo"), "", null);
            return;
        }
        // Folder and full lists carry no custom empty message, so the one from a special list is
        // not reused.
        panel.emptyMessage = null;
        if (NEW.equals(id) || ALL.equals(id)) {
            panel.loading(false);
            final int e = ++epoch;
            // Session and owner id captured on the UI thread; the worker thread only uses these copies.
            Session s = session;
            String ownerId = app.ownerId();
            Async.run(() -> {
                List<Catalog.Entry> all = new ArrayList<Catalog.Entry>(s.all(type));
                all.removeIf(entry -> Parental.entryLocked(ownerId, entry));
                // With a client, "new" means newest by the added field. Without one, the list
                // order is reversed so the last items come first. Either way the list is capped at
                // 300.
                if (NEW.equals(id)) {
                    if (s.client != null) all.sort((a, b) -> Long.compare(b.added, a.added));
                    else Collections.reverse(all);
                    if (all.size() > 300) all = new ArrayList<Catalog.Entry>(all.subList(0, 300));
                }
                return all;
            }, entries -> {
                if (e == epoch) render(entries, title, "", null);
            }, err -> {
                if (e == epoch) {
                    panel.message(Async.message(err));
                    setStatus(title);
                }
            });
            return;
        }
        loadGuarded(id, title);
    }

    /** Parental gate before loading a folder. */
    private void loadGuarded(String id, String title) {
        // A locked folder shows a PIN prompt instead of its content. A correct PIN calls load
        // directly, so the gate is not checked again. epoch goes up so a running load cannot
        // replace the prompt.
        if (Parental.folderLocked(app.ownerId(), type, id, title) && !Parental.unlocked()) {
            epoch++;
            panel.removeAll();
            setStatus(title + Tr.t(" · bloqueada"));
            panel.add(Pages.text("«" + title + Tr.t("» está protegida con el PIN parental."), 17f, Ui.WHITE)
                    .pad(8, 20, 8, 10), LP.of(LP.MATCH, LP.WRAP));
            Btn unlock = Btn.primary(Tr.t("Introducir PIN"), "ic_lock",
                    () -> app.requirePin(Tr.t("Carpeta bloqueada"), () -> load(id, title)));
            panel.add(unlock, LP.dp(260, 54));
            panel.revalidate();
            panel.repaint();
            // Deferred so the focus request runs after the current event, once the new button is
            // in the panel.
            SwingUtilities.invokeLater(unlock::requestFocusInWindow);
        } else load(id, title);
    }

    private void load(String id, String title) {
        setStatus(Tr.t("Cargando…"));
        panel.loading(false);
        final int e = ++epoch;
        Session s = session;
        // Si la carpeta ya está en caché se muestra de inmediato y, si es
        // antigua, solo se reemplaza cuando el servidor devuelve cambios.
        List<Catalog.Entry> cached = s.contentCached(type, id, title);
        // Cached content is shown at once. If it is older than 600000 ms (10 minutes), it is
        // fetched again in the background. The fresh list replaces the cached one only if its size
        // or first id differs, the epoch is unchanged and this screen is on top. For example, 120
        // cached entries against 121 fresh ones means a re-render. Refresh errors are ignored.
        if (cached != null) {
            render(cached, title, "", null);
            if (s.contentAge(type, id) > 600000L) {
                Async.run(() -> s.content(type, id, title), fresh -> {
                    boolean same = cached.size() == fresh.size()
                            && (cached.isEmpty() || cached.get(0).id.equals(fresh.get(0).id));
                    if (!same && e == epoch && app.top() == this) render(fresh, title, "", null);
                }, err -> { });
            }
            return;
        }
        Async.run(() -> s.content(type, id, title), entries -> {
            if (e == epoch) render(entries, title, "", null);
        }, err -> {
            if (e == epoch) {
                panel.message(Async.message(err));
                setStatus(title);
            }
        });
    }

    /**
     * Searches every entry of this type, not only the current folder, and drops entries that are
     * parentally locked. The query goes to render, and the title is built from it.
     */
    private void globalSearch(String query) {
        setStatus(Tr.t("Buscando…"));
        panel.loading(false);
        final int e = ++epoch;
        Session s = session;
        String ownerId = app.ownerId();
        Async.run(() -> {
            List<Catalog.Entry> out = SearchMatcher.search(s.all(type), query);
            out.removeIf(entry -> Parental.entryLocked(ownerId, entry));
            return out;
        }, entries -> {
            if (e == epoch) {
                panel.emptyMessage = Tr.t("No hay resultados para «") + query + "».";
                render(entries, Tr.t("Resultados de «") + query + "»", query, null);
            }
        }, err -> {
            if (e == epoch) panel.message(Async.message(err));
        });
    }

    /**
     * Toggles the lock for one folder. If no PIN exists yet, one must be created first; otherwise
     * the PIN must be confirmed. Afterwards the lock is re-engaged, the folders are redrawn and
     * the current selection is reloaded, so a newly locked folder shows its gate.
     */
    private void folderOptions(String id, String title) {
        boolean locked = Parental.lockedFolders().contains(Parental.folderKey(app.ownerId(), type, id));
        Alert.with(app.frame).title(title)
                .items(new String[]{locked ? Tr.t("Quitar el bloqueo parental") : Tr.t("Bloquear con PIN parental")},
                        index -> {
                    Runnable apply = () -> {
                        Parental.setFolderLocked(Parental.folderKey(app.ownerId(), type, id), !locked);
                        Parental.lockNow();
                        app.toast(locked ? Tr.t("Carpeta desbloqueada") : Tr.t("Carpeta bloqueada con PIN"));
                        drawFolders();
                        reselect();
                    };
                    if (!Parental.hasPin()) app.createPin(apply); else app.requirePin(Tr.t("Confirma con tu PIN"), apply);
                })
                .negative(Tr.t("Cerrar"), null)
                .show();
    }
}
