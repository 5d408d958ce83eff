package es.dorrabex.player;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * The theme colors, fonts and the drawing primitives shared by every screen.
 */
final class Ui {

    private Ui() { }

    // ----- Scale ----------------------------------------------------------------
    //
    // dp() converts a design pixel to current-scale pixels.

    static volatile float scale = 1f;

    /** A design pixel turned into a (rounded) physical pixel for the current scale. */
    static int dp(float px) { return Math.round(px * scale); }

    /** Same as {@link #dp(float)} but keeps the fraction (for fonts with subpixel size). */
    static float dpf(float px) { return px * scale; }

    /** Derives the scale from the screen's maximum window bounds (height / 864),
     *  clamped to 1..2; 1.2 when the screen can't be queried. */
    static float autoScale() {
        try {
            int h = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getMaximumWindowBounds().height;
            // A 1080 px high work area gives 1080 / 864 = 1.25, and 720 px is clamped up to 1.
            return Math.max(1f, Math.min(2f, h / 864f));
        } catch (Exception e) {
            return 1.2f; // headless / no display yet
        }
    }

    // ----- Theme colors -----------------------------------------------------------

    static final int BG            = 0xFF020714; // dark navy blue, NOT black
    static final int CARD_TOP      = 0xFF143252;
    static final int CARD_BOTTOM   = 0xFF081A30;
    static final int ACCENT        = 0xFF35D6FF; // accent (light blue)
    static final int TEAL          = 0xFF57F1D0;
    static final int CYAN          = 0xFF00CEFF;
    static final int MOVIES        = 0xFFFF321C;
    static final int SERIES        = 0xFFBB20FF;
    static final int GOLD          = 0xFFFFAB00;
    static final int REC           = 0xFFFF5B52;
    static final int SETTINGS      = 0xFF00D8FF;
    static final int SKY           = 0xFF69DBF3; // light blue
    static final int SURFACE       = 0xFF0B1A2E; // tile background
    static final int SURFACE_FOCUS = 0xFF0F2644;
    static final int BORDER        = 0xFF26456A; // separators / subtle borders
    static final int ERROR         = 0xFFFF6B81; // error (red)
    static final int SUCCESS       = 0xFF3EE39C; // success (green)
    static final int HINT          = 0xFF6F8AA8; // muted message
    static final int LABEL         = 0xFFA9C3DE; // labels
    static final int HELP          = 0xFF8FA9C4;
    static final int GREEN         = 0xFF45E0A0;
    static final int AMBER         = 0xFFFFC45E;
    static final int RED           = 0xFFFF5F6D;
    static final int SOFT          = 0xFFC4D5E9;
    static final int MUTED         = 0xFF9FB6CF; // light gray/blue
    static final int META          = 0xFF7FD8FF; // metadata (light blue)
    static final int LIVE_RED      = 0xFFFF4A5E; // "live" indicator
    static final int WHITE         = 0xFFFFFFFF;

    /** The six profile colors. */
    static final int[] PROFILE_COLORS = {
            0xFF03C7E8, // cyan
            0xFF8D42E8, // purple
            0xFF176CFF, // blue
            0xFFFF365F, // red
            0xFFF6A900, // orange
            0xFF13B86D, // green
    };

    /** Opaque ARGB from 0-255 red, green and blue components. */
    static int rgb(int r, int g, int b) { return 0xFF000000 | (r << 16) | (g << 8) | b; }

    /** Darkens a color to a seventh of each component (opaque result). */
    static int tint(int rgb) { return rgb(((rgb >> 16) & 0xFF) / 7, ((rgb >> 8) & 0xFF) / 7, (rgb & 0xFF) / 7); }

    /** Replaces the alpha (0-255) of an ARGB. */
    static int withAlpha(int argb, int alpha) { return (argb & 0x00FFFFFF) | ((alpha & 0xFF) << 24); }

    /** Applies a 0-1 multiplier to the alpha (for crossfades): 0 = transparent, 1 = opaque. */
    static Color c(int argb, float alpha) {
        // Scales the color's own alpha rather than replacing it: alpha 0x80 with 0.5 gives 64.
        // Values outside 0..1 are clamped.
        int a = Math.round(((argb >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, alpha)));
        return new Color((argb & 0x00FFFFFF) | (a << 24), true);
    }

