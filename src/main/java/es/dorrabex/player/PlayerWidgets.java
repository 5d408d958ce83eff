/*
 * Custom-painted Swing controls for the player: a seek bar for the media position, a 0–100 slider,
 * a round play/pause button, and an icon button that can carry a text label. Each one is
 * non-opaque and paints itself in paintComponent on the Graphics2D returned by Ui.smooth, which it
 * disposes at the end. The seek bar and the slider map the mouse x through the same track inset
 * and hand values to the consumer given at construction. The seek bar reports once, on release;
 * the slider reports on each press, drag and wheel step that changes the value. PlayButton and
 * Control build on Tap and read its hot, pressed and lift state while painting.
 */
package es.dorrabex.player;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

import javax.swing.JComponent;

final class PlayerWidgets {

    private PlayerWidgets() {
    }

    /**
     * While idle, the painted position comes from update(). While the mouse is held it comes from
     * dragValue, so incoming position updates cannot move the knob mid-drag.
     */
    static final class SeekBar extends JComponent {
        private final LongConsumer seek;
        private long position;
        private long length;
        private boolean dragging;
        /**
         * A value of -1 means the pointer is outside. Any other value thickens the track, enlarges
         * the knob and shows the time label.
         */
        private int hoverX = -1;
        private long dragValue;

        SeekBar(LongConsumer seek) {
            this.seek = seek;
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setFocusable(false);
            MouseAdapter handler = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) {
                    // With no known length there is nothing to seek to, so no drag starts and the
                    // later release is ignored too.
                    if (length <= 0) return;
                    dragging = true;
                    dragValue = valueAt(e.getX());
                    repaint();
                }

                @Override public void mouseDragged(MouseEvent e) {
                    if (!dragging) return;
                    dragValue = valueAt(e.getX());
                    hoverX = e.getX();
                    repaint();
                }

                @Override public void mouseReleased(MouseEvent e) {
                    if (!dragging) return;
                    dragging = false;
                    dragValue = valueAt(e.getX());
                    // position is set before seek.accept so the knob stays at the release point
                    // until the next update() brings in the new position.
                    position = dragValue;
                    seek.accept(dragValue);
                    repaint();
                }

                @Override public void mouseMoved(MouseEvent e) {
                    hoverX = e.getX();
                    repaint();
                }

