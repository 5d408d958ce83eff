package es.dorrabex.player;

import java.awt.Component;
import java.awt.Graphics2D;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;

/** Parámetros de layout al modo Android: tamaño, peso, márgenes, gravity y anchura máxima de un hijo. Se guardan en el
 * propio componente, en la propiedad de cliente {@code rv.lp}. */
final class LP {

    /** Tamaños especiales: ocupar todo el padre o ajustarse al contenido. */
    static final int MATCH = -1;
    static final int WRAP = -2;

    /** Gravity del hijo dentro de su caja. */
    static final int START  = 1;
    static final int END    = 2;
    /**
     * The horizontal and vertical bits combine: CENTER_H = START|END and CENTER_V = TOP|BOTTOM, so
     * CENTER (15) is both. H_MASK and V_MASK pick out each axis.
     */
    static final int CENTER_H = 3;
    static final int TOP    = 4;
    static final int BOTTOM = 8;
    static final int CENTER_V = 12;
    static final int CENTER = 15;
    static final int H_MASK = 3;
    static final int V_MASK = CENTER_V;

    int width;          // MATCH, WRAP o píxeles ya escalados a dp.
    int height;
    float weight;
    int left;
    int top;
    int right;
    int bottom;
    int gravity;
    int maxWidth;       // 0 cuando no hay tope.

    LP(int w, int h) {
        width = w;
        height = h;
    }

    LP(int w, int h, float weight) {
        this(w, h);
        this.weight = weight;
    }

    static LP of(int w, int h) { return new LP(w, h); }

    static LP of(int w, int h, float weight) { return new LP(w, h, weight); }

    /** Igual que {@link #of}, pero los tamaños vienen en dp. MATCH y WRAP pasan tal cual. */
    static LP dp(float w, float h) { return new LP(px(w), px(h)); }

    static LP dp(float w, float h, float weight) { return new LP(px(w), px(h), weight); }

    private static int px(float v) {
        // MATCH and WRAP are negative markers and must not be scaled. Any other value, even a
        // negative one, is converted to pixels.
        return v == MATCH || v == WRAP ? (int) v : Ui.dp(v);
    }

    LP margins(float l, float t, float r, float b) {
        left = Ui.dp(l);
        top = Ui.dp(t);
        right = Ui.dp(r);
        bottom = Ui.dp(b);
        return this;
    }

    LP marginsPx(int l, int t, int r, int b) {
        left = l;
        top = t;
        right = r;
        bottom = b;
        return this;
    }

    LP gravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    LP weight(float weight) {
        this.weight = weight;
        return this;
    }

    /** Tope en dp de la anchura del hijo. */
    LP maxWidth(float dp) {
        maxWidth = Ui.dp(dp);
        return this;
    }

    /** Componentes cuyo alto depende de la anchura disponible. */
    interface HeightForWidth { int heightForWidth(int width); }

    /** Pinta sobre un recuadro de {@code w}×{@code h}; se usa para el fondo y el velo de una {@link Img}. */
    interface Painter { void paint(Graphics2D g, int w, int h); }

    /** Parámetros de los componentes que no son {@link JComponent} y no tienen propiedades de cliente. */
    private static final Map<Component, LP> HEAVY = Collections.synchronizedMap(new WeakHashMap<>());

    static LP get(Component c) {
        Object p = c instanceof JComponent ? ((JComponent) c).getClientProperty("rv.lp") : HEAVY.get(c);
        // A component with no parameters gets a new WRAP×WRAP with no weight. Changes to that
        // object are not saved unless set() is called.
        return p instanceof LP ? (LP) p : new LP(WRAP, WRAP);
    }

    static void set(Component c, LP lp) {
        if (c instanceof JComponent) ((JComponent) c).putClientProperty("rv.lp", lp);
        else if (c != null) {
            // Only components outside Swing are removed on null. For a JComponent a null value
            // clears the client property.
            if (lp == null) HEAVY.remove(c);
            else HEAVY.put(c, lp);
        }
    }

    /** El alto que pide {@code c} con la anchura {@code w}; sin {@link HeightForWidth}, su alto preferido. */
    static int heightFor(Component c, int w) {
        return c instanceof HeightForWidth ? ((HeightForWidth) c).heightForWidth(w) : c.getPreferredSize().height;
    }
}