    private static final Map<Integer, Color> colors = new HashMap<>();

    /** Color from an ARGB value, cached. */
    static synchronized Color c(int argb) {
        // synchronized, because the map is a plain HashMap that may be used from several threads.
        return colors.computeIfAbsent(argb, a -> new Color(a, true));
    }

    // ----- Fonts: Roboto TTFs bundled in fonts/ -> SansSerif fallback -------------

    private static Font regular;   // Roboto Regular 400
    private static Font medium;    // Roboto Medium 500
    private static Font bold;      // Roboto Bold 700
    private static Font black;     // Roboto Black 900
    private static Font condensed; // Roboto Condensed Bold 700
    private static Font symbols;   // Symbols.ttf

    static final int REGULAR = 0, MEDIUM = 1, BOLD = 2, BLACK = 3, CONDENSED = 4;

    static void loadFonts() {
        regular   = load("Roboto-Regular.ttf", 0);
        medium    = load("Roboto-Medium.ttf", 0);
        bold      = load("Roboto-Bold.ttf", Font.BOLD);
        black     = load("Roboto-Black.ttf", 0);
        condensed = load("RobotoCondensed-Bold.ttf", 0);
        symbols   = load("Symbols.ttf", 0);
        // Missing weights fall back to a neighbor. If regular is also null, font() falls back to
        // SansSerif.
        if (medium  == null) medium  = regular;
        if (black   == null) black   = bold;
        if (condensed == null) condensed = bold;
    }

    private static Font load(String file, int style) {
        try (InputStream in = Ui.class.getResourceAsStream("fonts/" + file)) {
            if (in == null) return null;
            // createFont NO encadena el style: para estilo hay deriveFont.
            Font base = Font.createFont(Font.TRUETYPE_FONT, in);
            // Registering makes the family available by name to the rest of the process.
            GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(base);
            return base;
        } catch (Exception ignored) {
            // The fonts are loaded from bundled resources; if a file is missing or unreadable,
            // this returns null.
            return null; // callers fall back to another font
        }
    }

    static Font font(float size, boolean bold) {
        return font(size, bold ? BOLD : REGULAR, 0f);
    }

    /** Size × style × tracking. Derives from the loaded TTF (cached); fallback to SansSerif. */
    static Font font(float size, int style, float tracking) {
        // The key includes scale, so fonts derived before a scale change are never reused after
        // it; the old entries stay in the map.
        String key = size + "/" + style + "/" + tracking + "/" + scale;
        // synchronized: the map may be read and written by several threads.
        synchronized (fonts) {
            Font f = fonts.get(key);
            if (f != null) return f;

            Font base = style == CONDENSED ? condensed
                      : style == BLACK     ? black
                      : style == BOLD      ? bold
                      : style == MEDIUM    ? medium
                      : regular;
            if (base == null) {
                base = new Font(Font.SANS_SERIF, style == BOLD ? Font.BOLD : Font.PLAIN, 12);
            }
            // Real style if the TTF provides it; if we fell back to `regular`
            // due to a missing font (base==regular with a bold style), we derive BOLD.
            int s = (style >= BOLD && base == regular) ? Font.BOLD : base.getStyle();
            // The size is in design pixels, so 14 at scale 1.5 becomes 21.0 here.
            f = base.deriveFont(s, size * scale);
            if (tracking != 0f) {
                Map<TextAttribute, Object> attrs = new HashMap<>();
                attrs.put(TextAttribute.TRACKING, tracking);
                f = f.deriveFont(attrs);
            }
            fonts.put(key, f);
            return f;
        }
    }

    private static final Map<String, Font> fonts = new HashMap<>();

    /** Monospace font (Font.MONOSPACED), not cached, no tracking. */
    static Font mono(float size, boolean bold) {
        return new Font(Font.MONOSPACED, bold ? Font.BOLD : Font.PLAIN, Math.round(size * scale));
    }

    // ----- Symbols.ttf: glyphs the text fonts lack ---------------------------------

    private static final Map<Float, Font> symbolFonts = new HashMap<>();

