package es.dorrabex.player;

/**
 * Identidad de la app: nombre, versión y el user-agent de las peticiones.
 */
final class AppInfo {

  static final String NAME = "Ramiro Visión PC";
  static final String VERSION = "3.5.1";
  /** User-agent por defecto. */
  static final String DEFAULT_USER_AGENT = "RAMIRO-VISION/4.7 Android";
  /** User-agent en uso; modificable en tiempo de ejecución. */
  static volatile String USER_AGENT = "RAMIRO-VISION/4.7 Android";

  private AppInfo() {}
}
