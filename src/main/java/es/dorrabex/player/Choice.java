/*
 * Shows a set of tappable option tiles in a row or column with one selected value shared by all of
 * them. Clicking a tile calls select with notify set, which stores the value, repaints every tile
 * and then runs the onChange callback. Each tile reads that shared value when sizing and painting,
 * so it alone decides fill, frame and font.
 */
package es.dorrabex.player;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

final class Choice extends Lin {
    private final List<Option> options = new ArrayList<>();
    /**
     * Empty means nothing is selected; select maps null to this.
     */
    private String selected = "";
    private Runnable changed;
    private boolean horizontalWrap;

    Choice(boolean horizontal) {
        super(!horizontal);
    }

    Choice add(String value, String title, String description, int color) {
        Option option = new Option(value, title, description, color);
        options.add(option);
        // Horizontal layout reads horizontalWrap at add time, so natural() must come before the
        // add calls it should affect.
        add(option, vertical
                ? LP.of(LP.MATCH, LP.WRAP).margins(3f, 3f, 3f, 3f)
                : LP.of(horizontalWrap ? -2 : 0, LP.WRAP, horizontalWrap ? 0f : 1f).margins(3f, 3f, 3f, 3f));
        return this;
    }

    Choice natural() {
        horizontalWrap = true;
        return this;
    }

    Choice onChange(Runnable changed) { this.changed = changed; return this; }
    String selected() { return selected; }

    void select(String value, boolean notify) {
        selected = value == null ? "" : value;
        repaint();
        // Every tile is repainted since each one's look depends on the shared value; otherwise the
        // previous choice would stay highlighted.
        for (Option option : options) option.repaint();
        if (notify && changed != null) changed.run();
    }

    Tap optionFor(String value) {
        // First matching tile wins; null when none matches.
        for (Option option : options) if (option.value.equals(value)) return option;
        return null;
    }

    private final class Option extends Tap {
        final String value, title, detail;
        final int accent;

        Option(String value, String title, String detail, int accent) {
            this.value = value; this.title = title; this.detail = detail == null ? "" : detail;
            this.accent = accent;
            onClick(() -> select(value, true));
        }

        private Font f(boolean bold) { return Ui.font(14f, bold); }
        private String[] lines() {
            return detail.isEmpty() ? new String[] { title } : new String[] { title, detail };
        }

        @Override public Dimension getPreferredSize() {
            boolean isSelected = value.equals(selected);
            int width = 0;
            // Width always uses the bold font, height the font for the current state: line count
            // times line height plus dp(16), but at least dp(52).
            for (String line : lines()) width = Math.max(width, Ui.width(Ui.font(14f, true), line));
            int height = lines().length * Ui.lineHeight(f(isSelected)) + Ui.dp(16);
            return new Dimension(width + Ui.dp(20), Math.max(Ui.dp(52), height));
        }
        @Override public int heightForWidth(int width) { return getPreferredSize().height; }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = Ui.smooth(graphics);
            boolean isSelected = value.equals(selected), hot = hot();
            int width = getWidth(), height = getHeight();

            // Selected fill keeps the accent's low 24 bits and sets the top byte to 0x33:
            // 0xFF22AA88 becomes 0x3322AA88.
            g2.setColor(Ui.c(isSelected ? ((accent & 0x00FFFFFF) | 0x33000000) : 0xD90B1832));
            g2.fill(Ui.round(0, 0, width, height, Ui.dpf(12)));
            if (isSelected || hot) {
                Neon.frame(g2, 0, 0, width, height, Ui.dpf(12), hot ? Ui.WHITE : accent,
                        Ui.dpf(hot ? 2.4f : 1.8f), Ui.dpf(8), hot ? 0.60f : 0.35f);
            } else {
                g2.setStroke(new BasicStroke(Ui.dpf(1)));
                g2.setColor(Ui.c(0x6E2E5A8C));
                g2.draw(Ui.round(0.5f, 0.5f, width - 1, height - 1, Ui.dpf(12)));
            }

            Font font = f(isSelected);
            g2.setFont(font);
            g2.setColor(Ui.c(isSelected ? Ui.WHITE : Ui.SOFT));
            String[] lines = lines();
            int lineHeight = Ui.lineHeight(font);
            // Centres the block of lines vertically and adds the ascent for the first baseline;
            // each line is shortened to the width minus dp(16) and centred.
            int y = (height - lines.length * lineHeight) / 2 + Ui.ascent(font);
            for (String line : lines) {
                line = Ui.ellipsize(line, font, width - Ui.dp(16));
                Ui.text(g2, line, (width - Ui.width(font, line)) / 2f, y);
                y += lineHeight;
            }
            g2.dispose();
        }
    }
}
