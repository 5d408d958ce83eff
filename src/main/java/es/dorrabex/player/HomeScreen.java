/*
 * Builds the home screen: a vertically scrolling page that stacks a hero section, a column of
 * content rows and a credit strip, with a floating "more below" hint layered over the scroll. The
 * hero's height follows the viewport height, so the logo, the three catalog cards and the bottom
 * buttons fill the first view and the rows wait below. Every time the screen is shown, populate
 * rebuilds the rows: continue-watching and favorites at once, and recent channels and the latest
 * movies and series through Async. setRow inserts, replaces or removes each row by key, following
 * a fixed order, and leaves alone any row that holds focus. The static focusKey records the
 * "rv.key" tag of the last focused button or card; findKey walks the component tree to restore
 * that focus. Background callbacks compare app.session with the session they started from, so
 * results from an older session are dropped.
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
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Row state lives in instance fields, but focusKey is static, so a newly built HomeScreen still
 * sees the tag recorded by an earlier one.
 */
final class HomeScreen extends Screen {

    /**
     * page stacks hero, rows and the credit strip from top to bottom; rows carries its own padding
     * and gradient background.
     */
    private final Lin page = Lin.v(), rows = Lin.v().pad(26, 0, 26, 30);
    private final JScrollPane scroll;
    private final Hero hero;
    /**
     * Maps a row key to the shell component currently in rows, in insertion order; updateMore
     * reads both its emptiness and its keys.
     */
    private final Map<String, Component> rowViews = new LinkedHashMap<>();
    /**
     * Fixes the relative vertical order of rows. A row that is not yet present goes just after the
     * last present row that comes before it in this list.
     */
    private final List<String> order = Arrays.asList("continue_movie", "continue_series",
            "recent", "fav_live", "fav_movie", "fav_series", "new_movie", "new_series");
    /**
     * Every component passed through keyed, in construction order; initialFocus falls back to its
     * first element.
     */
    private final List<Tap> mainViews = new ArrayList<>();
    /** Etiqueta de la última vista enfocada en Inicio; con ella se recoloca el foco al volver. */
    private static String focusKey;

