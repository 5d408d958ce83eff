/*
 * Shows a live connection-status screen: a gauge, a grid of facts, advice and the results of two
 * optional tests, all redrawn from the data the connection monitor delivers. The screen registers
 * with the monitor when shown and unregisters when hidden, and each callback goes through render,
 * which stores the latest result and quality before rebuilding the gauge, facts and advice. The
 * speed test and the provider check run through Async and store their results in lastSpeed and
 * lastProbe. Their callbacks then rebuild the results cards and, once a monitor reading exists,
 * the facts grid, whose latency box reads those same fields. The copy action turns all stored
 * state into a plain-text summary.
 */
package es.dorrabex.player;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * «Estado de la conexión»: muestra en vivo, sin descargar datos, el estado de la red
 * ({@link NetworkDiagnostics}) puntuado con {@link LinkQuality}.
 *
 * <p>Acciones disponibles para el usuario, ninguna al entrar a la pantalla:
 * <ul>
 *   <li>«Medir velocidad»: prueba de descarga de como máximo 2 MB, tras confirmación.</li>
 *   <li>«Comprobar proveedor»: sondea la URL del servidor del cliente activo.</li>
 * </ul>
 * «Copiar diagnóstico» copia un resumen en texto al portapapeles.
 */
final class NetworkStatusScreen extends Screen implements ConnectionMonitor.Listener {

    private final Lin body = Lin.v().pad(16, 10, 16, 22);
    private final NetworkStatusScreen.Gauge gauge = new NetworkStatusScreen.Gauge();
    /**
     * Placeholder text shown until the first monitor callback reaches render.
     */
    private final Txt headline = Txt.of(Tr.t("Leyendo conexión…"), 16, -1, true).center().lines(2);
    private final Txt verdict = Txt.of("", 13, -5323037, false).center().lines(2).pad(0, 3, 0, 0);
    /**
     * Its color alternates with each render so the label visibly pulses while updates keep
     * arriving.
     */
    private final Txt live = Txt.of(Tr.t("EN VIVO"), 11, LinkQuality.GREEN, true).letterSpacing(0.1f);
    private final Lin factsGrid = Lin.v();
    private final Lin adviceBox = Lin.v();
    private final Lin resultsBox = Lin.v();
    /**
     * Null when the window has no active client; the provider button is only created when this
     * starts with "http".
     */
    private final String providerUrl;

    private Btn speedButton;
    private Btn providerButton;
    private Btn copyButton;

    /**
     * Latest monitor reading, kept so the test callbacks can rebuild the facts grid and the copy
     * action can describe it; null until the first callback.
     */
    private NetworkDiagnostics.Result lastResult;
    private LinkQuality.Report lastQuality;
    /**
     * Latest speed-test and provider-check results; both stay null until the user runs the
     * matching action, and they feed the latency fact, the results cards and the copied text.
     */
    private SpeedProbe.Result lastSpeed;
    private NetworkDiagnostics.Result lastProbe;
    /**
     * Guards against starting a second test of the same kind while one is still running.
     */
    private boolean speedRunning;
    private boolean probeRunning;
    /**
     * Counts renders; only its parity is used, to alternate the alpha of the live label.
     */
    private int pulse;

    NetworkStatusScreen(MainWindow window) {
        super(window);
        Catalog.Client client = window.client();
        // A missing client leaves providerUrl null, which later suppresses the provider button and
        // makes probeProvider return early.
        this.providerUrl = client == null ? null : client.serverUrl();

        Lin root = Lin.v();
        root.bg((c, w, h) -> Neon.background(c, w, h, Neon.DIM));
        Pages.Header header = new Pages.Header(window, Tr.t("Estado de la conexión"), Neon.GREEN, false);
        header.extras.add(live, LP.of(LP.WRAP, LP.WRAP).margins(0, 0, 12, 0));
        root.add(header, LP.of(LP.MATCH, LP.WRAP));

        body.pad(26, 4, 26, 20);
        root.add(Scroll.vertical(body, false), LP.of(LP.MATCH, 0, 1));
        setRoot(root);

        // Order of these calls fixes the vertical order: hero, facts, results, advice, action
        // buttons, footnote; factsGrid and resultsBox stay empty until data arrives.
        buildHero();
        body.add(factsGrid, LP.of(LP.MATCH, LP.WRAP).margins(0, 2, 0, 6));
        body.add(resultsBox, LP.of(LP.MATCH, LP.WRAP));
        buildAdviceCard();
        buildActions();
        body.add(Txt.of(Tr.t("Las lecturas en vivo no descargan datos. La prueba de velocidad usa un servidor de Cloudflare; es orientativa y solo se ejecuta si la pides."), 12, -7033919, false).pad(4, 10, 4, 0), LP.of(LP.MATCH, LP.WRAP));
    }

