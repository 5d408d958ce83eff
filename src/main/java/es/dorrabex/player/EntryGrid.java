/*
 * Shows catalog entries as a wrapping grid of cards built on JList, which supplies selection,
 * focus and arrow-key movement: live channels get wide cards with the title below, and other
 * entries get 2:3 posters with rating, progress and a favourite star. The constructor wires the
 * model, the renderer, mouse hover and clicks, and key bindings. It also wraps the four arrow
 * actions so that a move that leaves the selection unchanged hands focus to FocusNav. On resize,
 * fitColumns recomputes the fixed cell width and derives the height through cellHeight. The
 * renderer reads the shared hover index, and starRect repeats the geometry it paints so clicks on
 * the star can be detected.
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
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/** Card grid (films/series/channels). Arrows/focus/selection come from JList. */
final class EntryGrid extends JList<Catalog.Entry> {
    /**
     * Chooses the card style for the whole grid: it also selects the height ratio in cellHeight,
     * the target column width in fitColumns, and whether a left click can hit the star.
     */
    final boolean live; // live channel cards; VOD posters 2:3
    private final MainWindow app;
    /**
     * Index of the card under the pointer, or -1; the renderer compares every index with it to
     * draw the hover state.
     */
    private int hover = -1;
    /**
     * The same list backs the model, is indexed by the mouse handler and is returned by items().
     */
    private final List<Catalog.Entry> items;
    /**
     * Each callback may stay null; every call site checks for null before invoking it.
     */
    private java.util.function.Consumer<Catalog.Entry> onOpen;
    private java.util.function.Consumer<Catalog.Entry> onOptions;
    private java.util.function.Consumer<Catalog.Entry> onFavorite;
    /**
     * Unfocused cards are painted at 1/scale around their centre, so a focused card appears
     * larger; for example, 1/1.045 is about 0.957 for posters.
     */
    private final float scaleLive = 1.05F, scaleVod = 1.045F;

