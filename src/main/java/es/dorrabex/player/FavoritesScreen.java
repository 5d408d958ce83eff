/*
 * Shows the user's favorites, with a sidebar of sections (all, live, movie, series) that shows a
 * count for each and a panel that lists the chosen section. render rebuilds both the sidebar and
 * the panel. It runs on construction, on every section click and each time the screen is shown,
 * and it is also handed to the panel as a callback. The chosen section is a static field, so it
 * survives across instances of the screen.
 */
package es.dorrabex.player;

import es.dorrabex.player.Catalog.Entry;

import java.util.Comparator;
import java.util.List;

final class FavoritesScreen extends Pages.CatalogPage {

    private final Lin sidebar = Lin.v().pad(3, 4, 7, 0);
    private final EntriesPanel panel;
    private static String section = "all";

    FavoritesScreen(MainWindow app) {
        super(app, Tr.t("Mis favoritos"), false);
        panel = new EntriesPanel(app, this::setStatus);
        Lin split = Lin.h();
        this.body.add(split, LP.of(LP.MATCH, 0, 1f));

        // Sidebar width is 20 % of the frame width divided by Ui.scale, clamped to 150–220; a
        // 1600-wide frame at scale 2 gives 800 × 0.20 = 160.
        int width = Math.max(150, Math.min(220, Math.round(app.frame.getWidth() / Ui.scale * 0.20f)));
        split.add(sidebar, LP.dp(width, LP.MATCH));
        split.add(panel, LP.of(0, LP.MATCH, 1f));
        render();
    }

    private void render() {
        sidebar.removeAll();
        sidebar.add(Pages.text(Tr.t("USUARIO\n") + app.profileName(), 15, -1), LP.of(LP.MATCH, LP.WRAP));
        for (String type : new String[] {"all", "live", "movie", "series"}) {
            List<Entry> values = "all".equals(type) ? app.favorites(null) : app.favorites(type);
            // Each button records its section and re-renders, which also moves the SELECTED style
            // to the new choice.
            Btn item = Btn.folder("\u2605  " + MainWindow.label(type) + " (" + values.size() + ")", () -> {
                section = type;
                render();
            });
            if (type.equals(section)) item.style(Btn.Style.SELECTED);
            sidebar.add(item, Pages.compactFull());
        }
        sidebar.revalidate();
        sidebar.repaint();

        List<Entry> entries = "all".equals(section) ? app.favorites(null) : app.favorites(section);
        // In the "all" section, live entries are sorted after the others, and List.sort's
        // stability keeps the original order within each group.
        if ("all".equals(section)) entries.sort(Comparator.comparingInt(e -> "live".equals(e.kind) ? 1 : 0));
        // The empty-state action for "all" opens the live catalog, since "all" has no catalog of
        // its own.
        String type = "all".equals(section) ? "live" : section;
        panel.emptyMessage = Tr.t("Aún no hay favoritos en ") + MainWindow.label(section) + ".";
        panel.emptyActionLabel = Tr.t("Explorar ") + MainWindow.label(type);
        panel.emptyAction = () -> app.openCatalog(type);
        panel.render(Tr.t("Favoritos · ") + MainWindow.label(section), entries, "", this::render);
    }

    @Override
    void shown() {
        render();
    }
}