    @Override
    String title() {
        return Tr.t("Estado de la conexión");
    }

    @Override
    void shown() {
        // Registering here and unregistering in hidden means readings only arrive, and redraw the
        // screen, while it is visible.
        app.monitor.add(this);
    }

    @Override
    void hidden() {
        app.monitor.remove(this);
    }

    @Override
    Component initialFocus() {
        return speedButton;
    }

    @Override
    public void onConnection(NetworkDiagnostics.Result result, LinkQuality.Report quality, boolean burst, boolean recovered) {
        // The burst and recovered flags are ignored; every reading is simply redrawn.
        render(result, quality);
    }

    private void buildHero() {
        Lin hero = Lin.v().gravity(LP.CENTER_H).pad(16, 16, 16, 14);
        hero.bg((c, w, h) -> Neon.panel(c, 0, 0, w, h, Ui.dpf(16), false, Neon.GREEN));
        hero.add(gauge, LP.dp(240, 168).margins(0, 0, 0, 6));
        hero.add(headline, LP.of(LP.MATCH, LP.WRAP).margins(0, 2, 0, 2));
        hero.add(verdict, LP.of(LP.MATCH, LP.WRAP));
        body.add(hero, LP.of(LP.MATCH, LP.WRAP).margins(0, 4, 0, 10));
    }

    private void buildAdviceCard() {
        Lin box = Lin.v().pad(14, 10, 14, 10);
        box.bg((c, w, h) -> Neon.panel(c, 0, 0, w, h, Ui.dpf(14), false, Neon.GREEN));
        box.add(Txt.of(Tr.t("QUÉ PUEDES HACER"), 12, -10035713, true).letterSpacing(0.08f).pad(0, 0, 0, 4), LP.of(LP.MATCH, LP.WRAP));
        box.add(adviceBox, LP.of(LP.MATCH, LP.WRAP));
        body.add(box, Pages.full());
    }

    private void buildActions() {
        Lin row = Lin.h();
        // The button is always created, so initialFocus can return it without a null check.
        speedButton = Btn.button(Tr.t("Medir velocidad · máx. 2 MB"), this::confirmSpeedTest);
        speedButton.icon("ic_wifi", 22);
        row.add(speedButton, LP.dp(0, 52, 1).margins(4, 6, 4, 4));
        // The provider button is only added for URLs starting with "http"; otherwise
        // providerButton stays null, which probeProvider checks.
        if (providerUrl != null && providerUrl.startsWith("http")) {
            providerButton = Btn.button(Tr.t("Comprobar proveedor"), this::probeProvider);
            providerButton.icon("ic_server", 22);
            row.add(providerButton, LP.dp(0, 52, 1).margins(4, 6, 4, 4));
        }
        copyButton = Btn.button(Tr.t("Copiar diagnóstico"), this::copyDiagnostics);
        copyButton.icon("ic_copy", 22);
        row.add(copyButton, LP.dp(0, 52, 1).margins(4, 6, 4, 4));
        body.add(row, LP.of(LP.MATCH, LP.WRAP).margins(0, 8, 0, 4));
    }

