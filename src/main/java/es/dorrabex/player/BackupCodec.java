package es.dorrabex.player;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;

/**
 * Codec de las copias de seguridad del perfil (AES-256-GCM): PBKDF2WithHmacSHA256 +
 * sal/IV aleatorios + gzip.
 *
 * <ul>
 *   <li>El JSON se comprime (gzip) antes de cifrar.</li>
 *   <li>El IV son 12 bytes (estándar GCM); el tag va unido al ciphertext.</li>
 *   <li>MAGIC + 4 bytes big-endian (iteraciones) + sal + IV + ciphertext.</li>
 * </ul>
 */
final class BackupCodec {

  /** La contraseña o el código de vinculación no son correctos (tag GCM inválido). */
  static final class WrongPassword extends IOException {
    WrongPassword() { super("Contraseña o código incorrecto."); }
  }

  private static final byte[] MAGIC = {'R', 'V', 'B', '1'};
  static final int ITERATIONS = 120_000;

  private BackupCodec() {}

  /** Cifra {@code json} con {@code password} usando las iteraciones por defecto. */
  static byte[] encrypt(String json, String password) throws Exception {
    return encrypt(json, password, ITERATIONS);
  }

  static byte[] encrypt(String json, String password, int iterations) throws Exception {
    if (password == null || password.length() < 4)
      throw new IOException(Tr.t("La contraseña debe tener al menos 4 caracteres."));
    SecureRandom random = new SecureRandom();
    byte[] salt = new byte[16], iv = new byte[12];
    random.nextBytes(salt);
    random.nextBytes(iv);

    // gzip antes de cifrar.
    ByteArrayOutputStream gz = new ByteArrayOutputStream();
    try (GZIPOutputStream o = new GZIPOutputStream(gz)) {
      o.write(json.getBytes(StandardCharsets.UTF_8));
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key(password, salt, iterations),
        new GCMParameterSpec(128, iv));
    // MAGIC is bound as AAD, so a changed header fails the tag check the same as a wrong password.
    cipher.updateAAD(MAGIC);
    byte[] ct = cipher.doFinal(gz.toByteArray());

    ByteBuffer out = ByteBuffer.allocate(MAGIC.length + 4 + salt.length + iv.length + ct.length);
    // Layout is 4 bytes magic, 4 bytes iteration count, 16 salt, 12 IV, then ciphertext with its
    // 16-byte tag.
    out.put(MAGIC).putInt(iterations).put(salt).put(iv).put(ct);
    return out.array();
  }

  /** Descifra y descomprime; devuelve el JSON. {@link WrongPassword} si la contraseña no es
   *  correcta; {@link IOException} si el archivo no es una copia válida. */
  static String decrypt(byte[] data, String password) throws Exception {
    // Minimum is 4+4+16+12+16 = 52 bytes: header, salt, IV and an empty ciphertext's tag.
    if (data == null || data.length < MAGIC.length + 4 + 16 + 12 + 16)
      throw new IOException(Tr.t("El archivo no es una copia de Ramiro Visión."));
    ByteBuffer in = ByteBuffer.wrap(data);
    byte[] magic = new byte[MAGIC.length];
    in.get(magic);
    for (int i = 0; i < MAGIC.length; i++)
      if (magic[i] != MAGIC[i])
        throw new IOException(Tr.t("El archivo no es una copia de Ramiro Visión."));
    int iterations = in.getInt();
    // The iteration count comes from the file, so it is bounded to 10,000–2,000,000 to keep key
    // derivation from being trivial or taking too long.
    if (iterations < 10_000 || iterations > 2_000_000)
      throw new IOException(Tr.t("Copia dañada."));
    byte[] salt = new byte[16], iv = new byte[12];
    in.get(salt);
    in.get(iv);
    byte[] ct = new byte[in.remaining()];
    in.get(ct);

    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // A null password derives a key from an empty string, which then fails as WrongPassword
    // instead of a null error.
    cipher.init(Cipher.DECRYPT_MODE, key(password == null ? "" : password, salt, iterations),
        new GCMParameterSpec(128, iv));
    cipher.updateAAD(MAGIC);
    byte[] gz;
    try {
      gz = cipher.doFinal(ct);
    } catch (AEADBadTagException e) {
      // A bad tag means either a wrong password or altered data; both are reported as
      // WrongPassword.
      throw new WrongPassword();
    }
    try (GZIPInputStream i = new GZIPInputStream(new ByteArrayInputStream(gz));
         ByteArrayOutputStream o = new ByteArrayOutputStream()) {
      byte[] buf = new byte[8192];
      int n;
      while ((n = i.read(buf)) != -1) {
        // Tope de 20 MB comprobado antes de escribir: un archivo hostil no debe agotar la memoria.
        if (o.size() + n > 20 * 1024 * 1024)
          throw new IOException(Tr.t("Copia demasiado grande."));
        o.write(buf, 0, n);
      }
      return new String(o.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  private static javax.crypto.spec.SecretKeySpec key(String password, byte[] salt, int iters)
      throws Exception {
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iters, 256);
    try {
      byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
      return new javax.crypto.spec.SecretKeySpec(key, "AES");
    } finally {
      spec.clearPassword();   // borra la copia interna de la contraseña
    }
  }

  /** Código de vinculación de 6 dígitos ({@link SecureRandom}). */
  static String pairingCode() {
    SecureRandom r = new SecureRandom();
    // %06d keeps leading zeros, so 4217 becomes "004217" and every code has 6 digits.
    return String.format(java.util.Locale.ROOT, "%06d", r.nextInt(1_000_000));
  }
}
