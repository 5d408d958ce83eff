package es.dorrabex.player;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.function.BooleanSupplier;

import javax.swing.JComponent;

/** Filas de las páginas de ajustes: secciones con título de color, avisos, opciones e interruptores. */
final class Rows {
    private Rows() {}

    /** Añade a {@code parent} el título de una sección y su cuerpo, y devuelve el cuerpo para sus filas. */
    static Lin section(Lin parent, String title, int accent) {
        Pages.sectionTitle(parent, title).color(accent).pad(16, 22, 0, 8).bg((g, w, h) -> {
            // A short accent bar in front of the title, the height of its text.
            g.setColor(Ui.c(accent));
            // The bar is 4 dp wide, starts 24 dp down and is h - 34 dp tall. A 60 dp title box
            // gets a 26 dp bar.
            g.fill(Ui.round(Ui.dp(4), Ui.dp(24), Ui.dpf(4), h - Ui.dp(34), Ui.dpf(2)));
        });
        Lin body = Lin.v();
        parent.add(body, LP.of(LP.MATCH, LP.WRAP));
        return body;
    }

    /** Icono vectorial que llena su caja, opcionalmente sobre una placa del mismo color. */
    private static Img glyph(String icon, int color, boolean plate) {
        Img glyph = new Img().placeholder(icon, color);
        // On a plate the icon fills 60% of the box, leaving a rim of the plate around it. The
        // plate uses the icon colour at alpha 0x26, about 15%.
        glyph.placeholderFraction = plate ? 0.6f : 1f;
        if (plate) glyph.bg((g, w, h) -> {
            g.setColor(Ui.c(Ui.withAlpha(color, 0x26)));
            g.fill(Ui.round(0, 0, w, h, Ui.dpf(10)));
        });
        return glyph;
    }

    /** Tarjeta informativa, no pulsable: icono y título en el color de estado y un texto que se ajusta. */
    static final class Note extends Lin {
        Note(String icon, String title, String body, int accent) {
            super(H);
            pad(16, 14, 18, 14);
            bg((g, w, h) -> {
                Neon.panel(g, 0, 0, w, h, Ui.dpf(14), false, accent);
                g.setColor(Ui.c(Ui.withAlpha(accent, 0x66)));
                g.setStroke(new BasicStroke(Ui.dpf(1.2f)));
                g.draw(Ui.round(0.5f, 0.5f, w - 1, h - 1, Ui.dpf(14)));
            });
            add(glyph(icon, accent, false), LP.dp(26, 26).margins(0, 2, 14, 0));
            Lin texts = Lin.v();
            texts.add(Txt.of(title, 15.5f, Neon.mix(accent, Ui.WHITE, 0.35f), true), LP.of(LP.MATCH, LP.WRAP));
            texts.add(Txt.of(body, 13.5f, Ui.SOFT, false).spacing(1.15f).pad(0, 4, 0, 0), LP.of(LP.MATCH, LP.WRAP));
            // Width 0 with weight 1 makes the texts take the space left after the icon, so long
            // text wraps instead of widening the card.
            add(texts, LP.of(0, LP.WRAP, 1f));
        }
    }

    /** Fila pulsable con títulos que se ajustan; se enciende con el acento al enfocarla. */
    private abstract static class Row extends Tap {
        final Txt title;
        final int accent;
        /**
         * This is set only through Option.danger and read on each paint, so changing it needs a
         * repaint.
         */
        boolean danger;

