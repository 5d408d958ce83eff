/*
 * Shows a horizontally scrolling row of cards with a round arrow button over each edge. An arrow
 * is visible only while the pointer is over the strip and there is still room to scroll that way.
 * One static AWT listener, shared by every instance through a weak map, tracks the pointer and
 * keeps the inside flag. A scroll-bar listener recomputes visibility on every scroll. Clicking an
 * arrow animates the bar by at least three quarters of the viewport, and callers that add or
 * remove cards call refresh.
 */
package es.dorrabex.player;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Banda de tarjetas con flechas sobre los bordes para recorrer en horizontal. */
class Strip extends Layers {

    /**
     * Cards are added to this horizontal Lin, which sits as the content of the scroll pane.
     */
    final Lin cards = Lin.h();
    final JScrollPane scroll;
    private final Arrow left = new Arrow(-1);
    private final Arrow right = new Arrow(1);
    private boolean inside;
    // Instancias vivas (WeakHashMap): las flechas se muestran u ocultan segun la posicion
    // del raton mediante un unico listener global de AWT.
    private static final Map<Strip, Boolean> ALL = new WeakHashMap<Strip, Boolean>();
    static {
        // The listener is registered once, when the class loads, and sees mouse events from every
        // component. It compares screen coordinates, so moving across child cards does not count
        // as leaving the strip.
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            if (!(event instanceof MouseEvent)) return;
            MouseEvent mouse = (MouseEvent) event;
            int id = mouse.getID();
            if (id != MouseEvent.MOUSE_ENTERED && id != MouseEvent.MOUSE_EXITED
                    && id != MouseEvent.MOUSE_MOVED) return;
            List<Strip> snapshot;
            // The keys are copied under the lock so the loop runs without holding it. Weak keys
            // let strips that are no longer referenced be collected without an explicit removal.
            synchronized (ALL) { snapshot = new ArrayList<Strip>(ALL.keySet()); }
            Point pointer = mouse.getLocationOnScreen();
            for (Strip strip : snapshot) {
                if (!strip.isShowing()) {                       // no visible: cuenta como fuera
                    if (strip.inside) { strip.inside = false; strip.update(); }
                    continue;
                }
                Point origin = strip.getLocationOnScreen();
                boolean within = pointer.x >= origin.x && pointer.y >= origin.y
                        && pointer.x < origin.x + strip.getWidth()
                        && pointer.y < origin.y + strip.getHeight();
                // update runs only when the inside state actually changes, not on every mouse
                // move.
                if (within != strip.inside) { strip.inside = within; strip.update(); }
            }
        }, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    Strip() {
        scroll = Scroll.horizontal(cards);
        add(scroll, Layers.fill());
        add(left, LP.dp(44, 44).gravity(LP.START | LP.CENTER_V).margins(2f, 0, 0, 0));
        add(right, LP.dp(44, 44).gravity(LP.END | LP.CENTER_V).margins(0, 0, 2f, 0));
        left.setVisible(false);
        right.setVisible(false);
        scroll.getHorizontalScrollBar().addAdjustmentListener(adjustmentEvent -> update());
        synchronized (ALL) { ALL.put(this, Boolean.TRUE); }
    }

    /** Tras añadir/quitar tarjetas: reevalua flechas una vez hecho el layout. */
    void refresh() {
        cards.revalidate();
        // invokeLater defers update until after the revalidation layout, so it reads the scroll
        // bar's new range.
        SwingUtilities.invokeLater(this::update);
    }

    private void update() {
        JScrollBar bar = scroll.getHorizontalScrollBar();
        // A 2 px tolerance stops rounding from showing arrows. For example, with maximum 1000 and
        // visible 600, the right arrow shows while the value is below 398, and the left arrow
        // while it is above 2.
        boolean overflow = bar.getMaximum() - bar.getVisibleAmount() > 2;
        left.setVisible(inside && overflow && bar.getValue() > 2);
        right.setVisible(inside && overflow && bar.getValue() < bar.getMaximum() - bar.getVisibleAmount() - 2);
    }

    /**
     * The given width is ignored; the height comes from the cards measured against a very large
     * width, since the row scrolls sideways instead of narrowing.
     */
    @Override public int heightForWidth(int width) { return LP.heightFor(cards, Integer.MAX_VALUE >> 2); }
    /** Ancho preferido limitado a 400 dp. */
    @Override public Dimension getPreferredSize() {
        Dimension pref = cards.getPreferredSize();
        return new Dimension(Math.min(pref.width, Ui.dp(400f)), pref.height);
    }

    private final class Arrow extends Tap {
        final int dir;

        Arrow(int dir) {
            this.dir = dir;
            // Arrows never take focus, so clicking one leaves keyboard focus on the current card.
            setFocusable(false);
            putClientProperty("rv.skipNav", Boolean.TRUE);
            onClick(() -> {
                JScrollBar bar = scroll.getHorizontalScrollBar();
                // The step is the larger of 200 dp and three quarters of the viewport; a 1200 px
                // viewport scrolls 900 px per click.
                int step = Math.max(Ui.dp(200f), scroll.getViewport().getWidth() * 3 / 4);
                animateTo(bar, bar.getValue() + dir * step);
            });
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = Ui.smooth(graphics);
            int w = getWidth(), h = getHeight();
            g2.setColor(Ui.c(hot() ? 0xEE0F2644 : 0xCC071427));
            g2.fillOval(0, 0, w - 1, h - 1);
            g2.setColor(Ui.c(hot() ? Ui.WHITE : 0x66D36A96));
            g2.setStroke(new BasicStroke(Ui.dpf(hot() ? 2f : 1f)));
            g2.drawOval(1, 1, w - 3, h - 3);
            if (dir < 0) {
                Vec.paint(g2, "ic_back", w * 0.25f, h * 0.25f, w * 0.5f, Ui.WHITE);
            } else {
                // The right arrow reuses the back icon rotated 180 degrees about the centre. The
                // rotation is applied to a copy, so g2's transform is left unchanged.
                Graphics2D mirror = (Graphics2D) g2.create();
                mirror.rotate(Math.PI, w / 2.0, h / 2.0);
                Vec.paint(mirror, "ic_back", w * 0.25f, h * 0.25f, w * 0.5f, Ui.WHITE);
                mirror.dispose();
            }
            g2.dispose();
        }
    }

    /** Animacion suave de un JScrollBar hacia su destino (260 ms, ease-out cubico). */
    static void animateTo(JScrollBar bar, int to) {
        int from = bar.getValue();
        // The target is clamped to the bar's valid range, so the animation ends where the bar can
        // actually stop.
        int target = Math.max(bar.getMinimum(), Math.min(to, bar.getMaximum() - bar.getVisibleAmount()));
        long t0 = System.currentTimeMillis();
        Timer timer = new Timer(15, null);
        timer.addActionListener(event -> {
            float p = Math.min(1f, (System.currentTimeMillis() - t0) / 260f);
            // This gives a cubic ease-out: halfway through the 260 ms, p=0.5 gives ease=0.875, so
            // most of the distance is covered early.
            float ease = 1f - (1f - p) * (1f - p) * (1f - p);
            bar.setValue(Math.round(from + (target - from) * ease));
            if (p >= 1f) timer.stop();
        });
        timer.start();
    }
}