                @Override public void mouseExited(MouseEvent e) {
                    hoverX = -1;
                    repaint();
                }
            };
            addMouseListener(handler);
            addMouseMotionListener(handler);
        }

        boolean dragging() {
            return dragging;
        }

        /**
         * Ignored while dragging so the user's drag point wins. Skipped without a repaint when
         * both values are unchanged.
         */
        void update(long newPosition, long newLength) {
            if (dragging) return;
            if (newPosition == position && newLength == length) return;
            position = newPosition;
            length = newLength;
            repaint();
        }

        /**
         * The track is inset by t on both sides and the ratio is clamped to 0..1. Example with t
         * 8: width 416 gives a track of 400, so x 208 gives ratio 0.5 and, for length 600000,
         * returns 300000. Math.max(1, ...) keeps a zero-width component from dividing by zero.
         */
        private long valueAt(int x) {
            int t = Ui.dp(8);
            double ratio = Math.max(0, Math.min(1, (double) (x - t) / Math.max(1, getWidth() - t * 2)));
            return Math.round(ratio * length);
        }

        @Override public Dimension getPreferredSize() {
            return new Dimension(Ui.dp(400), Ui.dp(44));
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = Ui.smooth(graphics);
            int w = getWidth(), h = getHeight();
            int t = Ui.dp(8);
            // The track grows from 4 to 6 while hovered or dragged, and the knob grows from 12 to
            // 16 below, so the control reacts to the pointer.
            float base = Ui.dpf(hoverX >= 0 || dragging ? 6f : 4f);
            // The track sits 12 above the bottom edge, which leaves the top of the component free
            // for the time label.
            float cy = h - Ui.dp(12);
            float trackW = w - t * 2f;
            long shown = dragging ? dragValue : position;
            // Zero length draws an empty track with the knob at the left end instead of dividing
            // by zero.
            float ratio = length > 0 ? Math.max(0, Math.min(1, (float) shown / length)) : 0f;

            g.setColor(Ui.c(0x40FFFFFF));
            g.fill(new RoundRectangle2D.Float(t, cy - base / 2, trackW, base, base, base));
            // The hover band reaches from the track start to the pointer, clamped to the track. It
            // is drawn with the same translucent white over the base track, so it shows as a
            // brighter band.
            if (hoverX >= 0 && length > 0) {
                float hw = Math.max(t, Math.min(t + trackW, hoverX)) - t;
                g.setColor(Ui.c(0x40FFFFFF));
                g.fill(new RoundRectangle2D.Float(t, cy - base / 2, hw, base, base, base));
            }
            Neon.haze(g, t, cy - base / 2, trackW * ratio, base, base / 2, Neon.RED, Ui.dp(5), 0.7f);
            // The gradient spans the full track width, so the colour at the end of the progress
            // fill depends on how far playback has gone.
            g.setPaint(new GradientPaint(t, 0, Ui.c(0xFFFF2A45), t + trackW, 0, Ui.c(0xFFFF5A3A)));
            g.fill(new RoundRectangle2D.Float(t, cy - base / 2, trackW * ratio, base, base, base));

            float knob = Ui.dpf(hoverX >= 0 || dragging ? 16f : 12f);
            g.setColor(Color.WHITE);
            g.fill(new Ellipse2D.Float(t + trackW * ratio - knob / 2, cy - knob / 2, knob, knob));

            // During a drag the label shows dragValue centred on the knob; while hovering it shows
            // the time under the pointer, centred on the pointer.
            if ((hoverX >= 0 || dragging) && length > 0) {
                long value = dragging ? dragValue : valueAt(hoverX);
                String label = clock(value);
                Font f = Ui.font(12, Ui.MEDIUM, 0);
                int lw = Ui.width(f, label) + Ui.dp(14), lh = Ui.lineHeight(f) + Ui.dp(6);
                // px is clamped to 0..w-lw so the label never spills past either edge.
                float px = Math.max(0, Math.min(w - lw, (dragging ? t + trackW * ratio : hoverX) - lw / 2f));
                g.setColor(Ui.c(0xEE0A1428));
                g.fill(new RoundRectangle2D.Float(px, 0, lw, lh, Ui.dp(6), Ui.dp(6)));
                g.setFont(f);
                g.setColor(Color.WHITE);
                Ui.text(g, label, px + Ui.dp(7), Ui.dp(3) + Ui.ascent(f));
            }
            g.dispose();
        }

        /**
         * Shows m:ss, or h:mm:ss from one hour up, and clamps negatives to 0:00. Example: 65000
         * gives 1:05; 3725000 is 3725 s, which gives 1:02:05. Locale.ROOT keeps plain ASCII
         * digits.
         */
        static String clock(long millis) {
            long seconds = Math.max(0, millis / 1000);
            if (seconds >= 3600)
                return String.format(Locale.ROOT, Tr.t("%d:%02d:%02d"), seconds / 3600,
                        (seconds % 3600) / 60, seconds % 60);
            return String.format(Locale.ROOT, Tr.t("%d:%02d"), seconds / 60, seconds % 60);
        }
    }

    /**
     * A fill in the colour passed to the constructor; each mouse change goes through set(...,
     * true), which clamps the value and notifies.
     */
    static final class Slider extends JComponent {
        private final IntConsumer changed;
        private final int color;
        /**
         * set() keeps this within 0..100; the constructor stores initial as given.
         */
        private int value;
        private boolean dragging;

        Slider(int initial, int fillColor, IntConsumer onChange) {
            value = initial;
            color = fillColor;
            changed = onChange;
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setFocusable(false);
            MouseAdapter h = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) {
                    // A press jumps straight to the clicked point rather than waiting for a drag.
                    dragging = true;
                    set(at(e.getX()), true);
                }

                @Override public void mouseDragged(MouseEvent e) {
                    set(at(e.getX()), true);
                }

                @Override public void mouseReleased(MouseEvent e) {
                    dragging = false;
                    repaint();
                }

                // Each wheel notch moves the value by 5, and positive rotation (scrolling down)
                // lowers it. Example: a rotation of 0.4 rounds to 2, so the value drops by 2.
                @Override public void mouseWheelMoved(MouseWheelEvent e) {
                    set(value - (int) Math.round(e.getPreciseWheelRotation() * 5), true);
                }
            };
            addMouseListener(h);
            addMouseMotionListener(h);
            addMouseWheelListener(h);
        }

        boolean dragging() {
            return dragging;
        }

        int value() {
            return value;
        }

        /**
         * Clamps to 0..100. With notify, an unchanged value returns with no repaint and no
         * callback. Without notify, the value is stored and repainted but onChange is not called.
         * A null onChange is allowed.
         */
        void set(int next, boolean notify) {
            next = Math.max(0, Math.min(100, next));
            if (next == value && notify) return;
            value = next;
            repaint();
            if (notify && changed != null) changed.accept(next);
        }

        /**
         * Unclamped percent across the inset track; set() does the clamping. Example: width 116
         * and t 8 give a track of 100, so x 58 maps to 50.
         */
        private int at(int x) {
            int t = Ui.dp(8);
            return (int) Math.round(100.0 * (x - t) / Math.max(1, getWidth() - t * 2));
        }

        @Override public Dimension getPreferredSize() {
            return new Dimension(Ui.dp(110), Ui.dp(28));
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = Ui.smooth(graphics);
            int w = getWidth(), h = getHeight();
            int t = Ui.dp(8);
            float base = Ui.dpf(4);
            float cy = h / 2f;
            float trackW = w - t * 2f;
            float ratio = value / 100f;
            g.setColor(Ui.c(0x40FFFFFF));
            g.fill(new RoundRectangle2D.Float(t, cy - base / 2, trackW, base, base, base));
            g.setColor(Ui.c(color));
            g.fill(new RoundRectangle2D.Float(t, cy - base / 2, trackW * ratio, base, base, base));
            float knob = Ui.dpf(12);
            g.setColor(Color.WHITE);
            g.fill(new Ellipse2D.Float(t + trackW * ratio - knob / 2, cy - knob / 2, knob, knob));
            g.dispose();
        }
    }

    /**
     * A circular button whose icon follows playing(). The click action goes through Tap's onClick.
     */
    static final class PlayButton extends Tap {
        private boolean playing;

        PlayButton(Runnable onClick) {
            onClick(onClick);
            describe(Tr.t("Reproducir o pausar (Espacio)"));
            setToolTipText(Tr.t("Reproducir / pausa  ·  Espacio"));
            grow(1.06f);
        }

        /**
         * Repaints only when the state actually changes.
         */
        void playing(boolean value) {
            if (value == playing) return;
            playing = value;
            repaint();
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = Ui.smooth(graphics);
            // The circle takes the smaller side minus 10 and is centred in both directions.
            int diameter = Math.min(getWidth(), getHeight()) - Ui.dp(10);
            float x = (getWidth() - diameter) / 2f, y = (getHeight() - diameter) / 2f;
            float lift = lift();
            // The glow alpha is 0.35 plus 0.35 times lift(), so it brightens as lift() rises.
            Neon.haze(g, x, y, diameter, diameter, diameter / 2f, Neon.RED, Ui.dp(10), 0.35f + 0.35f * lift);
            g.setPaint(new GradientPaint(x, y, Ui.c(0xFFFF3A52), x, y + diameter, Ui.c(0xFFB3122C)));
            g.fill(new Ellipse2D.Float(x, y, diameter, diameter));
            g.setStroke(new BasicStroke(Ui.dpf(1.5f)));
            g.setColor(Ui.c(hot() ? Color.WHITE.getRGB() : 0x88FFB3BE));
            g.draw(new Ellipse2D.Float(x + 0.75f, y + 0.75f, diameter - 1.5f, diameter - 1.5f));
            // The icon is 46% of the diameter. The play glyph is shifted 2 to the right; the pause
            // glyph is not.
            float icon = diameter * 0.46f;
            Vec.paint(g, playing ? "ic_pause_fill" : "ic_play_fill",
                    x + (diameter - icon) / 2f + (playing ? 0 : Ui.dp(2)),
                    y + (diameter - icon) / 2f, icon, Color.WHITE.getRGB());
            g.dispose();
        }
    }

    /**
     * A rounded icon button with an optional label to the right. The chainable setters repaint
     * only when a value changes.
     */
    static final class Control extends Tap {
        String icon;
        String label;
        boolean active;
        boolean backdrop;
        /**
         * When active, this colour tints the border, the icon and the label.
         */
        int activeColor = Neon.TV_LIGHT;

        Control(String iconName, String text, String accessibleName, Runnable action) {
            icon = iconName;
            label = text;
            onClick(action);
            describe(accessibleName);
            setToolTipText(accessibleName);
            setFocusable(false);
        }

        Control icon(String name) {
            if (!name.equals(icon)) {
                icon = name;
                repaint();
            }
            return this;
        }

        Control label(String text) {
            // Compares safely when either side is null. A change also revalidates, because the
            // preferred width depends on the label.
            if (text == null ? label != null : !text.equals(label)) {
                label = text;
                revalidate();
                repaint();
            }
            return this;
        }

        Control active(boolean value) {
            if (value != active) {
                active = value;
                repaint();
            }
            return this;
        }

        /**
         * Only turns the backdrop on; nothing here clears it.
         */
        Control backdrop() {
            backdrop = true;
            return this;
        }

        private Font font() {
            return Ui.font(11.5f, Ui.MEDIUM, 0.06f);
        }

        /**
         * With no label the button is a 44 square. With a label it is 44 high and 38 + text width
         * + 14 wide.
         */
        @Override public Dimension getPreferredSize() {
            int size = Ui.dp(44);
            if (label == null || label.isEmpty()) return new Dimension(size, size);
            return new Dimension(Ui.dp(38) + Ui.width(font(), label) + Ui.dp(14), size);
        }

        @Override public int heightForWidth(int width) {
            return getPreferredSize().height;
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = Ui.smooth(graphics);
            int w = getWidth(), h = getHeight();
            float radius = Ui.dpf(10);
            boolean hot = hot();
            // Layers are drawn in this order: backdrop, hover or active tint, active border, icon
            // and label, and the pressed overlay on top.
            if (backdrop) {
                g.setColor(Ui.c(0xB3050B16));
                g.fill(new RoundRectangle2D.Float(1, 1, w - 2, h - 2, radius * 2, radius * 2));
            }
            if (hot || this.active) {
                // When the button is both hot and active, the active tint is used.
                g.setColor(Ui.c(this.active ? 0x3319C8FF : 0x2EFFFFFF));
                g.fill(new RoundRectangle2D.Float(1, 1, w - 2, h - 2, radius * 2, radius * 2));
            }
            if (this.active) {
                g.setStroke(new BasicStroke(Ui.dpf(1.2f)));
                g.setColor(Ui.c(activeColor));
                g.draw(new RoundRectangle2D.Float(1.5f, 1.5f, w - 3, h - 3, radius * 2, radius * 2));
            }
            float icon = Ui.dp(24);
            int tint = this.active ? activeColor : Color.WHITE.getRGB();
            // With a label, the icon sits at x 10 and the text starts at 40, both centred
            // vertically. Without one, the icon is centred.
            if (label != null && !label.isEmpty()) {
                Vec.paint(g, this.icon, Ui.dp(10), (h - icon) / 2f, icon, tint);
                Font f = font();
                g.setFont(f);
                g.setColor(Ui.c(this.active ? activeColor : 0xFFE8EEF7));
                Ui.text(g, label, Ui.dp(40), (h - Ui.lineHeight(f)) / 2f + Ui.ascent(f));
            } else {
                Vec.paint(g, this.icon, (w - icon) / 2f, (h - icon) / 2f, icon, tint);
            }
            if (pressed()) {
                g.setColor(new Color(255, 255, 255, 30));
                g.fill(new RoundRectangle2D.Float(1, 1, w - 2, h - 2, radius * 2, radius * 2));
            }
            g.dispose();
        }
    }
}
