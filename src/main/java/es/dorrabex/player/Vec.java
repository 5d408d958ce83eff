/*
 * Turns each icon's one-line step string into a single filled outline and paints it. The static
 * block registers the steps by name; some are assembled from shared fragments or generated by
 * star() and gear(). On first use of a name, paint has build parse those steps into one Area,
 * which SHAPES then keeps. Each later call only fills that cached outline, scaled from the 24-unit
 * grid into the requested square. Because build turns strokes into outlines in grid units, line
 * thickness grows with the icon: a 48-pixel icon has 4-pixel lines.
 */
package es.dorrabex.player;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Iconos vectoriales de la app, dibujados en una rejilla de 24×24 con trazo de 2 y escalados al
 * cuadrado pedido. Cada icono es una línea de pasos:
 * {@code M x y}, {@code L x y}, {@code Q cx cy x y}, {@code Z} (trazado), {@code O cx cy r}
 * (círculo), {@code R x y w h r} (caja redondeada), {@code A cx cy r inicio giro} (arco en grados,
 * positivo hacia la izquierda). {@code S} traza lo que sigue, {@code F} lo rellena, {@code B} hace
 * las dos cosas y {@code X} lo recorta de lo ya dibujado.
 */
final class Vec {
    private Vec() {}

    /**
     * Applied inside build before any scaling, so its width of 2 is in grid units, not pixels.
     */
    private static final BasicStroke LINE = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    /**
     * Written only by the static block below and read afterwards.
     */
    private static final Map<String, String> ICONS = new HashMap<>();
    /**
     * Filled lazily by paint, one outline per requested name; an alias such as home_tv gets its
     * own entry even though its steps equal those of ic_tv.
     */
    private static final Map<String, Shape> SHAPES = new ConcurrentHashMap<>();

