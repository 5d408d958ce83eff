package es.dorrabex.player;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TrTest {
    @Test void savedChoiceWinsThenDeviceLanguage() {
        assertEquals("fr", Tr.resolve("fr", "es"));
        assertEquals("en", Tr.resolve("en", "fr"));
        assertEquals("es", Tr.resolve("auto", "ES"));
        for (String regional : new String[]{"ca", "gl", "eu"}) assertEquals("es", Tr.resolve("auto", regional));
        assertEquals("fr", Tr.resolve("de", "fr"), "an unknown stored value falls back to the device");
        assertEquals("en", Tr.resolve(null, "de"));
        assertEquals("en", Tr.resolve("auto", null));
    }
}