    /** Same size as {@code base}, but for covering symbols/emoji. */
    static Font fallback(Font base) {
        if (symbols != null) {
            synchronized (symbolFonts) {
                // One derived symbol font is cached per point size, and it is always plain.
                return symbolFonts.computeIfAbsent(base.getSize2D(),
                        sz -> symbols.deriveFont(Font.PLAIN, sz));
            }
        }
        return new Font(Font.DIALOG, base.isBold() ? Font.BOLD : Font.PLAIN, base.getSize())
                .deriveFont(base.getSize2D());
    }

    /** Copy of {@code g} with antialiasing, fractional metrics and quality
     *  rendering hints; the caller disposes it. */
    static Graphics2D smooth(Graphics g) {
        Graphics2D d = (Graphics2D) g.create();
        d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        // smooth scaling of images
        d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // outlines on half pixels: PURE avoids the stroke being normalized.
        d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        return d;
    }

    /** ¿'s' tiene algún carácter que {@code font} no pueda mostrar? */
    static boolean needsFallback(Font font, String s) {
        return s != null && !s.isEmpty() && font.canDisplayUpTo(s) != -1;
    }

    /** {@code s} with per-run font: the TTF renders what it covers and the fallback font the rest. */
    private static AttributedString attributed(String s, Font font) {
        AttributedString as = new AttributedString(s);
        as.addAttribute(TextAttribute.FONT, font);
        Font dialog = null;   // the fallback only if some character needs it
        // The loop walks code points, not chars, so a surrogate pair is tested and attributed as
        // one character.
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            int n = Character.charCount(cp);
            if (!font.canDisplay(cp)) {
                // The fallback is derived once, and only if some character needs it.
                if (dialog == null) dialog = fallback(font);
                // If the symbols font doesn't cover the character either,
                // it is drawn with DIALOG.
                Font f = dialog.canDisplay(cp) || symbols == null
                        ? dialog : new Font(Font.DIALOG, Font.PLAIN, font.getSize())
                                           .deriveFont(font.getSize2D());
                as.addAttribute(TextAttribute.FONT, f, i, i + n);
            }
            i += n;
        }
        return as;
    }

    /** Draws {@code s} at (x,y), using the fallback font for characters the current font lacks. */
    static void text(Graphics2D g2, String s, float x, float y) {
        if (s == null || s.isEmpty()) return;
        Font f = g2.getFont();
        // The plain drawString path skips building an AttributedString for text the font fully
        // covers.
        if (!needsFallback(f, s)) g2.drawString(s, x, y);
        else g2.drawString(attributed(s, f).getIterator(), x, y);
    }

    /** Width of {@code s} in {@code font} as {@link #text} draws it (rounded up). */
    static int width(Font font, String s) {
        if (s == null || s.isEmpty()) return 0;
        // Antialiased, fractional metrics with no transform, matching the hints smooth() sets, so
        // measured widths agree with drawn ones.
        FontRenderContext frc = new FontRenderContext(null, true, true); // = CANVAS
        if (!needsFallback(font, s)) {
            return (int) Math.ceil(font.getStringBounds(s, frc).getWidth());
        }
        return (int) Math.ceil(new TextLayout(attributed(s, font).getIterator(), frc).getAdvance());
    }

    /** Metrics of {@code font} on the shared measuring context. */
    static FontMetrics metrics(Font font) {
        return CANVAS.getFontMetrics(font);
    }

    /** Simple, permanent graphics context for text metrics (once). */
    private static final Graphics2D CANVAS =
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
    static {
        // fractional metrics ON, as smooth() draws → measured == drawn.
        CANVAS.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        CANVAS.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /** Line height: ascent + descent + leading (at least 1 px), in whole pixels. */
    static int lineHeight(Font f) {
        FontMetrics m = CANVAS.getFontMetrics(f);
        // The leading is forced to at least 1, so lines never touch even when the font reports
        // zero leading.
        return m.getAscent() + m.getDescent() + Math.max(1, m.getLeading());
    }

    /** Integer ascent/descent (for vertical centering). */
    static int ascent(Font f) { return CANVAS.getFontMetrics(f).getAscent(); }
    static int descentOf(Font f) { return CANVAS.getFontMetrics(f).getDescent(); }

    /** Cuts the end of {@code s} so that it fits inside {@code maxW} with "…". */
    static String ellipsize(String s, Font f, int maxW) {
        if (s == null) return "";
        if (width(f, s) <= maxW) return s;
        // Binary search over the prefix length, assuming a longer prefix is never narrower.
        int lo = 0, hi = s.length();
        while (lo < hi) {
            // Rounding the midpoint up keeps the loop moving when lo is hi - 1; rounding down
            // would set lo = mid forever. If not even one character fits, lo ends at 0 and the
            // result is just "…".
            int mid = (lo + hi + 1) / 2;
            // Trimming before adding "…" keeps a cut at a space from showing as "word …".
            if (width(f, s.substring(0, mid).trim() + "…") <= maxW) lo = mid;
            else hi = mid - 1;
        }
        return s.substring(0, lo).trim() + "…";
    }

    /** Word wrapping to {@code maxW}. Newlines inside {@code s} are hard breaks;
     *  any single word wider than {@code maxW} gets hard-split. If {@code maxLines > 0}
     *  and the text doesn't fit, the last line takes the leftover text, ellipsized. */
    static List<String> wrap(String s, Font f, int maxW, int maxLines) {
        List<String> out = new ArrayList<>();
        if (s == null || s.isEmpty()) return out;
        // maxW is clamped so a non-positive width still wraps, one piece per line.
        if (maxW <= 0) maxW = 1;                // no infinite loop on zero-width
        // The -1 limit keeps trailing empty strings, so "a\n" gives two paragraphs and its final
        // blank line is kept.
        String[] paragraphs = s.split("\n", -1);
        for (int pi = 0; pi < paragraphs.length; pi++) {
            String para = paragraphs[pi];
            // An empty paragraph still uses one line of the budget.
            // With more paragraphs after it, a last empty line shows "…" as the other cuts do.
            if (para.isEmpty()) { out.add(""); if (maxLines > 0 && out.size() >= maxLines) { if (pi < paragraphs.length - 1) out.set(out.size() - 1, ellipsize("…", f, maxW)); break; } continue; }
            String[] words = para.split(" ");
            StringBuilder line = new StringBuilder();
            for (int wi = 0; wi < words.length; wi++) {
                String w = words[wi];
                // A word that by itself is wider than maxW: hard-split by characters.
                if (line.length() == 0 && width(f, w) > maxW) {
                    String rest = w;
                    // The loop stops while rest has at least 1 character, so a single glyph wider
                    // than maxW still goes on its own line instead of looping.
                    while (width(f, rest) > maxW && rest.length() > 1) {
                        int cut = rest.length();
                        while (cut > 1 && width(f, rest.substring(0, cut)) > maxW) cut--;
                        out.add(rest.substring(0, cut));
                        rest = rest.substring(cut);
                        if (maxLines > 0 && out.size() >= maxLines) {
                            // rest is the unsplit remainder of words[wi]. finish glues it to the
                            // last line without a space and then starts from the next word.
                            finish(out, f, maxW, words, wi, rest, paragraphs, pi);
                            return out;
                        }
                    }
                    line.append(rest);
                    continue;
                }
                String candidate = line.length() == 0 ? w : line + " " + w;
                if (width(f, candidate) <= maxW) {
                    line.setLength(0);
                    line.append(candidate);
                } else {
                    out.add(line.toString());
                    line.setLength(0);
                    line.append(w);
                    if (maxLines > 0 && out.size() >= maxLines) {
                        // rest is null here, so finish adds words[wi], the word that did not fit,
                        // after a space.
                        finish(out, f, maxW, words, wi, null, paragraphs, pi);
                        return out;
                    }
                    // A word wider than maxW starts the next pass on an empty line, where it is
                    // hard-split.
                    if (width(f, w) > maxW) { line.setLength(0); wi--; }
                }
            }
            out.add(line.toString());
            if (maxLines > 0 && out.size() >= maxLines) {
                // Only when more paragraphs follow. Appending "…" first forces ellipsize to cut,
                // unless the line plus "…" still fits, in which case it is kept whole with the
                // mark.
                if (pi < paragraphs.length - 1) {
                    out.set(out.size() - 1,
                            ellipsize(out.get(out.size() - 1) + "…", f, maxW));
                }
                return out;
            }
        }
        return out;
    }

    /** The line budget ran out inside a paragraph: rewrites the last line with the
     *  leftover text ({@code rest} of a split word, then the words from {@code from}),
     *  ellipsized to {@code maxW}, plus " …" if more paragraphs follow. */
    private static void finish(List<String> out, Font f, int maxW, String[] words, int from,
                               String rest, String[] paragraphs, int pi) {
        // The last line is extended with all leftover text, so the ellipsis shows that text was
        // cut rather than cutting at the line break.
        StringBuilder tail = new StringBuilder(out.get(out.size() - 1));
        if (rest != null) tail.append(rest);
        for (int k = from; k < words.length; k++) {
            // When rest is set, words[from] is the word that was split, and its remainder is
            // already in rest, so only the later words are appended.
            if (rest == null || k > from) tail.append(' ').append(words[k]);
        }
        if (pi < paragraphs.length - 1) tail.append(" …");
        String t = tail.toString();
        // A tail that already fits is kept as is, and ellipsize runs only when it overflows.
        out.set(out.size() - 1, width(f, t) <= maxW ? t : ellipsize(t, f, maxW));
    }

    // ----- Shape primitives ----------------------------------------------------

    /** Rounded rectangle with corner radius r. */
    static RoundRectangle2D round(float x, float y, float w, float h, float r) {
        return new RoundRectangle2D.Float(x, y, w, h, r * 2, r * 2);
    }

    /**
     * TL_BR is handled by the default branch of gradient, running from the top-left corner to the
     * bottom-right one.
     */
    enum Dir { TOP_BOTTOM, BOTTOM_TOP, LEFT_RIGHT, RIGHT_LEFT, TL_BR }

    /** Gradient (or solid) over the box, from edge to edge in the given direction. */
    static Paint gradient(Dir dir, float x, float y, float w, float h, int... argb) {
        // A single color needs no gradient and comes from the color cache.
        if (argb.length == 1) return c(argb[0]);
        float x0 = x, y0 = y, x1 = x, y1 = y;
        switch (dir) {
            case TOP_BOTTOM -> y1 = y + h;
            case BOTTOM_TOP -> y0 = y + h;
            case LEFT_RIGHT -> x1 = x + w;
            case RIGHT_LEFT -> x0 = x + w;
            default         -> { x1 = x + w; y1 = y + h; }
        }
        // LinearGradientPaint rejects equal start and end points, so a zero-height or zero-width
        // box in the gradient's direction falls back to the first color.
        if (x0 == x1 && y0 == y1) return c(argb[0]);
        float[] fr = new float[argb.length];
        Color[] cs = new Color[argb.length];
        for (int i = 0; i < argb.length; i++) {
            // Stops are evenly spaced: three colors give fractions 0, 0.5 and 1.
            fr[i] = i / (float) (argb.length - 1);
            cs[i] = c(argb[i]);
        }
        return new LinearGradientPaint(x0, y0, x1, y1, fr, cs);
    }

    /**
     * Rounded box: background (solid or gradient in direction {@code dir}) +
     * border of {@code bw} px. {@code fills.length==1} → solid color; several →
     * gradient; a single transparent color → no background.
     */
    static void box(Graphics2D g2, float x, float y, float w, float h, float r,
                    Dir dir, int[] fills, float bw, int borderColor) {
        // Only the radius and the border width are scaled here. x, y, w and h are expected in
        // pixels already.
        r = dpf(r); // the radius scales with the app
        // A lone fully transparent fill is skipped, so a box can be drawn as border only.
        if (fills != null && fills.length > 0 && !(fills.length == 1 && (fills[0] >>> 24) == 0)) {
            g2.setPaint(gradient(dir, x, y, w, h, fills));
            g2.fill(round(x, y, w, h, r));
        }
        if (bw > 0 && (borderColor >>> 24) != 0) {
            bw = dpf(bw);
            g2.setColor(c(borderColor));
            g2.setStroke(new BasicStroke(bw));
            // The outline is inset by half the stroke so the whole stroke stays inside the box.
            // The inner radius shrinks to match, which keeps the curve concentric. With bw 2 and r
            // 12 at scale 1, the outline is at +1 with radius 11.
            g2.draw(round(x + bw / 2, y + bw / 2, w - bw, h - bw, Math.max(0, r - bw / 2)));
        }
    }

    /** {@link #box} at the origin with a solid fill. */
    static void box(Graphics2D g2, float w, float h, float r,
                    int fill, float bw, int borderColor) {
        box(g2, 0, 0, w, h, r, Dir.TOP_BOTTOM, new int[]{ fill }, bw, borderColor);
    }

    /**
     * Soft drop shadow: stacked translucent rounded layers of growing size,
     * shifted down, with alpha falling off towards the outside.
     * {@code strength} ∈ [0,1] scales extent and alpha.
     */
    static void shadow(Graphics2D g2, float x, float y, float w, float h, float r, float strength) {
        // Zero or negative strength draws nothing.
        if (strength <= 0) return;
        r = dpf(r);
        int layers = 6;
        // Extent and alpha follow this number. At strength 1 and scale 1, grow is 10 px and every
        // layer is shifted down by 4.5 px.
        float grow = dpf(10) * strength;      // total outward extent of the blur
        // The largest, faintest layer is painted first. Later, smaller layers overlap it, so alpha
        // builds up toward the center.
        for (int i = layers; i >= 1; i--) {
            float t = grow * i / layers;
            // At strength 1 the outermost layer (i=6) gets about 3.5 and rounds to alpha 4, while
            // the innermost (i=1) gets 21.25 and rounds to 21.
            float aa = 34f * strength / layers * (layers - i + 1) / 1.6f;
            g2.setColor(new Color(0, 0, 0, Math.round(aa)));
            g2.fill(round(x - t / 2, y - t / 2 + grow * 0.45f, w + t, h + t, r + t / 2));
        }
    }

    // ----- Bitmap assets ----------------------------------------------------------

    private static final Map<String, BufferedImage> assets = new HashMap<>();

    /** Image from assets/ next to this class, cached; null when missing or unreadable. */
    static synchronized BufferedImage asset(String name) {
        // containsKey rather than a null check: a missing or unreadable asset is cached as null
        // and not read again.
        if (assets.containsKey(name)) return assets.get(name);
        BufferedImage img = null;
        try (InputStream in = Ui.class.getResourceAsStream("assets/" + name)) {
            if (in != null) img = ImageIO.read(in);
        } catch (Exception ignored) { }
        assets.put(name, img);
        return img;
    }

    /**
     * Draws the image like CSS {@code object-fit: cover}: fills the box,
     * centers, and clips what overflows, so the image is never stretched.
     */
    static void cover(Graphics2D g2, Image im, float x, float y, float w, float h) {
        if (im == null || w <= 0 || h <= 0) return;
        int iw = im.getWidth(null), ih = im.getHeight(null);
        if (iw <= 0 || ih <= 0) return;

        // The larger ratio covers both sides. A 200x100 image in a 100x100 box gets s = 1, so dw
        // is 200, it is shifted left by 50, and the clip cuts 50 from each side.
        double s = Math.max(w / iw, h / (double) ih);
        double dw = iw * s, dh = ih * s;

        // The previous clip is restored afterwards, because clip() only narrows it.
        Shape clip = g2.getClip();
        g2.clip(new Rectangle2D.Float(x, y, w, h));
        AffineTransform at = new AffineTransform();
        at.translate(x + (w - dw) / 2, y + (h - dh) / 2);
        at.scale(s, s);
        g2.drawImage(im, at, null);
        g2.setClip(clip);
    }

    /** `object-fit: contain`: scales the image to FIT inside (x,y,w,h), centered (no clip). */
    static void fit(Graphics2D g2, Image im, float x, float y, float w, float h) {
        if (im == null || w <= 0 || h <= 0) return;
        int iw = im.getWidth(null), ih = im.getHeight(null);
        if (iw <= 0 || ih <= 0) return;
        // The smaller ratio fits both sides, which leaves bands either side along the other axis.
        double s = Math.min(w / iw, h / (double) ih);
        double dw = iw * s, dh = ih * s;
        AffineTransform at = new AffineTransform();
        at.translate(x + (w - dw) / 2, y + (h - dh) / 2);
        at.scale(s, s);
        g2.drawImage(im, at, null);
    }

    /**
     * Draws {@code im} (cover or contain) clipped to {@code shape}, with smooth
     * edges: the shape is filled as an alpha mask in an offscreen buffer at the
     * current transform's scale, the image is painted into it with SrcIn, and the
     * buffer is drawn back at 1:1 device pixels. Nothing is drawn past 8000 px.
     */
    static void imageIn(Graphics2D g2, Image im, Shape shape, boolean cover) {
        if (im == null) return;
        Rectangle sb = shape.getBounds();
        if (sb.width <= 0 || sb.height <= 0) return;
        // physical scale of the current transform: shape size × scale = px on screen.
        AffineTransform at = g2.getTransform();
        double sx = Math.abs(at.getScaleX()), sy = Math.abs(at.getScaleY());
        // A transform with no scale on an axis (for example a pure rotation) would give a
        // zero-size buffer, so 1 is used.
        if (sx <= 0) sx = 1;
        if (sy <= 0) sy = 1;
        // The buffer matches device pixels. A 100x50 shape under a 1.5 scale gives a 150x75
        // buffer, so HiDPI edges are not upscaled.
        int bw = (int) Math.ceil(sb.width * sx), bh = (int) Math.ceil(sb.height * sy);
        // A buffer beyond 8000 px on a side is not allocated, and nothing is drawn.
        if (bw <= 0 || bh <= 0 || bw > 8000 || bh > 8000) return;   // guard

        BufferedImage buf = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D b = smooth(buf.createGraphics());
        b.scale(sx, sy);
        b.translate(-sb.x, -sb.y);                     // draw the shape at (0,0) of the buffer
        b.setColor(Color.WHITE);
        // White only supplies the alpha. SrcIn next keeps the image's colors and this mask's
        // coverage, so the antialiased edges survive.
        b.fill(shape);                                 // alpha mask of the shape
        b.setComposite(AlphaComposite.SrcIn);          // image ONLY where it was drawn
        if (cover) cover(b, im, sb.x, sb.y, sb.width, sb.height);
        else fit(b, im, sb.x, sb.y, sb.width, sb.height);
        b.dispose();

        AffineTransform place = new AffineTransform();
        place.translate(sb.x, sb.y);
        // The inverse scale cancels the buffer's extra resolution, so it lands at the shape's
        // bounds 1:1 with device pixels.
        place.scale(1.0 / sx, 1.0 / sy);
        g2.drawImage(buf, place, null);
    }

    /**
     * Blurred, opaque copy of {@code src}, at most {@code radius} px on its longer
     * side (at least 8 px). No convolution: the image is drawn down to ~1/10 and
     * scaled up again through an intermediate 1/3 step with bicubic interpolation.
     */
    static BufferedImage blur(Image src, int radius) {
        if (src == null) return null;
        int iw = src.getWidth(null), ih = src.getHeight(null);
        if (iw <= 0 || ih <= 0) return null;
        // The source is downscaled by drawImage itself in the first step,
        // never copied at its original size.
        double r = Math.min(1.0, radius / (double) Math.max(iw, ih));
        // Example: a 1920x1080 source with radius 192 gives r = 0.1 and an output of 192x108. That
        // makes tiny 19x10 and mid 65x37.
        int w = Math.max(8, (int) (iw * r)), h = Math.max(8, (int) (ih * r));
        // TYPE_INT_RGB drops alpha, which is why the result is opaque.
        BufferedImage tiny = new BufferedImage(Math.max(4, w / 10), Math.max(4, h / 10),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = tiny.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, tiny.getWidth(), tiny.getHeight(), null);
        g.dispose();
        // Intermediate at 1/3 so that the upscaled tiny image does not show blocks.
        BufferedImage mid = new BufferedImage(w / 3 + 1, h / 3 + 1, BufferedImage.TYPE_INT_RGB);
        g = mid.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(tiny, 0, 0, mid.getWidth(), mid.getHeight(), null);
        g.dispose();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(mid, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /** ¿El foco de teclado está en {@code comp} o en un descendiente suyo? */
    static boolean hasFocusIn(Component comp) {
        Component focused = KeyboardFocusManager
                .getCurrentKeyboardFocusManager().getFocusOwner();
        // Nothing focused, or a null comp, counts as no focus.
        return focused != null && comp != null
                && SwingUtilities.isDescendingFrom(focused, comp);
    }

    /** ARGB to "#rrggbb". */
    static String hex(int argb) { return String.format("#%06x", argb & 0xFFFFFF); }
}
