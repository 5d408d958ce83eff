/*
 * Checks XtreamAccess's text handling: cleanUrl repairs pasted addresses, alternateUrl swaps http
 * and https, and parse pulls server, user and password out of free text.
 */
package es.dorrabex.player;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class XtreamAccessTest {
    @Test void pastedAddressesAreCleanedKeepingPathAndQuery() {
        assertEquals("http://tv.example.com:8080/get.php?username=a&type=m3u_plus",
                XtreamAccess.cleanUrl("  «HTTP : //tv.example.com:8080/get.php?username=a&\u200Btype=m3u_plus». "));
        assertEquals("https://x.com/Lista.m3u", XtreamAccess.cleanUrl("\"https://x.com/Lista.m3u\""));
        assertEquals("servidor.com:8080", XtreamAccess.cleanUrl("servidor.com:8080"), "no scheme is made up");
        assertEquals("", XtreamAccess.cleanUrl(""));
        assertEquals("", XtreamAccess.cleanUrl(null));
    }

    @Test void theOtherConnectionFormSwapsTheScheme() {
        assertEquals("https://a.com:8080", XtreamAccess.alternateUrl("http://a.com:8080"));
        // An uppercase scheme is still recognised, and the result is written in lowercase.
        assertEquals("http://a.com/x", XtreamAccess.alternateUrl("HTTPS://a.com/x"));
    }

    @Test void distributorMessagesGiveServerUserAndPassword() {
        assertArrayEquals(new String[] {"http://srv.example.com:8080", "juan", "abc123"}, XtreamAccess.parse(
                "¡Hola! Tus datos:\n🌐 URL ➡️ HTTP://Srv.Example.com:8080/\n👤 *Usuario*: *juan*\n🔑 Contraseña: abc123 (respeta mayúsculas)"));
        assertArrayEquals(new String[] {"http://h.com:80", "ana@x", "p+1"}, XtreamAccess.parse(
                "Tu lista: http://h.com:80/get.php?username=ana%40x&password=p%2B1&type=m3u_plus&output=ts"));
        assertArrayEquals(new String[] {"http://tv.example.org:2095", "pepe", ""},
                XtreamAccess.parse("User => pepe\nHost: tv.example.org:2095"), "a bare host gets http://");
        // When nothing is recognised, the result is three empty strings, not null.
        assertArrayEquals(new String[] {"", "", ""}, XtreamAccess.parse("nada útil"));
    }
}
