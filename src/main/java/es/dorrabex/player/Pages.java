/*
 * Builds the shared screen chrome for the player. Factory helpers return padded text and layout
 * params. Header lays out a logo, a centered Title and a right-hand cluster with an optional
 * network badge, a clock, and back and close buttons. Three abstract Screen bases stack that
 * Header above a body: Page and ProfilePage put the body in a vertical scroll pane, while
 * CatalogPage adds it without one. Subclasses fill the body, and Page.rebuild clears it, runs
 * build again and then restores the scroll offset. Spinner animates through a Swing Timer that
 * runs only while the component is attached to a displayable hierarchy.
 */
package es.dorrabex.player;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

final class Pages {
    private Pages() {}

    /**
     * Uses the same padding as bold, so plain and bold rows stacked in one column line up.
     */
    static Txt text(String s, float sp, int color) {
        return new Txt(s, sp, color).pad(0, 6, 0, 6);
    }

    static Txt bold(String s, float sp, int color) {
        return new Txt(s, sp, color, true).pad(0, 6, 0, 6);
    }

    /**
     * Matches the parent width and wraps the height; formRow differs only in using margins of 7
     * instead of 6.
     */
    static LP full() {
        return LP.of(LP.MATCH, LP.WRAP).margins(0, 6, 0, 6);
    }

    static LP formRow() {
        return LP.of(LP.MATCH, LP.WRAP).margins(0, 7, 0, 7);
    }

    static LP weight(float w) {
        return LP.dp(0, w, 1).margins(4, 7, 4, 7);
    }

    /**
     * Matches the parent width with a fixed height of 44 dp, rather than wrapping the content
     * height.
     */
    static LP compactFull() {
        return LP.dp(LP.MATCH, 44).margins(0, 3, 0, 3);
    }

