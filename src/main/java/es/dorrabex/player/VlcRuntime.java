package es.dorrabex.player;

import javax.swing.JFrame;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;

/**
 * Motor de vídeo: la única fábrica de libVLC del proceso, de la que salen todos los
 * reproductores y superficies de vídeo.
 */
final class VlcRuntime {

    private MediaPlayerFactory factory;
    private String problem = "";

    /** Arranca libVLC; devuelve false si no se pudo cargar. Nunca lanza. */
    boolean init(boolean hwDecoding) {
        try {
            // The factory's own discovery looks for VLC in the usual folders (registry and install
            // folders on Windows). When it finds none, as on Linux distributions whose library
            // folder is not in its list, libvlc is still loaded from the system search path, so
            // the factory is created either way and only its failure counts.
            factory = new MediaPlayerFactory(
                    // Frames are drawn by VideoView, so VLC must not write the title into them.
                    "--no-video-title-show",
                    "--no-snapshot-preview",
                    hwDecoding ? "--avcodec-hw=any" : "--avcodec-hw=none");
            return true;
        } catch (Throwable t) {
            factory = null;
            // Falls back to the class name, so explain still has a detail when there is no
            // message.
            problem = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
            return false;
        }
    }

    boolean available() { return factory != null; }

    MediaPlayerFactory factory() { return factory; }

    /** Versión de libVLC, por ejemplo "3.0.24 Vetinari"; vacía sin motor. */
    String version() {
        if (factory == null) return "";
        // Any failure reads as no version.
        try { return factory.application().version(); } catch (Throwable t) { return ""; }
    }

    /** Explica por qué no hay vídeo y cómo instalar el motor. */
    void explain(JFrame frame) {
        boolean windows = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("win");
        Alert.with(frame)
                .title(Tr.t("Motor de vídeo no disponible"))
                .message(Tr.t("No se pudo cargar VLC, el motor que reproduce los canales y los vídeos.\n\n")
                        + (windows ? Tr.t("Instala VLC de 64 bits desde videolan.org y vuelve a abrir la aplicación.")
                                : Tr.t("Instala los paquetes libvlc5 y vlc-plugin-base y vuelve a abrir la aplicación."))
                        + (problem.isEmpty() ? "" : "\n\n" + Tr.t("Detalle: ") + problem))
                .positive(Tr.t("Aceptar"), null)
                .show();
    }

    void release() {
        if (factory == null) return;
        // The field is cleared first, so available() turns false and a second call does nothing.
        MediaPlayerFactory f = factory;
        factory = null;
        f.release();
    }
}
