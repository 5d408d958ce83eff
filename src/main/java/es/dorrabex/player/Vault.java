package es.dorrabex.player;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Almacén cifrado de los datos locales (todo menos settings.json): AES-256-GCM por archivo,
 * escritura atómica y sin estado compartido entre llamadas salvo la clave, así que es seguro entre
 * hilos.
 *
 * Formato: "RVV1" + IV de 12 bytes + texto cifrado con la etiqueta GCM.
 */
final class Vault {
    private static final byte[] MAGIC = {'R', 'V', 'V', '1'};
    /**
     * Sizes in bytes. The smallest valid file, for empty text, is 4 + 12 + 16 = 32 bytes.
     */
    private static final int IV = 12, TAG = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec key;

    /**
     * La clave es aleatoria y vive en vault.key dentro de la carpeta de datos: no pide nada al
     * usuario, no depende de un id de máquina que pueda cambiar y sigue valiendo si la carpeta se
     * mueve. Protege los archivos sueltos (perfiles, contraseñas del proveedor), no a quien tenga
     * la carpeta entera. Una clave dañada se aparta y se crea otra: los archivos que cifraba dejan
     * de leerse y DataStore los aparta a su vez.
     */
    Vault(File dir) {
        Path file = new File(dir, "vault.key").toPath();
        try {
            byte[] raw = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            if (raw != null && raw.length != 32) {
                // A key of the wrong length is renamed aside with the current milliseconds, not
                // deleted.
                Files.move(file, file.resolveSibling("vault.key.ilegible-" + System.currentTimeMillis()));
                raw = null;
            }
            if (raw == null) {
                raw = new byte[32];
                RANDOM.nextBytes(raw);
                // CREATE_NEW never overwrites. If a file turned up there meanwhile, the write
                // fails and surfaces as UncheckedIOException.
                Files.write(file, raw, StandardOpenOption.CREATE_NEW);
            }
            key = new SecretKeySpec(raw, "AES");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /** null si el archivo no existe; lanza si existe pero no se puede leer o descifrar. */
    String readText(File f) throws Exception {
        if (!f.exists()) return null;
        byte[] data = Files.readAllBytes(f.toPath());
        try {
            // Anything too short to hold magic, IV and tag is rejected before the cipher is
            // touched.
            if (data.length < MAGIC.length + IV + TAG || !Arrays.equals(Arrays.copyOf(data, MAGIC.length), MAGIC))
                throw new GeneralSecurityException();
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read in place from the bytes after the magic. The tag length is given in
            // bits, 16 × 8 = 128.
            c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG * 8, data, MAGIC.length, IV));
            // doFinal checks the tag, so a wrong key or any altered byte fails here and becomes
            // the IOException below.
            return new String(c.doFinal(data, MAGIC.length + IV, data.length - MAGIC.length - IV), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IOException(Tr.t("datos dañados o cifrados con otra clave"));
        }
    }

    /** Cifra y escribe en un temporal que luego reemplaza al archivo de una vez. */
    void writeText(File f, String text) throws Exception {
        byte[] iv = new byte[IV];
        // A fresh random IV on every write, because GCM must never reuse an IV under the same key.
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG * 8, iv));
        byte[] sealed = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
        ByteBuffer out = ByteBuffer.allocate(MAGIC.length + IV + sealed.length).put(MAGIC).put(iv).put(sealed);
        // The temporary file sits in the same folder as the target, so the atomic move stays on
        // one file system.
        Path tmp = Files.createTempFile(f.getAbsoluteFile().getParentFile().toPath(), f.getName(), ".tmp");
        try {
            Files.write(tmp, out.array());
            Files.move(tmp, f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary file is gone. This only removes what a failed
            // write left behind.
            Files.deleteIfExists(tmp);
        }
    }
}
