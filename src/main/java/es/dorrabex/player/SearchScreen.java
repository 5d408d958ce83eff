/*
 * Searches channels, movies and series at once as the user types, starting a search 350 ms after
 * the last keystroke. Each keystroke restarts a one-shot timer, and run then launches one
 * background search per type, drops entries locked by parental control and caps each list at 1500.
 * An epoch counter discards answers from searches that a newer query has replaced. Results go into
 * a per-type map and the type buttons show their counts. Once every type has answered, the panel
 * shows the selected type, or the first type with hits if the selected one has none.
 */
package es.dorrabex.player;

import java.awt.Component;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.Timer;

/** Búsqueda global: canales, películas y series a la vez. */
final class SearchScreen extends Pages.CatalogPage {
    /**
     * Static, so the query and the chosen type outlive the screen and are restored when it is
     * opened again; every instance shares them.
     */
    private static String lastQuery = "";
    private static String lastType = "live";

    private final Field search = Field.search(Tr.t("Escribe el nombre de un canal, película o serie…"));
    private final EntriesPanel panel;
    /**
     * Insertion order (live, movie, series) decides which tab wins when run falls back to the
     * first type with results.
     */
    private final Map<String, Btn> buttons = new LinkedHashMap<>();
    /**
     * Filled per type by the background searches; its size reaches buttons.size() only once every
     * search of the current epoch has answered.
     */
    private final Map<String, List<Catalog.Entry>> results = new HashMap<>();
    private String type = lastType;
    private Timer pending;
    /**
     * Incremented on each run; every callback compares the value it captured, so only the latest
     * query can store results.
     */
    private int epoch;

    SearchScreen(MainWindow app) {
        super(app, Tr.t("Buscar"), true);

        panel = new EntriesPanel(app, this::setStatus);

        final Lin row = Lin.h().gravity(LP.CENTER_V);
        row.add(search, LP.dp(0f, 48f, 1f).margins(6f, 4f, 6f, 0f));
        body.add(row, LP.of(LP.MATCH, LP.WRAP));
        body.add(Txt.of(
                Tr.t("Busca a la vez en canales, películas y series, sin tildes y en cualquier orden."
                        + "  Para dictar con la voz: pulsa Windows + H con el cursor en la casilla."),
                12.5f, -7363651, false).pad(10f, 4f, 10f, 8f), LP.of(LP.MATCH, LP.WRAP));

        final Lin split = Lin.h();
        body.add(split, LP.of(LP.MATCH, 0, 1f));
        final Lin types = Lin.v().pad(6f, 4f, 8f, 0f);
        for (String t : new String[] {"live", "movie", "series"}) {
            final Btn btn = Btn.folder(label(t, -1), () -> select(t));
            btn.icon("live".equals(t) ? "ic_tv" : "movie".equals(t) ? "ic_film" : "ic_series", 22f).gap(10f);
            buttons.put(t, btn);
            types.add(btn, Pages.compactFull());
        }
        split.add(types, LP.dp(230f, LP.MATCH));
        split.add(Pages.divider(), LP.dp(1f, LP.MATCH));
        split.add(panel, LP.of(0, LP.MATCH, 1f));
        panel.emptyMessage = Tr.t("Escribe arriba para buscar en todo tu catálogo.");
        panel.render(Tr.t("Buscar"), new ArrayList<>(), "", null);

        search.watch(() -> {
            // Stopping the previous timer is what makes only the last keystroke within 350 ms
            // reach run.
            if (pending != null) pending.stop();
            pending = new Timer(350, e -> run(search.text()));
            pending.setRepeats(false);
            pending.start();
        });
        search.onSubmit(() -> {
            if (panel.grid() != null) panel.grid().requestFocusInWindow();
        });
        // Brings back the query typed the last time the screen was used.
        if (!lastQuery.isEmpty()) search.setText(lastQuery);
        markSelected();
    }

    @Override
    Component initialFocus() {
        return search.input;
    }

    /**
     * A negative count shows no number; for example, ("movie", 12) gives the movie label followed
     * by "  ·  12".
     */
    private static String label(String type, int count) {
        return MainWindow.label(type) + (count >= 0 ? "  ·  " + count : "");
    }

    private void markSelected() {
        for (var entry : buttons.entrySet())
            entry.getValue().style(entry.getKey().equals(type) ? Btn.Style.SELECTED : Btn.Style.BUTTON);
    }

    private void select(String type) {
        this.type = type;
        // Stored statically as well, so a reopened screen starts on this tab.
        lastType = type;
        markSelected();
        showResults();
    }

    private void showResults() {
        // Null while that type's search has not answered or after results were cleared, and then
        // rendered as an empty list.
        final List<Catalog.Entry> list = results.get(type);
        final String query = search.text();
        panel.emptyMessage = query.isEmpty()
                ? Tr.t("Escribe arriba para buscar en todo tu catálogo.")
                : Tr.t("No hay ") + MainWindow.label(type).toLowerCase(Locale.ROOT)
                        + Tr.t(" que coincidan con «") + query + "».";
        panel.render(query.isEmpty() ? Tr.t("Buscar") : MainWindow.label(type) + " · «" + query + "»",
                list == null ? new ArrayList<>() : list, query, null);
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, which the regex removes
     * before lowercasing, so "Canción" folds to "cancion".
     */
    static String fold(String text) {
        return Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }

    private void run(String query) {
        lastQuery = query;
        final int current = ++epoch;
        results.clear();
        // Fewer than two non-blank characters skips the search: counts are hidden, and since
        // results was just cleared, every tab renders empty with the prompt.
        if (query.trim().length() < 2) {
            for (String type : buttons.keySet()) buttons.get(type).text(label(type, -1));
            showResults();
            return;
        }
        setStatus(Tr.t("Buscando…"));
        panel.loading(false);

        // Session and owner are read here, once per query, and shared by all three background
        // tasks.
        final Session snapshot = app.session;
        final String owner = app.ownerId();
        for (String key : buttons.keySet()) {
            Async.run(() -> {
                final List<Catalog.Entry> all = SearchMatcher.search(snapshot == null
                        ? new ArrayList<>() : snapshot.all(key), query);
                all.removeIf(e -> Parental.entryLocked(owner, e));
                // Keeps only the first 1500 matches, copied into a new list rather than returned
                // as a view of the full one.
                return all.size() > 1500 ? new ArrayList<>(all.subList(0, 1500)) : all;
            }, list -> {
                // Drops the answer if another query started after this one.
                if (current != epoch) return;
                results.put(key, list);
                buttons.get(key).text(label(key, list.size()));
                // The selection is reconsidered only after all three types have answered, so the
                // fallback sees every count.
                if (results.size() == buttons.size()) {
                    // si la pestaña elegida está vacía, mostrar la primera con resultados
                    if (results.get(type).isEmpty()) {
                        for (String t : buttons.keySet()) {
                            if (!results.get(t).isEmpty()) {
                                type = t;
                                markSelected();
                                break;
                            }
                        }
                    }
                    showResults();
                }
            }, err -> {
                if (current != epoch) return;
                // A failed type counts as empty, so the all-answered check can still be met and
                // the panel still renders.
                results.put(key, new ArrayList<>());
                buttons.get(key).text(label(key, 0));
                if (results.size() == buttons.size()) showResults();
            });
        }
    }

}
