package es.dorrabex.player;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.JComponent;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;
import uk.co.caprica.vlcj.media.MediaRef;
import uk.co.caprica.vlcj.media.VideoTrackInfo;
import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallbackAdapter;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallbackAdapter;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat;

/**
 * Superficie de vídeo ligera: libVLC entrega cada fotograma a Java y este componente lo
 * pinta, así las capas de Swing se dibujan encima y el vídeo puede pasar a otra ventana
 * (imagen en imagen).
 */
final class VideoView extends JComponent {

    /** Formatos de imagen, en el orden en que los recorre el botón de formato (Z). */
    static final String[] NAMES = {"AJUSTAR", "RELLENAR", "ESTIRAR", "16:9", "4:3"};

    private final MediaPlayerFactory factory;
    private final int maxWidth, maxHeight;
    private final Frames frames = new Frames();
    private volatile BufferedImage image;
    private volatile boolean hasFrame;
    /** Display aspect of the source (width / height), 0 while unknown. */
    private volatile double aspect;
    private volatile boolean reading;
    private volatile long count;
    private int mode;

    /** Full HD at most; the extra height leaves room for the rows libVLC pads a 1080-line picture with. */
    VideoView(MediaPlayerFactory factory) { this(factory, 1920, 1200); }

    /** El búfer de cada fotograma no pasa de maxWidth × maxHeight; libVLC escala antes. */
    VideoView(MediaPlayerFactory factory, int maxWidth, int maxHeight) {
        this.factory = factory;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        setOpaque(true);
        setBackground(Color.BLACK);
    }

    void attach(EmbeddedMediaPlayer player) {
        player.videoSurface().set(factory.videoSurfaces().newVideoSurface(new BufferFormatCallbackAdapter() {
            @Override public BufferFormat getBufferFormat(int width, int height) {
                // Larger sources are scaled down by libVLC to fit the cap, keeping their shape.
                double scale = Math.min(1, Math.min(maxWidth / (double) width, maxHeight / (double) height));
                // At least one pixel each way, so a tiny or odd source never asks for an empty
                // image.
                int w = Math.max(1, (int) Math.round(width * scale)), h = Math.max(1, (int) Math.round(height * scale));
                BufferedImage next = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                // The buffer is the image's own pixel array, so what the callback writes shows in
                // the image with no further copy. It is set before the image is published.
                frames.setBuffer(((DataBufferInt) next.getRaster().getDataBuffer()).getData());
                image = next;
                return new RV32BufferFormat(w, h);
            }
        }, frames, true));
        player.events().addMediaPlayerEventListener(new MediaPlayerEventAdapter() {
            // A new media forgets the old shape, so onDisplay asks the track again.
            @Override public void mediaChanged(MediaPlayer p, MediaRef media) { aspect = 0; }
        });
    }

    /** Reads the shape of the first sized video track, with its sample aspect ratio. */
    private void readAspect(MediaPlayer p) {
        try {
            for (VideoTrackInfo t : p.media().info().videoTracks()) {
                if (t.width() <= 0 || t.height() <= 0) continue;
                // Non-square pixels. For example, 720×576 with a sample ratio of 16/15 gives 720 ×
                // 16/15 / 576 ≈ 1.333.
                double sar = t.sampleAspectRatio() > 0 && t.sampleAspectRatioBase() > 0
                        ? t.sampleAspectRatio() / (double) t.sampleAspectRatioBase() : 1;
                aspect = t.width() * sar / t.height();
                repaint();
                return;
            }
        } finally {
            // Cleared even when no track has a size yet or the query throws, so a later frame can
            // ask again.
            reading = false;
        }
    }

    /** Formato de imagen: índice en {@link #NAMES}. */
    void mode(int index) {
        mode = index;
        repaint();
    }

    /** Fotogramas mostrados desde que se creó; solo crece. */
    long frames() { return count; }

    boolean hasFrame() { return hasFrame; }

    /** Tamaño del fotograma que se pinta, o null si aún no hay imagen. */
    Dimension frameSize() {
        BufferedImage img = image;
        return hasFrame && img != null ? new Dimension(img.getWidth(), img.getHeight()) : null;
    }

    /** Deja la pantalla en negro hasta el siguiente fotograma (al cambiar de canal). */
    void clear() {
        hasFrame = false;
        repaint();
    }

    @Override protected void paintComponent(Graphics raw) {
        Graphics2D g = (Graphics2D) raw.create();
        int w = getWidth(), h = getHeight();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, w, h);
        BufferedImage img = image;
        if (img != null && hasFrame && w > 0 && h > 0) {
            // Modes 3 and 4 force their shape. Otherwise the track's aspect is used, or the
            // buffer's shape while that is unknown.
            double a = mode == 3 ? 16 / 9.0 : mode == 4 ? 4 / 3.0
                    : aspect > 0 ? aspect : img.getWidth() / (double) img.getHeight();
            double dw = w, dh = h;
            // Fit and the forced shapes fit inside the component; fill covers it and the edges
            // fall outside; stretch takes the component as it is.
            if (mode != 2) {
                boolean wide = a > w / (double) h;
                // For a 1000×500 component and a = 16/9: fit gives dw ≈ 889 with bars at the
                // sides, and fill gives dh = 562.5 with the top and bottom cut off.
                if (wide == (mode == 1)) dw = h * a; else dh = w / a;
            }
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(img, (int) Math.round((w - dw) / 2), (int) Math.round((h - dh) / 2),
                    (int) Math.round(dw), (int) Math.round(dh), null);
        }
        g.dispose();
    }

    /** Copia cada fotograma de libVLC a la imagen y pide repintar. */
    private final class Frames extends RenderCallbackAdapter {
        @Override protected void onDisplay(MediaPlayer player, int[] buffer) {
            // Only written here.
            count++;
            hasFrame = true;
            // libVLC stretches the picture to whatever buffer it asked for, so the shape comes from
            // the video track. Its size is known shortly after the first frames; it is read on the
            // player's own task thread, since this callback must not call back into libVLC; until
            // then it is asked again every 25 frames.
            if (aspect == 0 && !reading && count % 25 == 1) {
                reading = true;
                // If the task cannot be queued, the flag is cleared so a later frame retries.
                try { player.submit(() -> readAspect(player)); } catch (Exception e) { reading = false; }
            }
            repaint();
        }
    }
}