    static {
        // Starts with a space because it is appended directly after the shackle steps; the box is
        // stroked and filled, then the keyhole circle is cut out of it.
        String lockBody = " B R 5 10.5 14 10.5 2 X O 12 15.2 1.7";
        // The trailing S switches back to stroking, so whatever is appended after the filled
        // speaker is drawn as lines.
        String speaker = "B M3 9.5 L7 9.5 L12 5 L12 19 L7 14.5 L3 14.5 Z S ";
        String star = star();
        ICONS.put("ic_aspect", "R 2 5 20 14 2 M6 12 L6 9 L9 9 M18 12 L18 15 L15 15");
        ICONS.put("ic_audio", "A 12 13 8 0 180 M4 13 L4 16 M20 13 L20 16 B R 3.5 13.5 3.5 6.5 1.5 R 17 13.5 3.5 6.5 1.5");
        ICONS.put("ic_back", "M20 12 L4.5 12 M11 5 L4 12 L11 19");
        ICONS.put("ic_backup", "M4 14 L4 20 L20 20 L20 14 M12 16 L12 4 M7 9 L12 4 L17 9");
        ICONS.put("ic_restore", "M4 14 L4 20 L20 20 L20 14 M12 4 L12 16 M7 11 L12 16 L17 11");
        ICONS.put("ic_calendar", "R 3 5 18 16 2 M3 10 L21 10 M8 3 L8 7 M16 3 L16 7");
        ICONS.put("ic_check", "M4.5 12.5 L9.5 17.5 L19.5 6.5");
        ICONS.put("ic_chevron_left", "M15 4.5 L7.5 12 L15 19.5");
        ICONS.put("ic_chevron_right", "M9 4.5 L16.5 12 L9 19.5");
        ICONS.put("ic_clear", "O 12 12 9.5 M8.5 8.5 L15.5 15.5 M15.5 8.5 L8.5 15.5");
        ICONS.put("ic_close", "M5.5 5.5 L18.5 18.5 M18.5 5.5 L5.5 18.5");
        ICONS.put("ic_copy", "R 9 9 12 12 2 M15 5.5 L15 5 Q15 3 13 3 L5 3 Q3 3 3 5 L3 13 Q3 15 5 15 L5.5 15");
        ICONS.put("ic_eye", "M2 12 Q12 1 22 12 Q12 23 2 12 Z O 12 12 3.2");
        // Must come after ic_eye is registered, since it reuses that string and adds a stroked
        // slash.
        ICONS.put("ic_eye_off", ICONS.get("ic_eye") + " M4 3.5 L20 20.5");
        ICONS.put("ic_film", "R 3 3 18 18 2 M7.5 3 L7.5 21 M16.5 3 L16.5 21 M3 8 L7.5 8 M3 12 L7.5 12 M3 16 L7.5 16"
                + " M16.5 8 L21 8 M16.5 12 L21 12 M16.5 16 L21 16");
        ICONS.put("ic_folder", "M3 7 Q3 5 5 5 L9.5 5 L11.5 7 L19 7 Q21 7 21 9 L21 17 Q21 19 19 19 L5 19 Q3 19 3 17 Z");
        ICONS.put("ic_forward_arc", "A 12 13 8 90 270 M10 2 L13 5 L10 8");
        ICONS.put("ic_replay", "A 12 13 8 90 -270 M14 2 L11 5 L14 8");
        ICONS.put("ic_refresh", "A 12 12 7.5 30 150 M2 9.5 L4.5 12 L7 9.5 A 12 12 7.5 210 150 M17 14.5 L19.5 12 L22 14.5");
        ICONS.put("ic_restart", "M6 5 L6 19 M18 5.5 L9.5 12 L18 18.5 Z");
        ICONS.put("ic_history", "A 12.5 12 8 180 -300 M2 9.5 L4.5 12 L7 9.5 M12.5 8 L12.5 12 L15.5 14");
        ICONS.put("ic_fullscreen", "M4 9 L4 4 L9 4 M15 4 L20 4 L20 9 M20 15 L20 20 L15 20 M9 20 L4 20 L4 15");
        ICONS.put("ic_grid", "R 3.5 3.5 7 7 1.5 R 13.5 3.5 7 7 1.5 R 3.5 13.5 7 7 1.5 R 13.5 13.5 7 7 1.5");
        ICONS.put("ic_multi", "R 2 4 20 16 2 M12 4 L12 20 M2 12 L22 12");
        ICONS.put("ic_guide", "R 3 4 18 16 2 M3 9 L21 9 M8 9 L8 20 M8 14.5 L21 14.5");
        ICONS.put("ic_info", "O 12 12 9.5 M12 11 L12 16.5 F O 12 7.8 1.3");
        ICONS.put("ic_key", "O 7.5 12 4 M11.5 12 L21 12 M18 12 L18 15.5 M15 12 L15 14.5");
        ICONS.put("ic_link", "M10 8 L7 8 Q3 8 3 12 Q3 16 7 16 L10 16 M14 8 L17 8 Q21 8 21 12 Q21 16 17 16 L14 16 M8 12 L16 12");
        ICONS.put("ic_list", "M9 6 L20 6 M9 12 L20 12 M9 18 L20 18 F O 4.5 6 1.5 O 4.5 12 1.5 O 4.5 18 1.5");
        ICONS.put("ic_live", "A 12 12 5.5 -45 90 A 12 12 5.5 135 90 A 12 12 9.5 -40 80 A 12 12 9.5 140 80 F O 12 12 2.2");
        ICONS.put("ic_lock", "M8 10.5 L8 7 A 12 7 4 0 180 M16 7 L16 10.5" + lockBody);
        ICONS.put("ic_lock_open", "M8 10.5 L8 5.5 A 12 5.5 4 0 180 M16 5.5 L16 6.5" + lockBody);
        ICONS.put("ic_lock_small", "M9.5 12 L9.5 9.5 A 12 9.5 2.5 0 180 M14.5 9.5 L14.5 12 B R 7 12 10 8 1.5 X O 12 15.5 1.2");
        ICONS.put("ic_m3u", "M6 3 L14 3 L19 8 L19 21 L6 21 Z M14 3 L14 8 L19 8 M9 12.5 L16 12.5 M9 16 L16 16");
        ICONS.put("ic_music", "M9 17.5 L9 5 L20 3 L20 15.5 M9 8.5 L20 6.5 F O 6.5 17.5 2.8 O 17.5 15.5 2.8");
        ICONS.put("ic_paste", "R 5 4 14 17 2 M9 11 L15 11 M9 15 L15 15 B R 9 2.5 6 3.5 1");
        ICONS.put("ic_pause_fill", "B R 6 5 3.5 14 1 R 14.5 5 3.5 14 1");
        ICONS.put("ic_phone", "R 6.5 2 11 20 2.5 M10.5 18 L13.5 18");
        ICONS.put("ic_pip", "R 2 4 20 16 2 B R 12 11.5 6.5 5 1");
        ICONS.put("ic_play", "M7 4.5 L19 12 L7 19.5 Z");
        ICONS.put("ic_play_fill", "B M7 4.5 L19 12 L7 19.5 Z");
        ICONS.put("ic_recording", "O 12 12 9.5 F O 12 12 5");
        ICONS.put("ic_search", "O 10.5 10.5 6.5 M15.5 15.5 L20.5 20.5");
        ICONS.put("ic_series", "R 3 8 18 13 2 M6 5 L18 5 M8.5 2.5 L15.5 2.5 B M10.5 11.5 L15 14.5 L10.5 17.5 Z");
        ICONS.put("ic_server", "R 3 3.5 18 7.5 2 R 3 13 18 7.5 2 F O 7 7.25 1.2 O 7 16.75 1.2");
        ICONS.put("ic_settings", gear() + " O 12 12 3");
        ICONS.put("ic_share", "O 18 5 2.5 O 6 12 2.5 O 18 19 2.5 M8.2 10.8 L15.8 6.2 M8.2 13.2 L15.8 17.8");
        ICONS.put("ic_shield", "M12 2.5 L20 5.5 L20 11 Q20 18.5 12 21.5 Q4 18.5 4 11 L4 5.5 Z M8.5 12 L11 14.5 L15.5 9.5");
        ICONS.put("ic_skip_next", "B M5 5 L15 12 L5 19 Z R 17 5 2 14 1");
        ICONS.put("ic_skip_prev", "B M19 5 L9 12 L19 19 Z R 5 5 2 14 1");
        ICONS.put("ic_speed", "A 12 15 9 200 -220 M12 15 L16.5 9.5 F O 12 15 1.8");
        ICONS.put("ic_star", star);
        ICONS.put("ic_star_line", star);
        // star() begins with "M", so prefixing "B " strokes and fills the same points that ic_star
        // only strokes.
        ICONS.put("ic_star_fill", "B " + star);
        ICONS.put("ic_stop", "B R 6 6 12 12 2");
        ICONS.put("ic_subtitles", "R 2 5 20 14 2.5 M6 12 L10 12 M13 12 L18 12 M6 15.5 L14 15.5 M16.5 15.5 L18 15.5");
        ICONS.put("ic_tag", "M3 4.5 Q3 3 4.5 3 L11 3 L21 13 L13 21 L3 11 Z F O 7.5 7.5 1.6");
        ICONS.put("ic_timer", "O 12 13.5 8 M10 2.5 L14 2.5 M12 13.5 L12 9 M18.5 7 L20 5.5");
        ICONS.put("ic_tv", "R 2 7 20 13.5 2 M8 3 L12 7 L16 3");
        ICONS.put("ic_user", "O 12 8 4.2 M4 21 Q4 13.5 12 13.5 Q20 13.5 20 21");
        ICONS.put("ic_user_circle", "O 12 12 10 O 12 10 3.5 M6 18.5 Q12 11.5 18 18.5");
        ICONS.put("ic_volume", speaker + "A 13 12 3.5 -50 100 A 13 12 7.5 -50 100");
        ICONS.put("ic_volume_off", speaker + "M16 9.5 L21 14.5 M21 9.5 L16 14.5");
        ICONS.put("ic_warning", "M12 3 L22 20.5 L2 20.5 Z M12 9.5 L12 14 F O 12 17.3 1.2");
        ICONS.put("ic_wifi", "A 12 19.5 14 50 80 A 12 19.5 9.5 50 80 A 12 19.5 5 50 80 F O 12 19.5 1.6");
        // Las tarjetas de inicio sin su imagen muestran el icono de su sección.
        ICONS.put("home_tv", ICONS.get("ic_tv"));
        ICONS.put("home_film", ICONS.get("ic_film"));
        ICONS.put("home_series", ICONS.get("ic_series"));
    }

