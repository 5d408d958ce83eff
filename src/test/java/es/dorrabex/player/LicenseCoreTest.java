/*
 * Checks LicenseCore. Signed tokens are made here with fresh P-256 keys and parsed only when the
 * key, version, field count, payload and length all hold. Device codes and typed codes follow a
 * fixed alphabet and shape. evaluate puts a device's licence ahead of its signed trial, and the
 * trial ahead of the local first-run window. Clock helpers never let time go back, and daysLeft
 * rounds a started day up.
 */
package es.dorrabex.player;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class LicenseCoreTest {
    static final long DAY = LicenseCore.DAY, T0 = 1_700_000_000_000L;

    /** A token signed with a throwaway key made here; the app's own key is never involved. */
    static String sign(KeyPair pair, String payload) throws Exception {
        // The P1363 format gives a fixed-length raw signature, appended after "." in unpadded
        // URL-safe Base64.
        Signature s = Signature.getInstance("SHA256withECDSAinP1363Format");
        s.initSign(pair.getPrivate());
        s.update(payload.getBytes(StandardCharsets.UTF_8));
        return payload + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(s.sign());
    }

    @Test void tokensParseOnlyWithTheirKeyAndShape() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = g.generateKeyPair(), other = g.generateKeyPair();
        String pub = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());

        // A licence token has seven fields, and its last field 0 makes it lifetime. A trial token
        // has five, and its last field, 9, is read as end.
        LicenseCore.Token lic = LicenseCore.parse(sign(pair, "RV1|L|dev1|ABCDEFGH|year|10|0"), pub);
        assertNotNull(lic);
        assertEquals("ABCDEFGH", lic.code);
        assertTrue(lic.lifetime());
        LicenseCore.Token trial = LicenseCore.parse(sign(pair, "RV1|T|dev1|5|9"), pub);
        assertEquals(9, trial.end);
        assertFalse(trial.lifetime());

        assertNull(LicenseCore.parse(sign(other, "RV1|T|dev1|5|9"), pub), "foreign key");
        assertNull(LicenseCore.parse(sign(pair, "RV2|T|dev1|5|9"), pub), "unknown version");
        assertNull(LicenseCore.parse(sign(pair, "RV1|T|dev1|5|9|x"), pub), "wrong field count");
        String good = sign(pair, "RV1|T|dev1|5|9");
        // Changing "|9" to "|99" after signing must break the signature check.
        assertNull(LicenseCore.parse(good.replace("|9.", "|99."), pub), "payload changed after signing");
        // Appending 600 characters pushes the token past the length limit, so it is rejected even
        // though the prefix is valid.
        assertNull(LicenseCore.parse(good + "x".repeat(600), pub), "too long");
        assertNull(LicenseCore.parse("no-dot-at-all", pub));
        assertNull(LicenseCore.parse(null, pub));
    }

    @Test void deviceCodeAndTypedCodes() {
        String code = LicenseCore.deviceCode("machine-1");
        // A device code is four alphabet characters, a dash and four more. The same machine id
        // always gives the same code, and another id gives a different one.
        assertTrue(code.matches("[" + LicenseCore.ALPHABET + "]{4}-[" + LicenseCore.ALPHABET + "]{4}"), code);
        assertEquals(code, LicenseCore.deviceCode("machine-1"));
        assertNotEquals(code, LicenseCore.deviceCode("machine-2"));
        // Typed codes are uppercased and stripped of spaces and dashes, then kept only if exactly
        // eight alphabet characters remain.
        assertEquals("ABCDEFGH", LicenseCore.normalizeCode(" abcd-efgh "));
        assertEquals("ABCD2345", LicenseCore.normalizeCode("ABCD 2345"));
        assertNull(LicenseCore.normalizeCode("ABCD-EFG"), "seven characters");
        assertNull(LicenseCore.normalizeCode("ABCD-EFGI"), "I is not in the alphabet");
        assertNull(LicenseCore.normalizeCode(null));
    }

    static LicenseCore.Token token(String type, String device, long end) {
        // Builds a token of the given type, device and end, with every other field fixed, for
        // evaluate's tests.
        return new LicenseCore.Token(type, device, "", "year", 0, end, "raw");
    }

    @Test void evaluationFollowsLicenceThenTrialThenLocalWindow() {
        // With licensing off, the state is OFF and allowed whatever the tokens and times.
        LicenseCore.State off = LicenseCore.evaluate(false, "d", null, null, 0, T0);
        assertEquals(LicenseCore.Kind.OFF, off.kind);
        assertTrue(off.allowed());

        // Local trial with no server token: 3 days allowed, then blocked until it connects, then over.
        assertEquals(LicenseCore.Kind.TRIAL, LicenseCore.evaluate(true, "d", null, null, T0, T0 + 2 * DAY).kind);
        LicenseCore.State offline = LicenseCore.evaluate(true, "d", null, null, T0, T0 + 4 * DAY);
        assertFalse(offline.allowed());
        assertTrue(offline.needsConnection);
        LicenseCore.State over = LicenseCore.evaluate(true, "d", null, null, T0, T0 + 8 * DAY);
        assertFalse(over.allowed());
        assertFalse(over.needsConnection);

        // A signed trial for this device runs to its end; one for another device does not count.
        assertEquals(LicenseCore.Kind.TRIAL, LicenseCore.evaluate(true, "d", null, token("T", "d", T0 + 6 * DAY), T0, T0 + 5 * DAY).kind);
        // A trial token for device "x" is ignored, so on day 5 the local window is past its
        // allowance and asks for a connection.
        assertTrue(LicenseCore.evaluate(true, "d", null, token("T", "x", T0 + 6 * DAY), T0, T0 + 5 * DAY).needsConnection);

        // Licences: lifetime, running, expired (and the trial never comes back after one).
        assertEquals(Integer.MAX_VALUE, LicenseCore.evaluate(true, "d", token("L", "d", 0), null, T0, T0).daysLeft);
        LicenseCore.State active = LicenseCore.evaluate(true, "d", token("L", "d", T0 + DAY + 1), null, T0, T0);
        assertEquals(LicenseCore.Kind.ACTIVE, active.kind);
        // One day and one millisecond remain, and the started second day counts, so daysLeft is 2.
        assertEquals(2, active.daysLeft);
        // The licence ended 1 ms ago; the still-valid trial for this device does not bring back
        // access, and the state is EXPIRED.
        LicenseCore.State expired = LicenseCore.evaluate(true, "d", token("L", "d", T0 - 1), token("T", "d", T0 + DAY), T0, T0);
        assertEquals(LicenseCore.Kind.EXPIRED, expired.kind);
        assertTrue(expired.licenseExpired);
        assertEquals(LicenseCore.Kind.TRIAL, LicenseCore.evaluate(true, "d", token("L", "x", 0), null, T0, T0).kind,
                "a licence for another device is ignored");
    }

    @Test void effectiveTimeNeverGoesBack() {
        // The offset is added only when the flag is true. In the third case T0 minus a day would
        // fall below the last time seen, T0 + DAY, so that later time is returned.
        assertEquals(T0 + 500, LicenseCore.effectiveNow(T0, 500, true, 0));
        assertEquals(T0, LicenseCore.effectiveNow(T0, 500, false, 0));
        assertEquals(T0 + DAY, LicenseCore.effectiveNow(T0, -DAY, true, T0 + DAY));
        assertEquals(T0 + 1, LicenseCore.guardedNow(T0, T0 + 1));
        // A single millisecond still counts as one day left; none left gives 0.
        assertEquals(1, LicenseCore.daysLeft(T0 + 1, T0));
        assertEquals(0, LicenseCore.daysLeft(T0, T0));
    }
}