        Row(String icon, String title, String subtitle, int accent, JComponent end) {
            this.accent = accent;
            this.title = Txt.of(title, 15.5f, Neon.TEXT, true);
            Lin line = Lin.h().gravity(LP.CENTER_V);
            line.pad(14, 10, 14, 10);
            if (icon != null) line.add(glyph(icon, accent, true), LP.dp(40, 40).margins(0, 0, 14, 0));
            Lin texts = Lin.v();
            texts.add(this.title, LP.of(LP.MATCH, LP.WRAP));
            if (subtitle != null) texts.add(Txt.of(subtitle, 13f, Ui.MUTED, false).pad(0, 3, 0, 0), LP.of(LP.MATCH, LP.WRAP));
            line.add(texts, LP.of(0, LP.WRAP, 1f));
            line.add(end, LP.of(LP.WRAP, LP.WRAP).margins(12, 0, 0, 0));
            add(line, LP.of(LP.MATCH, LP.WRAP).gravity(LP.START | LP.CENTER_V));
            inset(Ui.dp(3));
            // The accessible description joins title and subtitle, as in "Title. Subtitle".
            describe(subtitle == null ? title : title + ". " + subtitle);
            bgInset((g, w, h) -> {
                float r = Ui.dpf(14);
                // Both fills are ARGB at alpha 0xD9, about 85%. The red one is for danger rows.
                g.setColor(Ui.c(danger ? 0xD9280A18 : 0xD90B1832));
                g.fill(Ui.round(0, 0, w, h, r));
                if (hot()) {
                    // While hot the frame strength grows from 0.35 to 0.85 as lift() goes from 0
                    // to 1.
                    Neon.frame(g, 0, 0, w, h, r, Neon.mix(this.accent, Ui.WHITE, 0.3f), Ui.dpf(2), Ui.dpf(8),
                            0.35f + 0.5f * lift());
                } else {
                    g.setStroke(new BasicStroke(Ui.dpf(1)));
                    g.setColor(Ui.c(danger ? Ui.withAlpha(this.accent, 0x66) : 0x6E2E5A8C));
                    g.draw(Ui.round(0.5f, 0.5f, w - 1, h - 1, r));
                }
            });
        }

        @Override public int heightForWidth(int width) {
            // The minimum is 62 dp plus the inset on both sides. Wrapped text can make the row
            // taller, never shorter.
            return Math.max(Ui.dp(62) + insetPx * 2, super.heightForWidth(width));
        }
    }

    /** Opción que abre o hace algo: clic, Intro o espacio ejecutan la acción. */
    static final class Option extends Row {
        Option(String icon, String title, String subtitle, int accent, Runnable action) {
            super(icon, title, subtitle, accent, chevron());
            onClick(action);
        }

        private static JComponent chevron() {
            JComponent c = glyph("ic_chevron_right", Ui.HELP, false);
            c.setPreferredSize(new Dimension(Ui.dp(18), Ui.dp(18)));
            return c;
        }

        /** Acción destructiva: placa y título en rojo. */
        Option danger() {
            danger = true;
            // The title moves only 15% toward white, so it stays close to the accent.
            title.color(Neon.mix(accent, Ui.WHITE, 0.15f));
            repaint();
            return this;
        }
    }

    /**
     * Interruptor de un ajuste. El estado se lee de {@code value} cada vez que se pinta, así que
     * la fila nunca cambia nada por su cuenta: muestra lo que la acción haya guardado.
     */
    static final class Toggle extends Row {
        Toggle(String title, String desc, BooleanSupplier value, Runnable onToggle) {
            super(null, title, desc, Ui.ACCENT, new Switch(value));
            // The switch reads value only when painted, so the repaint after onToggle is what
            // shows the new state.
            onClick(() -> { onToggle.run(); repaint(); });
        }
    }

    /** Pista con su botón a la derecha (encendido, en el acento) o a la izquierda (apagado). */
    private static final class Switch extends JComponent {
        private final BooleanSupplier value;

        Switch(BooleanSupplier value) {
            this.value = value;
            setPreferredSize(new Dimension(Ui.dp(46), Ui.dp(26)));
        }

        @Override protected void paintComponent(Graphics gr) {
            Graphics2D g = Ui.smooth(gr);
            boolean on = value.getAsBoolean();
            float w = getWidth(), h = getHeight(), k = h - Ui.dp(6);
            g.setColor(Ui.c(on ? Ui.ACCENT : Ui.BORDER));
            g.fill(Ui.round(0, 0, w, h, h / 2f));
            g.setColor(Ui.c(on ? Ui.WHITE : Ui.MUTED));
            // The knob is h - 6 dp with a 3 dp margin. On the 46×26 dp track it is 20 dp, at x = 3
            // dp when off and 23 dp when on.
            g.fill(Ui.round(on ? w - k - Ui.dp(3) : Ui.dp(3), Ui.dp(3), k, k, k / 2f));
            g.dispose();
        }
    }
}
