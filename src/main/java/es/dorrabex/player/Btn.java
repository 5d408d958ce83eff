package es.dorrabex.player;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

/**
 * Unified button for the whole app. Each {@link Style} has one visual treatment: the label is
 * drawn with {@link Ui#font(float, int, float)}, the optional icon with {@link Vec}, and the
 * hot ring with {@link Neon}. Callers differ only in style + size + text + icon.
 *
 * <p>Labels that start with a glyph prefix (e.g. "▣ Series") have the glyph stripped and
 * replaced by the matching vector icon.
 *
 * <p>The preferred size is measured from the label, icon and padding with the same font used to
 * paint, so it always matches what gets painted.
 */
class Btn extends Tap {
    enum Style { BUTTON, PRIMARY, SECONDARY, EXIT, RING, SURFACE, LOGIN, SELECTED, DANGER, FLAT }

    String text;
    String icon;                                  // Vec id painted left of (or above) the text
    int iconTint = -1;
    float iconDp = 25f;
    float iconGapDp = 10f;
    float sp = 15;
    boolean bold;
    int textColor = -1;
    int contentGravity = 15;                      // content alignment
    Style style;
    int accent = Ui.ACCENT;
    float minHeightDp = 0;
    float radiusDp = -1;                          // -1 = style default
    boolean iconTop;
    private int bpL, bpT, bpR, bpB;

    Btn(String text, Style style, Runnable action) {
        this.text = text == null ? "" : text;
        this.style = style;
        this.action = action;
        padding(14, 12, 14, 12);
        // Bold is derived from the initial style only, so a later style() call does not change it.
        this.bold = style == Style.PRIMARY;
        this.elevationRadiusDp = -1;
    }

    Btn padding(float l, float t, float r, float b) {
        bpL = Ui.dp(l); bpT = Ui.dp(t); bpR = Ui.dp(r); bpB = Ui.dp(b);
        revalidate();
        return this;
    }
    Btn icon(String id, float dp) { icon = id; iconDp = dp; revalidate(); repaint(); return this; }
    /**
     * The tint is stored before delegating, because icon(id, dp) does not touch iconTint.
     */
    Btn icon(String id, float dp, int tint) { iconTint = tint; return icon(id, dp); }
    Btn iconTop(boolean on) { iconTop = on; revalidate(); return this; }
    Btn gap(float dp) { iconGapDp = dp; revalidate(); return this; }
    Btn size(float textSp) { sp = textSp; revalidate(); repaint(); return this; }
    Btn bold(boolean on) { bold = on; revalidate(); repaint(); return this; }
    Btn textColor(int color) { textColor = color; repaint(); return this; }
    Btn left() { contentGravity = 13; repaint(); return this; }
    Btn minHeight(float dp) { minHeightDp = dp; revalidate(); return this; }
    Btn radius(float dp) { radiusDp = dp; repaint(); return this; }
    Btn accent(int argb) { accent = argb; repaint(); return this; }
    Btn style(Style s) { style = s; repaint(); return this; }

    /** The visible text — what is left after a leading label prefix has been stripped. */
    String text() { return text; }

    Btn text(String t) {
        String v = t == null ? "" : t;
        // An unchanged label skips revalidate and repaint.
        if (!v.equals(text)) { text = v; revalidate(); repaint(); }
        return this;
    }

    // ---------- the generic variations ---------------------------------------------------------

    static Btn button(String text, Runnable action) {
        Btn b = new Btn(text, Style.BUTTON, action);
        b.minHeight(52);
        // The glyph-prefix conversion runs only for button() and folder(), which is built from it.
        // Other factories draw their label as given.
        applyIcon(b);
        return b;
    }

    static Btn primary(String text, String icon, Runnable action) {
        Btn b = new Btn(text, Style.PRIMARY, action);
        // The constructor already sets bold for PRIMARY. This assignment keeps it bold regardless.
        b.bold = true;
        b.minHeight(54);
        if (icon != null) b.icon(icon, 22f);
        return b;
    }

    static Btn secondary(String text, Runnable action) {
        Btn b = new Btn(text, Style.SECONDARY, action);
        b.minHeight(52);
        return b;
    }

    static Btn exit(Runnable action) {
        Btn b = new Btn("✕", Style.EXIT, action);
        b.sp = 19;
        b.padding(0, 0, 0, 0);
        b.describe(Tr.t("Cerrar Ramiro Visión"));
        return b;
    }

    /** Header back button drawn with the {@code ic_back} icon. */
    static Btn back(Runnable action) {
        Btn b = new Btn("", Style.BUTTON, action);
        b.icon("ic_back", 25f);
        b.padding(10, 10, 10, 10);
        b.describe(Tr.t("Volver"));
        return b;
    }