    /**
     * Builds one labelled tile for the facts grid; the label is upper-cased with the root locale
     * so the result does not depend on the system language.
     */
    private Lin factBox(String label, String value, int color) {
        Lin box = Lin.v().pad(12, 8, 12, 9);
        box.bg((c, w, h) -> Neon.panel(c, 0, 0, w, h, Ui.dpf(12), false, Neon.GREEN));
        box.add(Txt.of(label.toUpperCase(Locale.ROOT), 10.5f, -7359530, true).letterSpacing(0.05f), LP.of(LP.MATCH, LP.WRAP));
        box.add(Txt.of(value, 15, color, true).pad(0, 3, 0, 0), LP.of(LP.MATCH, LP.WRAP));
        return box;
    }

    private Lin resultCard(String title, int color) {
        Lin box = Lin.v().pad(14, 10, 14, 10);
        box.bg((c, w, h) -> Neon.panel(c, 0, 0, w, h, Ui.dpf(14), false, Neon.GREEN));
        box.add(Txt.of(title, 12, color, true).letterSpacing(0.06f).pad(0, 0, 0, 4), LP.of(LP.MATCH, LP.WRAP));
        return box;
    }

    // ---- Render -------------------------------------------------------------

    private void render(NetworkDiagnostics.Result result, LinkQuality.Report quality) {
        // Stored before any drawing so later test callbacks can call renderFacts with the same
        // reading.
        this.lastResult = result;
        this.lastQuality = quality;
        gauge.set(quality.bars, quality.score, quality.color(), quality.label);
        headline.text(quality.headline);
        // Strong links (3 or 4 bars) use the fixed -1 color for the headline; weaker ones take the
        // quality color.
        headline.color(quality.bars >= 3 ? -1 : quality.color());
        verdict.text(result.verdict());
        pulse++;
        // Even counts show the full green, odd counts the same green at alpha 140, so consecutive
        // readings flash the label.
        live.color(pulse % 2 == 0 ? LinkQuality.GREEN : Ui.withAlpha(LinkQuality.GREEN, 140));
        renderFacts(result, quality);
        renderAdvice(quality);
    }