    /**
     * Dibuja el icono {@code name} dentro del cuadrado (x, y, size) con el color y la transparencia
     * de {@code argb}; un nombre nulo o desconocido no dibuja nada. {@code g} queda como estaba.
     */
    static void paint(Graphics2D g, String name, float x, float y, float size, int argb) {
        String steps = name == null ? null : ICONS.get(name);
        // Unknown names and empty squares return before build runs, so nothing is cached for them.
        if (steps == null || size <= 0) return;
        Shape shape = SHAPES.computeIfAbsent(name, n -> build(steps));
        // Works on a copy so the hints, transform and colour set below never reach the caller's
        // Graphics2D.
        Graphics2D d = (Graphics2D) g.create();
        d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        d.translate(x, y);
        // Translating first and then scaling maps grid point (0,0) to (x,y) and (24,24) to
        // (x+size, y+size); for size 36 the factor is 1.5.
        d.scale(size / 24f, size / 24f);
        // The true flag takes alpha from the top byte of argb instead of forcing it opaque.
        d.setColor(new Color(argb, true));
        // One filled outline per icon, so a translucent colour never doubles where pieces overlap.
        d.fill(shape);
        d.dispose();
    }

    /** Outline of the whole icon in grid units, built once per name. */
    private static Shape build(String steps) {
        Area out = new Area();
        Path2D part = new Path2D.Float();
        char mode = 'S';
        // Surrounding every capital with spaces lets steps written as "M3 9.5" split into "M",
        // "3", "9.5"; the ROOT locale makes nextFloat expect a dot as the decimal separator,
        // matching pt().
        Scanner in = new Scanner(steps.replaceAll("([A-Z])", " $1 ")).useLocale(Locale.ROOT);
        while (true) {
            // The end of input is reported as an empty op so it falls into default and flushes the
            // last collected part.
            String op = in.hasNext() ? in.next() : "";
            switch (op) {
                case "M" -> part.moveTo(in.nextFloat(), in.nextFloat());
                case "L" -> part.lineTo(in.nextFloat(), in.nextFloat());
                case "Q" -> part.quadTo(in.nextFloat(), in.nextFloat(), in.nextFloat(), in.nextFloat());
                case "Z" -> part.closePath();
                case "O" -> {
                    float cx = in.nextFloat(), cy = in.nextFloat(), r = in.nextFloat();
                    // Appending without connecting keeps the circle a separate subpath instead of
                    // joining it to the current pen point.
                    part.append(new Ellipse2D.Float(cx - r, cy - r, r * 2, r * 2), false);
                }
                case "R" -> {
                    float rx = in.nextFloat(), ry = in.nextFloat(), w = in.nextFloat(), h = in.nextFloat(), r = in.nextFloat();
                    // RoundRectangle2D takes corner diameters, hence r*2; "R 3 5 18 16 2" gives a
                    // box from (3,5) to (21,21) with corners of radius 2.
                    part.append(new RoundRectangle2D.Float(rx, ry, w, h, r * 2, r * 2), false);
                }
                case "A" -> {
                    float cx = in.nextFloat(), cy = in.nextFloat(), r = in.nextFloat();
                    // OPEN leaves out the chord, so a stroked arc is just the curve; in "A 12 13 8
                    // 90 270" the arc starts at the top point (12,5) and sweeps three quarters
                    // through the left and bottom to end at (20,13).
                    part.append(new Arc2D.Float(cx - r, cy - r, r * 2, r * 2, in.nextFloat(), in.nextFloat(), Arc2D.OPEN), false);
                }
                // Shapes accumulate in part until the next mode letter, so a mode applies to
                // everything up to the following letter; mode starts as S, so steps with no
                // leading letter are stroked.
                default -> {
                    // A mode letter or the end: what was collected so far is drawn in the old mode.
                    if (mode == 'S' || mode == 'B') out.add(new Area(LINE.createStrokedShape(part)));
                    if (mode == 'F' || mode == 'B') out.add(new Area(part));
                    // Subtraction only removes what earlier groups already added to out, which is
                    // why a cut such as a keyhole is written after the shape it cuts.
                    if (mode == 'X') out.subtract(new Area(part));
                    if (op.isEmpty()) return out;
                    mode = op.charAt(0);
                    // A fresh path so the next group never redraws shapes from the one just
                    // flushed.
                    part = new Path2D.Float();
                }
            }
        }
    }

