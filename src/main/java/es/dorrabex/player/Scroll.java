package es.dorrabex.player;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Scroll transparente de la app. La vista es el propio contenido: en vertical
 * toma el ancho del viewport y el alto que pide para ese ancho; en horizontal,
 * su ancho preferido y el alto del viewport.
 */
class Scroll extends JScrollPane {
    private final boolean vertical, page;

    private Scroll(Component content, boolean vertical, boolean page) {
        this.vertical = vertical;
        this.page = page;
        setViewportView(content);
        setBorder(BorderFactory.createEmptyBorder());
        setOpaque(false);
        getViewport().setOpaque(false);
        // There is never a horizontal bar. The vertical bar follows the policy computed below.
        setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
        for (JScrollBar bar : new JScrollBar[]{getVerticalScrollBar(), getHorizontalScrollBar()}) {
            bar.setUI(new ThinBar());
            bar.setOpaque(false);
            // One wheel notch or unit step moves 48 dp.
            bar.setUnitIncrement(Ui.dp(48));
        }
        // The vertical bar is 8 dp wide. The thumb paints at most 4 dp of it.
        getVerticalScrollBar().setPreferredSize(new Dimension(Ui.dp(8), 0));
    }

    /** Desplazamiento vertical; {@code page} (cuerpo de página entera) estira el
     *  contenido al menos hasta el alto visible. */
    static Scroll vertical(Lin content, boolean page) { return new Scroll(content, true, page); }

    /** Desplazamiento horizontal sin barra visible (la tira pinta sus flechas). */
    static Scroll horizontal(Lin content) { return new Scroll(content, false, false); }

    /** The layout asks this on every pass: the bar shows when the content, at the pane's width, is
     *  taller than the pane (the content's preferred size ignores the width, so AS_NEEDED misjudges it). */
    @Override public int getVerticalScrollBarPolicy() {
        Component view = getViewport() == null ? null : getViewport().getView();
        if (!vertical || view == null) return VERTICAL_SCROLLBAR_NEVER;
        Insets in = getInsets();
        // This is computed on each call from the current size, so a resize or a wrap change can
        // show or hide the bar without a new policy being set.
        return LP.heightFor(view, getWidth() - in.left - in.right) > getHeight() - in.top - in.bottom
                ? VERTICAL_SCROLLBAR_ALWAYS : VERTICAL_SCROLLBAR_NEVER;
    }

    /** Not a validate root: when the content changes height (a field's error line), the layout goes
     *  on up, so a dialog sized to its body (Alert) grows with it instead of hiding the new line. */
    @Override public boolean isValidateRoot() { return false; }

    /** A horizontal strip has no bar to wheel, so the wheel goes on to the page around it. */
    @Override protected void processMouseWheelEvent(MouseWheelEvent e) {
        // A vertical pane, or one with no parent, handles the wheel itself.
        if (vertical || getParent() == null) super.processMouseWheelEvent(e);
        else getParent().dispatchEvent(SwingUtilities.convertMouseEvent(this, e, getParent()));
    }

    @Override protected JViewport createViewport() {
        return new JViewport() {
            @Override protected LayoutManager createLayoutManager() { return new Fit(); }
        };
    }

    /** Tamaño de la vista a partir del hueco del viewport. */
    private final class Fit implements LayoutManager {
        public void addLayoutComponent(String name, Component c) { }
        public void removeLayoutComponent(Component c) { }
        public Dimension preferredLayoutSize(Container parent) {
            Component view = ((JViewport) parent).getView();
            return view == null ? new Dimension() : view.getPreferredSize();
        }
        /**
         * A zero minimum lets the viewport shrink below the content.
         */
        public Dimension minimumLayoutSize(Container parent) { return new Dimension(); }
        public void layoutContainer(Container parent) {
            JViewport port = (JViewport) parent;
            Component view = port.getView();
            if (view == null) return;
            int w = port.getWidth(), h = port.getHeight();
            Dimension size = vertical
                    ? new Dimension(w, page ? Math.max(h, LP.heightFor(view, w)) : LP.heightFor(view, w))
                    : new Dimension(Math.max(w, view.getPreferredSize().width), h);
            // The position is kept inside the new range, so a shorter view never leaves a gap.
            java.awt.Point at = port.getViewPosition();
            // A 500 px tall view in a 300 px port allows y from 0 to 200, so a stored y of 400
            // becomes 200. A view smaller than the port clamps to 0.
            at.x = Math.max(0, Math.min(at.x, size.width - w));
            at.y = Math.max(0, Math.min(at.y, size.height - h));
            // The size is set before the position, so the clamped position is inside the new
            // range.
            port.setViewSize(size);
            port.setViewPosition(at);
        }
    }

    /** Barra fina: pulgar redondeado sobre pista transparente, sin flechas. */
    static final class ThinBar extends BasicScrollBarUI {
        @Override protected JButton createDecreaseButton(int orientation) { return zero(); }
        @Override protected JButton createIncreaseButton(int orientation) { return zero(); }

        /**
         * Zero-size buttons remove the arrows while still giving BasicScrollBarUI a button. They
         * are not focusable, so they stay out of keyboard navigation.
         */
        private static JButton zero() {
            JButton b = new JButton();
            b.setPreferredSize(new Dimension(0, 0));
            b.setMinimumSize(new Dimension(0, 0));
            b.setMaximumSize(new Dimension(0, 0));
            b.setFocusable(false);
            return b;
        }

        @Override protected void paintTrack(Graphics g, JComponent c, Rectangle r) { }

        @Override protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
            if (r.isEmpty() || !scrollbar.isEnabled()) return;
            Graphics2D g2 = Ui.smooth(g);
            boolean vertical = scrollbar.getOrientation() == JScrollBar.VERTICAL;
            // The thumb is at most 4 dp thick and centred across the bar. In the 8 dp bar that
            // leaves 2 dp on each side.
            float t = Math.min(Ui.dpf(4), vertical ? r.width : r.height);
            float x = vertical ? r.x + (r.width - t) / 2f : r.x;
            float y = vertical ? r.y : r.y + (r.height - t) / 2f;
            // The thumb is brighter while it is dragged or under the pointer.
            g2.setColor(Ui.c(isDragging || isThumbRollover() ? 0xAA7FD8FF : 0x5579A8C8));
            g2.fill(Ui.round(x, y, vertical ? t : r.width, vertical ? r.height : t, t / 2f));
            g2.dispose();
        }
    }
}
