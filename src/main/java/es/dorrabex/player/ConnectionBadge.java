/*
 * Shows a clickable badge with four signal bars and a short status line, fed by a
 * ConnectionMonitor. It listens only while attached to a displayed hierarchy, and since
 * registering replays the monitor's last result it shows current state at once. Each update
 * rebuilds text, bar count, colours and tooltip, then revalidates because the preferred width
 * follows the text.
 */
package es.dorrabex.player;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;

final class ConnectionBadge extends Tap implements ConnectionMonitor.Listener {
    private final boolean compact;
    /**
     * Shown until the first update arrives.
     */
    private String text = Tr.t("Comprobando red…");
    private int bars, color = LinkQuality.GREEN, accent = 0xFF2A4A6E;
    private boolean offline;

    private final ConnectionMonitor monitor;

    ConnectionBadge(ConnectionMonitor monitor, boolean compact, Runnable open) {
        this.monitor = monitor;
        this.compact = compact;
        onClick(open);
        setToolTipText(Tr.t("Estado de la conexión. Pulsa para ver detalles."));
    }

    @Override public void addNotify() {
        super.addNotify();
        if (monitor != null) monitor.add(this);
    }

    @Override public void removeNotify() {
        if (monitor != null) monitor.remove(this);
        super.removeNotify();
    }

    static String shortTransport(NetworkDiagnostics.Result n) {
        // Checks in a fixed order, so a result flagged both ethernet and wifi gets the ethernet
        // label.
        return n.ethernet ? Tr.t("Cable") : n.wifi ? "Wi‑Fi"
                : n.cellular ? Tr.t("Móvil") : n.connected ? Tr.t("Red") : Tr.t("Sin red");
    }

    @Override public void onConnection(NetworkDiagnostics.Result network, LinkQuality.Report report,
                                       boolean restored, boolean lost) {
        // A connected but unvalidated network still gets the red cross, while its text names the
        // transport.
        boolean outage = !network.connected || !network.validated;
        // Clamps to the four drawn bars: 6 becomes 4, -1 becomes 0.
        bars = Math.max(0, Math.min(4, report.bars));
        color = report.color();
        offline = outage;
        accent = report.color();
        text = !network.connected ? Tr.t("Sin conexión")
                : !network.validated ? shortTransport(network) + Tr.t(" · Sin Internet")
                : shortTransport(network) + " · " + report.label;
        setToolTipText(Tr.t("Estado de conexión: ") + text + ". " + report.headline
                + Tr.t(". Pulsa para ver detalles."));
        revalidate(); repaint();
    }

    private Font f() { return Ui.font(compact ? 11 : 12.5f, true); }
    @Override public Dimension getPreferredSize() {
        int icon = Ui.dp(compact ? 14 : 16);
        // Left padding, icon, a dp(7) gap, text width and right padding; height is fixed, so
        // heightForWidth ignores its argument.
        int w = Ui.dp(compact ? 9 : 12) + icon + Ui.dp(7) + Ui.width(f(), text) + Ui.dp(compact ? 10 : 14);
        return new Dimension(w, Ui.dp(compact ? 30 : 34));
    }
    @Override public int heightForWidth(int width) { return getPreferredSize().height; }

    @Override protected void paintComponent(Graphics graphics) {
        Graphics2D g2 = Ui.smooth(graphics);
        int w = getWidth(), h = getHeight();
        boolean hot = hot();
        // Hot gives a thicker white border; otherwise a thin one in the latest report's colour.
        Ui.box(g2, 0, 0, w, h, 40f, Ui.Dir.TOP_BOTTOM, new int[] { 0xCC071427 },
                hot ? 3 : 1, hot ? Ui.WHITE : accent);
        int icon = Ui.dp(compact ? 14 : 16);
        int pad = Ui.dp(compact ? 9 : 12);
        paintBars(g2, pad, (h - icon) / 2f, icon, icon, bars, color, offline);
        Font font = f();
        g2.setFont(font); g2.setColor(Color.WHITE);
        String shown = Ui.ellipsize(text, font, w - pad - icon - Ui.dp(7) - Ui.dp(8));
        Ui.text(g2, shown, pad + icon + Ui.dp(7), (h - Ui.lineHeight(font)) / 2f + Ui.ascent(font));
        g2.dispose();
    }

    static void paintBars(Graphics2D g2, float x, float y, float width, float height,
                          int bars, int color, boolean offline) {
        // Four bars and three gaps of 9% each: for width 16, gap is 1.44 and each bar (16 - 4.32)
        // / 4 = 2.92.
        float gap = width * .09f, barWidth = (width - gap * 3f) / 4f, arc = barWidth * .35f;
        for (int i = 0; i < 4; i++) {
            // Bars reach 34%, 56%, 78% and 100% of the height, bottom-aligned; the first `bars`
            // take the colour, the rest a dim fill.
            float level = .34f + .22f * i, top = y + height * (1f - level), left = x + i * (barWidth + gap);
            g2.setColor(Ui.c(i < bars ? color : 0x44FFFFFF));
            g2.fill(new RoundRectangle2D.Float(left, top, barWidth, y + height - top, arc * 2, arc * 2));
        }
        if (offline) {
            g2.setColor(Ui.c(LinkQuality.RED));
            // Offline adds a red diagonal from 10% to 90% of the box, at least 2 wide.
            g2.setStroke(new BasicStroke(Math.max(2f, width * .10f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.draw(new Line2D.Float(x + width * .10f, y + height * .10f, x + width * .90f, y + height * .90f));
        }
    }
}