    private void renderFacts(NetworkDiagnostics.Result result, LinkQuality.Report quality) {
        List<Lin> facts = new ArrayList<>();

        // Tipo de red (transporte + adaptador si se conoce).
        String networkType = result.connected
                ? (result.adapter.isEmpty() ? result.transport : result.transport + " · " + result.adapter)
                : Tr.t("Sin conexión");
        facts.add(factBox(Tr.t("Tipo de red"), networkType, result.connected ? -1 : LinkQuality.RED));

        // Señal: en Wi-Fi, RSSI + calidad; en red móvil, la fuerza real en dBm.
        String signal;
        int signalColor = -1;
        if (result.wifi) {
            // RSSI values at or below -126 are treated as no reading; above it the tile shows a
            // label plus dBm and is colored by the bar count derived from the RSSI score.
            signal = result.wifiRssi > -126
                    ? NetworkQuality.wifiLabel(result.wifiRssi) + " · " + result.wifiRssi + Tr.t(" dBm")
                    : Tr.t("No disponible");
            signalColor = result.wifiRssi > -126
                    ? LinkQuality.colorFor(LinkQuality.bars(LinkQuality.wifiScore(result.wifiRssi))) : -1;
        } else if (result.cellular) {
            // Integer.MIN_VALUE marks a missing reading, and non-negative values are also
            // rejected, so only real negative dBm strengths are shown.
            signal = result.signalDbm != Integer.MIN_VALUE && result.signalDbm < 0
                    ? result.signalDbm + Tr.t(" dBm") : Tr.t("No disponible");
        } else if (result.ethernet) {
            signal = Tr.t("Cable · sin interferencias");
            signalColor = LinkQuality.GREEN;
        } else {
            signal = "—";
        }
        facts.add(factBox(Tr.t("Señal"), signal, signalColor));

        // Wi-Fi-only tiles: SSID when known, the band (2,4 GHz highlighted in amber), and the
        // router link speed only when positive, in amber below 20 Mbps.
        if (result.wifi) {
            if (!result.ssid.isEmpty()) {
                facts.add(factBox(Tr.t("Red Wi‑Fi"), result.ssid, -1));
            }
            String band = LinkQuality.band(result.wifiFrequency);
            facts.add(factBox(Tr.t("Banda Wi‑Fi"), band.isEmpty() ? Tr.t("No disponible") : band,
                    "2,4 GHz".equals(band) ? LinkQuality.AMBER : -1));
            if (result.wifiLinkMbps > 0) {
                facts.add(factBox(Tr.t("Enlace con el router"), result.wifiLinkMbps + Tr.t(" Mbps"),
                        result.wifiLinkMbps < 20 ? LinkQuality.AMBER : -1));
            }
        }

        facts.add(factBox(Tr.t("Acceso a Internet"),
                !result.connected ? Tr.t("No") : result.validated ? Tr.t("Confirmado") : Tr.t("Sin confirmar"),
                result.connected && result.validated ? LinkQuality.GREEN : LinkQuality.RED));

        // Amber when the VPN mode is "unknown", red when the mode requires a VPN and none is
        // active, green otherwise.
        facts.add(factBox("VPN", VpnStatus.label(app.vpnMode(), result.vpnActive),
                "unknown".equals(app.vpnMode()) ? LinkQuality.AMBER
                        : ProfileVpn.required(app.vpnMode()) && !result.vpnActive
                                ? LinkQuality.RED : LinkQuality.GREEN));

        // Prefers the provider-check latency when positive, then the speed-test latency, else -1
        // to show the prompt; e.g. a probe latency of 0 with a speed result of 40 ms shows "40
        // ms". Above 150 ms the tile turns amber.
        long latency = lastProbe != null && lastProbe.latencyMs > 0 ? lastProbe.latencyMs
                : lastSpeed != null ? lastSpeed.latencyMs : -1;
        facts.add(factBox(Tr.t("Latencia"), latency >= 0 ? latency + Tr.t(" ms") : Tr.t("Pulsa «Medir velocidad»"),
                latency > 150 ? LinkQuality.AMBER : -1));

        // Tiles are paired into two-column rows; an odd count leaves the last row with one tile,
        // e.g. 7 facts give 4 rows. A wired connection yields 5 tiles, a Wi-Fi one with SSID and
        // link speed 8.
        factsGrid.clear();
        for (int i = 0; i < facts.size(); i += 2) {
            Lin row = Lin.h();
            row.add(facts.get(i), LP.of(0, LP.WRAP, 1).margins(0, 4, 4, 4));
            if (i + 1 < facts.size()) {
                row.add(facts.get(i + 1), LP.of(0, LP.WRAP, 1).margins(4, 4, 0, 4));
            }
            factsGrid.add(row, LP.of(LP.MATCH, LP.WRAP));
        }
        // Children were replaced after layout, so revalidate and repaint are needed for the new
        // tiles to be laid out and drawn.
        factsGrid.revalidate();
        factsGrid.repaint();
    }

    private void renderAdvice(LinkQuality.Report quality) {
        // Rebuilt from scratch on each reading, so an empty advice list leaves only the card
        // heading.
        adviceBox.clear();
        for (String advice : quality.advice) {
            adviceBox.add(Txt.of("•  " + advice, 14.5f, -2365195, false).pad(0, 3, 0, 3).spacing(1.05f),
                    LP.of(LP.MATCH, LP.WRAP));
        }
        adviceBox.revalidate();
        adviceBox.repaint();
    }

