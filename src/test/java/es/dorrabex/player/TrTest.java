package es.dorrabex.player;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TrTest {
    @Test void savedChoiceWinsThenDeviceLanguage() {
        assertEquals("fr", Tr.resolve("fr", "es"));
        assertEquals("es", Tr.resolve("auto", "CA"), "Spain's regional languages show Spanish");
        assertEquals("fr", Tr.resolve("de", "fr"), "an unknown stored value falls back to the device");
        assertEquals("en", Tr.resolve(null, "de"));
        assertEquals("en", Tr.resolve("auto", null));
    }
}