    HomeScreen(MainWindow app) {
        super(app);
        Layers layers = new Layers();
        layers.bg((g, w, h) -> Neon.background(g, w, h, Neon.STUDIO));

        hero = new Hero();
        page.add(hero, LP.of(LP.MATCH, LP.WRAP));

        rows.bg((g, w, h) -> {
            // A gradient whose start and end points are equal makes LinearGradientPaint throw, so
            // a zero or negative height paints nothing.
            if (h <= 0) return;
            // The middle stop is 60dp expressed as a fraction of the height and is clamped to 0.99
            // because fractions must strictly increase up to 1. With h=300 and dp(60)=60 it is
            // 0.2, so the fill goes from transparent at the top to alpha 215 at 60px and 235 at
            // the bottom.
            g.setPaint(new LinearGradientPaint(0, 0, 0, h,
                    new float[]{0f, Math.min(0.99f, Ui.dp(60) / (float) Math.max(1, h)), 1f},
                    new Color[]{new Color(3, 6, 15, 0), new Color(3, 6, 15, 215), new Color(3, 6, 15, 235)}));
            g.fillRect(0, 0, w, h);
        });
        page.add(rows, LP.of(LP.MATCH, LP.WRAP));
        Neon.Credit credit = new Neon.Credit();
        Lin strip = Lin.v();
        // Same colour and alpha as the bottom of the rows gradient, so the credit strip continues
        // that background without a seam.
        strip.bg((g, w, h) -> { g.setColor(new Color(3, 6, 15, 235)); g.fillRect(0, 0, w, h); });
        strip.add(credit, LP.dp(LP.MATCH, 30).margins(0, 4, 0, 8));
        page.add(strip, LP.of(LP.MATCH, LP.WRAP));
        scroll = Scroll.vertical(page, true);
        // One wheel or arrow step scrolls 64dp.
        scroll.getVerticalScrollBar().setUnitIncrement(Ui.dp(64));
        layers.add(scroll, Layers.fill());
        // Aviso "más abajo", flotando sobre el scroll.
        more = new MoreHint();
        more.setVisible(false);
        layers.add(more, LP.dp(196, 52).gravity(LP.END | LP.BOTTOM)
                .margins(0, 0, 22, 16));
        // Any scroll or viewport change re-evaluates whether the hint shows and what it says.
        scroll.getViewport().addChangeListener(e -> updateMore());
        // Hero.heightForWidth depends on the viewport height, so a resize has to revalidate hero
        // and page; otherwise the hero would keep its old height.
        scroll.getViewport().addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override public void componentResized(java.awt.event.ComponentEvent e) {
                hero.revalidate();
                page.revalidate();
            }
        });
        setRoot(layers);
    }

    @Override String title() { return Tr.t("Inicio"); }

    /**
     * Rows are rebuilt first, then the user panel and the continue/recordings shortcuts.
     */
    @Override void shown() {
        populate();
        hero.refreshUser();
    }

    /**
     * Order of preference: the component tagged with the remembered focusKey if it still exists,
     * then the TV card "s:0", then the first keyed view, else null. A remembered card whose row
     * was removed is simply not found.
     */
    @Override Component initialFocus() {
        if (focusKey != null) {
            Component c = findKey(this, focusKey);
            if (c != null) return c;
        }
        Component first = findKey(this, "s:0");   // la primera tarjeta: TV
        return first != null ? first : (mainViews.isEmpty() ? null : mainViews.get(0));
    }

    /** Busca el componente que lleva esa etiqueta "rv.key". */
    private static Component findKey(Container root, String key) {
        for (Component c : root.getComponents()) {
            if (c instanceof JComponent jc && key.equals(jc.getClientProperty("rv.key"))) return c;
            if (c instanceof Container inner) {
                Component found = findKey(inner, key);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Pone la etiqueta al botón, apunta el foco cuando lo recibe y lo añade a la lista principal. */
    private <T extends Tap> T keyed(T button, String key) {
        button.putClientProperty("rv.key", key);
        button.onFocus(f -> { if (f) focusKey = key; });
        mainViews.add(button);
        return button;
    }

    /** Aviso "más abajo": vive en la capa, encima del scroll. */
    private MoreHint more;

    private void updateMore() {
        if (more == null) return;
        // The hint shows only when at least one row exists and the view is less than 40dp from the
        // top.
        boolean show = !rowViews.isEmpty() && scroll.getViewport().getViewPosition().y < Ui.dp(40);
        if (show) {
            // "a medias" is pushed to the front, then only the first two parts are shown. With
            // continue, recent and new rows all present, the list is ["a medias", "canales
            // vistos", "pelis y series nuevas"] and the text becomes "a medias · canales vistos".
            // When only favorite rows exist, the list is empty and it falls back to "favoritos".
            List<String> parts = new ArrayList<>();
            if (rowViews.containsKey("recent")) parts.add(Tr.t("canales vistos"));
            if (rowViews.containsKey("new_movie") || rowViews.containsKey("new_series")) {
                parts.add(Tr.t("pelis y series nuevas"));
            }
            if (rowViews.containsKey("continue_movie") || rowViews.containsKey("continue_series")) {
                parts.add(0, Tr.t("a medias"));
            }
            if (parts.isEmpty()) parts.add(Tr.t("favoritos"));
            more.sub(String.join(" · ", parts.subList(0, Math.min(2, parts.size()))));
        }
        // Only a real change toggles visibility. The parent is repainted because the hint floats
        // over the scroll, and the layer must redraw the area it leaves behind.
        if (more.isVisible() != show) {
            more.setVisible(show);
            more.getParent().repaint();
        }
    }

    /** Baja hasta las filas y pone el foco en la primera tarjeta. */
    private void scrollToRows() {
        // Converts the rows' top edge to page coordinates and lifts it by 8dp, then clamps it
        // between 0 and the largest scroll offset. Example with dp=1: rows at y=700, page 1500
        // tall, viewport 800 gives max=700 and an offset of 692. A page shorter than the viewport
        // makes max negative, and the result is 0.
        int y = SwingUtilities.convertRectangle(rows.getParent(), rows.getBounds(), page).y - Ui.dp(8);
        int max = page.getHeight() - scroll.getViewport().getHeight();
        scroll.getViewport().setViewPosition(new Point(0, Math.max(0, Math.min(y, max))));
        // Focus goes to the first focusable, showing Tap inside the rows; nothing is focused when
        // there are no rows.
        Component first = rows.getComponentCount() == 0 ? null : firstTap(rows);
        if (first != null) first.requestFocusInWindow();
    }

    /**
     * Depth-first, like findKey; a Tap is checked before its children are searched.
     */
    private static Component firstTap(Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof Tap && k.isFocusable() && k.isShowing()) return k;
            if (k instanceof Container inner) {
                Component f = firstTap(inner);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Botoncito "más abajo": un chevron que flota y un rótulo con lo que hay esperándote.
     *  Desaparece en cuanto bajas un poco. */
    private final class MoreHint extends Tap {
        private String sub = "";
        /**
         * Grows by 0.12 every 40ms tick, so one full bob of the chevron (2π/0.12 ≈ 52 ticks) takes
         * about 2.1 seconds.
         */
        private float phase;
        private final Timer bounce = new Timer(40, e -> {
            phase += 0.12f;
            // The timer keeps ticking while the hint is hidden, but it repaints only when the hint
            // is showing.
            if (isShowing()) repaint();
        });
        MoreHint() {
            setFocusable(false);
            onClick(HomeScreen.this::scrollToRows);
            describe(Tr.t("Ver más abajo"));
            // Started here, and again whenever the hint becomes displayable; it stops once the
            // hint is no longer displayable, so a detached hint stops firing.
            bounce.start();
            addHierarchyListener(e -> {
                if (isDisplayable()) { if (!bounce.isRunning()) bounce.start(); }
                else bounce.stop();
            });
        }
        /**
         * updateMore runs on every viewport change, so a repaint happens only when the text
         * actually differs.
         */
        void sub(String s) { if (!s.equals(sub)) { sub = s; repaint(); } }

        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = Ui.smooth(g0);
            int w = getWidth(), h = getHeight();
            float r = Ui.dpf(14);
            // Hovered or pressed state makes the fill more opaque (235 against 200) and the border
            // white and thicker.
            boolean hot = hot();
            g.setColor(new Color(4, 10, 24, hot ? 235 : 200));
            g.fill(Ui.round(1, 1, w - 2, h - 2, r));
            g.setColor(Ui.c(hot ? Ui.WHITE : 0xAA8FDCFF));
            g.setStroke(new BasicStroke(Ui.dpf(hot ? 2 : 1.2f)));
            g.draw(Ui.round(1, 1, w - 2, h - 2, r));
            // El chevrón flota arriba y abajo siguiendo un seno.
            float cx = Ui.dpf(24), cy = h / 2f + (float) Math.sin(phase) * Ui.dpf(3);
            float s = Ui.dpf(7);
            g.setStroke(new BasicStroke(Ui.dpf(2.6f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(Ui.c(Ui.TEAL));
            var p = new java.awt.geom.Path2D.Float();
            p.moveTo(cx - s, cy - s * 0.5f);
            p.lineTo(cx, cy + s * 0.5f);
            p.lineTo(cx + s, cy - s * 0.5f);
            g.draw(p);
            Font title = Ui.font(13, true), subf = Ui.font(10.5f, false);
            // Text starts at 44dp, after the chevron, and is cut with an ellipsis to leave a 10dp
            // right margin.
            int tx = Ui.dp(44), tw = w - tx - Ui.dp(10);
            // y0 centres the two-line block of title plus subtitle vertically in the hint.
            int lh = Ui.lineHeight(title), y0 = (h - lh - Ui.lineHeight(subf)) / 2;
            g.setFont(title);
            g.setColor(Color.WHITE);
            g.drawString(Ui.ellipsize(Tr.t("MÁS ABAJO"), title, tw), tx, y0 + Ui.ascent(title));
            g.setFont(subf);
            g.setColor(Ui.c(0xFFB8CCE4));
            g.drawString(Ui.ellipsize(sub, subf, tw), tx, y0 + lh + Ui.ascent(subf));
            g.dispose();
        }
    }

    /**
     * Vertical stack of the header, the three catalog cards and the bottom button row, inset by
     * its own padding.
     */
    private final class Hero extends Lin {
        private final UserPanel user = new UserPanel();
        private Neon.Button continueButton, recordButton;
        Hero() {
            super(true);
            Lin header = Lin.h().gravity(LP.CENTER_V);
            header.add(new Neon.Logo(46, true, null), LP.of(0, LP.WRAP, 1).margins(0, 0, 12, 0));
            // The activation chip is added only when chipFor returns one.
            ActivationScreen.Chip chip = ActivationScreen.chipFor(app);
            if (chip != null) header.add(chip, LP.of(LP.WRAP, LP.WRAP).margins(0, 0, 10, 0));
            // Buscador y últimos canales vistos, en la cabecera.
            header.add(keyed(new Neon.IconButton("ic_search", Neon.SETTINGS, false,
                    Tr.t("Buscar en todo el catálogo (Ctrl+F)"), app::openSearch), "h:search"),
                    LP.dp(46, 46).margins(0, 0, 6, 0));
            header.add(keyed(new Neon.IconButton("ic_history", Neon.SETTINGS, false,
                            Tr.t("Últimos canales vistos"), app::openRecentChannels), "h:recent"),
                    LP.dp(46, 46).margins(0, 0, 14, 0));
            header.add(Neon.divider(), LP.dp(2, 40));
            header.add(new Neon.Clock(1.0f), LP.of(LP.WRAP, LP.WRAP).margins(14, 0, 14, 0));
            header.add(Neon.divider(), LP.dp(2, 40));
            header.add(new ConnectionBadge(app.monitor, true, app::openNetworkStatus),
                    LP.dp(LP.WRAP, 32).margins(14, 0, 14, 0));
            header.add(keyed(Neon.close(app::confirmExit), "h:close"), LP.dp(54, 54));
            add(header, LP.of(LP.MATCH, LP.WRAP).margins(0, 0, 0, 4));

            Lin row = Lin.h();
            row.add(keyed(new Neon.Card(Tr.t("TV EN DIRECTO"), Tr.t("CANALES DE TODO EL MUNDO"),
                    "home_tv", Neon.TV, "card_tv_full.jpg", () -> app.openCatalog("live")), "s:0"), LP.of(0, LP.MATCH, 1));
            row.add(keyed(new Neon.Card(Tr.t("PELÍCULAS"), Tr.t("ESTRENOS, CLÁSICOS Y MÁS"),
                    "home_film", Neon.MOVIES, "card_movies_full.jpg", () -> app.openCatalog("movie")), "s:1"), LP.of(0, LP.MATCH, 1));
            row.add(keyed(new Neon.Card(Tr.t("SERIES"), Tr.t("TODAS TUS SERIES FAVORITAS"),
                    "home_series", Neon.SERIES, "card_series_full.jpg", () -> app.openCatalog("series")), "s:2"), LP.of(0, LP.MATCH, 1));
            // Zero fixed height with weight 1, so the cards take whatever height the hero has left
            // after the header and the 118dp bottom row.
            add(row, LP.of(LP.MATCH, 0, 1).margins(0, 0, 0, 2));

            Lin bottom = Lin.h().gravity(LP.CENTER_V);
            // Fila de abajo: Favoritos, el usuario con sus accesos y Ajustes, con muelles a los lados.
            Neon.Button favButton = keyed(new Neon.Button(Tr.t("FAVORITOS"), "ic_star_line", Neon.FAV,
                    app::openFavorites), "b:fav");
            favButton.textSize(17);
            favButton.iconSize(24);
            favButton.glowDp = 9;
            Neon.Button settingsButton = keyed(new Neon.Button(Tr.t("AJUSTES"), "ic_settings", Neon.SETTINGS,
                    app::settings), "b:settings");
            settingsButton.textSize(17);
            settingsButton.iconSize(24);
            settingsButton.glowDp = 9;
            // Tags the user panel and lists it in mainViews; it is placed later inside usercol.
            keyed(user, "b:user");
            continueButton = keyed(new Neon.Button(Tr.t("CONTINUAR VIENDO"), "ic_play", Neon.GREEN,
                    app::openContinue), "b:continue");
            continueButton.textSize(13.5f);
            continueButton.iconSize(20);
            continueButton.glowDp = 6;
            continueButton.radius(10);
            recordButton = keyed(new Neon.Button(Tr.t("GRABACIONES"), "ic_recording", Neon.RED,
                    () -> app.openRecordings("saved", null)), "b:rec");
            recordButton.textSize(13.5f);
            recordButton.iconSize(20);
            recordButton.glowDp = 6;
            recordButton.radius(10);
            Lin usercol = Lin.v();
            usercol.add(user, LP.dp(LP.MATCH, 60));
            Lin pair = Lin.h().gravity(LP.CENTER_V);
            pair.add(continueButton, LP.of(0, LP.MATCH, 1).margins(0, 0, 3, 0));
            pair.add(recordButton, LP.of(0, LP.MATCH, 1).margins(3, 0, 0, 0));
            usercol.add(pair, LP.dp(LP.MATCH, 56));
            // Favoritos y Ajustes van arriba de su columna, con un muelle debajo.
            Lin fcol = Lin.v();
            fcol.add(favButton, LP.dp(LP.MATCH, 76));
            fcol.add(new JComponent() {}, LP.of(LP.MATCH, 0, 1));
            Lin acol = Lin.v();
            acol.add(settingsButton, LP.dp(LP.MATCH, 76));
            acol.add(new JComponent() {}, LP.of(LP.MATCH, 0, 1));
            // Weights 16, 20, 35, 20 and 16 total 107, so the user column gets about 33% of the
            // width and each button column about 19%.
            bottom.add(new JComponent() {}, LP.of(0, LP.MATCH, 16));      // muelles a los lados
            bottom.add(fcol, LP.of(0, LP.MATCH, 20).margins(0, 0, 8, 0));
            bottom.add(usercol, LP.of(0, LP.MATCH, 35));                  // el usuario manda en el centro
            bottom.add(acol, LP.of(0, LP.MATCH, 20).margins(8, 0, 0, 0));
            bottom.add(new JComponent() {}, LP.of(0, LP.MATCH, 16));
            // The bottom row has a fixed height of 118dp.
            add(bottom, LP.dp(LP.MATCH, 118).margins(0, 0, 0, 6));
            // Margen interior del héroe.
            pad(16, 8, 16, 4);
        }

        void refreshUser() {
            user.refresh();
            refreshShortcuts();
        }

        /** Lee la cola de grabaciones y el progreso guardado en segundo plano. */
        void refreshShortcuts() {
            // The owner id is read on the calling thread before the background work starts.
            String owner = app.ownerId();
            // A one-element array lets the background lambda hand the title to the completion
            // callback, since a captured local must be effectively final.
            final String[] lastTitle = {null};
            Async.run(() -> {
                // Without a session the count is zero and no title is built.
                List<Catalog.Entry> continueList = app.session == null ? new ArrayList<>()
                        : app.store.continueWatching(owner, 200);
                int watching = continueList.size();
                if (watching > 0) {
                    Catalog.Entry last = continueList.get(0);
                    // The percentage is raised to at least 1, so an entry that has only just
                    // started never shows "0 %".
                    lastTitle[0] = last.name + " · " + Math.max(1, app.store.percent(last, owner)) + " %";
                }
                int live = 0, queued = 0, done = 0;
                try {
                    // A null status is mapped to "" because switching on a null String throws
                    // NullPointerException; unknown statuses are ignored.
                    for (RecordJob r : app.recorder.jobs()) switch (r.status == null ? "" : r.status) {
                        case "running" -> live++;
                        case "pending" -> queued++;
                        case "done", "partial" -> done++;
                        default -> { }
                    }
                } catch (Exception ignored) { }
                // Index order is watching, recording now, scheduled, saved; the callback below
                // reads them by these positions.
                return new int[]{watching, live, queued, done};
            }, n -> {
                // Example: three unfinished entries, the newest "X · 40 %", give "X · 40 %  (+2)".
                // When entries exist but no title was built, the count is shown instead.
                continueButton.sub(n[0] == 0 ? Tr.t("Nada a medias") : lastTitle[0] != null
                        ? lastTitle[0] + (n[0] > 1 ? "  (+" + (n[0] - 1) + ")" : "")
                        : n[0] + Tr.t(" a medias"));
                continueButton.describe(Tr.t("Continuar viendo") + (lastTitle[0] != null ? ": " + lastTitle[0] : ""));
                // The subtitle turns red only while something is recording; 0 resets the colour.
                recordButton.subColor(n[1] > 0 ? 0xFFFF6B78 : 0);
                // Priority is recording, then scheduled, then saved, then "Ninguna". For example,
                // 0 recording and 1 scheduled gives "1 programada".
                recordButton.sub(n[1] > 0 ? Tr.t("● Grabando ahora")
                        : n[2] > 0 ? (n[2] == 1 ? Tr.t("1 programada") : n[2] + Tr.t(" programadas"))
                                   : n[3] > 0 ? (n[3] == 1 ? Tr.t("1 guardada") : n[3] + Tr.t(" guardadas"))
                                              : Tr.t("Ninguna"));
            }, e -> { });
        }

        /** El héroe ocupa el alto visible del scroll (como mínimo 560 dp): al abrir mandan el logo y
         *  las tres tarjetas, y las filas esperan debajo. */
        @Override public int heightForWidth(int width) {
            // The hero is built and laid out before scroll is assigned in the constructor, hence
            // the null check. A 900px viewport gives max(560dp, 900); a viewport not yet sized (0)
            // gives 700dp.
            int viewport = scroll == null ? 0 : scroll.getViewport().getHeight();
            return Math.max(Ui.dp(560), viewport > 0 ? viewport : Ui.dp(700));
        }

        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = Ui.smooth(g0);
            int w = getWidth(), h = getHeight();
            // Reflejos de color abajo: naranja a la izquierda y cian a la derecha.
            float glowW = w * 0.24f, glowY = h - Ui.dp(64);
            Neon.reflection(g, Ui.dp(40), glowY, glowW, Ui.dp(70), Neon.FAV, 0.28f);
            Neon.reflection(g, w - Ui.dp(40) - glowW, glowY, glowW, Ui.dp(70), Neon.SETTINGS, 0.28f);
            g.dispose();
            super.paintComponent(g0);
        }
    }

    /** Panel del usuario: USUARIO a la izquierda y el vencimiento a la derecha. A 7 días o menos del
     *  vencimiento el aviso se pinta en ámbar, y en rojo a 3 días o menos. */
    private final class UserPanel extends Tap {
        /**
         * expLabel and expColor are reset on every refresh, so a warning from an earlier call does
         * not linger.
         */
        private String name = "", expiry = "", expLabel = Tr.t("EXPIRA");
        private int expColor = Neon.TEXT;

        UserPanel() {
            onClick(app::openCurrentProfile);
            grow(1.02f);
            refresh();
        }

        void refresh() {
            name = app.profileName().isEmpty() ? Tr.t("Sin usuario") : app.profileName();
            Catalog.Client client = app.client();
            expColor = Neon.TEXT;
            expLabel = Tr.t("EXPIRA");
            // Without a provider client the panel shows "LISTA" with "M3U" when a session exists,
            // or "Sin conexión" when it does not.
            if (client == null) {
                expLabel = Tr.t("LISTA");
                expiry = app.session == null ? Tr.t("Sin conexión") : "M3U";
            } else {
                expiry = prettyDate(client);
                long days = app.daysLeft();
                // Long.MIN_VALUE stands for "no day count" and leaves the default label. Example:
                // 5 days gives "EXPIRA EN 5 DÍAS" in amber, 2 days gives red, and 0 or fewer gives
                // "EXPIRA HOY".
                if (days != Long.MIN_VALUE && days <= 7) {
                    expLabel = days <= 0 ? Tr.t("EXPIRA HOY") : days == 1 ? Tr.t("EXPIRA MAÑANA")
                            : Tr.t("EXPIRA EN ") + days + Tr.t(" DÍAS");
                    expColor = days <= 3 ? 0xFFFF6B78 : Neon.AMBER;
                }
            }
            describe(Tr.t("Usuario ") + name + ". " + expLabel + " " + expiry);
            // The label is lower-cased with Locale.ROOT, so the result does not depend on the
            // default locale.
            setToolTipText(Tr.t("Ver los datos del usuario · ") + expLabel.toLowerCase(Locale.ROOT) + " " + expiry);
            repaint();
        }

        /**
         * Fixed preferred size; in the hero, the layout parameters of usercol set the actual
         * height to 60dp.
         */
        @Override public Dimension getPreferredSize() { return new Dimension(Ui.dp(360), Ui.dp(70)); }

        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = Ui.smooth(g0);
            int pad = Ui.dp(4);
            // Drawing is inset 4dp on every side, and half splits the panel into the user half and
            // the expiry half.
            float x = pad, y = pad, w = getWidth() - pad * 2f, h = getHeight() - pad * 2f;
            Neon.panel(g, x, y, w, h, Ui.dpf(6), hot(), Neon.SETTINGS);
            // Separador vertical de luz en el centro.
            float half = w / 2f;
            // The cyclic gradient is transparent at 15% of the height and brightest at the middle,
            // then mirrors back. The bar runs from 12% to 88% of the height.
            g.setPaint(new GradientPaint(0, y + h * 0.15f, new Color(160, 190, 230, 0),
                    0, y + h / 2f, new Color(160, 190, 230, 170), true));
            g.fill(new Rectangle2D.Float(x + half - Ui.dpf(1), y + h * 0.12f, Ui.dpf(2), h * 0.76f));

            // The expiry label font is shrunk between sizes 10 and 17 to fit its half minus 16dp,
            // so longer warnings still fit on one line.
            Font label = Neon.fit(expLabel, Font.BOLD | Font.ITALIC, 0.02f, 10, 17, Math.round(half - Ui.dp(16)));
            Font valF = Ui.font(17, Ui.BOLD, 0f);
            Font labF = Ui.font(17, Ui.BLACK, 0.02f);
            int lab = Ui.lineHeight(labF), mid = Ui.lineHeight(valF);
            // by centres the label and value lines, which overlap by 4dp, inside the panel.
            float by = y + (h - (lab + mid - Ui.dp(4))) / 2f;
            Neon.centered(g, Tr.t("USUARIO"), labF, x, half, by + Ui.ascent(labF), Neon.TEXT);
            Neon.centered(g, Ui.ellipsize(name, valF, Math.round(half - Ui.dp(16))), valF,
                    x, half, by + lab - Ui.dp(4) + Ui.ascent(valF), 0xFFDFE6F2);
            // With the default colour the label keeps the text colour and the value keeps the
            // light value colour; a warning paints both in expColor.
            Neon.centered(g, expLabel, label, x + half, half, by + Ui.ascent(labF),
                    expColor == Neon.TEXT ? Neon.TEXT : expColor);
            Neon.centered(g, Ui.ellipsize(expiry, valF, Math.round(half - Ui.dp(16))), valF,
                    x + half, half, by + lab - Ui.dp(4) + Ui.ascent(valF),
                    expColor == Neon.TEXT ? 0xFFDFE6F2 : expColor);
            g.dispose();
        }
    }

    /** Vencimiento legible ("d MMM yyyy", sin puntos). Sin fecha: el texto del proveedor o "Ilimitado". */
    static String prettyDate(Catalog.Client client) {
        // A zero or negative expiresAt means there is no timestamp, so the provider's own text is
        // shown, or "Ilimitado" when that text is null or empty.
        if (client == null) return "";
        if (client.expiresAt <= 0) return client.expires == null || client.expires.isEmpty()
                ? Tr.t("Ilimitado") : client.expires;
        // Formatted in the app's locale; every period is removed, so abbreviated month names that
        // end in one lose it.
        return new java.text.SimpleDateFormat("d MMM yyyy", Tr.locale())
                .format(new Date(client.expiresAt)).replace(".", "");
    }

    private Lin rowShell(String title, int accent, java.lang.Runnable onAll) {
        Lin shell = Lin.v();
        // Título: barrita de color + texto grande, y "Ver todo" con texto y flecha cuando la fila
        // tiene adónde llevar.
        Lin head = Lin.h().gravity(LP.CENTER_V);
        head.add(new JComponent() {
            @Override protected void paintComponent(Graphics g0) {
                Graphics2D g = Ui.smooth(g0);
                Neon.haze(g, 0, Ui.dp(4), getWidth(), getHeight() - Ui.dp(8), Ui.dp(2), accent, Ui.dp(4), 0.8f);
                g.setColor(Ui.c(accent));
                g.fill(new RoundRectangle2D.Float(0, Ui.dp(4), getWidth(), getHeight() - Ui.dp(8),
                        Ui.dp(4), Ui.dp(4)));
                g.dispose();
            }
        }, LP.dp(4, 30).margins(6, 0, 10, 0));
        // The title is upper-cased with Locale.ROOT, independent of the default locale.
        head.add(Txt.of(title.toUpperCase(Locale.ROOT), 17, Ui.WHITE, false).bold(true).letterSpacing(0.04f),
                LP.of(0, LP.WRAP, 1));
        if (onAll != null) {
            Btn all = new Btn(Tr.t("Ver todo"), Btn.Style.FLAT, onAll).size(13).textColor(0xFF8FDCFF).padding(12, 6, 12, 6);
            all.icon("ic_chevron_right", 18, 0xFF8FDCFF);
            all.describe(Tr.t("Ver todo: ") + title);
            head.add(all, LP.of(LP.WRAP, LP.WRAP).margins(8, 0, 8, 0));
        }
        shell.add(head, LP.of(LP.MATCH, LP.WRAP).margins(0, 18, 0, 4));
        // Tira horizontal con las tarjetas; se guarda en la fila para encontrarla luego.
        Strip strip = new Strip();
        strip.cards.pad(0, 6, 40, 10);
        shell.add(strip, LP.of(LP.MATCH, LP.WRAP));
        // Keeping the strip as a client property lets cardsOf reach the strip's card container
        // from the shell alone.
        shell.putClientProperty("rv.strip", strip);
        return shell;
    }

    /** Las tarjetas de una fila, dentro de su tira. */
    private static Lin cardsOf(Lin shell) {
        // Only valid on shells made by rowShell, which store a Strip under "rv.strip".
        return ((Strip) shell.getClientProperty("rv.strip")).cards;
    }

    /** style: 0 = póster, 1 = ancho, 2 = directo. */
    static final int POSTER = 0, WIDE = 1, LIVE = 2;

    /** Pone, cambia o quita una fila. Si el foco está dentro de la fila, no se toca. */
    private void setRow(String key, String title, int accent, List<Catalog.Entry> items, int style,
                        Map<String, Integer> percent) {
        // The focus check comes first, so a row holding focus is neither replaced nor removed,
        // even when the new list is empty.
        Component old = rowViews.get(key);
        if (old != null && Ui.hasFocusIn(old)) return;
        if (items == null || items.isEmpty()) {
            if (old != null) { rows.remove(old); rowViews.remove(key); rows.revalidate(); rows.repaint(); updateMore(); }
            return;
        }
        java.lang.Runnable onAll = key.equals("recent") ? app::openRecentChannels : (key.startsWith("continue_") ? app::openContinue
                : key.startsWith("fav_") ? app::openFavorites : null);
        Lin row = rowShell(title, accent, onAll);
        Lin cards = cardsOf(row);
        // Each card receives the whole list, and opening a card passes a copy of it; percent may
        // be null, which leaves the card without a progress bar.
        for (Catalog.Entry e : items) cards.add(new EntryCard(key, e, items, style, percent), cardParams(style));
        int pos;
        // A replaced row keeps its old index. A new row goes after the last present row that comes
        // earlier in order. Example: with "recent" at index 0, inserting "fav_live" (order index
        // 3) scans continue_movie, continue_series and recent, and gets pos=1.
        if (old != null) {
            pos = indexOf(old);
            rows.remove(old);
        } else {
            pos = 0;
            int mine = order.indexOf(key);
            for (int i = 0; i < mine; i++) {
                Component other = rowViews.get(order.get(i));
                if (other != null) pos = Math.max(pos, indexOf(other) + 1);
            }
        }
        // The position is clamped in case it exceeds the current number of rows.
        rows.add(row, LP.of(LP.MATCH, LP.WRAP), Math.min(pos, rows.getComponentCount()));
        rowViews.put(key, row);
        rows.revalidate();
        rows.repaint();
        updateMore();
        // Si el foco estaba en una tarjeta de esta fila, vuelve a ella en la fila nueva.
        if (focusKey != null && focusKey.startsWith("e:" + key + ":")) {
            Component c = findKey(row, focusKey);
            if (c != null && app.top() == this) javax.swing.SwingUtilities.invokeLater(c::requestFocusInWindow);
        }
    }

    /**
     * Returns the row count when the component is absent, which makes callers append at the end.
     */
    private int indexOf(Component c) {
        for (int i = 0, n = rows.getComponentCount(); i < n; i++) if (rows.getComponent(i) == c) return i;
        return rows.getComponentCount();
    }

    /**
     * Card sizes in dp: posters about 178×243, wide cards about 296×159, live cards about 217×119.
     */
    private static LP cardParams(int style) {
        return style == POSTER ? LP.dp(178, 243.00002f)
                : style == WIDE ? LP.dp(295.84f, 158.99998f)
                : LP.dp(217.4f, 118.71999f);
    }

    /** Rellena las filas: continuar viendo y favoritos al momento; recientes y novedades en
     *  segundo plano. */
    private void populate() {
        Session s = app.session;
        // Without a session, the rows are left as they are.
        if (s == null) return;
        String owner = app.ownerId();
        // Continuar viendo, separado en películas y series.
        List<Catalog.Entry> unfinished = app.store.continueWatching(owner, 20);
        // Avance por entrada, calculado una vez para todas las tarjetas.
        Map<String, Integer> percent = new HashMap<>();
        // The key is built exactly as EntryCard builds it: the entry's owner, or the current owner
        // when that is empty. Any other key would make the lookup miss and hide the progress bar.
        // Percentages are at least 1.
        for (Catalog.Entry e : unfinished) percent.put(e.key(e.owner.isEmpty() ? owner : e.owner),
                Math.max(1, app.store.percent(e, owner)));
        for (String kind : new String[]{"movie", "series"}) {
            List<Catalog.Entry> these = new ArrayList<>();
            // Entries locked by parental control are left out of both continue rows.
            for (Catalog.Entry e : unfinished) if (kind.equals(e.kind) && !Parental.entryLocked(owner, e)) these.add(e);
            setRow("continue_" + kind, "movie".equals(kind) ? Tr.t("Continuar viendo · películas")
                    : Tr.t("Continuar viendo · series"), Neon.RED, these, WIDE, percent);
        }

        // Favoritos: hasta 30 por tipo.
        for (String kind : new String[]{"live", "movie", "series"}) {
            List<Catalog.Entry> favs = app.favorites(kind);
            // Capped at 30 by copying the first 30 into a new list.
            if (favs.size() > 30) favs = new ArrayList<>(favs.subList(0, 30));
            setRow("fav_" + kind, "live".equals(kind) ? Tr.t("Canales favoritos")
                            : "movie".equals(kind) ? Tr.t("Películas favoritas") : Tr.t("Series favoritas"),
                    Neon.FAV, favs, "live".equals(kind) ? LIVE : POSTER, null);
        }

        // Últimos canales vistos: se leen en segundo plano.
        Async.run(() -> {
            List<Catalog.Entry> rec = app.store.recent(owner);
            rec.removeIf(e -> Parental.entryLocked(owner, e));
            return rec;
        }, rec -> { if (app.session == s) setRow("recent", Tr.t("Últimos canales vistos"), Neon.TV, rec, LIVE, null); }, e -> { });

        // Últimas películas y series: primero desde la caché; con cuenta de proveedor, si el
        // contenido tiene más de 12 h, se relee en segundo plano.
        for (String kind : new String[]{"movie", "series"}) {
            String nuevas = ("movie".equals(kind) ? Tr.t("Últimas películas") : Tr.t("Últimas series"))
                    + (s.client == null ? Tr.t(" de la lista") : Tr.t(" añadidas"));
            int accent = "movie".equals(kind) ? Neon.MOVIES : Neon.SERIES;
            // Two stages: the cached list is shown first. When a provider client exists and the
            // content is older than 12 hours (43,200,000 ms), it is fetched again, and the row is
            // replaced only if the fresh list is not empty.
            Async.run(() -> latest(s, kind, owner, false), fast -> {
                if (app.session == s) setRow("new_" + kind, nuevas, accent, fast, POSTER, null);
                if (s.client == null || s.contentAge(kind, null) <= 12 * 3600_000L) return;
                Async.run(() -> latest(s, kind, owner, true), fresh -> {
                    if (app.session == s && !fresh.isEmpty()) setRow("new_" + kind, nuevas, accent, fresh, POSTER, null);
                }, e -> { });
            }, e -> { });
        }
    }

    /** Hasta 30 entradas recientes del tipo, sin las bloqueadas por el control parental.
     *  fresh=false lee solo la caché del proveedor. */
    private static List<Catalog.Entry> latest(Session s, String kind, String owner, boolean fresh) {
        // Any exception while reading leaves all null, and an empty list is returned.
        List<Catalog.Entry> all = null;
        try {
            if (s.client != null) {
                all = fresh ? s.client.content(kind, null, Tr.t("Recién añadidas"))
                        : s.client.contentCached(kind, null, Tr.t("Recién añadidas"));
            } else {
                all = new ArrayList<>();
                for (Catalog.Entry e : s.playlist()) if (kind.equals(e.kind)) all.add(e);
                // A playlist has no date added, so its order is reversed and the last entries come
                // first.
                Collections.reverse(all); // lo último de la lista va primero
            }
        } catch (Exception ignored) { }
        if (all == null) return new ArrayList<>();
        if (s.client != null) {
            // A copy is sorted by the "added" value, newest first, so the client's list is not
            // reordered in place.
            all = new ArrayList<>(all);
            all.sort((a, b) -> Long.compare(b.added, a.added));
        }
        List<Catalog.Entry> out = new ArrayList<>();
        for (Catalog.Entry e : all) {
            // The cap of 30 counts only entries that pass the parental check.
            if (out.size() >= 30) break;
            // Entries without an owner get the current owner written into them before the parental
            // check.
            if (e.owner.isEmpty()) e.owner = owner;
            if (!Parental.entryLocked(owner, e)) out.add(e);
        }
        return out;
    }

    /** Tarjeta de fila que crece en su sitio al enfocarse. */
    private abstract static class RowCard extends Tap {
        abstract void paintCard(Graphics2D g, int w, int h);
        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = Ui.smooth(g0);
            paintCard(g, getWidth() - Ui.dp(16), getHeight());
            g.dispose();
        }
        @Override public void paint(Graphics g0) {
            // Escala la tarjeta desde su centro: crece en el sitio y los vecinos no se mueven.
            float s = currentScale();
            int w = getWidth() - Ui.dp(16), h = getHeight();
            // Scaling is applied to a copy of the Graphics around the card's centre, so the
            // transform does not leak and the neighbouring cards keep their place.
            Graphics2D g = (Graphics2D) g0.create();
            g.translate(w / 2.0, h / 2.0);
            g.scale(s, s);
            g.translate(-w / 2.0, -h / 2.0);
            paintComponent(g);
            g.dispose();
        }
    }

    /** Tarjeta de una entrada: carátula, «T# E# · título» abajo sobre un degradado y, si hay avance,
     *  la regleta. */
    private final class EntryCard extends RowCard {
        final Catalog.Entry e;
        final int style;
        final Integer pct;
        final List<Catalog.Entry> items;
        EntryCard(String rowKey, Catalog.Entry e, List<Catalog.Entry> items, int style, Map<String, Integer> percent) {
            this.e = e;
            this.items = items;
            this.style = style;
            // Avance ya calculado en populate; aquí no se consulta nada.
            String mine = e.key(e.owner.isEmpty() ? app.ownerId() : e.owner);
            this.pct = percent == null ? null : percent.get(mine);
            // La etiqueta incluye la fila: la misma entrada puede salir en varias filas a la vez.
            String fk = "e:" + rowKey + ":" + mine;
            putClientProperty("rv.key", fk);
            grow(style == POSTER ? 1.08f : 1.06f);
            onClick(() -> app.open(e, new ArrayList<>(items)));
            // The options receive a one-entry list and populate as a callback, so the rows are
            // rebuilt after a change.
            onLong(() -> app.entryOptions(e, new ArrayList<>(java.util.Collections.singletonList(e)), HomeScreen.this::populate));
            onFocus(f -> { if (f) focusKey = fk; });
            describe(e.name + (pct != null && pct > 0 ? Tr.t(". Visto al ") + pct + " %" : ""));
            // The group, season and episode prefix is added only when season is 0 or greater.
            setToolTipText((e.season >= 0 ? e.group + " · T" + e.season + " E" + e.episode + " · " : "") + e.name);
        }

        @Override void paintCard(Graphics2D g, int w, int h) {
            float r = Ui.dpf(12);
            RoundRectangle2D.Float bound = new RoundRectangle2D.Float(0, 0, w, h, r * 2, r * 2);
            boolean focused = hot();
            // Fondo fijo + carátula.
            g.setPaint(new GradientPaint(0, 0, Ui.c(style == LIVE ? 0xFF10244A : Neon.CARD),
                    0, h, Ui.c(0xFF060D1D)));
            g.fill(bound);
            // Carátula desde la caché compartida; se repinta cuando llega.
            java.awt.image.BufferedImage art = Images.shared == null ? null
                    : Images.shared.get(e.logo, style == LIVE ? 240 : 360, style == LIVE ? 240 : 360, this::repaint);
            if (style == LIVE) {
                // Directo: el logo entero, encajado.
                int pad = Ui.dp(18);
                // A live logo is fitted inside an 18dp padding and stays 30dp clear of the bottom
                // for the title; without a logo, a TV icon at 34% of the shorter side is drawn.
                if (art != null) Ui.fit(g, art, pad, pad, w - pad * 2, h - pad - Ui.dp(30));
                else Vec.paint(g, "ic_tv", (w - Math.min(w, h) * 0.34f) / 2, (h - Ui.dp(12) - Math.min(w, h) * 0.34f) / 2,
                        Math.min(w, h) * 0.34f, 0x66FFFFFF);
            } else if (art != null) {
                // La carátula cubre la tarjeta entera y se recorta lo que sobre.
                Ui.imageIn(g, art, bound, true);
            } else {
                // Póster aún no bajado: icono centrado del género.
                float s = Math.min(w, h) * 0.34f;
                Vec.paint(g, "movie".equals(e.kind) ? "ic_film" : "ic_series",
                        (w - s) / 2, (h - s) / 2 - Ui.dp(10), s, 0x66FFFFFF);
            }
            // «T# E# · título» en el bajo + telón degradado.
            Shape clip = g.getClip();
            // The band and the progress bar are clipped to the rounded card so they follow its
            // corners; the clip is restored after them.
            g.clip(bound);
            // Posters get an 84dp band for two lines of title; the other styles get 60dp for one.
            int band = Ui.dp(style == POSTER ? 84 : 60);
            g.setPaint(Ui.gradient(Ui.Dir.BOTTOM_TOP, 0, h - band, w, band, 0xF0030814, 0x00030814));
            g.fillRect(0, h - band, w, band);
            Font f = Ui.font(12.5f, true);
            g.setFont(f);
            g.setColor(Color.WHITE);
            java.util.List<String> lines = Ui.wrap(
                    e.season >= 0 ? "T" + e.season + " E" + e.episode + " · " + e.name : e.name,
                    f, w - Ui.dp(18), style == POSTER ? 2 : 1);
            int lh = Ui.lineHeight(f);
            // Lines are placed upward from the bottom. Example at dp=1 with two lines, lh=16 and
            // ascent 12 on a poster: ty = h - 8 - 32 + 12 = h - 28.
            int ty = h - Ui.dp(style == WIDE ? 12 : 8) - lines.size() * lh + Ui.ascent(f);
            for (String line : lines) {
                Ui.text(g, line, Ui.dp(9), ty);
                ty += lh;
            }
            // Insignia "DIRECTO" arriba a la izquierda.
            if (style == LIVE) {
                Font bf = Ui.font(9.5f, Ui.BLACK, 0.08f);
                g.setFont(bf);
                float tw = Ui.width(bf, Tr.t("DIRECTO")) + Ui.dp(12);
                int th = Ui.lineHeight(bf) + Ui.dp(2);
                g.setColor(Ui.c(0xE6E8913A));
                g.fill(new RoundRectangle2D.Float(Ui.dp(8), Ui.dp(8), tw, th, Ui.dp(6), Ui.dp(6)));
                g.setColor(Color.WHITE);
                Ui.text(g, Tr.t("DIRECTO"), Ui.dp(14), Ui.dp(9) + Ui.ascent(bf));
            }
            // Regleta del avance, en el borde de abajo.
            if (pct != null && pct > 0) {
                int hh = Ui.dp(5);
                g.setColor(Ui.c(0x66FFFFFF));
                g.fillRect(0, h - hh, w, hh);
                g.setColor(Ui.c(0xFFFF2A45));
                // Integer width of the filled part. Example: w=296 and pct=40 give 118px.
                g.fillRect(0, h - hh, w * pct / 100, hh);
            }
            g.setClip(clip);
            // Marco: brillo al enfocar; en reposo, un hilo tenue.
            int frame = style == LIVE ? Neon.TV : ("movie".equals(e.kind) ? Neon.MOVIES : Neon.SERIES);
            // The focused frame's glow strength runs from 0.2 up to 0.9 as lift() grows.
            if (focused) Neon.frame(g, 0, 0, w, h, r, Neon.mix(frame, Ui.WHITE, 0.35f),
                    Ui.dpf(2.4f), Ui.dpf(8), 0.2f + 0.7f * lift());
            else {
                g.setStroke(new BasicStroke(Ui.dpf(1)));
                g.setColor(Ui.c(0x443D6A96));
                // The half-pixel offset keeps the 1dp outline inside the card bounds.
                g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, r * 2, r * 2));
            }
        }
    }
}