    EntryGrid(MainWindow app, List<Catalog.Entry> items, boolean live) {
        // The model is a live view: size and elements are read from items on each call.
        super(new javax.swing.AbstractListModel<Catalog.Entry>() {
            public int getSize() { return items.size(); }
            public Catalog.Entry getElementAt(int i) { return items.get(i); }
        });
        this.app = app; this.items = items; this.live = live;
        setLayoutOrientation(JList.HORIZONTAL_WRAP);
        // With HORIZONTAL_WRAP, a row count of -1 fills rows left to right and wraps as many
        // columns as the width allows.
        setVisibleRowCount(-1);
        setOpaque(false); setBackground(new Color(0, 0, 0, 0));
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setCellRenderer(new Cell());
        setFocusable(true);
        setBorder(BorderFactory.createEmptyBorder(Ui.dp(6), Ui.dp(6), Ui.dp(20), Ui.dp(6)));
        // not a file list, no dragging
        putClientProperty("List.isFileList", Boolean.FALSE);
        setDragEnabled(false);
        // Initial size until the first resize event; fitColumns then replaces both width and
        // height.
        setFixedCellHeight(cellHeight(Ui.dp(live ? 170 : 170)));
        setFixedCellWidth(Ui.dp(live ? 170 : 170));
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) { fitColumns(); }
        });

        // hover + star + click
        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                int idx = indexAt(e.getPoint());
                // Only the old and new hovered cards are repainted, not the whole list.
                if (idx != hover) { int old = hover; hover = idx; repaintCell(old); repaintCell(idx); }
                setCursor(Cursor.getPredefinedCursor(idx >= 0 ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            }
        });
        addMouseListener(new MouseAdapter() {
            public void mouseExited(MouseEvent e) { int old = hover; hover = -1; repaintCell(old); }
            public void mouseReleased(MouseEvent e) {
                int idx = indexAt(e.getPoint());
                if (idx < 0) return;
                // Selection and focus are set before any callback, so keyboard actions continue
                // from the clicked card.
                setSelectedIndex(idx); requestFocusInWindow();
                Catalog.Entry en = items.get(idx);
                if (SwingUtilities.isRightMouseButton(e)) {
                    if (onOptions != null) onOptions.accept(en);
                    return;
                }
                if (!SwingUtilities.isLeftMouseButton(e)) return;
                // starRect is in list coordinates, like the event point, and matches the star
                // painted on a hovered poster.
                if (!live && starRect(idx).contains(e.getPoint())) {
                    // The star area of a poster toggles the favourite instead of opening (live
                    // cards draw no star button). After the toggle the grid repaints, then the
                    // owner is notified.
                    app.toggleFavorite(en, () -> { repaint(); if (onFavorite != null) onFavorite.accept(en); });
                } else if (onOpen != null) onOpen.accept(en);
            }
        });

        // keys on the list
        InputMap im = getInputMap(WHEN_FOCUSED);
        ActionMap am = getActionMap();
        // Enter and Space open the selection, while the context-menu key and Shift+F10 open the
        // options, mirroring left and right clicks.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "rv-open");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "rv-open");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTEXT_MENU, 0), "rv-menu");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_DOWN_MASK), "rv-menu");
        am.put("rv-open", MainWindow.action(() -> {
            Catalog.Entry sel = getSelectedValue();
            if (sel != null && onOpen != null) onOpen.accept(sel);
        }));
        am.put("rv-menu", MainWindow.action(() -> {
            Catalog.Entry sel = getSelectedValue();
            if (sel != null && onOptions != null) onOptions.accept(sel);
        }));
        // arrows at the grid edge hand focus to the screen (direction: 0 left, 1 up, 2 right, 3 down)
        edge(KeyEvent.VK_UP, 1, "selectPreviousRow");
        edge(KeyEvent.VK_DOWN, 3, "selectNextRow");
        edge(KeyEvent.VK_LEFT, 0, "selectPreviousColumn");
        edge(KeyEvent.VK_RIGHT, 2, "selectNextColumn");

        addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                // Gaining focus with no selection picks the first card, giving the arrow keys a
                // starting point.
                if (getSelectedIndex() < 0 && !items.isEmpty()) setSelectedIndex(0);
                // Repaint is needed because the renderer only shows selection while the list has
                // focus.
                repaintCell(getSelectedIndex());
            }
            public void focusLost(FocusEvent e) { repaintCell(getSelectedIndex()); }
        });
        // Scrolls the viewport to the newly selected card, for example after an arrow move past
        // the visible rows.
        addListSelectionListener(e -> { int s = getSelectedIndex(); if (s >= 0) ensureIndexIsVisible(s); });
    }

    /**
     * Fluent setters that return this, so a caller can chain them after construction.
     */
    EntryGrid onOpen(java.util.function.Consumer<Catalog.Entry> c) { onOpen = c; return this; }
    EntryGrid onOptions(java.util.function.Consumer<Catalog.Entry> c) { onOptions = c; return this; }
    EntryGrid onFavorite(java.util.function.Consumer<Catalog.Entry> c) { onFavorite = c; return this; }
    List<Catalog.Entry> items() { return items; }

    // when the list action leaves the selection unchanged we are at an edge:
    // let FocusNav move focus out of the grid in that direction.
    private void edge(int key, int dir, String actionName) {
        // The base action is read once here, so the wrapper always delegates to whatever was bound
        // before it.
        Action base = getActionMap().get(actionName);
        getActionMap().put(actionName, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                int before = getSelectedIndex();
                if (base != null) base.actionPerformed(e);
                // Unchanged selection means the list could not move further in this direction. The
                // source rectangle is the selected card, or the whole grid when nothing is
                // selected, converted into the top screen's coordinates before FocusNav picks a
                // target; if there is no top screen, nothing happens.
                if (getSelectedIndex() == before) {
                    Rectangle cellRect = before >= 0 ? getCellBounds(before, before) : new Rectangle(0, 0, getWidth(), getHeight());
                    Screen scr = MainWindow.instance.top();
                    if (scr != null) {
                        Rectangle src = javax.swing.SwingUtilities.convertRectangle(EntryGrid.this, cellRect, scr);
                        FocusNav.move(scr, EntryGrid.this, src, dir);
                    }
                }
            }
        });
    }

    private int indexAt(Point p) {
        // locationToIndex returns the nearest cell even for points in empty space, such as after
        // the last card, so the bounds check turns those points into -1.
        int idx = locationToIndex(p);
        if (idx < 0) return -1;
        Rectangle b = getCellBounds(idx, idx);
        return b != null && b.contains(p) ? idx : -1;
    }

    private void repaintCell(int idx) {
        // Out-of-range indices, including -1, are ignored, so callers can pass hover or selection
        // without checking.
        if (idx < 0 || idx >= items.size()) return;
        Rectangle b = getCellBounds(idx, idx);
        if (b != null) repaint(b);
    }

    // cell height: art + title area + padding
    private int cellHeight(int cellW) {
        // For example, at a scale where Ui.dp(n) is n, a width of 158 gives artW 144: a poster is
        // 216 + 58 + 14 = 288 high, and a live card is round(89.28) = 89, plus 44 + 14, for 147.
        int pad = Ui.dp(14);
        // The 60dp floor keeps the art height positive for very narrow cells.
        int artW = Math.max(Ui.dp(60), cellW - pad);
        if (live) {
            int artH = Math.round(artW * 0.62f);
            return artH + Ui.dp(44) + pad;
        }
        int artH = Math.round(artW * (3f / 2f));
        return artH + Ui.dp(58) + pad;
    }

    // responsive columns: as many as fit the width, at least two
    private void fitColumns() {
        Insets in = getInsets();
        int free = getWidth() - in.left - in.right;
        // Width is zero before the first layout, so nothing is computed yet.
        if (free <= 0) return;
        int target = Ui.dp(live ? 176 : 158);
        // Example: free 700 with target 158 gives 4 columns of 175; free 200 still gives 2 columns
        // of 100.
        int cols = Math.max(2, free / target);
        int cellW = free / cols;
        // Sizes change only when the width differs, so the revalidate does not trigger repeated
        // work on equal widths.
        if (getFixedCellWidth() != cellW) {
            setFixedCellWidth(cellW);
            setFixedCellHeight(cellHeight(cellW));
            revalidate(); repaint();
        }
    }

    Rectangle starRect(int idx) {
        Rectangle b = getCellBounds(idx, idx);
        if (b == null) return new Rectangle();
        int pad = Ui.dp(14), st = Ui.dp(34);
        // Mirrors the painted star: with rx = pad/2 and artW = width - pad, rx + artW - 40dp
        // equals b.x + width - pad/2 - 6dp - 34dp, and the y position is pad/2 + 6dp in both.
        return new Rectangle(b.x + b.width - pad / 2 - Ui.dp(6) - st, b.y + pad / 2 + Ui.dp(6), st, st);
    }

    /**
     * Tracking the viewport width makes the grid wrap instead of scrolling sideways, and the
     * resulting resize events drive fitColumns.
     */
    @Override public boolean getScrollableTracksViewportWidth() { return true; }

    @Override public Dimension getPreferredScrollableViewportSize() {
        return new Dimension(Ui.dp(600), Ui.dp(400));
    }

    @Override public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
        // Vertical scrolling moves a third of a row per unit step.
        return orientation == SwingConstants.VERTICAL ? getFixedCellHeight() / 3
                : super.getScrollableUnitIncrement(visible, orientation, direction);
    }

    // --- cell: glow + frame + star / poster / progress ---

    private final class Cell extends JComponent implements ListCellRenderer<Catalog.Entry> {
        /**
         * One renderer instance is reused for every cell; these fields hold the current cell's
         * state between the configuration call and painting.
         */
        private Catalog.Entry e; private boolean sel, hov; private int idx;

        public Component getListCellRendererComponent(JList<? extends Catalog.Entry> list, Catalog.Entry value,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            // Selection is highlighted only while the list has focus, and hover comes from the
            // grid's shared index.
            e = value; idx = index; sel = isSelected && list.hasFocus(); hov = index == hover;
            return this;
        }

        @Override protected void paintComponent(Graphics g0) {
            // Captured because idx changes for the next cell before an image that is still loading
            // arrives.
            final int cell = idx;   // the cell an image that arrives later repaints
            Graphics2D g = Ui.smooth(g0);
            int W = getWidth(), H = getHeight();
            int pad = Ui.dp(14);
            float rx = pad / 2f, ry = pad / 2f;
            float artW = W - pad, artH = H - pad;

            boolean focused = sel || hov;
            int ring = live
                    ? Neon.TV
                    : ("movie".equals(e.kind) ? Neon.MOVIES : Neon.SERIES);
            // unfocused cards are drawn slightly smaller
            float ts = live ? scaleLive : scaleVod;
            float s = focused ? 1f : 1f / ts;
            // Scales around the card centre, so a shrunken card stays centred in its cell.
            g.translate(rx + artW / 2.0, ry + artH / 2.0); g.scale(s, s); g.translate(-(rx + artW / 2.0), -(ry + artH / 2.0));
            float r = Ui.dpf(10f);
            // Favourite state is queried from the store on each paint, so after a toggle a repaint
            // is enough.
            boolean fav = app.store.isFavorite(e, app.ownerId());

            if (live) {
                // live card: art on top, title below the card
                int titleH = Ui.dp(44);
                float frH = artH - titleH;
                RoundRectangle2D card = new RoundRectangle2D.Float(rx, ry, artW, frH, r * 2, r * 2);
                g.setPaint(new GradientPaint(rx, ry, Ui.c(0xFF11264A), rx, ry + frH, Ui.c(0xFF081329)));
                g.fill(card);
                // The image source may be absent, or may return null while loading; the callback
                // repaints only the cell captured above.
                BufferedImage lg = Images.shared == null ? null :
                        Images.shared.get(e.logo, 240, 240, () -> repaintCell(cell));
                float in = Ui.dp(14); // live logo insets
                if (lg != null) Ui.fit(g, lg, rx + in, ry + in, artW - in * 2, frH - in * 2);
                else {
                    float ic = Math.min(artW, frH) * .36f;
                    // Without a logo, a translucent TV icon sized at 36% of the shorter card side
                    // is centred instead.
                    Vec.paint(g, "ic_tv", rx + (artW - ic) / 2, ry + (frH - ic) / 2, ic, 0x55FFFFFF);
                }
                // country/category badge, bottom-left over the art
                String badge = ChannelGroups.badge(e);
                // An empty badge string means no badge is drawn.
                if (!badge.isEmpty()) {
                    Font bf = Ui.font(9.5f, Ui.BLACK, .04f);
                    float bw = Ui.width(bf, badge) + Ui.dp(10), bh = Ui.lineHeight(bf) + Ui.dp(2);
                    float bx = rx + Ui.dp(6), by = ry + frH - bh - Ui.dp(6);
                    g.setColor(Ui.c(0xCC0A1A33));
                    g.fill(new RoundRectangle2D.Float(bx, by, bw, bh, Ui.dp(6), Ui.dp(6)));
                    g.setFont(bf); g.setColor(Ui.c(0xFF8FE8FF));
                    Ui.text(g, badge, bx + Ui.dp(5), by + Ui.dp(1) + Ui.ascent(bf));
                }
                if (fav)
                    Vec.paint(g, "ic_star_fill", rx + artW - Ui.dp(24), ry + Ui.dp(8), Ui.dp(16), Neon.AMBER);
                // The focused frame uses the section colour lightened towards white; unfocused
                // cards get a thin, dim outline instead.
                if (focused) Neon.frame(g, rx, ry, artW, frH, r, Neon.mix(ring, Ui.WHITE, .3f), Ui.dpf(2.2f), Ui.dpf(8), .7f);
                else {
                    g.setStroke(new BasicStroke(Ui.dpf(1f)));
                    g.setColor(Ui.c(0x552C4A73));
                    g.draw(new RoundRectangle2D.Float(rx + .5f, ry + .5f, artW - 1, frH - 1, r * 2, r * 2));
                }
                // title centered below the card
                Font nf = Ui.font(13, Ui.BOLD, 0);
                g.setFont(nf); g.setColor(Ui.c(focused ? Ui.WHITE : 0xFFDBE4F0));
                // merged variants show the display name
                String shown = e.variants != null && e.variants.size() > 1
                        ? ChannelMatcher.displayName(e.name) : e.name;
                float ny = ry + frH + Ui.dp(6);
                // The title wraps to at most two lines, each centred under the card.
                for (String ln : Ui.wrap(shown, nf, Math.round(artW), 2)) {
                    Ui.text(g, ln, rx + (artW - Ui.width(nf, ln)) / 2, ny + Ui.ascent(nf));
                    ny += Ui.lineHeight(nf);
                }
                g.dispose();
                return;
            }

            // poster cell (2:3)
            float posterH = Math.round(artW * (3f / 2f));
            RoundRectangle2D card = new RoundRectangle2D.Float(rx, ry, artW, posterH, r * 2, r * 2);
            if (focused) Neon.haze(g, rx, ry, artW, posterH, r, ring, Ui.dp(14), .55f);
            g.setPaint(new GradientPaint(rx, ry, Ui.c(Neon.mix(ring, 0xFF0A1224, .8f)), rx, ry + posterH, Ui.c(0xFF060B18)));
            g.fill(card);
            BufferedImage art = Images.shared == null ? null :
                    Images.shared.get(e.logo, 360, 540, () -> repaintCell(cell));
            if (art != null) Ui.imageIn(g, art, card, true);
            else {
                // Without artwork, a film or series icon at 30% of the width and the title, up to
                // three lines, fill the poster.
                float ic = artW * .30f;
                Vec.paint(g, "movie".equals(e.kind) ? "ic_film" : "ic_series",
                        rx + (artW - ic) / 2, ry + posterH * .3f, ic, 0x55FFFFFF);
                // no artwork: icon plus the title inside the poster
                Font tf = Ui.font(13, Ui.BOLD, 0);
                g.setFont(tf); g.setColor(Ui.c(0xAAFFFFFF));
                float ny = ry + posterH * .3f + ic + Ui.dp(14);
                for (String ln : Ui.wrap(e.name, tf, Math.round(artW - Ui.dp(20)), 3)) {
                    Ui.text(g, ln, rx + (artW - Ui.width(tf, ln)) / 2, ny + Ui.ascent(tf));
                    ny += Ui.lineHeight(tf);
                }
            }
            // overlays clipped to the poster
            Shape prev = g.getClip();
            // The clip keeps the rating, badge and progress bar inside the rounded corners; the
            // previous clip is restored afterwards.
            g.clip(card);
            // rating pill top-left: star + value
            String rate = ratingText(e.rating);
            if (!rate.isEmpty()) {
                Font rt = Ui.font(11.5f, Ui.BLACK, 0);
                float rw = Ui.width(rt, rate) + Ui.dp(26), rh = Ui.lineHeight(rt) + Ui.dp(4);
                float bx = rx + Ui.dp(7), by = ry + Ui.dp(7);
                g.setColor(Ui.c(0xD9060B18));
                g.fill(new RoundRectangle2D.Float(bx, by, rw, rh, Ui.dp(8), Ui.dp(8)));
                Vec.paint(g, "ic_star_fill", bx + Ui.dp(5), by + (rh - Ui.dp(13)) / 2, Ui.dp(13), Neon.AMBER);
                g.setFont(rt); g.setColor(Color.WHITE);
                Ui.text(g, rate, bx + Ui.dp(21), by + Ui.dp(2) + Ui.ascent(rt));
            }
            // watched badge, otherwise the resume progress bar
            long pos = app.store.resumePosition(e, app.ownerId());
            boolean watched = app.store.watched(e, app.ownerId());
            // A watched entry shows its badge and never the progress bar.
            if (watched) {
                Font vt = Ui.font(10, Ui.BLACK, .08f);
                float tw = Ui.width(vt, Tr.t("VISTO")) + Ui.dp(12), th = Ui.lineHeight(vt) + Ui.dp(3);
                float bx = rx + Ui.dp(7), by = ry + posterH - th - Ui.dp(8);
                g.setColor(Ui.c(0xE62FE39A));
                g.fill(new RoundRectangle2D.Float(bx, by, tw, th, Ui.dp(6), Ui.dp(6)));
                g.setFont(vt); g.setColor(Ui.c(0xFF05281A));
                Ui.text(g, Tr.t("VISTO"), bx + Ui.dp(6), by + Ui.dp(2) + Ui.ascent(vt));
            } else if (pos > 0) {
                // A minimum of 3% keeps a just-started item visible as a sliver.
                int pct = Math.max(3, app.store.percent(e, app.ownerId()));
                float ph = Ui.dp(5);
                g.setColor(Ui.c(0x99000000));
                g.fill(new Rectangle2D.Float(rx, ry + posterH - ph, artW, ph));
                g.setColor(Ui.c(Neon.RED)); // progress bar
                g.fill(new Rectangle2D.Float(rx, ry + posterH - ph, artW * pct / 100f, ph));
            }
            g.setClip(prev);

            // The star appears for favourites, or on any focused or hovered poster so it can be
            // clicked.
            if (fav || focused) { // star toggle (hover reveals it)
                Rectangle st = new Rectangle(Math.round(rx + artW - Ui.dp(40)), Math.round(ry + Ui.dp(6)), Ui.dp(34), Ui.dp(34));
                g.setColor(Ui.c(0xD9060B18));
                g.fill(new Ellipse2D.Float(st.x, st.y, st.width, st.height));
                Vec.paint(g, fav ? "ic_star_fill" : "ic_star_line", st.x + Ui.dp(7), st.y + Ui.dp(7), Ui.dp(20),
                        fav ? Neon.AMBER : 0xFFE6EDF7);
            }
            if (focused) Neon.frame(g, rx, ry, artW, posterH, r, Neon.mix(ring, Ui.WHITE, .3f), Ui.dpf(2.4f), Ui.dpf(9), .8f);
            else {
                g.setStroke(new BasicStroke(Ui.dpf(1f)));
                g.setColor(Ui.c(0x442C4A73));
                g.draw(new RoundRectangle2D.Float(rx + .5f, ry + .5f, artW - 1, posterH - 1, r * 2, r * 2));
            }
            // poster title, up to two lines
            Font nf = Ui.font(13.5f, Ui.BOLD, 0);
            g.setFont(nf); g.setColor(Ui.c(focused ? Ui.WHITE : 0xFFDBE4F0));
            // metadata only fits under a one-line title
            float ny = ry + posterH + Ui.dp(7);
            // The title wraps to at most two lines; the list size decides whether the metadata
            // line fits below.
            java.util.List<String> nl = Ui.wrap(e.name, nf, Math.round(artW), 2);
            for (String ln : nl) { Ui.text(g, ln, rx, ny + Ui.ascent(nf)); ny += Ui.lineHeight(nf); }

            String meta = metaText(e, pos, watched);
            // Metadata is drawn only under a one-line title and is shortened with an ellipsis to
            // the poster width.
            if (!meta.isEmpty() && nl.size() < 2) {
                Font mf = Ui.font(11.5f, false);
                g.setFont(mf); g.setColor(Ui.c(0xFF7F93B0));
                Ui.text(g, Ui.ellipsize(meta, mf, Math.round(artW)), rx, ny + Ui.ascent(mf));
            }
            g.dispose();
        }
    }

    /** Rating with one decimal; values above 10 are divided by 10. */
    static String ratingText(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        try {
            double v = Double.parseDouble(raw.replace(',', '.'));
            if (v <= 0) return "";
            if (v > 10) v /= 10.0;
            return String.format(java.util.Locale.ROOT, "%.1f", v);
        } catch (Exception ex) { return ""; }
    }

    /**
     * Joins up to three parts. Year: the first four digits, when the text starts with four digits,
     * so "2019-05-01" gives 2019. Kind: "Serie" for shows, otherwise whole minutes, so 5400
     * seconds gives 90. Resume: the position divided by 60000, so 125000 gives 2, shown only when
     * not watched.
     */
    private static String metaText(Catalog.Entry e, long resumePos, boolean watched) {
        List<String> parts = new ArrayList<>();
        if (e.year != null && e.year.matches("\\d{4}.*")) parts.add(e.year.substring(0, 4));
        if (e.show) parts.add(Tr.t("Serie"));
        else if (e.durationSecs > 0) parts.add((e.durationSecs / 60) + Tr.t(" min"));
        if (!watched && resumePos > 0) parts.add(Tr.t("Continuar · ") + (resumePos / 60000) + Tr.t(" min"));
        return String.join("  ·  ", parts);
    }
}
