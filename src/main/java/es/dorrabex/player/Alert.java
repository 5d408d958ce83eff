package es.dorrabex.player;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Diálogo centrado sobre un scrim modal: TÍTULO + cuerpo (texto, un componente libre o una
 * LISTA scrollable) + botones alineados a la DERECHA.
 *
 * <ul>
 *   <li><b>Mensaje</b> — {@code message(t)} + {@code positive/negative/neutral}.</li>
 *   <li><b>Lista de selección</b> — {@code items(..)} (un toque en la fila = acción y cierre).</li>
 *   <li><b>Lista de selección única</b> — {@code single(..)}: filas con círculo, el toque
 *       solo marca ({@link #checked()} da la selección).</li>
 *   <li><b>Con componente</b> — {@code view(comp)}: un Component colocado en el cuerpo.</li>
 * </ul>
 *
 * Los diálogos abiertos forman una pila: cada uno se apila en una capa por encima del anterior.
 */
final class Alert {

  /** Pila de diálogos vivos. Back cierra el de ARRIBA. */
  private static final java.util.List<Alert> open = new java.util.ArrayList<>();

  private final JLayeredPane host;
  private String title, message;
  private Component view;
  private String[] items;
  private java.util.function.IntConsumer itemAction;
  private int checked = -1;       // variante single-choice: índice seleccionado (o -1)
  private boolean single;         // true → lista de selección única (círculo)
  private String positive, negative, neutral;
  private Runnable onPositive, onNegative, onNeutral, onDismiss;
  private boolean keepPositive;   // el positivo NO cierra el diálogo
  private boolean cancelable = true;   // se cierra con clic fuera / Back
  private Scrim scrim;
  private java.awt.event.ComponentListener resize;
  private Component previousFocus;
  private float maxWidthDp = 560f;     // ancho tope del diálogo (DP)

  private Alert(JLayeredPane host) { this.host = host; }

  /** Sobre la capa del frame dado. */
  static Alert with(JFrame frame) { return new Alert(frame.getLayeredPane()); }

  /**
   * Sobre la capa del frame que contiene {@code comp}. Si {@code comp} aún no está en ningún
   * frame, cae al de la ventana principal.
   */
  static Alert with(Component comp) {
    JRootPane rp = SwingUtilities.getRootPane(comp);
    return new Alert(rp != null ? rp.getLayeredPane() : MainWindow.instance.frame.getLayeredPane());
  }

  Alert title(String t) { title = t; return this; }
  Alert message(String t) { message = t; return this; }
  /** Componente personalizado del cuerpo. */
  Alert view(Component c) { view = c; return this; }
  /** Ancho tope del diálogo en DP (por defecto 560). */
  Alert width(float dp) { maxWidthDp = dp; return this; }
  /** Lista de selección: el toque en un ítem cierra el diálogo y llama a la acción con su índice. */
  Alert items(String[] labels, java.util.function.IntConsumer onItem) {
    items = labels; itemAction = onItem; single = false; return this;
  }

  /** Lista de selección única: filas con círculo, marcada la fila {@code selected}. El toque
   *  marca la fila elegida (consultable con {@link #checked()}) y llama a la acción sin cerrar. */
  Alert single(String[] labels, int selected, java.util.function.IntConsumer onItem) {
    items = labels; checked = selected; itemAction = onItem; single = true; return this;
  }

  /** Índice marcado en una lista {@link #single}, o -1. */
  int checked() { return checked; }

  /** Texto y acción del botón de la derecha (el dominante). */
  Alert positive(String t, Runnable action) { positive = t; onPositive = action; return this; }

  /** Como {@link #positive} pero el botón NO cierra el diálogo. */
  Alert positiveKeep(String t, Runnable action) {
    positive = t; onPositive = action; keepPositive = true; return this;
  }

  /** Texto y acción del botón negativo. */
  Alert negative(String t, Runnable action) { negative = t; onNegative = action; return this; }

  /** Texto y acción del botón de la izquierda del todo. */
  Alert neutral(String t, Runnable action) { neutral = t; onNeutral = action; return this; }

  /** ¿Se cierra al pulsar fuera de la tarjeta o con Back? (por defecto sí). */
  Alert cancelable(boolean yes) { cancelable = yes; return this; }

  /** Se invoca al cerrarse el diálogo, por cualquier vía. */
  Alert onDismiss(Runnable r) { onDismiss = r; return this; }

  /** ¿Hay algún diálogo abierto? */
  static boolean anyOpen() { return !open.isEmpty(); }

  /** La tarjeta del diálogo de ARRIBA, o null si no hay ninguno. */
  static Container topScope() {
    return open.isEmpty() ? null : open.get(open.size() - 1).scrim.panel;
  }

  /** Cierra todos los diálogos abiertos. */
  static void dismissAll() {
    // Iterates over a copy because dismiss removes each dialog from open while the loop runs.
    for (Alert a : new java.util.ArrayList<>(open)) a.dismiss();
  }

  /** Back del sistema: cancela el diálogo de ARRIBA de la pila (no-op sin ninguno). */
  static void cancelTop() {
    if (!open.isEmpty()) open.get(open.size() - 1).cancel();
  }

  /** Muestra el diálogo sobre el host. */
  Alert show() {
    // Se guarda quién tiene el foco para devolvérselo al cerrar.
    previousFocus = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    Lin card = new Lin(true) {
      @Override public int heightForWidth(int w) {
        return super.heightForWidth(w);
      }
    };
    card.pad(24f, 20f, 24f, 12f);
    // Fondo de la tarjeta: sombra, degradado vertical y borde luminoso.
    card.bg((g, w, h) -> {
      float r = Ui.dpf(16f);
      Ui.shadow(g, 0, 0, w, h, 16f, 1f);
      g.setPaint(new java.awt.GradientPaint(0, 0, Ui.c(0xFF112448), 0, h, Ui.c(0xFF070F22)));
      g.fill(Ui.round(0, 0, w, h, r));
      Neon.frame(g, 0, 0, w, h, r, 0xFF2A8FE0, Ui.dpf(1.4f), Ui.dpf(12f), 0.55f);
    });

    if (title != null && !title.isEmpty())
      card.add(Txt.of(title, 20f, Ui.WHITE, true)
          .pad(0, 0, 0, 10f), LP.of(LP.MATCH, LP.WRAP));

    // Cuerpo: mensaje opcional + componente opcional + filas de la lista, en vertical, dentro
    // de un scroll para que los botones queden siempre visibles.
    final Lin body = Lin.v();
    if (message != null && !message.isEmpty())
      body.add(Txt.of(message, 16f, 0xFFDBE8F5, false)
          .spacing(1.1f)
          .pad(0, 0, 0, 8f), LP.of(LP.MATCH, LP.WRAP));
    if (view != null) body.add(view, LP.of(LP.MATCH, LP.WRAP));
    final java.util.List<Tap> rows = new java.util.ArrayList<>();   // filas → repaint
    if (items != null) {
      for (int i = 0; i < items.length; i++) {
        final int idx = i;
        Row row = new Row(items[i], single, () -> checked == idx);
        row.onClick(() -> {
          // In single-choice mode the tap only marks the row; every row repaints because each
          // reads checked through its supplier to draw its circle.
          if (single) {   // selección única: marca y repinta
            checked = idx;
            for (Tap x : rows) x.repaint();
          }
          // A plain list closes before the action runs, so an action that opens another dialog
          // stacks it on a host already free of this one.
          if (!single) dismiss();   // la lista normal cierra sola
          if (itemAction != null) itemAction.accept(idx);
        });
        rows.add(row);
        body.add(row, LP.of(LP.MATCH, LP.WRAP));
      }
    }
    JScrollPane sp = Scroll.vertical(body, false);

    // El cuerpo pide su altura natural, topada al 62 % del alto del host.
    final Layers bodyWrap = new Layers() {
      @Override public int heightForWidth(int w) {
        // Caps the body at 62% of the host height; past that the scroll pane takes the rest, so
        // the buttons below stay on the card.
        return Math.min((int) (host.getHeight() * 0.62f),
            LP.heightFor(body, w - Ui.dp(8f)));
      }
    };
    bodyWrap.add(sp, Layers.fill());
    card.add(bodyWrap, LP.of(LP.MATCH, LP.WRAP));

    // Botones alineados a la derecha: neutro |(aire)| negativo | positivo.
    final Lin buttons = Lin.h().gravity(LP.END | LP.CENTER_V);
    if (neutral != null) {
      buttons.add(textButton(neutral, () -> {
        dismiss();
        if (onNeutral != null) onNeutral.run();
      }), LP.of(LP.WRAP, LP.WRAP));
      // Hueco flexible entre el neutro y el resto de botones.
      buttons.add(new JPanel() { { setOpaque(false); } }, LP.of(0, 1, 1f));
    }
    if (negative != null) {
      buttons.add(textButton(negative, () -> {
        dismiss();
        if (onNegative != null) onNegative.run();
      }), LP.of(LP.WRAP, LP.WRAP).margins(4f, 0, 0, 0));
    }
    if (positive != null) {
      positiveBtn = textButton(positive, () -> {
        // With keepPositive the action runs while the dialog stays open, e.g. to validate input
        // before closing.
        if (!keepPositive) dismiss();        // keepPositive: el diálogo sigue abierto
        if (onPositive != null) onPositive.run();
      });
      buttons.add(positiveBtn, LP.of(LP.WRAP, LP.WRAP).margins(4f, 0, 0, 0));
    }
    if (buttons.getComponentCount() > 0)
      card.add(buttons, LP.of(LP.MATCH, LP.WRAP).margins(0, 12f, -8f, 0));

    scrim = new Scrim(card);
    // The layer is MODAL_LAYER plus the current stack depth, so a dialog opened from another
    // dialog lands one layer higher and paints and receives clicks above it.
    host.add(scrim, Integer.valueOf(JLayeredPane.MODAL_LAYER.intValue() + open.size()));
    scrim.setBounds(0, 0, host.getWidth(), host.getHeight());
    // El scrim sigue el tamaño del host si la ventana cambia con el diálogo abierto.
    resize = new java.awt.event.ComponentAdapter() {
      @Override public void componentResized(java.awt.event.ComponentEvent e) {
        if (scrim == null) return;
        scrim.setBounds(0, 0, host.getWidth(), host.getHeight());
        scrim.revalidate();
      }
    };
    host.addComponentListener(resize);

    // The dialog joins the stack only after the scrim is in the host; cancelTop and topScope read
    // the last element, so this order keeps the newest dialog on top.
    open.add(this);
    scrim.revalidate();
    scrim.repaint();
    // Foco inicial: el componente del cuerpo, la fila marcada, el positivo o el primer botón.
    SwingUtilities.invokeLater(() -> {
      Component init = null;
      if (view != null) init = firstFocusable(view);
      if (init == null && !rows.isEmpty())
        init = rows.get(Math.max(0, Math.min(rows.size() - 1, checked)));   // single: el marcado
      if (init == null && positiveBtn != null) init = positiveBtn;
      if (init == null) init = firstFocusable(buttons);
      if (init != null) init.requestFocusInWindow();
    });
    return this;
  }

  private Btn positiveBtn;

  /** El botón positivo, o null si no hay. */
  Btn positiveButton() { return positiveBtn; }

  void dismiss() {
    // A null scrim marks a closed dialog, so a second dismiss from a button, Back and dismissAll
    // together runs onDismiss only once.
    if (scrim == null) return;   // ya cerrado
    host.removeComponentListener(resize);
    host.remove(scrim);
    host.repaint();
    // Removing by identity leaves dialogs opened later in place; closing a lower dialog does not
    // lower the layers of those above it.
    open.remove(this);
    scrim = null;
    // Foco de vuelta a lo que lo tenía antes de abrir.
    Component back = previousFocus;
    previousFocus = null;
    // Focus returns only if the old owner is still showing; requesting focus on a removed
    // component would do nothing useful.
    if (back != null && back.isShowing()) back.requestFocusInWindow();
    if (onDismiss != null) onDismiss.run();
  }

  boolean showing() { return scrim != null; }

  /** Cierre por clic fuera o Back: no-op en los diálogos no-{@link #cancelable}. */
  private void cancel() {
    if (!cancelable) return;
    dismiss();
  }

  /** Primer componente enfocable dentro de {@code c}. */
  private static Component firstFocusable(Component c) {
    // A Field is checked after the focusable test, so a focusable Field itself would be returned
    // instead of its input.
    if (c instanceof JComponent && FocusNav.focusable(c)) return c;
    if (c instanceof Field) return ((Field) c).input;   // el campo pide su .input
    if (c instanceof Container) for (Component k : ((Container) c).getComponents()) {
      Component f = firstFocusable(k);
      if (f != null) return f;
    }
    return null;
  }

  /** Botón de texto plano: label en mayúsculas, color primario. */
  private static Btn textButton(String text, Runnable action) {
    Btn b = new Btn(text.toUpperCase(Locale.ROOT), Btn.Style.FLAT, action);
    b.sp = 14f;
    b.bold = true;
    b.textColor = 0xFF80B7FF;
    b.padding(12f, 10f, 12f, 10f);
    b.minHeight(40f);
    return b;
  }

  /** Fila de una lista de selección. Con {@code radio} lleva un círculo que se rellena al
   *  marcar (selección única). */
  private static final class Row extends Tap {
    final String text; final boolean radio; final java.util.function.BooleanSupplier on;
    Row(String text, boolean radio, java.util.function.BooleanSupplier selected) {
      this.text = text; this.radio = radio; this.on = selected;
    }
    @Override public Dimension getPreferredSize() {
      return new Dimension(Ui.width(Ui.font(16f, false), text) + Ui.dp(radio ? 64f : 28f), Ui.dp(50f));
    }
    @Override public int heightForWidth(int w) {   // hasta 3 líneas de texto
      // Text wraps to at most 3 lines; the reserved width is 64 DP with the radio circle and 28 DP
      // without, matching the painting below.
      int lines = Ui.wrap(text, Ui.font(16f, false), w - Ui.dp(radio ? 64f : 28f), 3).size();
      return Math.max(Ui.dp(50f), lines * Ui.lineHeight(Ui.font(16f, false)) + Ui.dp(20f));
    }
    @Override protected void paintComponent(java.awt.Graphics gc) {
      Graphics2D g = Ui.smooth(gc);
      int w = getWidth(), h = getHeight();
      if (hot()) {
        g.setColor(Ui.c(0x2635D6FF));
        g.fill(Ui.round(0, 0, w, h, Ui.dpf(10f)));
        Neon.frame(g, 0, 0, w, h, Ui.dpf(10f), Ui.ACCENT, Ui.dpf(1.6f), Ui.dpf(6f), 0.5f);
      }
      int x = Ui.dp(12f);
      if (radio) {
        int d = Ui.dp(20f), cy = h / 2;
        g.setStroke(new java.awt.BasicStroke(Ui.dpf(2f)));
        boolean sel = on.getAsBoolean();
        g.setColor(Ui.c(sel ? 0xFF80B7FF : Ui.MUTED));
        g.drawOval(x, cy - d / 2, d, d);
        if (sel) { int fd = Ui.dp(10f); g.fillOval(x + (d - fd) / 2, cy - fd / 2, fd, fd); }
        // Circle 20 DP plus 16 DP gap plus the 12 DP start gives text at 48 DP, within the 64 DP
        // reserved for measuring.
        x += d + Ui.dp(16f);                       // aire círculo→texto
      }
      java.awt.Font f = Ui.font(16f, false);
      g.setFont(f);
      g.setColor(Color.WHITE);
      java.util.List<String> lines = Ui.wrap(text, f, w - x - Ui.dp(12f), 3);   // 3 líneas centradas
      int lh = Ui.lineHeight(f);
      int y = (h - lines.size() * lh) / 2 + Ui.ascent(f);
      for (String ln : lines) { Ui.text(g, ln, x, y); y += lh; }
      // Disposes only the graphics Ui.smooth returned, assuming it is a copy of gc.
      g.dispose();
    }
  }

  /** Fondo oscuro semitransparente que cubre el host y centra la tarjeta. */
  private final class Scrim extends JPanel {
    final Lin panel;
    Scrim(Lin panel) {
      super(null);   // layout nulo: la tarjeta se centra a mano
      this.panel = panel;
      setOpaque(false);
      add(panel);
      // Tab cicla dentro de la tarjeta.
      panel.setFocusCycleRoot(true);
      addMouseListener(new java.awt.event.MouseAdapter() {
        @Override public void mousePressed(java.awt.event.MouseEvent e) {
          // Only presses outside the card bounds cancel; cancel itself ignores them when the
          // dialog is not cancelable.
          if (!panel.getBounds().contains(e.getPoint())) cancel();   // clic fuera de la tarjeta
        }
      });
      // Se consumen movimiento y rueda para que no lleguen a lo que hay debajo.
      addMouseMotionListener(new java.awt.event.MouseAdapter() {});
      addMouseWheelListener(e -> {});
    }

    @Override public void doLayout() {   // la tarjeta se centra sola
      // Resizes to the host on every layout pass as well as in the resize listener, so the scrim
      // covers the host even if layout runs first.
      setBounds(0, 0, host.getWidth(), host.getHeight());
      // Width is the DP cap or the host width minus 24 DP on each side, whichever is smaller; e.g.
      // a 500 px host at scale 1 gives 452 px.
      int w = Math.min(Ui.dp(maxWidthDp), getWidth() - Ui.dp(48f));   // margen 24×2
      // Alto topado a la pantalla: el contenido sobrante se recorta dentro del scroll.
      int h = Math.min(getHeight() - Ui.dp(40f), panel.heightForWidth(w));
      panel.setBounds((getWidth() - w) / 2, (getHeight() - h) / 2, w, h);
    }
    @Override protected void paintComponent(java.awt.Graphics gc) {
      gc.setColor(new Color(1, 3, 10, 175));
      gc.fillRect(0, 0, getWidth(), getHeight());
    }
  }
}
