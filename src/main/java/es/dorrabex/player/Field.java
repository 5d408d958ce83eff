/*
 * Builds a form input with a label: a text field, password field or wrapping multi-line area. It
 * sits inside a rounded Box that paints the background and a border coloured by focus and
 * validation state, followed by a row of trailing action buttons and a helper line underneath. The
 * validation state (normal, failed or valid) sets the colours of the label, icon and border and
 * the helper message, and setError also shakes the whole field. A document listener clears an
 * error as soon as the text changes and keeps the clear button visible only while there is text.
 * The search and area factories configure the compact and multi-line variants.
 */
package es.dorrabex.player;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;

/**
 * Campo de formulario con etiqueta superior, icono opcional y mensajes de
 * estado. Puede añadir el ojo de mostrar contraseña y un botón para pegar
 * desde el portapapeles.
 */
final class Field extends Lin {

    /**
     * The kind only matters in the constructor: PASSWORD picks a password field and NUMBER adds a
     * digit filter; TEXT and URL both get a plain field.
     */
    static final int TEXT = 0;
    static final int PASSWORD = 1;
    static final int NUMBER = 2;
    static final int URL = 3;

    /** Estados de validación del borde. */
    private static final int NORMAL = 0;
    private static final int FAILED = 1;
    private static final int VALID = 2;

    /**
     * The real editing component, exposed so callers can reach it directly.
     */
    final JTextComponent input;
    private final Txt label;
    private final Txt helper;
    private final Box box;
    /**
     * Holds the buttons added through action(), placed after the input inside the box.
     */
    private final Lin trailing = Lin.h().gravity(LP.CENTER_V);
    private final String iconName;
    private final String hint;
    private final boolean compact;
    private String helperText = "";
    private int state = NORMAL;
    private boolean masked;
    /**
     * Horizontal pixel offset applied in paint while shaking; 0 means the normal paint path.
     */
    private int shakeOffset;
    /**
     * Non-null only for the area variant, where Box.rebuild wraps the text area in a scroll pane;
     * setText checks it to trigger relayout.
     */
    private JScrollPane areaScroll;
    /**
     * Line limits read by areaHeight; both default to 1 and are set only by area().
     */
    private int minLines = 1;
    private int maxLines = 1;

    Field(String label, String placeholder, String iconName, int kind) {
        this(label, placeholder, iconName, kind, false, false);
    }

