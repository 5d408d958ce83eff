/*
 * Shows a list of catalog entries as a scrolling grid inside a vertical layout, or replaces it
 * with an animated placeholder or a text message. Each of loading, message and render removes
 * every child before adding its own. render filters the entries, reports the title and count
 * through the status callback, and then builds either an empty-state message or an EntryGrid wired
 * to open, options and favorite callbacks. The selected index is kept in a static map shared by
 * all panels, so a list shown again for the same owner, title and family key restores its
 * selection.
 */
package es.dorrabex.player;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/** Panel del listado: muestra skeletons o entries en una cuadrícula con scroll. */
final class EntriesPanel extends Lin {
    /**
     * Maps "ownerId:title:familyKey" to the last selected index; the code here only adds or
     * overwrites keys.
     */
    private static final Map<String, Integer> positions = new HashMap<>();
    private final MainWindow app;
    private final Consumer<String> status;
    private EntryGrid grid;
    private List<Catalog.Entry> shown = new ArrayList<>();

    /**
     * emptyAction, emptyActionLabel and emptyMessage must be set before render, which reads them
     * only when the filtered list is empty.
     */
    Runnable emptyAction;
    String emptyActionLabel;
    String emptyMessage;

    EntriesPanel(MainWindow app, Consumer<String> status) {
        super(true);
        this.app = app;
        this.status = status;
        pad(8, 0, 0, 0);
    }

    /** Entries filtrados tal y como se muestran (vacío hasta el primer render). */
    List<Catalog.Entry> displayed() { return shown; }

    EntryGrid grid() { return grid; }

    // ── skeletons ──────────────────────────────────────────────────────────────────
    void loading(boolean channel) {
        removeAll();
        add(new SkeletonGrid(channel), LP.of(LP.MATCH, LP.MATCH));
        revalidate();
        repaint();
    }

    // ── mensaje en lugar del grid ───────────────────────────────────────────────────
    void message(String text) {
        removeAll();
        add(Pages.text(text, 16, 0xFFB7CDE8), LP.of(LP.MATCH, LP.WRAP));
        revalidate();
        repaint();
    }

    // ── render de entries ───────────────────────────────────────────────────────────
    void render(String title, List<Catalog.Entry> entries, String familyKey, Runnable onFavoriteChanged) {
        // The kind of the first entry decides channel mode for the whole list; an empty list is
        // never treated as channels.
        boolean channels = !entries.isEmpty() && "live".equals(entries.get(0).kind);
        // Live channels are filtered and, if the group_channels preference is on, grouped by the
        // stored quality; other kinds only lose their separators.
        List<Catalog.Entry> shown = channels
                ? (app.store.pref("group_channels")
                        ? ChannelGroups.group(PlayableChannels.filter(entries), app.store.quality())
                        : PlayableChannels.filter(entries))
                : PlayableChannels.withoutSeparators(entries);
        // The count is taken after filtering, so it matches what the grid shows.
        status.accept(title + " · " + shown.size());

        removeAll();
        this.shown = shown;
        // While the empty message is shown, grid() returns null, so callers asking for focus get
        // no component.
        grid = null;
        if (shown.isEmpty()) {
            // The explicit emptyMessage wins; otherwise the "Continuar viendo" title gets its own
            // hint, and any other title gets a generic text.
            String msg = emptyMessage != null ? emptyMessage
                    : title.equals(Tr.t("Continuar viendo"))
                    ? Tr.t("Aquí aparecerán las películas y episodios que dejes a medias.")
                    : Tr.t("No hay contenidos en esta sección.");
            add(Pages.text(msg, 16, 0xFFB7CDE8), LP.of(LP.MATCH, LP.WRAP));
            if (emptyAction != null) add(Btn.button(emptyActionLabel, emptyAction), Pages.full());
            revalidate();
            repaint();
            return;
        }
        String memoryKey = app.ownerId() + ":" + title + ":" + familyKey;
        EntryGrid g = new EntryGrid(app, shown, channels);
        grid = g;
        g.onOpen(e -> {
            // The index is saved before opening, so it is stored even if no selection event fired.
            positions.put(memoryKey, g.getSelectedIndex());
            app.open(e, new ArrayList<>(shown));
        });
        java.util.function.Consumer<Catalog.Entry> favoriteChanged = e -> {
            // In a favorites view, an entry that is no longer a favorite triggers
            // onFavoriteChanged so the list can drop it; otherwise a repaint refreshes the mark.
            if (title.startsWith(Tr.t("Favoritos")) && !app.store.isFavorite(e, app.ownerId()) && onFavoriteChanged != null)
                onFavoriteChanged.run(); else g.repaint();
        };
        g.onOptions(e -> app.entryOptions(e, new ArrayList<>(shown), () -> favoriteChanged.accept(e)));
        g.onFavorite(favoriteChanged);
        g.addListSelectionListener(ev -> {
            // Adjusting events and index -1 (cleared selection) are skipped so they do not
            // overwrite a saved position.
            if (!ev.getValueIsAdjusting() && g.getSelectedIndex() >= 0) positions.put(memoryKey, g.getSelectedIndex());
        });
        JScrollPane sp = new JScrollPane(g);
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.getVerticalScrollBar().setUI(new Scroll.ThinBar());
        sp.getVerticalScrollBar().setOpaque(false);
        sp.getVerticalScrollBar().setPreferredSize(new Dimension(Ui.dp(8), 0));
        sp.getVerticalScrollBar().setUnitIncrement(Ui.dp(60));
        add(sp, LP.of(LP.MATCH, 0, 1));
        // A saved index past the end is clamped: with 12 saved and 5 entries, min(4, 12) gives 4;
        // an unknown key gives 0.
        int rememberedIndex = Math.min(shown.size() - 1, positions.getOrDefault(memoryKey, 0));
        g.setSelectedIndex(rememberedIndex);
        // Deferred so the scroll runs after the new layout has sized the grid.
        SwingUtilities.invokeLater(() -> g.ensureIndexIsVisible(rememberedIndex));
        revalidate();
        repaint();
    }