    /**
     * Cards only exist for tests that have run; with neither result the box stays empty and takes
     * no visible space.
     */
    private void renderResults() {
        resultsBox.clear();
        if (lastSpeed != null) {
            // At 8 Mbps or more the card is green, from 3 up to 8 amber, below 3 red; e.g. 5.2
            // Mbps is amber.
            int color = lastSpeed.mbps >= 8 ? LinkQuality.GREEN : lastSpeed.mbps >= 3 ? LinkQuality.AMBER : LinkQuality.RED;
            Lin card = resultCard(Tr.t("PRUEBA DE VELOCIDAD"), color);
            String text = NetworkQuality.mbps(lastSpeed.mbps) + " · " + NetworkQuality.speedLabel(lastSpeed.mbps)
                    + Tr.t("\nLatencia inicial: ") + lastSpeed.latencyMs + Tr.t(" ms · Datos usados: ")
                    + String.format(Locale.getDefault(), Tr.t("%.1f MB"), lastSpeed.bytes / 1_000_000.0);
            card.add(Txt.of(text, 15, -1, false), LP.of(LP.MATCH, LP.WRAP));
            resultsBox.add(card, Pages.full());
        }
        if (lastProbe != null) {
            // Any 2xx or 3xx status counts as reachable; 0, 4xx and 5xx make the card red.
            boolean ok = lastProbe.status >= 200 && lastProbe.status < 400;
            Lin card = resultCard(Tr.t("PROVEEDOR / SERVIDOR"), ok ? LinkQuality.GREEN : LinkQuality.RED);
            // Status and latency lines are only added when positive, so a server that never
            // answered shows just its name and verdict.
            String text = Tr.t("Servidor: ") + lastProbe.provider
                    + (lastProbe.status > 0 ? Tr.t("\nRespuesta: HTTP ") + lastProbe.status : "")
                    + (lastProbe.latencyMs > 0 ? " · " + lastProbe.latencyMs + Tr.t(" ms") : "")
                    + "\n" + lastProbe.verdict();
            card.add(Txt.of(text, 15, -1, false), LP.of(LP.MATCH, LP.WRAP));
            resultsBox.add(card, Pages.full());
        }
        resultsBox.revalidate();
        resultsBox.repaint();
    }

    // ---- Acciones -----------------------------------------------------------

    private void confirmSpeedTest() {
        // Returns without a dialog while a test is running, since the button would start a second
        // one.
        if (speedRunning) {
            return;
        }
        Alert.with(app.frame).title(Tr.t("Medir velocidad"))
                .message(Tr.t("La prueba dura unos segundos y descarga como máximo 2 MB. No afecta a tu proveedor de IPTV. ¿Quieres continuar?"))
                .positive(Tr.t("Medir"), this::runSpeedTest)
                .negative(Tr.t("Cancelar"), null).show();
    }

    private void runSpeedTest() {
        // Checked again because the confirmation dialog calls this later, after a test may already
        // have started.
        if (speedRunning) {
            return;
        }
        speedRunning = true;
        speedButton.text(Tr.t("Midiendo velocidad…"));
        speedButton.setEnabled(false);
        // On success the button becomes a repeat action and both the results and the facts are
        // rebuilt, the facts so the latency tile can pick up the new value.
        Async.run(SpeedProbe::run, result -> {
            speedRunning = false;
            lastSpeed = result;
            speedButton.text(Tr.t("Repetir prueba · máx. 2 MB"));
            speedButton.setEnabled(true);
            renderResults();
            // Before the first monitor reading there is nothing to rebuild the facts from, so only
            // the results card is updated.
            if (lastResult != null) {
                renderFacts(lastResult, lastQuality);
            }
        }, error -> {
            // On failure the button returns to its first label, lastSpeed keeps any earlier result
            // and the error text is shown in a dialog.
            speedRunning = false;
            speedButton.text(Tr.t("Medir velocidad · máx. 2 MB"));
            speedButton.setEnabled(true);
            Alert.with(app.frame).title(Tr.t("No se pudo medir")).message(Async.message(error))
                    .positive(Tr.t("Aceptar"), null).show();
        });
    }

    private void probeProvider() {
        // providerButton is null when the URL was not http, so the action is ignored in that case
        // and while a check is running.
        if (probeRunning || providerButton == null || providerUrl == null) {
            return;
        }
        probeRunning = true;
        providerButton.text(Tr.t("Comprobando proveedor…"));
        providerButton.setEnabled(false);
        // Runs the network inspection against the client server URL through Async; a failure keeps
        // any earlier probe result and only restores the button and reports the error.
        Async.run(() -> NetworkDiagnostics.inspect(providerUrl, true, Collections.emptyMap()),
                result -> {
                    probeRunning = false;
                    lastProbe = result;
                    providerButton.text(Tr.t("Comprobar proveedor"));
                    providerButton.setEnabled(true);
                    renderResults();
                    if (lastResult != null) {
                        renderFacts(lastResult, lastQuality);
                    }
                }, error -> {
                    probeRunning = false;
                    providerButton.text(Tr.t("Comprobar proveedor"));
                    providerButton.setEnabled(true);
                    Alert.with(app.frame).title(Tr.t("No se pudo comprobar")).message(Async.message(error))
                            .positive(Tr.t("Aceptar"), null).show();
                });
    }

