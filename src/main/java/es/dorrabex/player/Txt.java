package es.dorrabex.player;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.JComponent;

/**
 * Etiqueta al estilo TextView: máximo de líneas y alineación. Altura por anchura
 * para el flujo multilínea y painters para fondos.
 */
class Txt extends JComponent implements LP.HeightForWidth {

    private String text = "";
    private float sp = 14;
    private int weight;        // 0 regular, 1 medio, 2 negrita
    private float letter;      // em

    // ---- Especificación (se aplica al sintetizar el Font y al pintar) ----
    private Font font;
    int color = Ui.WHITE;
    int maxLines;                 // 0 = ilimitado
    int minLines;
    // Bits 0-1: horizontal (3 centro, 2 derecha, resto izquierda);
    // bits 2-3: vertical (12 centro, 8 abajo, resto arriba).
    int gravity = LP.START | LP.TOP;
    float lineSpacing = 1f;       // multiplicador del interlineado
    int padL, padT, padR, padB;
    int maxWidth;                 // px; 0 = sin límite
    LP.Painter bg;
    float shadowRadius, shadowDy;
    int shadowColor;              // 0 = sin sombra

    // ---- Caché del ajuste de línea (se invalida al cambiar texto/ancho) ----
    private List<String> cache;
    private int cacheWidth = -1;

    // Ajuste de tamaño automático. Escalón 1 sp.
    private float autoMin, autoMax;

    Txt(String t, float sp, int color) {
        this.text = t == null ? "" : t;
        this.sp = sp;
        this.color = color;
        setOpaque(false);
    }

    Txt(String t, float sp, int color, boolean bold) {
        this(t, sp, color);
        this.weight = bold ? Ui.BOLD : Ui.REGULAR;
    }

    static Txt of(String t, float sp, int color, boolean bold) {
        return new Txt(t, sp, color, bold);
    }

    // ---- Estilo ----
    Txt text(String t) {
        String v = t == null ? "" : t;
        // Same text does nothing, so there is no needless revalidate or repaint.
        if (!v.equals(this.text)) { this.text = v; changed(); }
        return this;
    }
    String text() { return text; }
    Txt size(float sp) { this.sp = sp; this.font = null; changed(); return this; }
    Txt bold(boolean b) { this.weight = b ? Ui.BOLD : Ui.REGULAR; this.font = null; changed(); return this; }
    Txt medium() { this.weight = Ui.MEDIUM; this.font = null; changed(); return this; }
    Txt weight(int w) { this.weight = w; this.font = null; changed(); return this; }
    Txt letterSpacing(float em) { this.letter = em; this.font = null; changed(); return this; }
    /**
     * Colour and gravity only repaint; they do not change size or line breaks, so the wrap cache
     * stays valid.
     */
    Txt color(int argb) { this.color = argb; repaint(); return this; }
    Txt lines(int n) { this.maxLines = n; changed(); return this; }
    Txt minLines(int n) { this.minLines = n; changed(); return this; }
    Txt gravity(int g) { this.gravity = g; repaint(); return this; }
    /** Alineación horizontal y vertical centradas en el recuadro de la etiqueta. */
    Txt center() { return gravity(LP.CENTER); }
    Txt pad(float l, float t, float r, float b) {
        padL = Ui.dp(l); padT = Ui.dp(t); padR = Ui.dp(r); padB = Ui.dp(b);
        changed(); return this;
    }
    Txt maxWidthDp(float dp) { this.maxWidth = Ui.dp(dp); changed(); return this; }
    /** Multiplicador del interlineado (altura de línea). */
    Txt spacing(float mult) { this.lineSpacing = mult; changed(); return this; }
    /** Sombra de letra. */
    Txt shadow(float radiusDp, float dyDp, int argb) {
        this.shadowRadius = Ui.dpf(radiusDp); this.shadowDy = Ui.dpf(dyDp); this.shadowColor = argb;
        repaint(); return this;
    }
    /** Fondo: un Painter que llena la etiqueta. */
    Txt bg(LP.Painter painter) { this.bg = painter; repaint(); return this; }

    /**
     * Every change that affects font, padding or line count must come here, or wrapLines would
     * return lines cached for the old layout.
     */
    private void changed() {
        cache = null;
        cacheWidth = -1;
        revalidate();
        repaint();
    }

    Font font() {
        if (font == null) font = Ui.font(sp, weight, letter);
        return font;
    }

