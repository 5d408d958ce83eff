/*
 * Provides the app's drawing toolkit: static painting helpers plus several Swing components built
 * on them. Backdrops and blurred glow images are rendered off-screen, stored in access-ordered
 * LinkedHashMap caches that are locked by synchronizing on the map, and then blitted. frame, haze,
 * reflection and underline all go through glow, which draws a white mask, box-blurs its coverage
 * and tints it with one color. Clock, Logo, IconButton, Button, Card and Credit combine these
 * helpers with the hot, pressed and lift state from Tap; most paint through a Graphics2D from
 * Ui.smooth and dispose it at the end. A shared Swing timer repaints clocks while they are
 * attached.
 */
package es.dorrabex.player;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.Timer;

/** Neon visual language: layered backgrounds, glows/haze, neon cards and buttons. */
final class Neon {
    /**
     * Private constructor, so the class only serves as a holder for static helpers and nested
     * types.
     */
    private Neon() {}

    // ---- palette -------------------------------------------------------------
    static final int TV = 0xFF1F8FFF, TV_LIGHT = 0xFF3FC9FF, MOVIES = 0xFFFF3326, SERIES = 0xFFB03CFF,
            FAV = 0xFFFFA216, SETTINGS = 0xFF19C8FF, XTREAM = 0xFF2677FF, M3U = 0xFFFF2340,
            RED = 0xFFFF1F3D, GREEN = 0xFF2FE39A, AMBER = 0xFFFFC24A;
    /**
     * Surface and text colors, packed as ARGB ints like the palette above; PANEL's alpha byte is
     * below FF, so it is translucent, while PANEL_SOLID is opaque.
     */
    static final int INK = 0xFF03060F, PANEL = 0xE0081328, PANEL_SOLID = 0xFF0A1630,
            LINE = 0xFF1D3557, TEXT = 0xFFF2F5FA, SUB = 0xFFB9C4D6, MUTED = 0xFF8393AB,
            CARD = 0xFF0C1A33, CARD_HI = 0xFF12264A;

    /**
     * Style selectors for background(); any value other than DIM loads the studio image and skips
     * the darkening wash.
     */
    static final int STUDIO = 0, DIM = 1;