    /** Five-pointed star centred in the grid. */
    private static String star() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            // Even steps land on the outer tips at radius 10 and odd steps on the inner corners at
            // radius 4.3, 36° apart; with the y axis pointing down, -90° is straight up.
            double a = Math.toRadians(-90 + i * 36), r = i % 2 == 0 ? 10 : 4.3;
            // The first point is (12, 2.8) and the lower tips fall near y 20.9, so the centre at
            // 12.8 places the star's full height close to the middle of the grid.
            s.append(i == 0 ? "M " : " L ").append(pt(12 + r * Math.cos(a))).append(' ').append(pt(12.8 + r * Math.sin(a)));
        }
        return s.append(" Z").toString();
    }

    /** Eight-toothed gear outline. */
    private static String gear() {
        StringBuilder s = new StringBuilder();
        // Each pair is an angle offset in degrees from the tooth's axis and a radius: the base
        // corners at ±13° lie on radius 7, the tip corners at ±7° on radius 10.
        double[][] tooth = {{-13, 7}, {-7, 10}, {7, 10}, {13, 7}};
        for (int i = 0; i < 8; i++) {
            for (double[] p : tooth) {
                double a = Math.toRadians(i * 45 + p[0]);
                // All 32 corners form one path, and only the very first point starts with a move;
                // for tooth 0 that first corner is about (18.82, 10.43).
                s.append(s.length() == 0 ? "M " : " L ").append(pt(12 + p[1] * Math.cos(a))).append(' ').append(pt(12 + p[1] * Math.sin(a)));
            }
        }
        return s.append(" Z").toString();
    }

    /**
     * Two decimals in the ROOT locale always use a dot, which build's Scanner can read back
     * whatever the default locale is.
     */
    private static String pt(double v) { return String.format(Locale.ROOT, "%.2f", v); }
}
