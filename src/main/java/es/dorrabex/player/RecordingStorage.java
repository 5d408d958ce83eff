/*
 * Checks that a recordings folder is writable and keeps a free-space reserve, failing with an
 * IOException otherwise.
 */
package es.dorrabex.player;

import static es.dorrabex.player.Tr.t;

import java.io.File;
import java.io.IOException;

final class RecordingStorage {
    /**
     * 64 MiB, that is 67,108,864 bytes.
     */
    static final long RESERVE_BYTES = 64L * 1024L * 1024L;

    static boolean enough(long usableBytes) {
        return usableBytes >= RESERVE_BYTES;
    }

    static void check(File folder) throws IOException {
        if (!folder.isDirectory() || !folder.canWrite())
            throw new IOException(t("No se puede escribir en la carpeta de grabaciones. Elige otra carpeta."));
        if (!enough(folder.getUsableSpace()))
            throw new IOException(
                    t("Espacio insuficiente: quedan menos de 64 MB. Se conserva la parte grabada; libera espacio o cambia la carpeta."));
    }

    private RecordingStorage() {
    }
}