    /**
     * Has no preferred size, so its layout params decide the size. The fill keeps one RGB value
     * while alpha rises from 0x00 at the top edge to 0x33 at the bottom.
     */
    static JComponent divider() {
        return new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setPaint(new GradientPaint(0, 0, new Color(0x001FB6FF, true), 0, getHeight(),
                        new Color(0x331FB6FF, true)));
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
        };
    }

    /**
     * Upper-cases with Locale.ROOT so the result does not depend on the default locale. The label
     * is added to the container and also returned, so callers can adjust it further.
     */
    static Txt sectionTitle(Lin container, String title) {
        Txt t = Txt.of(title.toUpperCase(Locale.ROOT), 12.5f, 0xFF7FDCFF, true)
                .letterSpacing(0.12f).pad(4, 18, 0, 4);
        container.add(t, LP.of(LP.MATCH, LP.WRAP));
        return t;
    }

    /**
     * Both setters normalize null to an empty string and repaint only when the value really
     * changes. Text is stored upper-cased, but status is stored as given and is upper-cased only
     * when painted.
     */
    static final class Title extends JComponent {
        private String text;
        private String status = "";
        private final int color;
        private final float sp;

        Title(String text, int color, float sp) {
            this.text = text == null ? "" : text.toUpperCase(Locale.ROOT);
            this.color = color;
            this.sp = sp;
            setOpaque(false);
        }

        void text(String value) {
            String next = value == null ? "" : value.toUpperCase(Locale.ROOT);
            if (!next.equals(text)) { text = next; repaint(); }
        }

        void status(String value) {
            String next = value == null ? "" : value;
            if (!next.equals(status)) { status = next; repaint(); }
        }

        String status() { return status; }

        /**
         * The preferred width is measured at the full size sp plus 20 dp of slack. Painting may
         * still shrink the font through Neon.fit to width minus 8 dp, so a narrower slot stays
         * usable.
         */
        @Override public Dimension getPreferredSize() {
            int width = Ui.width(Ui.font(sp, Ui.BLACK, 0.03f), text) + Ui.dp(20);
            return new Dimension(width, Ui.dp(58));
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = Ui.smooth(g);
            int width = getWidth();
            int height = getHeight();
            Font font = Neon.fit(text, Font.BOLD | Font.ITALIC, 0.03f, 14f, sp, width - Ui.dp(8));
            Font small = Ui.font(12, Ui.BOLD, 0.1f);
            boolean hasStatus = !status.isEmpty();
            // The block is the title line, a 9 dp gap that holds the underline, and, when a status
            // exists, one more small line plus 2 dp. The block is centered and then offset by the
            // ascent to reach the baseline: height 58, block 40 and ascent 20 give y = 9 + 20 =
            // 29.
            int block = Ui.lineHeight(font)
                    + Ui.dp(9)
                    + (hasStatus ? Ui.lineHeight(small) + Ui.dp(2) : 0);
            float y = ((float) height - block) / 2f + Ui.ascent(font);
            g2.setFont(font);
            Neon.shadowText(g2, text, (width - Ui.width(font, text)) / 2f, y, Neon.TEXT, Ui.dpf(1.5f));
            // The underline is centered and capped at 110 dp or 40% of the width, whichever is
            // smaller; a width of 200 gives a length of 80.
            Neon.underline(g2, width / 2f, y + Ui.descentOf(font) + Ui.dp(2),
                    Math.min(Ui.dp(110), width * 0.4f), Ui.dpf(3), color);
            if (hasStatus) {
                Neon.centered(g2, Ui.ellipsize(status.toUpperCase(Locale.ROOT), small,
                                width - Ui.dp(8)), small, 0, width,
                        y + Ui.descentOf(font) + Ui.dp(9) + Ui.ascent(small),
                        0xFF8FDCFF);
            }
            g2.dispose();
        }
    }

    /**
     * The logo wrapper, the title and the right cluster each get zero width with weight 1, so they
     * split the row width equally.
     */
    static final class Header extends Lin {
        final Title title;
        final Lin extras = Lin.h().gravity(LP.CENTER_V);

        Header(MainWindow window, String text, int accent, boolean network) {
            super(false);
            gravity(LP.CENTER_V);
            pad(18, 10, 18, 6);
            title = new Title(text, accent, 22f);
            Lin logoWrap = Lin.h().gravity(LP.CENTER_V);
            logoWrap.add(new Neon.Logo(30, false, window::home), LP.of(LP.WRAP, LP.WRAP));
            add(logoWrap, LP.of(0, LP.WRAP, 1));
            add(title, LP.of(0, LP.MATCH, 1));
            Lin right = Lin.h().gravity(LP.END | LP.CENTER_V);
            right.add(extras, LP.of(LP.WRAP, LP.WRAP));
            // Only CatalogPage passes true here, so only catalog screens show the connection
            // badge.
            if (network) {
                ConnectionBadge netBadge = new ConnectionBadge(window.monitor, true, window::openNetworkStatus);
                right.add(netBadge, LP.dp(LP.WRAP, 32).margins(8, 0, 4, 0));
            }
            right.add(new Neon.Clock(0.8f), LP.of(LP.WRAP, LP.WRAP).margins(10, 0, 10, 0));
            Neon.IconButton back = Neon.back(window::back);
            back.putClientProperty("rv.skipNav", false);
            right.add(back, LP.dp(50, 50).margins(0, 0, 4, 0));
            right.add(Neon.close(window::confirmExit), LP.dp(50, 50));
            add(right, LP.of(0, LP.WRAP, 1));
        }

        /**
         * Keeps the header at least 70 dp tall, even when every child is shorter.
         */
        @Override public int heightForWidth(int width) {
            return Math.max(Ui.dp(70), super.heightForWidth(width));
        }

        /**
         * This relies on the constructor's child order, with index 1 as the title and index 2 as
         * the right cluster. It must run at most once per header, because after it runs index 1
         * holds the tabs.
         */
        void sectionTabs(MainWindow window, String active) {
            Lin tabs = Lin.h().gravity(LP.CENTER_V);
            String[][] options = {
                    {"live", "TV"},
                    {"movie", Tr.t("PELÍCULAS")},
                    {"series", Tr.t("SERIES")}
            };
            int[] colors = {Neon.TV, Neon.MOVIES, Neon.SERIES};
            for (int i = 0; i < options.length; i++) {
                String type = options[i][0];
                // The tab type is a fresh local on each pass, so each lambda keeps its own value.
                // Clicking the tab that is already active does nothing.
                tabs.add(new SectionTab(options[i][1], colors[i], type.equals(active),
                                () -> { if (!type.equals(active)) window.openCatalog(type, true); }),
                        LP.dp(0, 40, 1).margins(3, 0, 3, 0));
            }
            Component oldTitle = getComponent(1);
            Component oldRight = getComponent(2);
            removeAll();
            // The logo replaces the old wrapper and is added directly. The 0.8 : 1.35 : 1 weights
            // give the tabs the widest share.
            add(new Neon.Logo(30, false, window::home), LP.of(0, LP.WRAP, 0.8f));
            add(tabs, LP.of(0, LP.WRAP, 1.35f).margins(10, 0, 10, 0));
            add(oldTitle, LP.of(0, LP.MATCH, 1));
            add(oldRight, LP.of(LP.WRAP, LP.WRAP));
        }
    }

    /**
     * Pill-shaped tab. The hot state from Tap takes priority over active for the outline color and
     * stroke width, while active takes priority for the fill.
     */
    static final class SectionTab extends Tap {
        private final String label;
        private final int color;
        private final boolean active;

        SectionTab(String label, int color, boolean active, Runnable action) {
            this.label = label;
            this.color = color;
            this.active = active;
            onClick(action);
            grow(1.05f);
            describe((active ? Tr.t("Sección actual: ") : Tr.t("Ir a "))
                    + label.toLowerCase(Locale.ROOT));
        }

        @Override public Dimension getPreferredSize() {
            return new Dimension(Ui.dp(96), Ui.dp(40));
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = Ui.smooth(g);
            float inset = Ui.dpf(3);
            float w = getWidth() - inset * 2;
            float h = getHeight() - inset * 2;
            boolean hot = hot();
            RoundRectangle2D.Float pill = new RoundRectangle2D.Float(
                    inset, inset, w, h, h, h);
            // Keeps the tab's RGB and replaces its alpha with 0x55, so 0xFF7FDCFF becomes
            // 0x557FDCFF.
            g2.setColor(active ? Ui.c((color & 0x00FFFFFF) | 0x55000000)
                    : hot ? Ui.c(0x22FFFFFF) : Ui.c(0x14000000));
            g2.fill(pill);
            g2.setStroke(new BasicStroke(Ui.dpf(hot ? 2.6f : active ? 2f : 1.2f)));
            g2.setColor(hot ? Ui.c(Ui.TEAL) : active ? Ui.c(color) : Ui.c(0x6680A0C0));
            g2.draw(pill);
            // The font is fitted between 9 and 14.5 into the pill width minus 14 dp. The active
            // tab is italic and the others are bold.
            Font font = Neon.fit(label, active ? Font.ITALIC : Font.BOLD, 0.06f,
                    9f, 14.5f, Math.round(w - Ui.dp(14)));
            Neon.centered(g2, label, font, inset, w,
                    inset + (h - Ui.lineHeight(font)) / 2f + Ui.ascent(font),
                    active || hot ? Ui.WHITE : 0xFFB8CCE4);
            g2.dispose();
        }
    }

    /**
     * Settings-style page with a dim background, the SETTINGS accent and no network badge. The
     * body is the scrollable area that subclasses fill in build.
     */
    abstract static class Page extends Screen {
        final Lin body;
        final JScrollPane scroll;
        final Lin root;
        final Header header;
        private final String title;

        Page(MainWindow window, String title) {
            super(window);
            this.title = title;
            body = Lin.v().pad(26, 6, 26, 26);
            root = Lin.v();
            root.bg((g, w, h) -> Neon.background(g, w, h, Neon.DIM));
            header = new Header(window, title, Neon.SETTINGS, false);
            root.add(header, LP.of(LP.MATCH, LP.WRAP));
            scroll = Scroll.vertical(body, true);
            root.add(scroll, LP.of(LP.MATCH, 0, 1));
            setRoot(root);
        }

        @Override String title() { return title; }

        @Override Component initialFocus() {
            return firstIn(body);
        }

        /**
         * Searches depth-first in component order and skips hidden children together with their
         * whole subtree. A Field yields its input directly, and null is returned when nothing
         * focusable is found.
         */
        static Component firstIn(Container c) {
            for (Component kid : c.getComponents()) {
                if (!kid.isVisible()) continue;
                if (FocusNav.focusable(kid)) return kid;
                if (kid instanceof Field) return ((Field) kid).input;
                if (kid instanceof Container) {
                    Component inner = firstIn((Container) kid);
                    if (inner != null) return inner;
                }
            }
            return null;
        }

        abstract void build();

        /**
         * The scroll value is read before the body is cleared. It is restored only after queued
         * work runs, so revalidation can first lay out the new content; setting it right away
         * could be clamped to the old, emptied extent.
         */
        void rebuild() {
            int keep = scroll.getVerticalScrollBar().getValue();
            body.removeAll();
            build();
            body.revalidate();
            body.repaint();
            // El scroll conserva su posición: redibujar una página no te devuelve al principio.
            SwingUtilities.invokeLater(
                    () -> scroll.getVerticalScrollBar().setValue(keep));
        }
    }

    /**
     * Same structure as Page, but the body centers its children horizontally. It also uses the
     * studio background and the RED accent.
     */
    abstract static class ProfilePage extends Screen {
        final Lin root = Lin.v();
        final Lin body = Lin.v().gravity(LP.CENTER_H).pad(24, 6, 24, 24);
        final JScrollPane scroll;
        final Header header;
        final String title;

        ProfilePage(MainWindow window, String title) {
            super(window);
            this.title = title;
            root.bg((g, w, h) -> Neon.background(g, w, h, Neon.STUDIO));
            header = new Header(window, title, Neon.RED, false);
            root.add(header, LP.of(LP.MATCH, LP.WRAP));
            scroll = Scroll.vertical(body, true);
            root.add(scroll, LP.of(LP.MATCH, 0, 1));
            setRoot(root);
        }

        @Override String title() { return title; }

        @Override Component initialFocus() { return Page.firstIn(body); }

        /** Panel del formulario con oscurecimiento local. */
        Lin formPanel(float maxWidth) {
            Lin panel = Lin.v().pad(26, 20, 26, 22);
            // The haze is inset 10 dp on every side and painted before the panel, so the panel
            // frame draws over it. maxWidth caps the panel width while it stays centered in the
            // body.
            panel.bg((g, w, h) -> {
                Neon.haze(g, Ui.dp(10), Ui.dp(10), w - Ui.dp(20), h - Ui.dp(20),
                        Ui.dp(16), 0xFF000000, Ui.dp(14), 0.70f);
                Neon.panel(g, 0, 0, w, h, Ui.dpf(16), false, Neon.SETTINGS);
            });
            body.add(panel, LP.of(LP.MATCH, LP.WRAP).maxWidth(maxWidth).gravity(LP.CENTER_H));
            return panel;
        }
    }

    /**
     * The body is added straight into root without a scroll pane, and it takes the space left
     * under the header. The accent comes from the title text.
     */
    abstract static class CatalogPage extends Screen {
        final Lin root;
        final Lin body;
        final Header header;
        final String title;

        CatalogPage(MainWindow window, String title, boolean showCast) {
            super(window);
            this.title = title;
            root = Lin.v();
            body = Lin.v().pad(14, 0, 14, 8);
            root.bg((g, w, h) -> Neon.background(g, w, h, Neon.DIM));
            header = new Header(window, title, accentFor(title), true);
            root.add(header, LP.of(LP.MATCH, LP.WRAP));
            root.add(body, LP.of(LP.MATCH, 0, 1));
            setRoot(root);
        }

        @Override String title() { return title; }

        /**
         * Forwards the status to the Title, which repaints only when the text changes.
         */
        void setStatus(String status) { header.title.status(status); }

        /**
         * Checks run in order and the first match wins, so "Películas favoritas" gets MOVIES
         * because the "pel" test comes before "favorit". A null title falls through to SETTINGS.
         */
        static int accentFor(String title) {
            String lower = title == null ? "" : title.toLowerCase(Locale.ROOT);
            if (lower.startsWith("canal") || lower.contains("directo")) return Neon.TV;
            if (lower.startsWith("pel")) return Neon.MOVIES;
            if (lower.startsWith("serie")) return Neon.SERIES;
            if (lower.contains("favorit")) return Neon.FAV;
            return Neon.SETTINGS;
        }
    }

    /**
     * Every 30 ms the Timer adds 9 degrees on the event thread, so angle completes a cycle in 40
     * ticks, or 1.2 s. The arcs start at -angle*2, which makes them turn twice per cycle.
     */
    static final class Spinner extends JComponent {
        private int angle;
        private final Timer timer = new Timer(30, e -> {
            angle = (angle + 9) % 360;
            repaint();
        });

        Spinner() { setOpaque(false); }

        /**
         * The timer starts on attach and stops on detach, so a removed spinner stops repainting.
         * Re-adding it resumes from the stored angle.
         */
        @Override public void addNotify() {
            super.addNotify();
            timer.start();
        }

        @Override public void removeNotify() {
            timer.stop();
            super.removeNotify();
        }

        @Override public Dimension getPreferredSize() {
            return new Dimension(Ui.dp(56), Ui.dp(56));
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = Ui.smooth(g);
            // The ring is 10 dp smaller than the shorter side and centered in both directions.
            int size = Math.min(getWidth(), getHeight()) - Ui.dp(10);
            int x = (getWidth() - size) / 2;
            int y = (getHeight() - size) / 2;
            g2.setStroke(new BasicStroke(Ui.dpf(4.5f), BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_ROUND));
            g2.setColor(Ui.c(0x3319C8FF));
            g2.drawOval(x, y, size, size);
            // The extent swings between 10 and 170 degrees and repeats every 90 degrees of angle,
            // which is 10 ticks or 0.3 s. At angle 45, sin(90°) = 1 gives 170; at angle 135,
            // sin(270°) = -1 gives 10.
            int extent = 90 + (int) (80 * Math.sin(Math.toRadians(angle * 2)));
            // A wide translucent arc is drawn first as a glow, and a narrower opaque arc is drawn
            // over it on the same path.
            g2.setColor(Ui.c(0x6619C8FF));
            g2.setStroke(new BasicStroke(Ui.dpf(9f), BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_ROUND));
            g2.drawArc(x, y, size, size, -angle * 2, extent);
            g2.setColor(Ui.c(0xFF5FE0FF));
            g2.setStroke(new BasicStroke(Ui.dpf(4.5f), BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_ROUND));
            g2.drawArc(x, y, size, size, -angle * 2, extent);
            g2.dispose();
        }
    }
}
