/*
 * Base for pressable Layers components. A left click released inside after a press, Enter and
 * Space all go through fire; a right click, Context Menu and Shift+F10 go through longPress. Hover
 * and focus drive a lift value between 0 and 1, stepped by a Swing timer; paint uses it to scale
 * around the centre and paintComponent to draw a shadow. insetPx reserves a band inside the edges
 * that the background and foreground painters leave clear.
 */
package es.dorrabex.player;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Componente pulsable: clic, pulsacion larga, escala y elevacion suave al enfocar.
 *  Paint interceptado (bgInset/fgInset/inset) para padding de foco en pixeles. Todo en EDT. */
class Tap extends Layers {

    Runnable action;
    Runnable longAction;
    /**
     * A value of 1 turns scaling off entirely, which is the fast path in currentScale.
     */
    float focusScale = 1f;
    /** Radio (dp) del sombreado suave exterior al enfocar; &lt; 0 = sin elevacion. */
    float elevationRadiusDp = -1f;
    int insetPx;

    private float lift;
    private boolean hover, pressed;
    private Consumer<Boolean> focusListener;
    private Timer anim;
    private float target;

    Tap() {
        setFocusable(true);
        setRequestFocusEnabled(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent event) { hover = true; animate(); }
            @Override public void mouseExited(MouseEvent event) { hover = false; pressed = false; animate(); }
            @Override public void mousePressed(MouseEvent event) {
                if (!isEnabled()) return;
                // Only the left button arms a press; the repaint lets subclasses draw the pressed
                // state.
                if (SwingUtilities.isLeftMouseButton(event)) { pressed = true; repaint(); }
            }
            @Override public void mouseReleased(MouseEvent event) {
                // pressed is saved before it is cleared so this release can still count as a
                // click. Releasing outside the bounds, or after mouseExited has cleared the flag,
                // cancels it.
                boolean wasPressed = pressed;
                pressed = false; repaint();
                if (!isEnabled()) return;
                // A right click needs no earlier press and acts on release, provided the pointer
                // is still inside.
                if (SwingUtilities.isRightMouseButton(event) && contains(event.getPoint())) {
                    if (isFocusable()) requestFocusInWindow();
                    longPress();
                } else if (wasPressed && SwingUtilities.isLeftMouseButton(event) && contains(event.getPoint())) {
                    if (isFocusable()) requestFocusInWindow();
                    fire();
                }
            }
        });
        addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent focusEvent) { animate(); if (focusListener != null) focusListener.accept(true); }
            @Override public void focusLost(FocusEvent focusEvent) { animate(); if (focusListener != null) focusListener.accept(false); }
        });
        // WHEN_FOCUSED limits these keys to the moment this component owns focus.
        InputMap inputMap = getInputMap(WHEN_FOCUSED);
        ActionMap actionMap = getActionMap();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "rv-fire");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "rv-fire");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTEXT_MENU, 0), "rv-long");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_DOWN_MASK), "rv-long");
        actionMap.put("rv-fire", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent actionEvent) { if (isEnabled()) fire(); }
        });
        actionMap.put("rv-long", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent actionEvent) { if (isEnabled()) longPress(); }
        });
    }

    Tap onClick(Runnable run) { this.action = run; return this; }
    Tap onLong(Runnable run) { this.longAction = run; return this; }
    Tap onFocus(Consumer<Boolean> listener) { this.focusListener = listener; return this; }
    Tap grow(float scale) { this.focusScale = scale; return this; }

    /** Padding de foco en px ya escalados: se suma al padding la diferencia con el anterior. */
    Tap inset(int inset) {
        // Only the difference is applied, so other padding is kept. For example, inset 0 to 6 adds
        // 6 to each side, and a later inset of 4 subtracts 2.
        int delta = inset - this.insetPx;
        this.insetPx = inset;
        padL += delta; padT += delta; padR += delta; padB += delta;
        revalidate(); repaint();
        return this;
    }

    /** Descripcion del control (propiedad "rv.description"). */
    Tap describe(String text) { putClientProperty("rv.description", text); return this; }

    /** Punto unico de activacion (raton, Enter, espacio). */
    void fire() { if (action != null) action.run(); }

    /** Pulsacion larga (clic derecho / Context Menu / Shift+F10). */
    void longPress() { if (longAction != null) longAction.run();
        else if (action != null && Boolean.TRUE.equals(getClientProperty("rv.longIsClick"))) action.run(); }

    boolean hot() { return (hasFocus() || hover) && isEnabled(); }
    boolean focused() { return hasFocus(); }
    boolean pressed() { return pressed; }
    float lift() { return lift; }

    private void animate() {
        // Each call only retargets; one lazily created timer is reused for all later animations.
        target = hot() ? 1f : 0f;
        if (anim == null) {
            anim = new Timer(15, tickEvent -> {
                // Lift rises 0.12 per 15 ms tick and falls 0.15, snapping to the target once
                // within one step. From 0 to 1 takes 9 ticks, about 135 ms; from 1 to 0 takes 7
                // ticks.
                float speed = target > lift ? 0.12f : 0.15f;
                if (Math.abs(target - lift) <= speed) { lift = target; anim.stop(); }
                else lift += target > lift ? speed : -speed;
                repaint();
            });
        }
        if (!anim.isRunning()) anim.start();
        repaint();
    }

    /** Escala visual entre 1/focusScale (reposo) y 1 (enfocado). */
    float currentScale() {
        if (focusScale == 1f) return 1f;
        // Quadratic ease-out of lift. With focusScale 1.1, rest is 0.909, and lift 0.5 gives ease
        // 0.75 and a scale of about 0.977.
        float ease = 1f - (1f - lift) * (1f - lift);
        float inverse = 1f / focusScale;
        return inverse + (1f - inverse) * ease;
    }

    @Override public void paint(Graphics graphics) {
        float scale = currentScale();
        // Skips the copied, transformed graphics when there is neither scaling nor an inset.
        if (scale == 1f && insetPx == 0) { super.paint(graphics); return; }
        Graphics2D g2 = (Graphics2D) graphics.create();
        int w = getWidth(), h = getHeight();
        // Translate, scale and translate back scales everything about the component's centre
        // instead of its top-left corner.
        g2.translate(w / 2.0, h / 2.0);
        g2.scale(scale, scale);
        g2.translate(-w / 2.0, -h / 2.0);
        super.paint(g2); // paintea hijos y nuestro paintComponent (ya bajo la escala)
        g2.dispose();
    }

    @Override protected void paintComponent(Graphics graphics) {
        // The shadow is drawn only with elevation on and lift above zero, inside the inset band,
        // with strength equal to lift.
        if (elevationRadiusDp >= 0f && lift > 0f) {
            Graphics2D g2 = Ui.smooth(graphics);
            Ui.shadow(g2, insetPx, insetPx, getWidth() - insetPx * 2, getHeight() - insetPx * 2,
                    elevationRadiusDp, lift);
            g2.dispose();
        }
        super.paintComponent(graphics);
    }

    /** bg/fg traducidos por insetPx: el lienzo vive dentro del padding de foco. */
    Tap bgInset(LP.Painter painter) {
        // The painter gets the inner size at an offset, so a 100x60 component with inset 4 paints
        // 92x52 at (4,4). Translating back keeps later painting from shifting.
        bg = (g2, w, h) -> {
            g2.translate(insetPx, insetPx);
            painter.paint(g2, w - insetPx * 2, h - insetPx * 2);
            g2.translate(-insetPx, -insetPx);
        };
        return this;
    }

    Tap fgInset(LP.Painter painter) {
        fg = (g2, w, h) -> {
            g2.translate(insetPx, insetPx);
            painter.paint(g2, w - insetPx * 2, h - insetPx * 2);
            g2.translate(-insetPx, -insetPx);
        };
        return this;
    }
}