    // ---------- the caller-facing variations ---------------------------------------------------

    /** Folder/browser row — a {@link #button} left-aligned with a small text size. */
    static Btn folder(String text, Runnable action) {
        Btn b = button(text, action);
        b.left();
        b.sp = 12;
        b.minHeight(40);
        b.padding(8, 4, 6, 4);
        // This restores 25dp in case applyIcon already set the icon size.
        b.iconDp = 25f;
        return b;
    }

    /** Action pill: a primary or secondary button with shared size, padding, emphasis and inset. */
    static Btn pill(String text, String icon, boolean primary, Runnable action) {
        Btn b = primary ? primary(text, icon, action) : secondary(text, action);
        b.sp = 15;
        b.padding(18, 0, 20, 0);
        // Primary pills get their 22dp icon from primary(). Secondary pills add a smaller 20dp
        // icon here with a tighter 8dp gap.
        if (!primary && icon != null) { b.icon(icon, 20f); b.gap(8); }
        b.grow(1.06f);
        b.inset(Ui.dp(4));
        return b;
    }

    /** Rounded button with an optional icon and a short bold label. */
    static Btn ring(String icon, String emoji, Runnable action) {
        Btn b = new Btn(emoji == null ? "" : emoji, Style.RING, action);
        b.sp = 18;
        b.bold = true;
        b.padding(0, 0, 0, 0);
        if (icon != null) b.icon(icon, 22f);
        b.radius(22f);
        b.grow(1.1f);
        b.inset(Ui.dp(3));
        return b;
    }

    /** Tile button tinted by the given accent colour. */
    static Btn surface(String text, int accentColor, Runnable action) {
        Btn b = new Btn(text, Style.SURFACE, action);
        b.accent = accentColor;
        b.sp = 13;
        b.padding(8, 0, 8, 0);
        b.elevationRadiusDp = 10;
        return b;
    }

    /** Login pill. */
    static Btn login(String text, Runnable action) {
        Btn b = new Btn(text, Style.LOGIN, action);
        b.sp = 12;
        b.textColor = -16311242;
        b.padding(8, 0, 8, 0);
        return b;
    }

    // ---------- callers hand us prefixed labels ------------------------------------------------
    // A leading glyph in the label is turned into the matching vector icon.

    private static void applyIcon(Btn b) {
        String t = b.text;
        if (t.isEmpty()) return;
        String id = null;
        int tint = -1;
        char first = t.charAt(0);
        if (first == '▣') id = "ic_folder";
        else if (first == '▶') id = "ic_play";
        else if (first == '▤') id = "ic_series";
        else if (first == '★' || first == '☆') { id = "ic_star"; tint = -11930; }
        else if (first == '♫') id = "ic_music";
        else if (first == '⚙') id = "ic_settings";
        else if (t.equals("‹")) id = "ic_back";
        else if (first == '▦') id = "ic_guide";
        if (id == null) return;
        // Only the first character is dropped before trimming. "▣ Series" becomes "Series" with
        // ic_folder, and "★" becomes an empty label with a tinted star.
        b.text = t.substring(1).trim();
        // A lone glyph leaves an icon-only button: give it square padding.
        if (t.length() == 1) b.padding(10, 10, 10, 10);
        b.icon(id, 25f, tint);
    }

    // ---------- measuring ----------------------------------------------------------------------

    private Font font() { return Ui.font(sp, bold ? Ui.MEDIUM : Ui.REGULAR, 0); }

    /**
     * The -1 limit keeps trailing empty lines, so "A\n" counts as two lines of height. An empty
     * label has no lines at all.
     */
    private String[] lines() { return text.isEmpty() ? new String[0] : text.split("\n", -1); }

    @Override
    public Dimension getPreferredSize() {
        // An explicitly set preferred size wins over the measured one.
        if (isPreferredSizeSet()) return super.getPreferredSize();
        Font f = font();
        String[] ls = lines();
        int textW = 0;
        for (String l : ls) textW = Math.max(textW, Ui.width(f, l));
        int textH = ls.length * Ui.lineHeight(f);
        int iconS = icon == null ? 0 : Ui.dp(iconDp);
        // The gap is added only when there is both an icon and at least one line, so an icon-only
        // button is exactly the size of its icon plus padding.
        int gap = icon == null || ls.length == 0 ? 0 : Ui.dp(iconGapDp);
        int w, h;
        if (iconTop) {
            w = Math.max(textW, iconS);
            h = textH + iconS + gap;
        } else {
            w = textW + iconS + gap;
            h = Math.max(textH, iconS);
        }
        w += bpL + bpR + insetPx * 2;
        h += bpT + bpB + insetPx * 2;
        // minHeightDp is a floor: a multi-line label taller than the floor keeps its real size.
        return new Dimension(w, Math.max(h, Ui.dp(minHeightDp) + insetPx * 2));
    }