    private void copyDiagnostics() {
        try {
            // Exceptions thrown while accessing the system clipboard, such as it being
            // unavailable, are caught and reported with a toast instead of propagating.
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(buildDiagnosticText()), null);
            app.toast(Tr.t("Diagnóstico copiado al portapapeles"));
            copyButton.text(Tr.t("¡Copiado!"));
            // A one-shot Swing timer restores the button label 1800 ms later, on the event
            // dispatch thread.
            Timer t = new Timer(1800, e -> copyButton.text(Tr.t("Copiar diagnóstico")));
            t.setRepeats(false);
            t.start();
        } catch (Exception e) {
            app.toast(Tr.t("No se pudo copiar el diagnóstico"));
        }
    }

    /**
     * Builds the summary from whatever state exists; each section is skipped while its source is
     * null, so before any reading only the header and timestamp appear.
     */
    private String buildDiagnosticText() {
        StringBuilder s = new StringBuilder(Tr.t("RAMIRO VISIÓN · Diagnóstico de red\n"));
        s.append(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date())).append('\n');
        if (lastResult != null) {
            s.append(Tr.t("Conexión: ")).append(lastResult.summary()).append('\n');
            if (!lastResult.adapter.isEmpty()) {
                s.append(Tr.t("Adaptador: ")).append(lastResult.adapter).append('\n');
            }
            if (lastResult.wifi && !lastResult.ssid.isEmpty()) {
                s.append(Tr.t("Red Wi‑Fi: ")).append(lastResult.ssid).append('\n');
            }
            s.append(Tr.t("Acceso a Internet: "))
                    .append(lastResult.connected ? (lastResult.validated ? Tr.t("Confirmado") : Tr.t("Sin confirmar")) : Tr.t("No"))
                    .append('\n');
            s.append(Tr.t("VPN: ")).append(VpnStatus.label(app.vpnMode(), lastResult.vpnActive)).append('\n');
        }
        if (lastQuality != null) {
            // The score is printed out of 100, e.g. a label "Buena" with score 72 gives "Calidad:
            // Buena (72/100)".
            s.append(Tr.t("Calidad: ")).append(lastQuality.label).append(" (").append(lastQuality.score).append("/100)\n");
        }
        if (lastSpeed != null) {
            s.append(Tr.t("Prueba de velocidad: ")).append(NetworkQuality.mbps(lastSpeed.mbps))
                    .append(Tr.t(" · latencia ")).append(lastSpeed.latencyMs).append(Tr.t(" ms\n"));
        }
        if (lastProbe != null) {
            s.append(Tr.t("Proveedor: "))
                    .append(lastProbe.status > 0 ? Tr.t("HTTP ") + lastProbe.status : Tr.t("no responde"))
                    .append(lastProbe.latencyMs > 0 ? " · " + lastProbe.latencyMs + Tr.t(" ms") : "")
                    .append('\n');
        }
        return s.toString();
    }

    /**
     * Medidor circular: un arco de 270° que se rellena según la puntuación, con tres marcas
     * divisorias; en el centro, la calidad en letras y, debajo, cuatro barras.
     */
    private static final class Gauge extends JComponent {
        private int bars;
        private int score;
        private int color = Ui.HINT;
        private String label = "";

        void set(int bars, int score, int color, String label) {
            // Bars are clamped to 0..4 and the score to 0..100, so out-of-range input still draws
            // a valid gauge; a null label becomes empty text.
            this.bars = Math.max(0, Math.min(4, bars));
            this.score = Math.max(0, Math.min(100, score));
            this.color = color;
            this.label = label == null ? "" : label;
            repaint();
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(Ui.dp(220), Ui.dp(160));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = Ui.smooth(graphics);
            // Diameter is the smaller of width minus 12 dp and height minus 10 dp, but never under
            // 80 dp; in the 240×168 dp slot the constructor gives it, that is min(228, 158) = 158
            // dp.
            int d = Math.max(Ui.dp(80), Math.min(getWidth() - Ui.dp(12), getHeight() - Ui.dp(10)));
            int x = (getWidth() - d) / 2;
            int y = Ui.dp(4);
            float w = Ui.dpf(13);
            // Starts at 225° and sweeps 270° clockwise (negative sweep) to -45°, leaving the gap
            // at the bottom.
            float start = 225f;
            float sweep = -270f;

            // Pista y arco de progreso (según la puntuación, no solo según las barras).
            Arc2D.Float track = new Arc2D.Float(x + w / 2f, y + w / 2f,
                    d - w, d - w, start, sweep, Arc2D.OPEN);
            g.setStroke(new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(Ui.c(0x26FFFFFF));
            g.draw(track);
            float fraction = score / 100f;
            // A fraction of 0.01 or less draws no progress, so scores 0 and 1 show only the track.
            if (fraction > 0.01f) {
                Arc2D.Float progress = new Arc2D.Float(x + w / 2f, y + w / 2f,
                        d - w, d - w, start, sweep * fraction, Arc2D.OPEN);
                g.setColor(Ui.c(color));
                g.draw(progress);
            }

            // Centro del arco.
            float cx = x + d / 2f;
            float cy = y + d / 2f;
            // Tres marcas divisorias que cruzan el arco.
            for (int i = 1; i < 4; i++) {
                // Marks sit at 1/4, 2/4 and 3/4 of the sweep, i.e. 157.5°, 90° and 22.5°.
                double angle = Math.toRadians(start + sweep * (i / 4.0));
                // r1 lies 3 dp inside the inner stroke edge and r2 1 dp beyond the outer edge at
                // d/2, so each mark cuts across the full arc thickness.
                float r1 = d / 2f - w - Ui.dpf(3);
                float r2 = d / 2f + Ui.dpf(1);
                float tx1 = cx + (float) (Math.cos(angle) * r1);
                // Sine is subtracted because screen y grows downward while the arc angles are
                // measured counter-clockwise from the x axis.
                float ty1 = cy - (float) (Math.sin(angle) * r1);
                float tx2 = cx + (float) (Math.cos(angle) * r2);
                float ty2 = cy - (float) (Math.sin(angle) * r2);
                g.setColor(Ui.c(0x40041524));
                g.setStroke(new BasicStroke(Ui.dpf(2)));
                g.draw(new Line2D.Float(tx1, ty1, tx2, ty2));
            }

            Font f = Ui.font(16, Ui.BOLD, 0);
            g.setFont(f);
            String text = label.toUpperCase(Locale.ROOT);
            int tw = Ui.width(f, text);
            g.setColor(Ui.c(color));
            // The label is centered horizontally over the gauge, just below the arc center.
            Ui.text(g, text, x + (d - tw) / 2f, cy + Ui.dpf(4));

            // Las cuatro barras debajo, centradas.
            float bw = Ui.dpf(16);
            float bh = Ui.dpf(6);
            float gap = Ui.dpf(6);
            // Four 16 dp bars with three 6 dp gaps make an 82 dp row, centered under the label.
            float totalW = 4f * bw + 3f * gap;
            float bx = x + (d - totalW) / 2f;
            float by = cy + Ui.dpf(16);
            for (int i = 0; i < 4; i++) {
                // Bars with index below the bar count use the quality color; the rest are drawn as
                // dim placeholders.
                g.setColor(Ui.c(i < bars ? color : 0x33FFFFFF));
                g.fill(Ui.round(bx, by, bw, bh, bh / 2f));
                bx += bw + gap;
            }
            g.dispose();
        }
    }
}
