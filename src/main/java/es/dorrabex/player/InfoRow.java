/*
 * A row that shows a small icon, an uppercase label above a value text, and, when both an action
 * icon and a callback are given, a round button at the right edge. The value text component is
 * exposed so callers can change it after construction. The button reads its icon from a client
 * property every time it paints, which lets setActionIcon swap the icon and its description later.
 */
package es.dorrabex.player;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Locale;

final class InfoRow extends Lin {

    final Txt value;
    private final Tap action;

    InfoRow(String icon, String label, String text, int valueColor, String actionIcon, String desc, Runnable onAction) {
        super(false);
        gravity(LP.CENTER_V);
        pad(14, 9, 8, 9);
        bg((g, w, h) -> Neon.panel(g, 0, 0, w, h, Ui.dpf(12), false, 0xFF1A45FF));

        // The anonymous Img replaces painting entirely, so its image, url and placeholder are
        // never used; it only draws the icon SVG tinted SKY in a square sized to the smaller side,
        // anchored top-left.
        add(new Img() {
            @Override protected void paintComponent(Graphics gr) {
                Graphics2D g = Ui.smooth(gr);
                Vec.paint(g, icon, 0, 0, Math.min(getWidth(), getHeight()), Ui.SKY);
                g.dispose();
            }
        }, LP.dp(22, 22));

        Lin texts = Lin.v().pad(12, 0, 8, 0);
        texts.add(Txt.of(label.toUpperCase(Locale.ROOT), 11, Ui.LABEL, true).letterSpacing(0.08f), LP.of(LP.MATCH, LP.WRAP));
        // Null or empty text shows a dash, so the value line never renders empty.
        value = Txt.of(text == null || text.isEmpty() ? "—" : text, 16, valueColor, false).pad(0, 2, 0, 0);
        texts.add(value, LP.of(LP.MATCH, LP.WRAP));
        // Width 0 with weight 1 makes the text column take whatever space the icon and the button
        // leave.
        add(texts, LP.of(0, LP.WRAP, 1f));

        // Botón de acción opcional al extremo derecho; su icono se guarda en la propiedad "rv.icon" para poder cambiarlo.
        if (actionIcon != null && onAction != null) {
            action = new Tap() {
                @Override protected void paintComponent(Graphics gr) {
                    Graphics2D g = Ui.smooth(gr);
                    int w = getWidth();
                    int h = getHeight();
                    // While hot, a translucent filled circle with an accent outline is drawn
                    // behind the icon.
                    if (hot()) {
                        g.setColor(Ui.c(0x3335D6FF));
                        g.fillOval(1, 1, w - 2, h - 2);
                        g.setColor(Ui.c(Ui.ACCENT));
                        g.setStroke(new BasicStroke(Ui.dpf(2)));
                        g.drawOval(Ui.dp(1), Ui.dp(1), w - Ui.dp(2) - 1, h - Ui.dp(2) - 1);
                    }
                    // The icon is 47% of the smaller side and centred; for a 46×46 box that is
                    // about 21.6 by 21.6.
                    float s = Math.min(w, h) * 0.47f;
                    Vec.paint(g, (String) getClientProperty("rv.icon"), (w - s) / 2f, (h - s) / 2f, s,
                              hot() ? Ui.WHITE : Ui.LABEL);
                    g.dispose();
                }
            };
            action.putClientProperty("rv.icon", actionIcon);
            action.onClick(onAction);
            action.setToolTipText(desc);
            action.describe(desc);
            add(action, LP.dp(46, 46));
        } else {
            action = null;
        }
    }

    void setActionIcon(String icon, String desc) {
        // Rows built without a button ignore the call.
        if (action == null) return;
        action.putClientProperty("rv.icon", icon);
        action.setToolTipText(desc);
        action.describe(desc);
        action.repaint();
    }

    @Override public int heightForWidth(int width) {
        // Keeps the row at least 58dp tall even when its content asks for less.
        return Math.max(Ui.dp(58), super.heightForWidth(width));
    }
}
