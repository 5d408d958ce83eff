/*
 * Builds the screen where the user chooses how to add a list. A top bar, a title, two equal cards
 * that open the Xtream or M3U form, two flat buttons for phone pairing and backup restore, and a
 * credit line are stacked in a vertical Lin over a painted Layers background. Each choice pushes a
 * new screen onto the window. The back button is present only when the store already holds
 * profiles. Keyboard focus starts on the Xtream card.
 */
package es.dorrabex.player;

import java.awt.Component;

import javax.swing.JPanel;

/** Seleccion del tipo de lista: dos grandes tarjetas (Xtream Code / M3U). */
final class SourceTypeScreen extends Screen {
    private final Neon.Card xtream;
    private final Neon.Card m3u;

    SourceTypeScreen(MainWindow window) {
        super(window);

        Layers base = new Layers();
        base.bg((g2, w, h) -> Neon.background(g2, w, h, Neon.STUDIO));

        Lin col = Lin.v().pad(24f, 14f, 24f, 6f);

        // Barra superior: marca, reloj, ajustes, volver (si hay perfiles) y salir.
        Lin top = Lin.h().gravity(LP.CENTER_V);
        top.add(new Neon.Logo(46f, true, null), LP.of(LP.WRAP, LP.WRAP));
        // A transparent spacer with weight 1 takes all free width, which pushes the clock and
        // buttons against the right edge.
        top.add(new JPanel() {{ setOpaque(false); }}, LP.of(0, 1, 1f));
        top.add(Neon.divider(), LP.dp(2, 44));
        top.add(new Neon.Clock(1.05f), LP.of(LP.WRAP, LP.WRAP).margins(16f, 0, 16f, 0));
        top.add(Neon.divider(), LP.dp(2, 44));
        top.add(new Neon.IconButton("ic_settings", Neon.SETTINGS, false,
                Tr.t("Ajustes"), window::settings).label(Tr.t("AJUSTES")),
                LP.of(LP.WRAP, LP.dp(0f, 52f).height).margins(14f, 0, 8f, 0));
        // The back button is added only when profiles().length() is positive, so with no profiles
        // the bar shows just settings and exit.
        if (window.store.profiles().length() > 0) top.add(Neon.back(window::back),
                LP.dp(52, 52).margins(0, 0, 6f, 0));
        top.add(Neon.close(window::confirmExit), LP.dp(52, 52));
        col.add(top, LP.of(LP.MATCH, LP.WRAP));

        // The weighted spacers above (0.55) and below (0.5) share leftover height with the pair
        // row, whose weight of 4.2 gives it most of that height.
        col.add(new JPanel() {{ setOpaque(false); }}, LP.of(LP.MATCH, 0, 0.55f));
        col.add(new Pages.Title(Tr.t("SELECCIONA EL TIPO DE LISTA"), Neon.RED, 34f), LP.dp(LP.MATCH, 76));

        // Dos tarjetas apaisadas del mismo tamano, colocadas por una fila manual.
        xtream = new Neon.Card(Tr.t("XTREAM CODE"), Tr.t("USUARIO · CONTRASEÑA · URL"),
                "ic_server", Neon.XTREAM, null,
                () -> window.push(new XtreamFormScreen(window, null)));
        xtream.underline(0xFF27D3FF).iconSize(0.30f);
        m3u = new Neon.Card(Tr.t("LISTA M3U"), Tr.t("URL O ARCHIVO"),
                "ic_m3u", 0xFFFF2340, null,
                () -> window.push(new M3uFormScreen(window, null)));
        m3u.underline(0xFFFF4D6A).iconSize(0.30f);
        // The cards go into PairRow rather than straight into the column, so both get the same
        // size and keep the 1.42:1 ratio.
        PairRow pair = new PairRow(xtream, m3u);
        col.add(pair, LP.of(LP.MATCH, 0, 4.2f).margins(0, 10f, 0, 6f));

        // Alternativas: configurar desde el movil o restaurar una copia de seguridad.
        Lin alt = Lin.h().gravity(LP.CENTER);
        Btn phone = new Btn(Tr.t("Configurar desde el móvil (código QR)"), Btn.Style.FLAT,
                () -> window.push(new PhonePairingScreen(window))).size(14f).textColor(0xFFCFE0F5).padding(14f, 8f, 14f, 8f);
        phone.icon("ic_phone", 20f, 0xFF8FDCFF);
        Btn restore = new Btn(Tr.t("Restaurar una copia de seguridad"), Btn.Style.FLAT,
                () -> window.push(new BackupScreen(window))).size(14f).textColor(0xFFCFE0F5).padding(14f, 8f, 14f, 8f);
        restore.icon("ic_restore", 20f, 0xFF8FDCFF);
        alt.add(phone, LP.of(LP.WRAP, LP.WRAP).margins(8f, 0, 8f, 0));
        alt.add(restore, LP.of(LP.WRAP, LP.WRAP).margins(8f, 0, 8f, 0));
        col.add(alt, LP.of(LP.MATCH, LP.WRAP));

        col.add(new JPanel(){{ setOpaque(false); }}, LP.of(LP.MATCH, 0, 0.5f));
        col.add(new Neon.Credit(), LP.dp(LP.MATCH, 30).margins(0, 4f, 0, 6f));

        base.add(col, Layers.fill());
        setRoot(base);
    }

    @Override String title() { return Tr.t("Selecciona el tipo de lista"); }
    /**
     * Returning the Xtream card makes it the choice that is focused first.
     */
    @Override Component initialFocus() { return xtream; }

    /** Fila de dos tarjetas del mismo tamano, el maximo que quepa con relacion 1.42:1,
     *  centradas en ambos ejes. */
    static final class PairRow extends JPanel {
        private final Component a, b;

        PairRow(Component a, Component b) {
            // A null layout means the setBounds calls in doLayout are the only positioning the two
            // cards get.
            super(null);
            this.a = a; this.b = b;
            setOpaque(false);
            add(a); add(b);
        }

        /**
         * For example, at scale 1 with w=1000 and h=400: gap=14, cellW=min(520,493)=493,
         * cardH=min(400,347)=347, cardW=min(493,493)=493, x0=0 and y=26. With h=200 instead,
         * height limits the cards: cardH=200, cardW=284, and x0=209 centres the pair.
         */
        @Override public void doLayout() {
            int w = getWidth(), h = getHeight();
            int gap = Ui.dp(14f);
            int cellW = Math.min(Ui.dp(520f), (w - gap) / 2);
            int cardH = Math.min(h, Math.round(cellW / 1.42f));
            int cardW = Math.min(cellW, Math.round(cardH * 1.42f));
            int total = cardW * 2 + gap;
            int x0 = (w - total) / 2;
            int y = (h - cardH) / 2;
            a.setBounds(x0, y, cardW, cardH);
            b.setBounds(x0 + cardW + gap, y, cardW, cardH);
        }
    }
}
