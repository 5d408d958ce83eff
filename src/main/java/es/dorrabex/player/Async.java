package es.dorrabex.player;

import javax.swing.SwingUtilities;

/**
 * Utilidades de concurrencia: trabajo de red en un pool propio con el resultado entregado
 * al EDT, y mensaje de error legible.
 */
final class Async {

  private static final java.util.concurrent.atomic.AtomicInteger COUNT =
      new java.util.concurrent.atomic.AtomicInteger();
  static final java.util.concurrent.ExecutorService NET =
      java.util.concurrent.Executors.newFixedThreadPool(4, r -> {
        // Daemon threads keep pending network work from holding the JVM open at exit.
        Thread t = new Thread(r, "rv-net-" + COUNT.incrementAndGet());
        t.setDaemon(true);
        return t;
      });

  private Async() {}

  /** Corre {@code task} en el pool y entrega su resultado al EDT. {@code onErr} recibe en el
   *  EDT la excepción lanzada por la tarea. */
  static <T> void run(java.util.concurrent.Callable<T> task,
      java.util.function.Consumer<T> onOk, java.util.function.Consumer<Throwable> onErr) {
    NET.execute(() -> {
      try {
        T v = task.call();
        // onOk and onErr are null-checked on the EDT, so either may be null; a Throwable from the
        // task, including an Error, goes to onErr.
        SwingUtilities.invokeLater(() -> { if (onOk != null) onOk.accept(v); });
      } catch (Throwable t) {
        SwingUtilities.invokeLater(() -> { if (onErr != null) onErr.accept(t); });
      }
    });
  }

  /** Ejecuta en el EDT (inmediato si ya estamos en él). */
  static void ui(Runnable r) {
    if (SwingUtilities.isEventDispatchThread()) r.run();
    else SwingUtilities.invokeLater(r);
  }

  /** Mensaje legible de un fallo de red: el de la primera causa con texto, con traducción
   *  específica para host sin resolver, conexión rechazada y tiempo agotado. */
  static String message(Throwable t) {
    Throwable root = t;
    // Walks down to the first cause that has a message; the loop stops at the deepest cause even
    // if it has none.
    while (root.getCause() != null && (root.getMessage() == null || root.getMessage().isEmpty()))
      root = root.getCause();
    if (root instanceof java.net.UnknownHostException)
      return Tr.t("No se encuentra el servidor (") + root.getMessage()
          + Tr.t("). Revisa la dirección o tu conexión a Internet.");
    if (root instanceof java.net.ConnectException)
      return Tr.t("El servidor no acepta la conexión. Puede estar caído o la dirección ser incorrecta.");
    if (root instanceof java.net.SocketTimeoutException)
      return Tr.t("El servidor tardó demasiado en responder.");
    String m = root.getMessage();
    return (m == null || m.isEmpty())
        ? Tr.t("Se ha producido un error inesperado (") + root.getClass().getSimpleName() + ").": m;
  }
}