    /**
     * compact drops the label row and uses smaller paddings, fonts and sizes; area picks a
     * JTextArea whatever the kind.
     */
    private Field(String rawLabel, String placeholder, String iconName, int kind, boolean compact, boolean area) {
        super(true);
        this.compact = compact;
        this.iconName = iconName;
        this.hint = placeholder == null ? "" : placeholder;
        // La etiqueta se muestra en mayúsculas.
        label = Txt.of(rawLabel == null ? "" : rawLabel.toUpperCase(java.util.Locale.ROOT),
                11.5f, Ui.LABEL, true).letterSpacing(0.08f)
                .pad(4, 0, 0, 6);
        // The label is still created when hidden, so refresh can colour it unconditionally.
        if (!compact && rawLabel != null && !rawLabel.isEmpty()) add(label, LP.of(LP.MATCH, LP.WRAP));

        if (area) {
            JTextArea textArea = new HintArea();
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            textArea.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
            textArea.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
            // Tab y Mayús+Tab cambian de campo en lugar de insertar tabuladores.
            input = textArea;
        } else if (kind == PASSWORD) {
            this.input = new HintPassword();
            masked = true;
        } else {
            this.input = new HintField();
        }
        // style reads iconName, so it must run after the field is assigned above.
        style(input, compact);

        // Contenedor principal: borde, radio y estado se pintan en un Lin.
        box = new Box();
        box.padL = Ui.dp(compact ? 12 : 14);
        box.padR = Ui.dp(compact ? 4 : 6);
        add(box, LP.of(LP.MATCH, compact ? -1 : -2));

        helper = Txt.of("", 12, Ui.HELP, false).pad(4, 5, 4, 0);
        helper.setVisible(false);
        add(helper, LP.of(LP.MATCH, LP.WRAP));

        // Refreshing on every focus change recolours the label and repaints the box, so the border
        // and icon follow focus.
        input.addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent e) { refresh(); }
            @Override public void focusLost(FocusEvent e) { refresh(); }
        });
        // Al editar desaparece el mensaje de error.
        watch(() -> {
            if (state == FAILED) clearMessage();
            // clearButton is null unless withClear was called; layout is only redone when
            // visibility actually flips.
            if (clearButton != null) {
                boolean has = input.getDocument().getLength() > 0;
                if (clearButton.isVisible() != has) { clearButton.setVisible(has); trailing.revalidate(); }
            }
        });
        // El recuadro entero enfoca el campo.
        box.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { focus(); }
        });

        // Only single-line inputs get the filter; replace covers pastes and overwrites and passes
        // a null string through unchanged.
        if (kind == NUMBER && input instanceof JTextField) {
            // Solo dígitos y espacios: cualquier otro carácter se descarta al teclearlo.
            ((javax.swing.text.AbstractDocument) input.getDocument()).setDocumentFilter(
                    new javax.swing.text.DocumentFilter() {
                        @Override public void insertString(FilterBypass fb, int off, String s, javax.swing.text.AttributeSet a)
                                throws javax.swing.text.BadLocationException {
                            // Typing or inserting "12a 3" stores "12 3".
                            super.insertString(fb, off, s.replaceAll("[^0-9 ]", ""), a);
                        }
                        @Override public void replace(FilterBypass fb, int off, int len, String s, javax.swing.text.AttributeSet a)
                                throws javax.swing.text.BadLocationException {
                            super.replace(fb, off, len, s == null ? null : s.replaceAll("[^0-9 ]", ""), a);
                        }
                    });
        }
        refresh();
    }

    /** Campo de búsqueda compacto, sin etiqueta, con icono y botón de borrar. */
    static Field search(String placeholder) {
        // An empty label with compact set means no label row is added.
        Field f = new Field("", placeholder, "ic_search", TEXT, true, false);
        f.withClear();
        return f;
    }

    /** Campo multilínea cuya altura crece según el contenido escrito. */
    static Field area(String label, String placeholder, String iconName, int minLines, int maxLines) {
        Field f = new Field(label, placeholder, iconName, TEXT, false, true);
        f.minLines = minLines;
        f.maxLines = maxLines;
        // Rebuilds the box's children after the line limits change, then revalidates on every edit
        // so the area height is measured again.
        f.box.rebuild();
        f.watch(() -> { f.box.revalidate(); f.revalidate(); });
        return f;
    }

    private void style(JTextComponent c, boolean compact) {
        c.setOpaque(false);
        // The left padding shrinks to 2 dp when there is no icon to clear.
        c.setBorder(BorderFactory.createEmptyBorder(Ui.dp(compact ? 6 : 13), Ui.dp(iconName == null ? 2 : 12),
                Ui.dp(compact ? 6 : 13), Ui.dp(8)));
        c.setForeground(Color.WHITE);
        c.setCaretColor(Color.WHITE);
        c.setSelectionColor(Ui.c(0x5535D6FF));
        c.setSelectedTextColor(Color.WHITE);
        c.setFont(Ui.font(compact ? 14 : 16, false));
        // No permitir que el LAF pinte su propio texto de ayuda.
        c.putClientProperty("JTextField.placeholderText", null);
    }

    private final class Box extends Lin {
        Box() {
            super(false);
            gravity(LP.CENTER_V);
            rebuild();
        }

        /**
         * Clears and re-adds every child (icon, input or scroll viewport, trailing row), so it can
         * be called more than once.
         */
        void rebuild() {
            removeAll();
            if (iconName != null) {
                Img icon = new Img() {
                    @Override protected void paintComponent(Graphics g) {
                        Graphics2D g2 = Ui.smooth(g);
                        // Colour priority is error, then focus accent, then the idle hint colour.
                        int colour = state == FAILED ? Ui.ERROR : input.hasFocus() ? Ui.ACCENT : Ui.HINT;
                        Vec.paint(g2, iconName, 0, 0, Math.min(getWidth(), getHeight()), colour);
                        g2.dispose();
                    }
                };
                float icon_size = compact ? 18 : 22;
                add(icon, LP.dp(icon_size, icon_size));
            }
            if (input instanceof JTextArea) {
                areaScroll = new JScrollPane(input);
                areaScroll.setBorder(BorderFactory.createEmptyBorder());
                areaScroll.setOpaque(false);
                areaScroll.getViewport().setOpaque(false);
                areaScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                areaScroll.getVerticalScrollBar().setUI(new Scroll.ThinBar());
                areaScroll.getVerticalScrollBar().setPreferredSize(new java.awt.Dimension(Ui.dp(6), 0));
                // La altura del visor sigue al número de líneas del texto.
                Layers viewport = new Layers() {
                    @Override public int heightForWidth(int w) {
                        return areaHeight(w);
                    }
                };
                viewport.add(areaScroll, Layers.fill());
                add(viewport, LP.of(0, LP.WRAP, 1f));
            } else {
                add(input, LP.of(0, LP.WRAP, 1f));
            }
            add(trailing, LP.of(LP.WRAP, LP.WRAP));
            setMinimumHeight();
            revalidate();
        }

        void setMinimumHeight() {}

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = Ui.smooth(g);
            boolean focused = input.hasFocus();
            // Error wins, valid shows only while unfocused, and focus shows the accent; the
            // unfocused normal outline below uses its own fixed colour.
            int stroke = state == FAILED ? Ui.ERROR : state == VALID && !focused ? Ui.SUCCESS
                    : focused ? Ui.ACCENT : Ui.BORDER;
            // A 22 dp radius makes the compact search box pill-shaped; regular fields use 12 dp.
            float radius = Ui.dpf(compact ? 22 : 12);
            int width = getWidth(), height = getHeight();
            g2.setColor(Ui.c(focused ? 0xF0102448 : 0xE00A1630));
            g2.fill(Ui.round(0, 0, width, height, radius));
            if (focused || state != NORMAL) {
                // Con foco o con estado, el borde se pinta luminoso.
                Neon.frame(g2, 0, 0, width, height, radius, stroke,
                        Ui.dpf(1.8f), Ui.dpf(8f), focused ? 0.55f : 0.3f);
            } else {
                g2.setStroke(new BasicStroke(Ui.dpf(1f)));
                g2.setColor(Ui.c(0x802E5A8C));
                g2.draw(Ui.round(0.5f, 0.5f, width - 1, height - 1, radius));
            }
            g2.dispose();
            super.paintComponent(g);
        }

        @Override public int heightForWidth(int width) {
            // Enforces a minimum box height of 40 dp (compact) or 54 dp whatever the content.
            return Math.max(Ui.dp(compact ? 40 : 54), super.heightForWidth(width));
        }
    }

    /**
     * Clamps the wrapped line count to [minLines, maxLines] and adds the insets: with a 20 px line
     * height, 13 + 13 insets, a 100 px text height and limits 2–4, that is 5 lines, capped to 4,
     * giving 4 × 20 + 26 = 106. Any exception leaves lines at 1 before clamping.
     */
    private int areaHeight(int width) {
        JTextArea area = (JTextArea) input;
        int line_height = Ui.lineHeight(area.getFont());
        Insets insets = area.getInsets();
        int lines = 1;
        try {
            // Fixes the width and gives an effectively unbounded height, so the preferred size
            // reports the text wrapped at that width.
            area.setSize(Math.max(1, width - Ui.dp(8)), Short.MAX_VALUE);
            // Con el ancho fijado, la altura preferida refleja el texto ya ajustado.
            int text_height = area.getPreferredSize().height - insets.top - insets.bottom;
            lines = Math.max(1, Math.round((float) text_height / line_height));
        } catch (Exception ignored) {}
        return Math.max(minLines, Math.min(maxLines, lines)) * line_height + insets.top + insets.bottom;
    }

    private void refresh() {
        label.color(state == FAILED ? Ui.ERROR : input.hasFocus() ? Ui.ACCENT : Ui.LABEL);
        box.repaint();
    }

    /**
     * text() trims surrounding whitespace; raw() returns the content exactly as typed.
     */
    String text() { return input.getText().trim(); }
    String raw() { return input.getText(); }

    void setText(String value) {
        input.setText(value == null ? "" : value);
        // Puts the caret at the end after every programmatic change.
        input.setCaretPosition(input.getDocument().getLength());
        // The area's height depends on its content, so a new text needs a fresh layout.
        if (areaScroll != null) { box.revalidate(); revalidate(); }
    }

    boolean isEmpty() { return text().isEmpty(); }

    /** Texto de ayuda estable; los estados lo sustituyen de forma temporal. */
    Field helper(String value) {
        // While an error or valid message is showing, the new helper text is only stored, and
        // clearMessage brings it back.
        helperText = value == null ? "" : value;
        if (state == NORMAL) show(helperText, Ui.HELP);
        return this;
    }

    void setError(String message) {
        state = FAILED;
        // The message gets a warning prefix, and the field shakes after being recoloured.
        show("\u26A0  " + message, Ui.ERROR);
        refresh();
        shake();
    }

    void setValid(String message) {
        state = VALID;
        show("\u2713  " + message, Ui.SUCCESS);
        refresh();
    }

    void clearMessage() {
        state = NORMAL;
        show(helperText, Ui.HELP);
        refresh();
    }

    /** Enfoca el campo y deja el cursor listo para teclear. */
    void focus() {
        input.requestFocusInWindow();
        input.setCaretPosition(input.getDocument().getLength());
    }

    /**
     * A null or empty message hides the helper line; revalidation happens only when visibility
     * changes.
     */
    private void show(String message, int colour) {
        helper.text(message);
        helper.color(colour);
        boolean visible = message != null && !message.isEmpty();
        if (helper.isVisible() != visible) { helper.setVisible(visible); revalidate(); }
    }

    /** Sacudida breve para señalar el error. */
    private void shake() {
        // Four frames 50 ms apart move the field right 8 dp, left 6 dp, right 3 dp and back to 0;
        // the last frame restores the normal paint path. The one-element array lets the lambda
        // advance its counter.
        int[] frames = {Ui.dp(8), -Ui.dp(6), Ui.dp(3), 0};
        int[] index = {0};
        Timer timer = new Timer(50, null);
        timer.addActionListener(e -> {
            shakeOffset = frames[index[0]++];
            repaint();
            if (index[0] >= frames.length) timer.stop();
        });
        timer.start();
    }

    @Override public void paint(Graphics g) {
        // Translating before super.paint moves the label, box and helper together.
        if (shakeOffset != 0) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.translate(shakeOffset, 0);
            super.paint(g2);
            g2.dispose();
        } else {
            super.paint(g);
        }
    }

    /**
     * changedUpdate reports attribute changes rather than text edits, so only inserts and removals
     * run the action; each call adds another listener.
     */
    Field watch(Runnable action) {
        input.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(DocumentEvent e) { action.run(); }
            public void removeUpdate(DocumentEvent e) { action.run(); }
            public void changedUpdate(DocumentEvent e) {}
        });
        return this;
    }

    /** Acción al pulsar Enter dentro del campo. */
    Field onSubmit(Runnable action) {
        // Only single-line fields fire on Enter; an area ignores onSubmit.
        if (input instanceof JTextField) ((JTextField) input).addActionListener(e -> action.run());
        return this;
    }

    /** Botón de acción dentro del campo; devuelve la pastilla para enriquecerla. */
    Tap action(String icon, String description, Runnable task) {
        // The icon name is stored as the "rv.icon" client property and read at paint time, so it
        // can be swapped later, as the password toggle does.
        String[] iconHolder = {icon};
        Tap tap = new Tap() {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = Ui.smooth(g);
                int width = getWidth(), height = getHeight();
                // While hot() is true, a tinted disc and accent ring are drawn behind the icon and
                // the icon turns white.
                if (hot()) {
                    g2.setColor(Ui.c(0x3335D6FF));
                    g2.fillOval(1, 1, width - 2, height - 2);
                    g2.setColor(Ui.c(Ui.ACCENT));
                    g2.setStroke(new BasicStroke(Ui.dpf(2f)));
                    g2.drawOval(Ui.dp(1), Ui.dp(1), width - Ui.dp(2) - 1, height - Ui.dp(2) - 1);
                }
                float size = Math.min(width, height) * 0.5f;
                Vec.paint(g2, (String) getClientProperty("rv.icon"), (width - size) / 2, (height - size) / 2,
                        size, hot() ? Ui.WHITE : Ui.LABEL);
                g2.dispose();
            }
        };
        tap.putClientProperty("rv.icon", iconHolder[0]);
        tap.describe(description);
        tap.setToolTipText(description);
        tap.onClick(task);
        // The button is a square of 36 dp (compact) or 42 dp sitting in the trailing row.
        float button_size = compact ? 36 : 42;
        trailing.add(tap, LP.dp(button_size, button_size));
        return tap;
    }

    /** Borrar el contenido con un clic. */
    private Tap clearButton;

    Field withClear() {
        // Emptying the text fires the document listener, which hides this button again.
        clearButton = action("ic_clear", "Borrar texto", () -> { input.setText(""); focus(); });
        // Starts hidden unless the field already holds text.
        clearButton.setVisible(input.getDocument().getLength() > 0);
        return this;
    }

    /** Pegar desde el portapapeles: alternativa a teclear datos largos. */
    Field withPaste(Runnable after) {
        action("ic_paste", "Pegar desde el portapapeles", () -> {
            String clip = clipboard();
            // A blank clipboard shows an error and leaves the current text untouched; otherwise
            // the trimmed text is set and then the after callback runs.
            if (clip.trim().isEmpty()) {
                setError(Tr.t("El portapapeles está vacío. Copia primero el dato."));
                return;
            }
            setText(clip.trim());
            if (after != null) after.run();
        });
        return this;
    }

    /** Ojo de mostrar/ocultar contraseña. */
    Field withPasswordToggle() {
        // Does nothing for fields that are not password fields.
        if (!(input instanceof JPasswordField)) return this;
        JPasswordField password = (JPasswordField) input;
        password.setEchoChar('\u2022');
        // The holder lets the lambda refer to the Tap that action returns, which is only assigned
        // after the lambda exists.
        Tap[] eye = new Tap[1];
        eye[0] = action("ic_eye", "Mostrar contraseña", () -> {
            // An echo char of 0 makes a JPasswordField show plain text, so show is true while the
            // text is currently masked.
            boolean show = password.getEchoChar() != 0;
            password.setEchoChar(show ? (char) 0 : '\u2022');
            masked = !show;
            eye[0].putClientProperty("rv.icon", show ? "ic_eye_off" : "ic_eye");
            eye[0].setToolTipText(show ? Tr.t("Ocultar contraseña") : Tr.t("Mostrar contraseña"));
            eye[0].repaint();
        });
        return this;
    }

    static String clipboard() {
        try {
            Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            // Any failure, including non-text content or an unavailable clipboard, returns an
            // empty string.
            return data == null ? "" : data.toString();
        } catch (Exception e) {
            return "";
        }
    }

    static void copy(String value) {
        try {
            // Failures to reach the clipboard are silently ignored.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(value), null);
        } catch (Exception ignored) {}
    }

    /** Dibuja el texto de ayuda cuando el campo está vacío. */
    private void paintHint(JTextComponent c, Graphics g) {
        // The hint is drawn only while the document is empty and a placeholder exists; the
        // constructor ensures hint is never null.
        if (c.getDocument().getLength() > 0 || hint.isEmpty()) return;
        Graphics2D g2 = Ui.smooth(g);
        g2.setFont(c.getFont());
        g2.setColor(Ui.c(Ui.HINT));
        Insets in = c.getInsets();
        int width = c.getWidth() - in.left - in.right;
        if (c instanceof JTextArea) {
            // Multi-line hints start at the first baseline and step one line height per wrapped
            // line.
            int y = in.top + Ui.ascent(c.getFont());
            for (String line : Ui.wrap(hint, c.getFont(), width, Math.max(1, minLines))) {
                Ui.text(g2, line, in.left, y);
                y += Ui.lineHeight(c.getFont());
            }
        } else {
            // Centres the baseline vertically: height 50, line height 20 and ascent 15 give (50 −
            // 20) / 2 + 15 = 30; the text is ellipsized to fit the width.
            int y = (c.getHeight() - Ui.lineHeight(c.getFont())) / 2 + Ui.ascent(c.getFont());
            Ui.text(g2, Ui.ellipsize(hint, c.getFont(), width), in.left, y);
        }
        g2.dispose();
    }

    private final class HintField extends JTextField {
        @Override protected void paintComponent(Graphics g) { super.paintComponent(g); paintHint(this, g); }
        // Limita el ancho preferido a 200 dp para no ensanchar el formulario.
        @Override public java.awt.Dimension getPreferredSize() {
            java.awt.Dimension p = super.getPreferredSize();
            return new java.awt.Dimension(Math.min(p.width, Ui.dp(200)), p.height);
        }
    }
    private final class HintPassword extends JPasswordField {
        @Override protected void paintComponent(Graphics g) { super.paintComponent(g); paintHint(this, g); }
        /**
         * Same 200 dp cap on preferred width as HintField.
         */
        @Override public java.awt.Dimension getPreferredSize() {
            java.awt.Dimension p = super.getPreferredSize();
            return new java.awt.Dimension(Math.min(p.width, Ui.dp(200)), p.height);
        }
    }
    private final class HintArea extends JTextArea {
        /**
         * Paints the placeholder after the normal content, so it sits over the empty area.
         */
        @Override protected void paintComponent(Graphics g) { super.paintComponent(g); paintHint(this, g); }
    }
}