    @Override
    public int heightForWidth(int width) { return getPreferredSize().height; }

    // ---------- painting -----------------------------------------------------------------------

    @Override
    protected void paintComponent(Graphics gg) {
        super.paintComponent(gg);
        Graphics2D g = Ui.smooth(gg);
        int x = insetPx, y = insetPx;
        int w = getWidth() - insetPx * 2, h = getHeight() - insetPx * 2;
        boolean hot = hot();

        // Disabled buttons are drawn translucent.
        if (!isEnabled()) g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.45f));

        paintBackground(g, x, y, w, h, hot);
        // Pressed state: light overlay on top of the background.
        if (pressed()) g.setColor(new Color(255, 255, 255, 26));
        // The overlay uses the same radius as the plate so it never spills past the rounded
        // corners.
        if (pressed()) g.fill(Ui.round(x, y, w, h, Ui.dpf(radius())));
        paintContent(g, x, y, w, h);
        // The graphics object disposed here is the one returned by Ui.smooth, not the caller's.
        g.dispose();
    }

    float radius() {
        // Any non-negative explicit radius overrides the style default, so radius(0) gives square
        // corners.
        if (radiusDp >= 0) return radiusDp;
        switch (style) {
            case RING:
                return 22;
            case PRIMARY:
            case SECONDARY:
            case DANGER:
                return 12;
            case LOGIN:
                return 24;
            case EXIT:
                return 9;
            case FLAT:
                return 10;
            case SURFACE:
                return 12;
            case SELECTED:
                return 10;
            case BUTTON:
            default:
                return 10;
        }
    }

    /** Background + border. Styles differ here and only here; gradients and rings paint through
     *  the shared {@link Ui}/{@link Neon} toolkit. */
    void paintBackground(Graphics2D g, int x, int y, int w, int h, boolean hot) {
        float r = Ui.dpf(radius());
        // The glow strengths below scale with lift(): for example the PRIMARY ring alpha runs from
        // 0.5 at p = 0 to 1.0 at p = 1.
        float p = lift();
        Shape outline = new RoundRectangle2D.Float(x, y, w, h, r * 2, r * 2);
        switch (style) {
            case BUTTON:
            case SECONDARY: {
                g.setPaint(new GradientPaint(x, y, Ui.c(hot ? -267179438 : -653452490), x, y + h, Ui.c(hot ? -267707846 : -653782490)));
                g.fill(outline);
                if (hot) Neon.frame(g, x, y, w, h, r, -13315329, Ui.dpf(2), Ui.dpf(8), 0.35f + 0.5f * p);
                else {
                    g.setStroke(new BasicStroke(Ui.dpf(1)));
                    g.setColor(Ui.c(1848531596));
                    g.draw(new RoundRectangle2D.Float(x + .5f, y + .5f, w - 1, h - 1, r * 2, r * 2));
                }
                break;
            }
            case PRIMARY: {
                g.setPaint(new GradientPaint(x, y, Ui.c(-14979585), x + w, y + h, Ui.c(-16008976)));
                g.fill(outline);
                // The clip is saved and then restored, so the sheen gradient stays inside the
                // rounded plate and later drawing is not clipped.
                Shape clip = g.getClip();
                g.clip(outline);
                // The white sheen fades to transparent at 60% of the height, so only the upper
                // part of the plate is lightened.
                g.setPaint(new GradientPaint(x, y, new Color(255, 255, 255, 50), x, y + h * .6f, new Color(255, 255, 255, 0)));
                g.fillRect(x, y, w, h);
                g.setClip(clip);
                if (hot) Neon.frame(g, x, y, w, h, r, -4197633, Ui.dpf(2.2f), Ui.dpf(10), 0.5f + 0.5f * p);
                break;
            }
            case EXIT:
            case DANGER: {
                g.setPaint(new GradientPaint(x, y, Ui.c(-4711110), x, y + h, Ui.c(-9629918)));
                g.fill(outline);
                Neon.frame(g, x, y, w, h, r, hot ? -30052 : -52400, Ui.dpf(hot ? 2.2f : 1.4f), Ui.dpf(8), 0.25f + 0.55f * p);
                break;
            }
            case RING: {
                g.setColor(Ui.c(hot ? -301063354 : -871951575));
                g.fill(outline);
                Neon.frame(g, x, y, w, h, r, hot ? -1 : -12752234, Ui.dpf(1.4f), Ui.dpf(6), 0.6f * p);
                break;
            }
            case SURFACE: {
                // Mixing toward the dark base by 0.55 at the top and 0.82 at the bottom keeps the
                // tile mostly dark. As lift grows the top mix drops (0.45 at p = 1), so more
                // accent shows.
                g.setPaint(new GradientPaint(x, y, Ui.c(Neon.mix(accent, -16446952, 0.55f - 0.10f * p)),
                    x, y + h, Ui.c(Neon.mix(accent, -16446952, 0.82f))));
                g.fill(outline);
                Neon.frame(g, x, y, w, h, r, hot ? Neon.mix(accent, -1, 0.3f) : accent, Ui.dpf(2), Ui.dpf(10), 0.4f + 0.5f * p);
                break;
            }
            case LOGIN:
                // LOGIN passes radius() in dp to Ui.box, while the other styles convert it first
                // with Ui.dpf.
                Ui.box(g, x, y, w, h, radius(), Ui.Dir.TL_BR, new int[] {-7946753, -10772498}, hot ? 3 : 0, -1);
                break;
            case SELECTED: {
                g.setPaint(new GradientPaint(x, y, Ui.c(-15377764), x, y + h, Ui.c(-15975826)));
                g.fill(outline);
                Neon.frame(g, x, y, w, h, r, hot ? -6624769 : -13711873, Ui.dpf(hot ? 2.2f : 1.6f), Ui.dpf(8), 0.35f + 0.5f * p);
                break;
            }
            case FLAT:
                // FLAT draws nothing at all unless it is hot, so at rest only the content is
                // visible.
                if (hot) {
                    g.setColor(Ui.c(641062655));
                    g.fill(outline);
                    Neon.frame(g, x, y, w, h, r, Ui.ACCENT, Ui.dpf(1.4f), Ui.dpf(6), 0.3f + 0.4f * p);
                }
                break;
        }
    }

    /** Content: icon and label share one box centred vertically on the plate. */
    void paintContent(Graphics2D g, int x, int y, int w, int h) {
        Font f = font();
        String[] ls = lines();
        int lh = Ui.lineHeight(f);
        int textW = 0;
        for (String l : ls) textW = Math.max(textW, Ui.width(f, l));
        int iconS = icon == null ? 0 : Ui.dp(iconDp);
        int gap = icon == null || ls.length == 0 ? 0 : Ui.dp(iconGapDp);
        int textH = ls.length * lh;
        int cx = x + bpL, cw = w - bpL - bpR;
        int cy = y + bpT, ch = h - bpT - bpB;
        // Gravity counts as centred only when both low bits are set: 15 is centred, while 13, set
        // by left(), is not, so the content starts at the left padding.
        boolean centre = (contentGravity & 3) == 3;

        g.setFont(f);
        int asc = Ui.ascent(f);

        if (iconTop) {
            // The icon, gap and text block is centred vertically in the padded area. Each element
            // is then centred horizontally on the whole plate width, ignoring the left and right
            // padding.
            int blockY = cy + (ch - (iconS + gap + textH)) / 2;
            if (icon != null)
                Vec.paint(g, icon, x + (w - iconS) / 2f, blockY, iconS, iconTint);
            int ty = blockY + iconS + gap;
            for (String l : ls) {
                int lw = Ui.width(f, l);
                g.setColor(Ui.c(textColor));
                Ui.text(g, l, x + (w - lw) / 2f, ty + asc);
                ty += lh;
            }
            return;
        }

        // Width left for the text once the icon and gap are placed; labels are ellipsized to it.
        int textBudget = Math.max(0, cw - iconS - gap);
        int visW = Math.min(textBudget, textW);
        // visW, not the full text width, is used here so an ellipsized label still keeps the icon
        // and label centred as a block.
        int startX = centre ? cx + (cw - (iconS + gap + visW)) / 2 : cx;
        if (icon != null)
            Vec.paint(g, icon, startX, cy + (ch - iconS) / 2f, iconS, iconTint);
        int textX = startX + iconS + gap;
        int ty = cy + (ch - textH) / 2;
        g.setColor(Ui.c(textColor));
        for (String l : ls) {
            String el = Ui.ellipsize(l, f, textBudget);
            int lw = Ui.width(f, el);
            // Without an icon a centred label centres on the plate; with one, the icon+label
            // block is centred together.
            float lx = centre ? (icon == null ? cx + (cw - lw) / 2f : textX + (visW - lw) / 2f) : textX;
            Ui.text(g, el, lx, ty + asc);
            ty += lh;
        }
    }
}
