package es.dorrabex.player;

import java.awt.Component;
import java.util.List;

/** Listado plano de una sección usando la plantilla de página; el contenido vive en EntriesPanel. */
final class EntriesScreen extends Pages.CatalogPage {
    private final EntriesPanel panel;
    private final List<Catalog.Entry> entries;

    EntriesScreen(MainWindow app, String title, List<Catalog.Entry> entries) {
        // The continue-watching view is built with the second flag off, unlike every other
        // section.
        super(app, title, !Tr.t("Continuar viendo").equals(title));
        this.entries = entries;
        panel = new EntriesPanel(app, this::setStatus);
        body.add(panel, LP.of(LP.MATCH, 0, 1));
        panel.render(title, entries, "", null);
    }

    @Override Component initialFocus() {
        return panel.grid();
    }

    @Override void shown() {
        if (Tr.t("Continuar viendo").equals(title)) {
            // Recompute each time this view is shown.
            panel.render(title, app.store.continueWatching(app.ownerId(), 200), "", null);
        } else if (panel.grid() != null) panel.grid().repaint();
    }
}
