/*
 * Checks BackupCodec end to end. A JSON text with accents, encrypted under a password and an
 * iteration count, decrypts back unchanged. A wrong or null password and a flipped last byte give
 * WrongPassword. A changed first byte, a bad header field or a ten-byte blob give some other
 * IOException. Encrypting with a three-letter password is refused, and pairingCode gives six
 * digits.
 */
package es.dorrabex.player;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class BackupCodecTest {
    @Test void roundTripAndRefusals() throws Exception {
        String json = "{\"profiles\":[{\"name\":\"Salón ñ\"}]}";
        byte[] blob = BackupCodec.encrypt(json, "secreto1", 10_000);
        assertEquals(json, BackupCodec.decrypt(blob, "secreto1"));
        assertThrows(BackupCodec.WrongPassword.class, () -> BackupCodec.decrypt(blob, "secreto2"));
        assertThrows(BackupCodec.WrongPassword.class, () -> BackupCodec.decrypt(blob, null));

        byte[] tampered = blob.clone();
        tampered[tampered.length - 1] ^= 1;
        assertThrows(BackupCodec.WrongPassword.class, () -> BackupCodec.decrypt(tampered, "secreto1"));
        byte[] foreign = blob.clone();
        foreign[0] = 'X';
        IOException notOurs = assertThrows(IOException.class, () -> BackupCodec.decrypt(foreign, "secreto1"));
        assertFalse(notOurs instanceof BackupCodec.WrongPassword);
        byte[] weak = blob.clone();
        // Bytes 4 to 7 become 0, 0, 0, 1, which the message calls an iteration count out of
        // bounds; it must fail as a plain IOException, not as WrongPassword.
        weak[4] = weak[5] = weak[6] = 0;
        weak[7] = 1;
        assertFalse(assertThrows(IOException.class, () -> BackupCodec.decrypt(weak, "secreto1")) instanceof BackupCodec.WrongPassword,
                "an iteration count out of bounds is refused before any key work");
        assertThrows(IOException.class, () -> BackupCodec.decrypt(new byte[10], "secreto1"));
        assertThrows(IOException.class, () -> BackupCodec.encrypt(json, "abc"));
        assertTrue(BackupCodec.pairingCode().matches("\\d{6}"));
    }
}