    /**
     * Encoge el texto (una línea) hasta que quepa en el ancho disponible, probando tamaños
     * de {@code maxSp} a {@code minSp}.
     */
    Txt autoSize(float minSp, float maxSp) {
        this.autoMin = minSp;
        this.autoMax = maxSp;
        this.maxLines = 1;
        changed();
        return this;
    }

    /** Mayor tamaño de letra en [autoMin, autoMax] que cabe en {@code width}. */
    private Font fitted(int width) {
        // Returns the normal font when autoSize is off or the width is not yet known.
        if (autoMax <= 0 || width <= 0) return font();
        // Steps down 1 sp at a time from autoMax; if nothing fits, autoMin is used even though it
        // overflows.
        for (float s = autoMax; s >= autoMin; s -= 1f) {
            Font f = Ui.font(s, weight, letter);
            if (Ui.width(f, text) <= width - padL - padR) return f;
        }
        return Ui.font(autoMin, weight, letter);
    }

    /** Líneas ajustadas a la anchura dada (con caché). */
    private List<String> wrapLines(int width) {
        // Width is clamped to at least 1 so wrap never sees zero or a negative width on a tiny
        // component.
        final int w = Math.max(1, width - padL - padR);
        if (cache != null && cacheWidth == w) return cache;
        cache = Ui.wrap(text, font(), w, maxLines);
        cacheWidth = w;
        return cache;
    }

    /** Altura de una línea con el multiplicador aplicado. */
    int lineHeight() { return Math.round(Ui.lineHeight(font()) * lineSpacing); }

    @Override public int heightForWidth(int width) {
        // minLines sets a floor on height even when the text is shorter or empty.
        int n = Math.max(Math.max(1, minLines), wrapLines(width).size());
        return padT + padB + n * lineHeight();
    }

    @Override public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) return super.getPreferredSize();
        int w = 0;
        for (String l : text.split("\n", -1)) w = Math.max(w, Ui.width(font(), l));
        // Without the extra pixel, a width exactly equal to the measured text could wrap the last
        // word.
        w += padL + padR + 1;                     // +1: evita ajuste de línea por píxel
        if (maxWidth > 0) w = Math.min(w, maxWidth);
        return new Dimension(w, heightForWidth(w));
    }

    @Override public Dimension getMinimumSize() { return new Dimension(0, 0); }

    @Override protected void paintComponent(Graphics g) {
        final Graphics2D g2 = Ui.smooth(g);
        final int w = getWidth(), h = getHeight();
        if (bg != null) bg.paint(g2, w, h);

        // In auto-size mode the font and the single line are recomputed on every paint and skip
        // the cache, since they depend on the current width.
        final Font fitted = autoMax > 0 ? fitted(w) : font();
        final List<String> lines = autoMax > 0
                ? Ui.wrap(text, fitted, Math.max(1, w - padL - padR), 1) : wrapLines(w);
        g2.setFont(fitted);

        final int lh = Math.round(Ui.lineHeight(fitted) * lineSpacing);
        final int ascent = Ui.ascent(fitted);
        final int total = lines.size() * lh;
        final int vg = gravity & LP.V_MASK;
        final int hg = gravity & LP.H_MASK;
        int y0 = vg == LP.CENTER_V ? padT + (h - padT - padB - total) / 2
               : vg == LP.BOTTOM ? h - padB - total : padT;
        // Extra space from lineSpacing is split above and below the glyphs; for example, lh 24
        // with a font line of 20 gives 2 px on top.
        final int leading = (lh - Ui.lineHeight(fitted)) / 2;       // repartir el interlineado
        for (String line : lines) {
            int x = hg == LP.CENTER_H ? padL + (w - padL - padR - Ui.width(fitted, line)) / 2
                  : hg == LP.END ? w - padR - Ui.width(fitted, line) : padL;
            final float base = y0 + leading + ascent;
            if (shadowColor != 0) {                                 // sombra suave (2 pasadas)
                g2.setColor(Ui.c(shadowColor, 0.55f));
                // The shadow is offset down by at least 1 px so it shows even when shadowDy is 0.
                Ui.text(g2, line, x, base + Math.max(1f, shadowDy));
                if (shadowRadius > 2f) {
                    g2.setColor(Ui.c(shadowColor, 0.25f));
                    Ui.text(g2, line, x + 1, base + Math.max(1f, shadowDy) + 1f);
                }
            }
            g2.setColor(Ui.c(color));
            Ui.text(g2, line, x, base);
            y0 += lh;
        }
        // Ui.smooth's result is disposed here, which assumes it returns its own copy of g.
        g2.dispose();
    }
}
