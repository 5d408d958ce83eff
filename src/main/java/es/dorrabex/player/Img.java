package es.dorrabex.player;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/** Imagen escalada con recorte, ajuste o estiramiento. Puede fijarse a mano con {@link #image} o cargarse por URL desde
 * la caché compartida de {@link Images}; mientras no hay imagen se pinta un placeholder vectorial. */
class Img extends JComponent implements LP.HeightForWidth {

    enum Scale { CROP, FIT, XY }

    private BufferedImage image;
    private String url;
    private int maxPx = 400;
    String placeholder;                            // SVG mostrado mientras no hay imagen
    int placeholderTint = 0x66FFFFFF;
    float placeholderFraction = 0.42f;             // tamaño del SVG del placeholder sobre el lado menor
    Scale scale = Scale.CROP;
    float radiusDp;
    float alpha = 1f;                              // transparencia del contenido

    // Un fondo pintado detrás de la imagen y un velo pintado encima, ambos sobre el recuadro completo.
    LP.Painter bg;
    LP.Painter over;
    int padL, padT, padR, padB;                    // la imagen se encaja en el recuadro menos este margen

    /** Con desenfoque, la versión borrosa se cachea aquí junto a la imagen de la que sale, así que el filtro corre una
     * sola vez por imagen y no por repintado. */
    boolean blurred;
    private BufferedImage blurCache;
    private Object blurSource;

    Img() {
        setOpaque(false);
    }

    Img(BufferedImage image, Scale scale) {
        this();
        this.image = image;
        this.scale = scale;
    }

    /**
     * Setting an image clears the URL, so current() never goes back to the cache while this image
     * is in place.
     */
    Img image(BufferedImage im) {
        image = im;
        url = null;
        repaint();
        return this;
    }

    Img url(String u, int maxPx) {
        if (u == null) u = "";
        // A null URL is stored as "", so clearing twice does not repaint again. Changing only
        // maxPx also drops the current image, because the cache is queried by size.
        if (!u.equals(url) || this.maxPx != maxPx) {
            url = u;
            this.maxPx = maxPx;
            image = null;
            repaint();
        }
        return this;
    }

    Img placeholder(String svg, int tint) {
        placeholder = svg;
        placeholderTint = tint;
        repaint();
        return this;
    }

    Img scale(Scale s) { scale = s; repaint(); return this; }

    Img radius(float dp) { radiusDp = dp; repaint(); return this; }

    Img alpha(float a) { alpha = a; repaint(); return this; }

    Img bg(LP.Painter p) { bg = p; repaint(); return this; }

    Img over(LP.Painter p) { over = p; repaint(); return this; }

    Img pad(float l, float t, float r, float b) {
        padL = Ui.dp(l); padT = Ui.dp(t); padR = Ui.dp(r); padB = Ui.dp(b);
        repaint();
        return this;
    }

    Img blur(boolean on) { blurred = on; repaint(); return this; }

    String url() { return url; }

    /**
     * The explicit image wins over the URL; with an empty or null URL, or no shared cache, this
     * returns null and the placeholder is painted. The repaint callback lets a later load redraw
     * this component.
     */
    BufferedImage current() {
        if (image != null) return image;
        if (url == null || url.isEmpty() || Images.shared == null) return null;
        return Images.shared.get(url, maxPx, maxPx, this::repaint);
    }

    /**
     * The height ignores the width and is always the preferred height.
     */
    @Override public int heightForWidth(int width) {
        return getPreferredSize().height;
    }

    @Override protected void paintComponent(Graphics graphics) {
        Graphics2D g = Ui.smooth(graphics);
        int w = getWidth();
        int h = getHeight();
        // The composite is set before the background, so alpha also fades bg, the placeholder and
        // the overlay, not only the image.
        if (alpha < 1f) g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, alpha)));
        if (bg != null) bg.paint(g, w, h);
        int x = padL;
        int y = padT;
        int iw = w - padL - padR;
        int ih = h - padT - padB;
        BufferedImage src = current();
        // La versión desenfocada solo se recalcula cuando cambia la imagen de origen.
        if (src != null && blurred) {
            // The check is by identity: a new BufferedImage from the cache re-runs the blur, and
            // the same object reuses the stored result even after blur was turned off and on
            // again.
            if (blurSource != src) {
                blurCache = Ui.blur(src, 420);
                blurSource = src;
            }
            src = blurCache;
        }
        // With no image, or with padding that leaves no room, only the placeholder and the overlay
        // are drawn. The placeholder also needs a positive box.
        if (src == null || iw <= 0 || ih <= 0) {
            if (placeholder != null && iw > 0 && ih > 0) {
                float s = Math.min(iw, ih) * placeholderFraction;
                Vec.paint(g, placeholder, x + (iw - s) / 2f, y + (ih - s) / 2f, s, placeholderTint);
            }
            if (over != null) over.paint(g, w, h);
            g.dispose();
            return;
        }
        if (radiusDp > 0) {
            // Con ajuste, el recorte redondeado se hace sobre la caja que ocupa la imagen centrada, no sobre el recuadro.
            if (scale == Scale.FIT) {
                int sw = src.getWidth();
                int sh = src.getHeight();
                // The smaller ratio keeps the whole image inside. A 200×100 image in a 100×100 box
                // gives f = 0.5, so it is drawn at 100×50 with oy = 25.
                double f = Math.min((double) iw / sw, (double) ih / sh);
                int dw = (int) (sw * f);
                int dh = (int) (sh * f);
                float ox = x + (iw - dw) / 2f;
                float oy = y + (ih - dh) / 2f;
                Ui.imageIn(g, src, Ui.round(ox, oy, dw, dh, Ui.dpf(radiusDp)), true);
            } else {
                // With rounded corners, CROP and XY go through the same path over the full padded
                // box.
                Ui.imageIn(g, src, Ui.round(x, y, iw, ih, Ui.dpf(radiusDp)), true);
            }
        } else if (scale == Scale.CROP) {
            Ui.cover(g, src, x, y, iw, ih);
        } else if (scale == Scale.FIT) {
            Ui.fit(g, src, x, y, iw, ih);
        } else {
            g.drawImage(src, x, y, iw, ih, null);
        }
        if (over != null) over.paint(g, w, h);
        g.dispose();
    }
}
