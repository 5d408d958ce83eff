/*
 * Encodes text as a black-and-white QR image using the qrcodegen library at medium error
 * correction, with a one-module quiet border. Any failure while encoding returns null instead of
 * throwing.
 */
package es.dorrabex.player;

import io.nayuki.qrcodegen.QrCode;

import java.awt.image.BufferedImage;

/** QR en una BufferedImage. */
final class QrImage {
    private QrImage() {
    }

    static BufferedImage of(String text, int size) {
        try {
            QrCode qr = QrCode.encodeText(text, QrCode.Ecc.MEDIUM);
            int margin = 1;
            int cells = qr.size + margin * 2;
            // The scale is a whole number, so the image can be smaller than `size`. For example,
            // 25 modules plus the border make 27 cells; at size 240 the scale is 8 and the image
            // is 216 px. If `size` is below `cells`, the scale stays 1 and the image comes out
            // larger than `size`.
            int scale = Math.max(1, size / cells);
            int px = cells * scale;
            BufferedImage image = new BufferedImage(px, px, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < px; y++)
                for (int x = 0; x < px; x++) {
                    // Pixels in the one-module border map outside the grid and stay white.
                    int mx = x / scale - margin, my = y / scale - margin;
                    boolean dark = mx >= 0 && my >= 0 && mx < qr.size && my < qr.size
                            && qr.getModule(mx, my);
                    image.setRGB(x, y, dark ? 0x000000 : 0xFFFFFF);
                }
            return image;
        } catch (Exception e) {
            return null;
        }
    }
}