    /**
     * Backdrop cache keyed by style and device-pixel size. The third constructor argument (true)
     * makes iteration follow access order, so removeEldestEntry drops the least recently used
     * backdrop once more than four are held. Because get also reorders entries, every access is
     * wrapped in synchronized(bgCache).
     */
    private static final Map<String, BufferedImage> bgCache =
            new LinkedHashMap<String, BufferedImage>(8, 0.75f, true) {
                // Runs after each put; returning true evicts the eldest entry, keeping the map at
                // no more than four images.
                @Override protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
                    return size() > 4;
                }
            };

    /** Draws the w×h backdrop for the given style, rendered at device resolution and cached per size. */
    static void background(Graphics2D g, int w, int h, int opt) {
        // A zero or negative size draws nothing and caches nothing.
        if (w <= 0 || h <= 0) return;
        AffineTransform tx = g.getTransform();
        // Scale factors from the current transform, floored at 1 so the image is never rendered
        // below logical size. On a 1.5x display a 400x300 area gives pw 600, ph 450 and, for
        // STUDIO, the key "0:600x450".
        double sx = Math.max(1, tx.getScaleX()), sy = Math.max(1, tx.getScaleY());
        int pw = (int) Math.ceil(w * sx), ph = (int) Math.ceil(h * sy);
        String key = opt + ":" + pw + "x" + ph;
        BufferedImage img;
        // Only the map access is under the lock; the image is built outside it.
        synchronized (bgCache) { img = bgCache.get(key); }
        if (img == null) {
            // Ui.asset can yield null (checked below), in which case the backdrop is just the INK
            // fill.
            BufferedImage image = Ui.asset(opt == DIM ? "bg_dim.jpg" : "bg_studio.jpg");
            // TYPE_INT_RGB is opaque, so INK is filled first and shows wherever the scaled image
            // does not reach.
            img = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_RGB);
            Graphics2D ig = img.createGraphics();
            ig.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            ig.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            ig.setColor(Ui.c(INK));
            ig.fillRect(0, 0, pw, ph);
            // cover-crop, bottom-anchored
            if (image != null) {
                // Cover scale is the larger of the two ratios, so the image fills both sides and
                // overflows one. A 1920x1080 image into 600x450: ratios 0.3125 and 0.4167, s =
                // 0.4167, dw 800, dh 450; x = (600 − 800)/2 = −100 crops 100 px on each side, and
                // y = ph − dh keeps the bottom edge aligned, so any vertical overflow is cut from
                // the top.
                double s = Math.max(pw / (double) image.getWidth(), ph / (double) image.getHeight());
                int dw = (int) Math.round(image.getWidth() * s), dh = (int) Math.round(image.getHeight() * s);
                // Sizes floored at 1 so Images.scale never gets a zero dimension.
                int sw = Math.max(dw, 1), sh = Math.max(dh, 1);
                BufferedImage scaled = Images.scale(image, sw, sh);
                if (scaled.getWidth() < sw)   // scaler returned a smaller image: let drawImage stretch the original
                    ig.drawImage(image, (pw - dw) / 2, ph - dh, dw, dh, null);
                else
                    ig.drawImage(scaled, (pw - dw) / 2, ph - dh, null);
            }
            // The DIM style adds a vertical wash from alpha 120 at the top to 40 at the bottom.
            if (opt == DIM) {
                // darkening wash, stronger at the top
                ig.setPaint(new GradientPaint(0, 0, new Color(3, 6, 15, 120), 0, ph, new Color(3, 6, 15, 40)));
                ig.fillRect(0, 0, pw, ph);
            }
            // Graphics released before the finished image is published to the cache.
            ig.dispose();
            synchronized (bgCache) { bgCache.put(key, img); }
        }
        // The cached image is device-sized, so it is drawn through a copy of the transform scaled
        // by 1/sx and 1/sy; the caller's transform is restored afterwards.
        AffineTransform prev = g.getTransform();
        AffineTransform t = new AffineTransform(prev);
        t.scale(1 / sx, 1 / sy);     // unit-map so the supersampled image lands 1:1
        g.setTransform(t);
        g.drawImage(img, 0, 0, null);
        g.setTransform(prev);
    }

    // =========================== neon glow frames ============================

    private static final LinkedHashMap<String, BufferedImage> glowCache =
            new LinkedHashMap<>(64, 0.75f, true);
    /**
     * Running total of bytes held by glowCache, at 4 bytes per ARGB pixel, changed only inside
     * synchronized(glowCache). The limit 100,663,296 used below is 96 × 1024 × 1024.
     */
    private static long glowBytes;

    /** Pad (px) glow() adds on each side of a w×h shape. */
    static int glowPad(float blurDp) { return Math.round(blurDp * 2.2f) + 2; }

    /**
     * Cached, blurred glow image of a rounded rectangle (outline or filled) in the given color,
     * padded by glowPad(blurDp) on each side. Returns null when the padded image would exceed
     * 9,000,000 pixels. The cache is trimmed to about 96 MB.
     */
    static BufferedImage glow(int w, int h, float arcDp, float bleed, float blurDp, int color, boolean fill) {
        // Empty sizes return null; frame and haze both treat null as "no glow".
        if (w <= 0 || h <= 0) return null;
        // The key holds every input that changes pixels, rounded: arc and blur to whole units,
        // bleed to half units, so near-equal calls share one image. w 200, h 64, arc 12.3, bleed
        // 2.6, blur 14.2, color 0xFF1F8FFF, outline gives "200x64/12/5/14/ff1f8fff".
        String key = w + "x" + h + "/" + Math.round(arcDp) + "/" + Math.round(bleed * 2) + "/"
                + Math.round(blurDp) + "/" + Integer.toHexString(color) + (fill ? "F" : "");
        // A hit also moves the entry to most recently used, because the map is access-ordered
        // (third constructor argument true).
        synchronized (glowCache) {
            BufferedImage hit = glowCache.get(key);
            if (hit != null) return hit;
        }
        // The pad leaves room for the blur to spread. Blur 14 gives pad round(30.8) + 2 = 33, so a
        // 200x64 shape becomes a 266x130 image.
        int pad = glowPad(blurDp), pw = w + pad * 2, ph = h + pad * 2;
        // 9,000,000 pixels is 36,000,000 bytes as ARGB; above that null is returned and callers
        // draw no glow.
        if ((long) pw * ph > 9_000_000L) return null; // too large: no glow
        // A white shape on a transparent ARGB image; only its alpha (coverage) is used later.
        BufferedImage mask = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
        Graphics2D m = mask.createGraphics();
        m.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        m.setColor(java.awt.Color.WHITE);
        // RoundRectangle2D takes arc diameters, so arcDp acts as a corner radius and is doubled.
        RoundRectangle2D.Float arc = new RoundRectangle2D.Float(pad, pad, w, h, arcDp * 2, arcDp * 2);
        // Filled masks ignore bleed; outlines use a stroke of bleed × 1.6, at least 1 px.
        if (fill) m.fill(arc); else { m.setStroke(new BasicStroke(Math.max(1f, bleed * 1.6f))); m.draw(arc); }
        m.dispose();
        // TYPE_INT_ARGB images are backed by a DataBufferInt, so this is the live pixel array; the
        // alpha byte is shifted down into 0..255 coverage values.
        int[] d = ((DataBufferInt) mask.getRaster().getDataBuffer()).getData();
        int[] box = new int[d.length];
        for (int i = 0; i < d.length; i++) box[i] = d[i] >>> 24; // coverage
        // Box radius round(blur / 2), at least 1; blur 14 gives r 7, a 15-pixel window, applied
        // horizontally then vertically three times.
        int r = Math.max(1, Math.round(blurDp / 2f)); // box radius; three passes approximate a gaussian
        for (int pass = 0; pass < 3; pass++) { boxH(box, pw, ph, r); boxV(box, pw, ph, r); }
        // outlines get extra alpha gain so the thin blurred stroke stays bright
        BufferedImage out = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
        int[] px = ((DataBufferInt) out.getRaster().getDataBuffer()).getData();
        int rgb = color & 0xFFFFFF;
        // The tint takes only the RGB of color (its alpha byte is discarded) and uses blurred
        // coverage as alpha. For outlines, coverage 100 becomes 220 and 150 would be 330, clamped
        // to 255.
        float gain = fill ? 1f : 2.2f;
        for (int i = 0; i < px.length; i++)
            px[i] = (Math.min(255, Math.round(box[i] * gain)) << 24) | rgb;
        // Insert first, then evict from the front of the access-ordered iteration, which is the
        // least recently used end, until the total is under budget or the map is empty.
        synchronized (glowCache) {
            glowCache.put(key, out);
            glowBytes += (long) pw * ph * 4L;
            Iterator<Map.Entry<String, BufferedImage>> it = glowCache.entrySet().iterator();
            while (glowBytes > 100_663_296L && it.hasNext()) {
                BufferedImage ev = it.next().getValue();
                // Subtracts the same w × h × 4 that was added when each evicted image was
                // inserted.
                glowBytes -= (long) ev.getWidth() * ev.getHeight() * 4L;
                it.remove();
            }
        }
        return out;
    }

    /** Horizontal box blur of radius r, edges clamped. */
    private static void boxH(int[] a, int w, int h, int r) {
        // Sliding-window blur per row; results go into row so the running sum keeps reading
        // unmodified input, and the row is copied back only when finished.
        int[] row = new int[w];
        int div = r * 2 + 1;
        for (int y = 0; y < h; y++) {
            int off = y * w;
            int sum = 0;
            // Window for x = 0 with indices clamped at the edge: for r = 2 the sum reads pixels 0,
            // 0, 0, 1, 2, so the edge pixel counts r + 1 times.
            for (int k = -r; k <= r; k++) sum += a[off + Math.max(0, Math.min(w - 1, k))];
            for (int x = 0; x < w; x++) {
                // Integer division truncates, so each pass can round values slightly down.
                row[x] = sum / div;
                // Slide right: add the pixel entering at x + r + 1 and drop the one leaving at x −
                // r, both clamped to the row.
                int add = Math.min(w - 1, x + r + 1);
                int drop = Math.max(0, x - r);
                sum += a[off + add] - a[off + drop];
            }
            System.arraycopy(row, 0, a, off, w);
        }
    }

    /** Vertical box blur of radius r, edges clamped. */
    private static void boxV(int[] a, int w, int h, int r) {
        // Same algorithm as boxH applied to columns, stepping by w through the array; col buffers
        // results for the same reason.
        int[] col = new int[h];
        int div = r * 2 + 1;
        for (int x = 0; x < w; x++) {
            int sum = 0;
            for (int k = -r; k <= r; k++) sum += a[Math.max(0, Math.min(h - 1, k)) * w + x];
            for (int y = 0; y < h; y++) {
                col[y] = sum / div;
                int add = Math.min(h - 1, y + r + 1);
                int drop = Math.max(0, y - r);
                sum += a[add * w + x] - a[drop * w + x];
            }
            for (int y = 0; y < h; y++) a[y * w + x] = col[y];
        }
    }


    /** Crisp rounded frame over a cached glow; glowAlpha is the glow opacity. */
    static void frame(Graphics2D g, float x, float y, float w, float h, float arc,
                      int color, float stroke, float bleed, float glowAlpha) {
        // Areas of 1 px or less on either side draw nothing.
        if (w <= 1 || h <= 1) return;
        // The glow is skipped when it would be invisible (alpha ≤ 0.01) or has no blur.
        if (glowAlpha > 0.01f && bleed > 0) {
            // stroke goes in as glow's bleed (so the mask line is stroke × 1.6 wide) and bleed as
            // its blur; size is rounded so same-size frames share a cached outline glow.
            BufferedImage mask = glow(Math.round(w), Math.round(h), arc, stroke, bleed, color, false);
            if (mask != null) {
                // The glow image extends pad past each side, so it is offset by pad to line up
                // with the shape.
                int pad = glowPad(bleed);
                Composite prev = g.getComposite();
                // AlphaComposite.getInstance rejects alpha above 1, so glowAlpha is clamped; the
                // previous composite is restored so later strokes are opaque.
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1f, glowAlpha)));
                g.drawImage(mask, Math.round(x) - pad, Math.round(y) - pad, null);
                g.setComposite(prev);
            }
        }
        // crisp line in the color, then a thinner whitened core on top
        RoundRectangle2D.Float line = new RoundRectangle2D.Float(x + stroke / 2, y + stroke / 2,
                w - stroke, h - stroke, Math.max(0, arc * 2 - stroke), Math.max(0, arc * 2 - stroke));
        // The line rectangle is inset by half the stroke so the stroke stays inside x..x+w, and
        // its arc shrinks by the stroke (floored at 0) to stay concentric with the glow.
        g.setStroke(new BasicStroke(stroke));
        g.setColor(Ui.c(color));
        g.draw(line);
        g.setStroke(new BasicStroke(Math.max(1f, stroke * 0.42f)));
        g.setColor(Ui.c(mix(color, Ui.WHITE, 0.55f), 0.9f));
        g.draw(line);
    }

    /** Colored haze behind a shape. */
    static void haze(Graphics2D g, float x, float y, float w, float h, float arc,
                     int color, float blur, float alpha) {
        // Near-transparent or tiny hazes return before any glow work.
        if (alpha <= 0.01f || w <= 1 || h <= 1) return;
        // A filled glow; the bleed of 1 only enters the cache key, since filled masks draw no
        // stroke.
        BufferedImage mask = glow(Math.round(w), Math.round(h), arc, 1, blur, color, true);
        if (mask == null) return;
        // Must use the same blur as the glow call so the offset matches that image's pad.
        int pad = glowPad(blur);
        Composite prev = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1f, alpha)));
        g.drawImage(mask, Math.round(x) - pad, Math.round(y) - pad, null);
        g.setComposite(prev);
    }

    /** Floor reflection glow under a shape. */
    static void reflection(Graphics2D g, float cx, float cy, float w, float h, int color, float alpha) {
        // A filled haze over the middle 76% of the width, with corner radius h/2 for a pill shape
        // and blur at least 8. For w 200, h 20: starts at cx + 24, 152 wide, blur 18.
        haze(g, cx + w * 0.12f, cy, w * 0.76f, h, h / 2f, color, Math.max(8f, h * 0.9f), alpha);
    }

    // =========================== color helpers ===============================

    static int mix(int a, int b, float t) {
        // Linear blend per channel: t 0 gives a, t 1 gives b; alpha is always forced to FF.
        // mix(0xFFFF0000, 0xFF000000, 0.25f): red 255 − 63.75 = 191.25, rounded to 191, giving
        // 0xFFBF0000.
        int ar = (a >> 16) & 255, ag = (a >> 8) & 255, ab = a & 255;
        int br = (b >> 16) & 255, bg = (b >> 8) & 255, bb = b & 255;
        return 0xFF000000 | (Math.round(ar + (br - ar) * t) << 16)
                | (Math.round(ag + (bg - ag) * t) << 8) | Math.round(ab + (bb - ab) * t);
    }

    /**
     * Blends toward opaque black; an amount of 0.85 keeps 15% of the color.
     */
    static int dark(int color, float amount) { return mix(color, 0xFF000000, amount); }

    // =========================== drawing helpers =============================

    /** Text centered in a span starting at cx. */
    static void centered(Graphics2D g, String s, Font f, float cx, float width, float baseline, int color) {
        // Leaves font and color set on g. x = cx + (width − text width)/2, so a 60-px string in a
        // 100-px span starts at cx + 20.
        g.setFont(f);
        g.setColor(Ui.c(color));
        Ui.text(g, s, cx + (width - Ui.width(f, s)) / 2f, baseline);
    }

    /** Soft drop shadow behind text (two passes). */
    static void shadowText(Graphics2D g, String s, float x, float baseline, int color, float dp) {
        // Two black copies (alpha 150 offset down by dp, alpha 90 further down and right) under
        // the text; the color is restored but the font must already be set by the caller.
        Color old = g.getColor();
        g.setColor(new Color(0, 0, 0, 150));
        Ui.text(g, s, x, baseline + dp);
        g.setColor(new Color(0, 0, 0, 90));
        Ui.text(g, s, x + dp * 0.6f, baseline + dp * 1.6f);
        g.setColor(Ui.c(color));
        Ui.text(g, s, x, baseline);
        g.setColor(old);
    }

    /** Largest size (0.5pt steps) from max..min where s fits maxW. */
    static Font fit(String s, int style, float track, float minPt, float maxPt, int maxW) {
        // Tries sizes from maxPt down in 0.5 steps and returns the first whose width fits; from 17
        // to 11 that is up to 13 measurements. If nothing fits, or minPt exceeds maxPt, the minPt
        // font is returned even though it may overflow.
        for (float pt = maxPt; pt >= minPt; pt -= 0.5f) {
            Font f = Ui.font(pt, style, track);
            if (Ui.width(f, s) <= maxW) return f;
        }
        return Ui.font(minPt, style, track);
    }

    /** Neon underline with glow, gradient fading at the ends. */
    static void underline(Graphics2D g, float cx, float baseline, float width, float h, int color) {
        // The haze and the bar share one rectangle whose top is the baseline, so the underline
        // hangs below the text; the bar's ends are at 55% opacity with a whitened middle, and arc
        // h makes the ends fully round. g's paint is left as the gradient.
        haze(g, cx - width / 2, baseline, width, h, h / 2, color, Math.max(4f, h * 2.5f), 0.85f);
        g.setPaint(new LinearGradientPaint(cx - width / 2, 0, cx + width / 2, 0,
                new float[]{0f, 0.5f, 1f},
                new Color[]{Ui.c(color, 0.55f), Ui.c(mix(color, Ui.WHITE, 0.35f)), Ui.c(color, 0.55f)}));
        g.fill(new RoundRectangle2D.Float(cx - width / 2, baseline, width, h, h, h));
    }

    // =========================== shared clock ================================

    private static final List<Runnable> clockListeners = new ArrayList<>();
    /**
     * Created on the first onClock call and started once; it fires every 10 seconds, so a shown
     * minute can lag by up to 10 seconds.
     */
    private static Timer clockTimer;

    static String time() {
        // 24-hour hours and minutes in Tr's locale; a new formatter is made on each call.
        return new SimpleDateFormat("HH:mm", Tr.locale()).format(new Date());
    }

    static String date() {
        // Weekday, day and month, with any periods from the locale's abbreviations stripped and
        // the first character uppercased; an empty result is returned unchanged.
        String d = new SimpleDateFormat("EEE, d MMM", Tr.locale()).format(new Date()).replace(".", "");
        return d.isEmpty() ? d : Character.toUpperCase(d.charAt(0)) + d.substring(1);
    }

    /** Registered while the owning view is in the hierarchy. */
    static void onClock(Runnable r) {
        // Stored in a list, so the same runnable added twice runs twice per tick; offClock removes
        // one occurrence per call.
        synchronized (clockListeners) { clockListeners.add(r); }
        if (clockTimer == null) {
            // javax.swing.Timer fires on the event dispatch thread. Listeners are copied under the
            // lock and run outside it, so a listener can call onClock or offClock while the list
            // is being walked.
            clockTimer = new Timer(10000, event -> {
                List<Runnable> copy;
                synchronized (clockListeners) { copy = new ArrayList<>(clockListeners); }
                for (Runnable l : copy) l.run();
            });
            clockTimer.start();
        }
    }

    /**
     * Unregisters one occurrence; a runnable that was never added is ignored.
     */
    static void offClock(Runnable r) {
        synchronized (clockListeners) { clockListeners.remove(r); }
    }

    /** Time over date; repaints on the shared clock tick. */
    static final class Clock extends JComponent {
        /**
         * One Runnable object per clock, so the instance passed to offClock is the one onClock
         * stored; a fresh method reference is not guaranteed to equal it.
         */
        private final Runnable tick = this::repaint;
        private final float sc;

        Clock(float sc) { this.sc = sc; setOpaque(false); }

        /**
         * Ticks are registered only while attached: addNotify subscribes and removeNotify
         * unsubscribes before detaching.
         */
        @Override public void addNotify() { super.addNotify(); onClock(tick); }
        @Override public void removeNotify() { offClock(tick); super.removeNotify(); }

        /**
         * Both fonts scale with sc, so preferred size and painting use the same metrics.
         */
        private Font bigF() { return Ui.font(22f * sc, Ui.BOLD, 0); }
        private Font smallF() { return Ui.font(11.5f * sc, Ui.REGULAR, 0.02f); }

        @Override public Dimension getPreferredSize() {
            // Width fits the wider of a sample time "00:00" and a translated sample date, plus 4
            // dp; height is the two line heights.
            return new Dimension(Math.max(Ui.width(bigF(), "00:00"), Ui.width(smallF(), Tr.t("Mié, 30 sept"))) + Ui.dp(4),
                    Ui.lineHeight(bigF()) + Ui.lineHeight(smallF()));
        }

        @Override protected void paintComponent(Graphics gr) {
            Graphics2D g = Ui.smooth(gr);
            int w = getWidth(), h = getHeight();
            Font big = bigF(), small = smallF();
            // The two lines overlap by 2 dp, and that combined block is centered vertically.
            int top = (h - (Ui.lineHeight(big) + Ui.lineHeight(small) - Ui.dp(2))) / 2;
            // Both lines are centered across the full component width.
            centered(g, time(), big, 0, w, top + Ui.ascent(big), TEXT);
            centered(g, date(), small, 0, w, top + Ui.lineHeight(big) - Ui.dp(2) + Ui.ascent(small), SUB);
            g.dispose();
        }
    }

    /** Soft vertical divider for the top bar. */
    static JComponent divider() {
        // 2 dp wide, 40 dp tall preferred size.
        return new JComponent() {
            @Override public Dimension getPreferredSize() { return new Dimension(Ui.dp(2), Ui.dp(40)); }
            @Override protected void paintComponent(Graphics gr) {
                Graphics2D g = (Graphics2D) gr;
                // The final true makes the gradient cyclic: transparent at the top, alpha 140 at
                // mid-height, then fading back to transparent at the bottom.
                g.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 0),
                        0, getHeight() / 2f, new Color(255, 255, 255, 140), true));
                g.fillRect(getWidth() / 2 - Ui.dp(1) / 2, 0, Math.max(1, Ui.dp(1)), getHeight());
            }
        };
    }

    /** The brand logo with optional tagline. An optional onHome makes it clickable. */
    static final class Logo extends Tap {
        /**
         * May be null; size and painting both fall back when it is.
         */
        private final BufferedImage img = Ui.asset("logo_rv.png");
        private final boolean tagline;
        private final float heightDp;

        Logo(float heightDp, boolean tagline, Runnable onHome) {
            super();
            this.heightDp = heightDp;
            this.tagline = tagline;
            setFocusable(false);
            putClientProperty("rv.skipNav", true);
            if (onHome != null) {
                // Only with onHome is a click handler and description set; otherwise the cursor is
                // reset to the default arrow.
                onClick(onHome);
                describe(Tr.t("Ramiro Visión · Inicio"));
                setToolTipText(Tr.t("Inicio"));
            } else {
                setCursor(Cursor.getDefaultCursor());
            }
        }

        private Font tagFont() {
            return tagFont(1f);
        }

        // scales with the logo height; sc < 1 when the logo is drawn narrower than its natural width
        private Font tagFont(float sc) {
            // max(8.5, 0.27 × heightDp) scaled by sc, floored at 6. heightDp 40 gives 10.8; at sc
            // 0.5 that would be 5.4, raised to 6.
            return Ui.font(Math.max(6f, Math.max(8.5f, heightDp * 0.27f) * sc), Ui.MEDIUM, 0.36f);
        }

        @Override public Dimension getPreferredSize() {
            int h = Ui.dp(heightDp);
            // fallback width when the asset is missing
            int w = img == null ? Ui.dp(260) : Math.round((float) (img.getWidth() * h) / img.getHeight());
            // The tagline adds its line height plus 2 dp below the image.
            return new Dimension(w, h + (tagline ? Ui.lineHeight(tagFont()) + Ui.dp(2) : 0));
        }

        /**
         * Height does not depend on the offered width.
         */
        @Override public int heightForWidth(int width) {
            return getPreferredSize().height;
        }

        @Override protected void paintComponent(Graphics gr) {
            Graphics2D g = Ui.smooth(gr);
            int h = Ui.dp(heightDp);
            // dw is the natural width at height h; w is clamped to the component width, and sc
            // shrinks the tagline by the same ratio.
            int dw = img == null ? getWidth() : Math.round((float) (img.getWidth() * h) / img.getHeight());
            // draw at the allocated width whenever the rect is tighter (keeps aspect)
            int w = img == null ? getWidth() : Math.min(getWidth(), dw);
            float sc = dw <= 0 ? 1f : Math.min(1f, (float) w / dw);
            if (img != null) {
                // Image height recomputed from w to keep aspect, then centered inside h. Natural
                // 240 in a 180-px component: w 180, sc 0.75, ih 45 for a 1000x250 image, drawn 7
                // px down.
                int ih = Math.round((float) (img.getHeight() * w) / img.getWidth());
                g.drawImage(img, 0, (h - ih) / 2, w, ih, null);
            }
            if (tagline) {
                Font f = tagFont(sc);
                String t = Tr.t("TU ENTRETENIMIENTO SIN LÍMITES");
                // Tagline starts at 20.5% of the width, pulled left so it ends inside w, and never
                // left of 0.
                float tx = Math.max(0, Math.min(w - Ui.width(f, t), w * 0.205f));
                g.setFont(f);
                g.setColor(Ui.c(0xFFD9DFE9));
                Ui.text(g, t, tx, h + Ui.dp(1) + Ui.ascent(f));
            }
            g.dispose();
        }
    }

    /** Icon button with a neon frame (close, back), optionally with a text label. */
    static final class IconButton extends Tap {
        final String icon;
        int color;
        boolean filled;
        String label;   // optional text drawn beside the glyph
        float iconFraction = 0.5f;
        private String iconName; // replaces icon when set

        IconButton(String icon, int color, boolean filled, String desc, Runnable onTap) {
            super();
            this.icon = icon;
            this.color = color;
            this.filled = filled;
            onClick(onTap);
            describe(desc);
            setToolTipText(desc);
        }

        /**
         * Preferred width depends on the label, so layout is invalidated, not just repainted.
         */
        IconButton label(String word) { this.label = word; revalidate(); return this; }

        /**
         * name must be non-null; repaint happens only when the name changes.
         */
        IconButton setIcon(String name) {
            if (!name.equals(this.iconName)) {
                this.iconName = name;
                repaint();
            }
            return this;
        }

        @Override public Dimension getPreferredSize() {
            // A 46 dp square, widened by the label width plus 18 dp when a label is set.
            int d = Ui.dp(46);
            if (label == null) return new Dimension(d, d);
            return new Dimension(d + Ui.width(Ui.font(13f, Ui.BOLD, 0.04f), label) + Ui.dp(18), d);
        }

        @Override public int heightForWidth(int width) {
            return getPreferredSize().height;
        }

        @Override protected void paintComponent(Graphics gr) {
            Graphics2D g = Ui.smooth(gr);
            // inset leaves room for the glow
            int ins = Ui.dp(3), w = getWidth() - ins * 2, h = getHeight() - ins * 2;
            float arc = Ui.dpf(9);
            boolean hot = hot();
            float lift = lift();
            // Filled style: gradient from the color darkened 25% to 55%, with glow alpha 0.35 +
            // 0.5 × lift.
            if (filled) {
                g.setPaint(new GradientPaint(ins, ins, Ui.c(mix(color, 0xFF000000, 0.25f)),
                        ins, ins + h, Ui.c(mix(color, 0xFF000000, 0.55f))));
                g.fill(new RoundRectangle2D.Float(ins, ins, w, h, arc * 2, arc * 2));
                frame(g, ins, ins, w, h, arc, hot ? mix(color, Ui.WHITE, 0.35f) : color,
                        Ui.dpf(1.6f), Ui.dpf(5), 0.35f + 0.5f * lift);
            } else {
                // Outline style: dark translucent fill, frame in the color darkened 35% unless
                // hot, glow alpha 0.15 + 0.6 × lift.
                g.setColor(Ui.c(hot ? 0xEE0E2346 : 0xCC071329));
                g.fill(new RoundRectangle2D.Float(ins, ins, w, h, arc * 2, arc * 2));
                frame(g, ins, ins, w, h, arc, hot ? mix(color, Ui.WHITE, 0.3f) : dark(color, 0.35f),
                        Ui.dpf(1.4f), Ui.dpf(5), 0.15f + 0.6f * lift);
            }
            // The press highlight is drawn over the body and frame but under the glyph.
            if (pressed()) {
                g.setColor(new Color(255, 255, 255, 30));
                g.fill(new RoundRectangle2D.Float(ins, ins, w, h, arc * 2, arc * 2));
            }
            String glyph = iconName != null ? iconName : icon;
            // Glyph side is iconFraction of the shorter inner side; a 46-px button has a 40-px
            // inner side, giving 20.
            float s = Math.min(w, h) * iconFraction;
            if (label == null) {
                Vec.paint(g, glyph, ins + (w - s) / 2f, ins + (h - s) / 2f, s, Ui.WHITE);
            } else {
                // glyph + label, left-anchored
                float ix = ins + Ui.dp(12), iy = ins + (h - s) / 2f;
                Vec.paint(g, glyph, ix, iy, s, Ui.WHITE);
                // Same font as getPreferredSize, so the measured label width matches what is
                // drawn.
                Font f = Ui.font(13f, Ui.BOLD, 0.04f);
                g.setFont(f);
                g.setColor(Color.WHITE);
                Ui.text(g, label, ix + s + Ui.dp(9), ins + (h - Ui.lineHeight(f)) / 2f + Ui.ascent(f));
            }
            g.dispose();
        }
    }

    /**
     * Filled button in a fixed red-family color with the close glyph.
     */
    static IconButton close(Runnable onTap) {
        return new IconButton("ic_close", 0xFFC41C3B, true, Tr.t("Cerrar Ramiro Visión"), onTap);
    }
    /**
     * Outline button in SETTINGS with the left chevron.
     */
    static IconButton back(Runnable onTap) {
        return new IconButton("ic_chevron_left", SETTINGS, false, Tr.t("Volver"), onTap);
    }

    /** Large neon pill button with optional icon and sub-line. */
    static class Button extends Tap {
        /**
         * iconDp 0 means the size is derived from the height; subColor 0 means SUB.
         */
        String text, sub, icon;
        int color;
        float textSp = 17, iconDp;
        int weight = Ui.BLACK, subColor;
        boolean vertical;
        float radiusDp = 12;
        float glowDp = 14;

        Button(String text, String icon, int color, Runnable onTap) {
            super();
            this.text = text;
            this.icon = icon;
            this.color = color;
            onClick(onTap);
            describe(text);
            grow(1.035f);
        }

        /**
         * Builders return this and only repaint; none of them changes the preferred size.
         */
        Button sub(String s) { sub = s; repaint(); return this; }
        Button subColor(int c) { subColor = c; repaint(); return this; }
        Button textSize(float sp) { textSp = sp; repaint(); return this; }
        Button vertical(boolean v) { vertical = v; repaint(); return this; }
        Button radius(float dp) { radiusDp = dp; repaint(); return this; }
        Button iconSize(float dp) { iconDp = dp; repaint(); return this; }
        Button text(String s) { text = s; repaint(); return this; }

        /**
         * Half the glow pad plus 2 dp on each side; integer division. If Ui.dpf(14) is 14, the pad
         * is 33 and the margin is 16 + 2.
         */
        int margin() {
            return Neon.glowPad(Ui.dpf(glowDp)) / 2 + Ui.dp(2); // room for the glow and the hover growth
        }

        @Override public Dimension getPreferredSize() {
            int m = margin() * 2;
            // A 200x64 dp body plus the margin on both sides.
            return new Dimension(Ui.dp(200) + m, Ui.dp(64) + m);
        }

        @Override public int heightForWidth(int width) {
            return getPreferredSize().height;
        }

        @Override protected void paintComponent(Graphics gr) {
            Graphics2D g = Ui.smooth(gr);
            int m = margin();
            float x = m, y = m, w = getWidth() - m * 2, h = getHeight() - m * 2;
            float arc = Ui.dpf(radiusDp);
            float lift = lift();
            boolean hot = hot();
            RoundRectangle2D.Float pill = new RoundRectangle2D.Float(x, y, w, h, arc * 2, arc * 2);
            // The body mixes the color toward near-black, 52% at the top to 80% at the bottom, and
            // each share drops with lift, so hover brightens the button.
            g.setPaint(new GradientPaint(x, y, Ui.c(mix(color, 0xFF050A18, 0.52f - 0.12f * lift)),
                    x, y + h, Ui.c(mix(color, 0xFF050A18, 0.80f - 0.10f * lift))));
            g.fill(pill);
            // top highlight
            Shape sv = g.getClip();
            // Clip intersects with the pill so the highlight follows the rounded corners; the
            // saved clip is restored right after.
            g.clip(pill);
            // The highlight covers the top 55% and fades from alpha 38 + 30 × lift to 0.
            g.setPaint(new GradientPaint(x, y, new Color(255, 255, 255, 38 + (int) (30 * lift)),
                    x, y + h * 0.55f, new Color(255, 255, 255, 0)));
            g.fill(new Rectangle2D.Float(x, y, w, h * 0.55f));
            g.setClip(sv);
            // Press darkening is drawn before the border, so the frame stays at full brightness.
            if (pressed()) {
                g.setColor(new Color(0, 0, 0, 50));
                g.fill(pill);
            }
            // neon border
            frame(g, x, y, w, h, arc, hot ? mix(color, Ui.WHITE, 0.28f) : color,
                    Ui.dpf(2.6f), Ui.dpf(glowDp), 0.55f + 0.45f * lift);
            // Content is painted last, over the border.
            paintContent(g, x, y, w, h);
            g.dispose();
        }

        /** Icon and title, stacked (vertical) or side by side, with the title fitted to the width. */
        void paintContent(Graphics2D g, float x, float y, float w, float h) {
            // An explicit iconDp wins; otherwise 52% of the height, capped at 40 dp.
            float ic = iconDp > 0 ? Ui.dpf(iconDp) : Math.min(h * 0.52f, Ui.dpf(40));
            if (vertical) {
                // Vertical layout: title fitted from textSp down to 11 pt within the width minus
                // 16 dp, with the block of icon, title and optional sub centered vertically.
                Font f = fit(text, weight, 0.02f, 11f, textSp, Math.round(w - Ui.dp(16)));
                Font sf = Ui.font(Math.max(9f, textSp * 0.52f), Ui.MEDIUM, 0.28f);
                float blockH = ic + Ui.dp(10) + Ui.lineHeight(f) + (sub != null ? Ui.lineHeight(sf) + Ui.dp(4) : 0);
                float startY = y + (h - blockH) / 2f;
                if (icon != null) Vec.paint(g, icon, x + (w - ic) / 2f, startY, ic, Color.WHITE.getRGB());
                float baseline = startY + ic + Ui.dp(10) + Ui.ascent(f);
                g.setFont(f);
                g.setColor(Color.WHITE);
                Neon.shadowText(g, text, x + (w - Ui.width(f, text)) / 2f, baseline, TEXT, Ui.dpf(1.5f));
                if (sub != null) {
                    g.setFont(sf);
                    // Sub-line ellipsized to the same width and centered 4 dp below the title's
                    // descent.
                    Neon.centered(g, Ui.ellipsize(sub, sf, Math.round(w - Ui.dp(16))), sf, x, w,
                            baseline + Ui.dp(4) + Ui.descentOf(f) + Ui.ascent(sf), SUB);
                }
            } else {
                // Horizontal layout: the minimum size is the smaller of 11 and 62% of textSp (17
                // gives 10.54); the width leaves room for the icon plus 28 dp, or 40 dp when
                // glowDp is 8 or more.
                Font f = fit(text, weight, 0.02f, Math.min(11f, textSp * 0.62f), textSp,
                        Math.round(w - ic - Ui.dp(glowDp < 8 ? 28 : 40)));
                int tw = Ui.width(f, text);
                float gap = Ui.dp(14);
                // The icon, gap and title are centered together as one run, starting at sx.
                float contentW = (icon != null ? ic + gap : 0) + tw;
                float sx = x + (w - contentW) / 2f;
                if (icon != null) Vec.paint(g, icon, sx, y + (h - ic) / 2f, ic, Color.WHITE.getRGB());
                g.setFont(f);
                float textY = y + (h - Ui.lineHeight(f)) / 2f + Ui.ascent(f);
                if (sub == null) {
                    Neon.shadowText(g, text, sx + (icon != null ? ic + gap : 0), textY, TEXT, Ui.dpf(1.5f));
                } else {
                    // title + sub-line block
                    Font sf = Ui.font(Math.max(9f, textSp * 0.60f), Ui.MEDIUM, 0.10f);
                    // With a sub-line, title and sub form a two-line block centered vertically;
                    // the sub is ellipsized to end 8 dp before the right edge.
                    float blockH = Ui.lineHeight(f) + Ui.lineHeight(sf);
                    float by = y + (h - blockH) / 2f;
                    float tx = sx + (icon != null ? ic + gap : 0);
                    g.setFont(f);
                    Neon.shadowText(g, text, tx, by + Ui.ascent(f), TEXT, Ui.dpf(1.5f));
                    g.setFont(sf);
                    g.setColor(Ui.c(subColor != 0 ? subColor : SUB));
                    Ui.text(g, Ui.ellipsize(sub, sf, Math.round(x + w - tx - Ui.dp(8))), tx,
                            by + Ui.lineHeight(f) + Ui.ascent(sf));
                }
            }
        }
    }

    /** Translucent glass panel, with a neon frame or a thin neutral border. */
    static void panel(Graphics2D g, float x, float y, float w, float h, float arc, boolean neon, int color) {
        // Translucent vertical gradient fill; neon mode adds a glowing frame (glow alpha 0.6),
        // otherwise a 1 dp border inset half a pixel so it stays inside.
        RoundRectangle2D.Float p = new RoundRectangle2D.Float(x, y, w, h, arc * 2, arc * 2);
        g.setPaint(new GradientPaint(x, y, Ui.c(0xE60B1834), x, y + h, Ui.c(0xF0060D1F)));
        g.fill(p);
        if (neon) {
            frame(g, x, y, w, h, arc, color, Ui.dpf(1.6f), Ui.dpf(8), 0.6f);
        } else {
            g.setStroke(new BasicStroke(Ui.dpf(1f)));
            g.setColor(Ui.c(0x552C4A73));
            g.draw(new RoundRectangle2D.Float(x + 0.5f, y + 0.5f, w - 1f, h - 1f, arc * 2, arc * 2));
        }
    }

    /** Credit line with tapering red separators on both sides. */
    static final class Credit extends JComponent {
        Credit() { setOpaque(false); }

        @Override public Dimension getPreferredSize() {
            return new Dimension(Ui.dp(360), Ui.dp(26));
        }

        @Override protected void paintComponent(Graphics gr) {
            Graphics2D g = Ui.smooth(gr);
            int w = getWidth(), h = getHeight();
            Font small = Ui.font(12.5f, Ui.REGULAR, 0);
            Font bold = Ui.font(12.5f, Ui.BLACK, 0.02f);
            String pre = Tr.t("Create by: ");
            String who = Tr.t("ALEX ");
            String tag = "DV9X";
            // The three runs are measured together so the whole line is centered; the baseline
            // centers the bold font's line height.
            int total = Ui.width(small, pre) + Ui.width(bold, who) + Ui.width(bold, tag);
            float sx = (w - total) / 2f, base = (h - Ui.lineHeight(bold)) / 2f + Ui.ascent(bold);
            g.setFont(small);
            g.setColor(Ui.c(0xFFC7CFDC));
            Ui.text(g, pre, sx, base);
            // x advances past each run so the runs sit side by side in their own fonts and colors.
            float p = sx + Ui.width(small, pre);
            g.setFont(bold);
            g.setColor(Color.WHITE);
            Ui.text(g, who, p, base);
            p += Ui.width(bold, who);
            g.setColor(Ui.c(0xFFFF2A3D));
            Ui.text(g, tag, p, base);

            // Wings 90 dp long sit 14 dp from the text, 1.3 px tall at mid-height, fading to
            // transparent toward the outside.
            int wing = Ui.dp(90), gap = Ui.dp(14);
            float cy = h / 2f;
            float left = (w - total) / 2f - gap, right = (w + total) / 2f + gap;
            g.setPaint(new GradientPaint(left - wing, cy, new Color(255, 30, 60, 0), left, cy, new Color(255, 30, 60, 220)));
            g.fill(new Rectangle2D.Float(left - wing, cy - 0.6f, wing, 1.3f));
            g.setPaint(new GradientPaint(right, cy, new Color(255, 30, 60, 220), right + wing, cy, new Color(255, 30, 60, 0)));
            g.fill(new Rectangle2D.Float(right, cy - 0.6f, wing, 1.3f));
            g.dispose();
        }
    }

    /** Neon media card (movie poster, channel banner card). */
    static final class Card extends Tap {
        private final String title, subtitle, icon;
        private final int color;
        private final BufferedImage art;
        float iconFraction = 0.24f;
        /**
         * 0 means the underline uses the card color.
         */
        int underlineColor; // 0 = card color
        /** The art is a finished "_full" scene with its own title and glyph. */
        private final boolean designed;
        /**
         * A 24-px-wide copy whose height keeps the aspect (at least 1); stretched back up with
         * bilinear filtering it looks blurred.
         */
        private BufferedImage soft;   // tiny copy of the scene, stretched as a blurred backdrop
        // cached art with faded edges, rebuilt when size or orientation changes
        private BufferedImage fitted;
        /**
         * Size and orientation the fitted image was built for; a mismatch in any of them rebuilds
         * it.
         */
        private int fittedW, fittedH; private boolean fittedV;

        /**
         * Builders return this without repainting.
         */
        Card underline(int c) { underlineColor = c; return this; }
        Card iconSize(float f) { iconFraction = f; return this; }

        Card(String title, String subtitle, String icon, int color, String artPath, Runnable onTap) {
            super();
            this.title = title;
            this.subtitle = subtitle;
            this.icon = icon;
            this.color = color;
            // The art may be missing; designed mode then stays off.
            this.art = artPath == null ? null : Ui.asset(artPath);
            // _full art is a finished scene; other art gets the app's own icon and text
            this.designed = artPath != null && artPath.contains("_full") && art != null;
            if (designed) {
                // blur = shrink to a tiny buffer and stretch (bilinear)
                soft = new BufferedImage(24, Math.max(1, 24 * art.getHeight() / art.getWidth()),
                        BufferedImage.TYPE_INT_RGB);
                Graphics2D sg = soft.createGraphics();
                sg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                sg.drawImage(art, 0, 0, soft.getWidth(), soft.getHeight(), null);
                sg.dispose();
            }
            onClick(onTap);
            describe(title + ". " + subtitle);
            grow(1.03f);
            getAccessibleContext().setAccessibleName(title);
        }

        /**
         * Designed cards use an 11 dp margin, others 16 dp.
         */
        private int margin() { return designed ? Ui.dp(11) : Ui.dp(16); }

        @Override public Dimension getPreferredSize() {
            return new Dimension(Ui.dp(300), Ui.dp(260));
        }

        @Override protected void paintComponent(Graphics gr) {
            Graphics2D g = Ui.smooth(gr);
            int m = margin();
            float x = m, y = m, w = getWidth() - m * 2, h = getHeight() - m * 2;
            // Below 20 px of inner width or height nothing is painted.
            if (w < 20 || h < 20) {
                g.dispose();
                return;
            }
            float arc = Ui.dpf(16);
            float lift = lift();
            boolean hot = hot();
            RoundRectangle2D.Float card = new RoundRectangle2D.Float(x, y, w, h, arc * 2, arc * 2);
            // Base fill is the color darkened 85%, then painting is clipped to the card shape.
            g.setColor(Ui.c(dark(color, 0.85f)));
            g.fill(card);
            Shape sv = g.getClip();
            g.clip(card);

            // The designed path draws the scene and returns early; the clip is restored before the
            // frame so its glow can spread past the card edge.
            if (designed) {
                paintDesigned(g, x, y, w, h, lift);
                // Only for a language code other than "es" is the translated text drawn over the
                // scene.
                if (!"es".equals(Tr.lang())) {
                    // other languages: overlay translated title and subtitle
                    paintTranslatedText(g, x, y, w, h, lift);
                }
                if (pressed()) {
                    g.setColor(new Color(0, 0, 0, 45));
                    g.fill(card);
                }
                g.setClip(sv);
                Neon.frame(g, x, y, w, h, arc, hot ? mix(color, Ui.WHITE, 0.25f) : color,
                        Ui.dpf(hot ? 3.4f : 2.8f), Ui.dpf(15), 0.75f + 0.25f * lift);
                g.dispose();
                return;
            }
            if (art != null) {
                // Art zooms by up to 4% with lift, kept centered on the card.
                float s = 1f + 0.04f * lift;
                Ui.cover(g, art, x - (w * s - w) / 2f, y - (h * s - h) / 2f, w * s, h * s);
            } else {
                // Without art: radial gradient centered at 45% of the height with radius 0.75 of
                // the longer side, plus a thin inner frame 3 dp inside.
                g.setPaint(new RadialGradientPaint(x + w / 2f, y + h * 0.45f, Math.max(w, h) * 0.75f,
                        new float[]{0f, 0.55f, 1f},
                        new Color[]{Ui.c(mix(color, 0xFF050814, 0.62f - 0.10f * lift)),
                                Ui.c(mix(color, 0xFF04060F, 0.84f)), Ui.c(0xFF03050C)}));
                g.fill(card);
                Neon.frame(g, x + Ui.dp(3), y + Ui.dp(3), w - Ui.dp(6), h - Ui.dp(6),
                        arc, color, Ui.dpf(1f), Ui.dpf(22), 0.55f + 0.3f * lift);
            }
            if (art != null) {
                // Darkens the lower 70% of the card, where the text block sits.
                g.setPaint(new LinearGradientPaint(0, y + h * 0.30f, 0, y + h,
                        new float[]{0f, 0.45f, 1f},
                        new Color[]{new Color(3, 6, 16, 0), new Color(3, 6, 16, 150),
                                new Color(3, 6, 16, 215)}));
                g.fill(new Rectangle2D.Float(x, y + h * 0.30f, w, h * 0.70f));
            }
            // Colored haze spanning 62% to 87% of the height, behind the text block.
            Neon.haze(g, x + w * 0.2f, y + h * 0.62f, w * 0.6f, h * 0.25f, h * 0.10f,
                    color, h * 0.14f, 0.35f + 0.25f * lift);
            if (pressed()) {
                g.setColor(new Color(0, 0, 0, 45));
                g.fill(card);
            }
            // Clip restored so the final frame's glow can extend outside the card.
            g.setClip(sv);

            // icon, title, underline and subtitle as one block ending at 93% of the height
            float iconS = Math.min(h * iconFraction, w * 0.30f);
            // Title size target: the smaller of 10.5% of height and 10% of width, divided by
            // Ui.scale. With h 228 and w 268 that is 23.94 before division.
            float infoS = Math.min(h * 0.105f, w * 0.10f) / Ui.scale;
            Font tf = Neon.fit(title, Ui.BLACK, 0.01f, 12f, Math.max(12f, infoS), Math.round(w - Ui.dp(28)));
            Font sf = Neon.fit(subtitle, Ui.MEDIUM, 0.22f, 8f, Math.max(8f, infoS * 0.34f), Math.round(w - Ui.dp(24)));
            float gap1 = h * 0.035f, gap2 = h * 0.05f;
            float blockH = iconS + gap1 + Ui.lineHeight(tf) + gap2 + Ui.lineHeight(sf);
            // The block bottom sits at 93% of the inner height; with h 228 that is 212.04 below y.
            float by = y + h * 0.93f - blockH;

            // Icon shadow drawn from a translated copy of g in translucent black, then the white
            // icon at the true position.
            Graphics2D shadow = (Graphics2D) g.create();
            shadow.translate(Ui.dpf(1.5f), Ui.dpf(2));
            Vec.paint(shadow, icon, x + (w - iconS) / 2f, by, iconS, 0x99000000);
            shadow.dispose();
            Vec.paint(g, icon, x + (w - iconS) / 2f, by, iconS, Color.WHITE.getRGB());

            float ty = by + iconS + gap1 + Ui.ascent(tf);
            g.setFont(tf);
            Neon.shadowText(g, title, x + (w - Ui.width(tf, title)) / 2f, ty, TEXT, Ui.dpf(2));
            // Underline starts 1.2% of the height below the title's descent.
            float ly = ty + Ui.descentOf(tf) + h * 0.012f;
            int ulc = underlineColor != 0 ? underlineColor : color;
            Neon.underline(g, x + w / 2f, ly, Math.min(w * 0.26f, Ui.dp(150)), Math.max(3f, h * 0.009f),
                    hot ? mix(ulc, Ui.WHITE, 0.2f) : ulc);
            float sy = ly + gap2 + Ui.ascent(sf);
            g.setFont(sf);
            g.setColor(Ui.c(0xFFE3E8F0));
            String shown = Ui.ellipsize(subtitle, sf, Math.round(w - Ui.dp(20)));
            Ui.text(g, shown, x + (w - Ui.width(sf, shown)) / 2f, sy);
            // Frame last so it is drawn over the art, overlays and text.
            Neon.frame(g, x, y, w, h, arc, hot ? mix(color, Ui.WHITE, 0.25f) : color,
                    Ui.dpf(hot ? 3.4f : 2.8f), Ui.dpf(15), 0.75f + 0.25f * lift);
            g.dispose();
        }

        /**
         * Covers the lower band of the scene with an opaque fade and draws the title,
         * underline and subtitle there.
         */
        private void paintTranslatedText(Graphics2D g, float x, float y, float w, float h, float lift) {
            // same fit as paintDesigned
            float iw = art.getWidth(), ih = art.getHeight();
            // Same art box as paintDesigned, including lift, so the fade lines up with the scene's
            // own text band.
            float s = w / iw;
            if (ih * s > h * 1.4f) s = h * 1.4f / ih;
            float ah = ih * s * (1f + 0.03f * lift);
            float T = y + h - ah;
            // The fade starts at cf (66.5% down the art) and is opaque from df (71%). With ah 300:
            // cf is 100.5 above the bottom, df 87, so the middle stop is 13.5/100.5 ≈ 0.134.
            float df = T + ah * 0.710f;
            float cf = T + ah * 0.665f;
            float bb = y + h;
            g.setPaint(new LinearGradientPaint(0, cf, 0, bb,
                    new float[]{0f, (df - cf) / (bb - cf), 1f},
                    new Color[]{new Color(3, 6, 16, 0), new Color(4, 8, 20, 255),
                            new Color(3, 6, 16, 255)}));
            g.fill(new Rectangle2D.Float(x, cf, w, bb - cf));
            Neon.haze(g, x + w * 0.20f, df + (bb - df) * 0.20f, w * 0.60f,
                    (bb - df) * 0.50f, h * 0.06f, color, h * 0.10f, 0.25f + 0.20f * lift);
            float bh = bb - df;
            // Title size is 40% of the band height and subtitle 13%, divided by Ui.scale, with
            // minimums of 12 and 8.
            Font tf = fit(title, Ui.BLACK, 0.01f, 12f, Math.max(12f, bh * 0.40f / Ui.scale),
                    Math.round(w - Ui.dp(28)));
            Font sf = fit(subtitle, Ui.MEDIUM, 0.22f, 8f, Math.max(8f, bh * 0.13f / Ui.scale),
                    Math.round(w - Ui.dp(24)));
            // Band layout: 6% gap, title, 6% gap, underline, 11% gap, subtitle.
            float ty = df + bh * 0.06f + Ui.ascent(tf);
            g.setFont(tf);
            Neon.shadowText(g, title, x + (w - Ui.width(tf, title)) / 2f, ty, TEXT, Ui.dpf(2));
            float ly = ty + Ui.descentOf(tf) + bh * 0.06f;
            int ulc = underlineColor != 0 ? underlineColor : color;
            Neon.underline(g, x + w / 2f, ly, Math.min(w * 0.26f, Ui.dp(150)), Math.max(3f, h * 0.009f),
                    hot() ? mix(ulc, Ui.WHITE, 0.2f) : ulc);
            float sy = ly + bh * 0.11f + Ui.ascent(sf);
            g.setFont(sf);
            g.setColor(Ui.c(0xFFE3E8F0));
            String shown = Ui.ellipsize(subtitle, sf, Math.round(w - Ui.dp(20)));
            Ui.text(g, shown, x + (w - Ui.width(sf, shown)) / 2f, sy);
        }

        private void paintDesigned(Graphics2D g, float x, float y, float w, float h, float lift) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // fit the art to the card width, at most 1.4x the card height, anchored at the bottom
            float iw = art.getWidth(), ih = art.getHeight();
            // Fit to width, then cap the height at 1.4 × card height. A 1000x1500 art on a 268x228
            // card: s 0.268 gives height 402 > 319.2, so s = 0.2128, dw 212.8, dh 319.2.
            float s = w / iw;
            if (ih * s > h * 1.4f) s = h * 1.4f / ih;
            float dw = iw * s * (1f + 0.03f * lift);
            float dh = ih * s * (1f + 0.03f * lift);
            float dx = x + (w - dw) / 2f;
            // Bottom-anchored: art taller than the card is cropped from the top.
            float dy = y + h - dh;
            // tall means the art does not reach the card top, and horizontal that it does not span
            // the width. A 1600x900 art on the same card gives dh 150.75: tall, not horizontal.
            boolean tall = dh < h - 1f;
            boolean horizontal = dw < w - 1f;
            // blurred backdrop: the top slice of the scene above the art when it doesn't reach
            // the top, otherwise the whole scene
            if (tall) {
                // tall: the top 30% of the soft image is stretched from the card top to 20% into
                // the art, so it overlaps the art's faded top. Otherwise soft covers the whole
                // card.
                int sh = Math.max(1, Math.round(soft.getHeight() * 0.30f));
                g.drawImage(soft, Math.round(x), Math.round(y), Math.round(x + w),
                        Math.round(dy + dh * 0.20f), 0, 0, soft.getWidth(), sh, null);
            } else
                Ui.cover(g, soft, x, y, w, h);
            // Darkens the backdrop area, less when only the top slice shows.
            g.setColor(new Color(0, 0, 0, tall ? 60 : 115));
            g.fill(new Rectangle2D.Float(x, y, w, tall ? dy - y + dh * 0.20f : h));
            // art covers the card: draw directly; otherwise fade its open edges into the backdrop
            int dwi = Math.max(1, Math.round(dw)), dhi = Math.max(1, Math.round(dh));
            // Art covering both dimensions is drawn directly with no cached copy.
            if (!tall && !horizontal) {
                g.drawImage(art, Math.round(dx), Math.round(dy), dwi, dhi, null);
                return;
            }
            // Rebuilt on any change in rounded size or in tall, including size changes caused by
            // lift.
            if (fitted == null || fittedW != dwi || fittedH != dhi || fittedV != tall) {
                fitted = new BufferedImage(dwi, dhi, BufferedImage.TYPE_INT_ARGB);
                Graphics2D fg = fitted.createGraphics();
                fg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                fg.drawImage(art, 0, 0, dwi, dhi, null);
                // DstIn keeps the drawn art but multiplies its alpha by the mask, so
                // transparent-to-black stops become fades. tall fades the top 12%; otherwise 10%
                // fades at each side. When both tall and horizontal, only the top fades.
                fg.setComposite(AlphaComposite.DstIn);
                float iz = 0.10f;
                java.awt.Paint mk = tall
                        ? new LinearGradientPaint(0, 0, 0, dhi, new float[]{0f, 0.12f, 1f},
                        new Color[]{new Color(0, 0, 0, 0), Color.BLACK, Color.BLACK})
                        : new LinearGradientPaint(0, 0, dwi, 0,
                        new float[]{0f, iz, 1f - iz, 1f},
                        new Color[]{new Color(0, 0, 0, 0), Color.BLACK, Color.BLACK,
                                new Color(0, 0, 0, 0)});
                fg.setPaint(mk);
                fg.fillRect(0, 0, dwi, dhi);
                fg.dispose();
                fittedW = dwi; fittedH = dhi; fittedV = tall;
            }
            // Drawn at its own size, which already matches dwi by dhi.
            g.drawImage(fitted, Math.round(dx), Math.round(dy), null);
        }
    }

}