    // ── skeletons: bloques animados que imitan las tarjetas de la cuadrícula ──
    static final class SkeletonGrid extends javax.swing.JComponent {
        private final boolean channel;
        /**
         * alpha pulses between 0.45 and 1, and down gives the current direction.
         */
        private float alpha = 1f;
        private boolean down = true;
        private final javax.swing.Timer timer;

        SkeletonGrid(boolean channel) {
            this.channel = channel;
            // Every 40 ms alpha moves by 0.035, so going from 1 down to 0.45 takes about 16 ticks,
            // roughly 640 ms.
            timer = new javax.swing.Timer(40, e -> {
                alpha += down ? -0.035f : 0.035f;
                if (alpha <= 0.45f) { alpha = 0.45f; down = false; }
                if (alpha >= 1f) { alpha = 1f; down = true; }
                repaint();
            });
        }

        /**
         * The timer runs only while the component is in a displayed hierarchy; removing it from
         * the panel stops the animation.
         */
        @Override public void addNotify() { super.addNotify(); timer.start(); }
        @Override public void removeNotify() { timer.stop(); super.removeNotify(); }

        @Override protected void paintComponent(java.awt.Graphics g) {
            Graphics2D g2 = Ui.smooth(g);
            g2.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, alpha));
            int inset = Ui.dp(4);
            // Channels use a fixed 5×5 grid; otherwise the unscaled width is divided by 170 with
            // at least 3 columns, so 1000 gives 5 columns and 400 gives 3.
            int width = getWidth() - Ui.dp(8), col = channel ? 5 : Math.max(3, Math.round(width / Ui.scale) / 170), rows = channel ? 5 : 2;
            int card = width / col, y0 = inset;
            // In dp, a card is 6+112+8+10+14+6 = 156 tall for posters and 6+60+8+10+6 = 90 for
            // channels, where the info line is left out.
            int thumb = Ui.dp(channel ? 60 : 112), cardH = Ui.dp(6) + thumb + Ui.dp(8) + Ui.dp(10) + (channel ? 0 : Ui.dp(14)) + Ui.dp(6);
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < col; c++) {
                    int x = inset + c * card + Ui.dp(4), w = card - Ui.dp(8);
                    Ui.box(g2, x, y0 + Ui.dp(4), w, cardH, 8, Ui.Dir.TOP_BOTTOM, new int[]{0xFF0C1F38}, 0, 0); // tarjeta
                    int tx = x + Ui.dp(6), tw = w - Ui.dp(12);
                    Ui.box(g2, tx, y0 + Ui.dp(10), tw, thumb, 6, Ui.Dir.TOP_BOTTOM, new int[]{0xFF13294A}, 0, 0); // póster
                    int ty = y0 + Ui.dp(10) + thumb + Ui.dp(8);
                    Ui.box(g2, tx, ty, tw - Ui.dp(18), Ui.dp(10), 4, Ui.Dir.TOP_BOTTOM, new int[]{0xFF13294A}, 0, 0); // línea título
                    if (!channel) Ui.box(g2, tx, ty + Ui.dp(16), Ui.dp(60), Ui.dp(8), 4, Ui.Dir.TOP_BOTTOM, new int[]{0xFF13294A}, 0, 0); // línea info
                }
                // Rows are stacked with an 8 dp gap below each card.
                y0 += cardH + Ui.dp(8);
            }
            g2.dispose();
        }
    }
}
