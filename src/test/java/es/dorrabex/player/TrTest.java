/*
 * Checks how the interface language is chosen and that the translation files cover every text. The
 * first test calls Tr.resolve directly with a saved choice and a device language. The second
 * drives a real window through Settings to pick the automatic option, closes it, then opens a new
 * window on the same data folder to see the device's French take effect. The third scans the main
 * sources for literal texts handed to Tr.t and looks each one up in the en and fr resources.
 * Tr.deviceLanguage and the saved preference are process-wide, so the second test puts both back
 * before closing.
 */
package es.dorrabex.player;

import static es.dorrabex.player.Swing.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.JComponent;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrTest {
    @Test void savedChoiceWinsThenDeviceLanguage() {
        assertEquals("fr", Tr.resolve("fr", "es"));
        assertEquals("es", Tr.resolve("auto", "CA"), "Spain's regional languages show Spanish");
        assertEquals("fr", Tr.resolve("de", "fr"), "an unknown stored value falls back to the device");
        // With no saved value and a device language that has no entry of its own, the result is
        // English; a missing device language also ends in English.
        assertEquals("en", Tr.resolve(null, "de"));
        assertEquals("en", Tr.resolve("auto", null));
    }

    /** On a French computer whose user had chosen Spanish: Settings › Idioma de la app › Automático, then the reopen. */
    @Test void automaticChosenInSettingsFollowsTheDeviceAfterTheReopen(@TempDir Path dir) throws Exception {
        // Kept so the finally block can restore it, since later tests in the same JVM read this
        // shared field.
        String device = Tr.deviceLanguage;
        DataStore store = new DataStore(dir.toFile());
        // Spanish is saved first so the automatic option has a concrete choice to override; the
        // device is set to French before Swing.window runs Tr.init.
        store.put(Tr.PREF, "es");
        Tr.deviceLanguage = "fr";
        MainWindow w = window(store, new VlcRuntime(), null);
        try {
            edt(w::settings);
            // The row is found by the start of its rv.description client property; once a choice
            // is made, that property holds the title followed by the chosen name.
            Tap language = find(w.top(), c -> c instanceof Rows.Option && String.valueOf(
                    ((JComponent) c).getClientProperty("rv.description")).startsWith("Idioma de la app"));
            edt(language::fire);
            // The test's steps take Tr.NAMES[0] as the automatic entry of the language list.
            until("the language list", 10_000, () -> menuItem(w, Tr.NAMES[0]) != null);
            edt(() -> menuItem(w, Tr.NAMES[0]).fire());
            // The notice is matched in French, so the automatic choice already uses the device
            // language for this alert.
            until("the reopen notice", 10_000, () -> String.join("\n", alertTexts()).contains("Il s’appliquera"));
            assertNotNull(find(w.top(), c -> c instanceof Rows.Option && ("Idioma de la app. " + Tr.NAMES[0]).equals(
                    ((JComponent) c).getClientProperty("rv.description"))), "the row shows the new choice");
        } finally {
            close(w);
        }
        // A new store on the same folder reads what close() flushed, so this second window shows
        // what a reopen does with the saved choice.
        MainWindow again = window(new DataStore(dir.toFile()), new VlcRuntime(), null);
        try {
            assertEquals("fr", Tr.lang());
            // Once French is active, Tr.t must return something other than the Spanish key; that
            // translated text is then looked for as a button on the source choice.
            String restore = Tr.t("Restaurar una copia de seguridad");
            assertNotEquals("Restaurar una copia de seguridad", restore);
            assertNotNull(onEdt(() -> button(again.top(), restore)), "the source choice speaks French");
        } finally {
            // The device language and the saved "es" are restored and Tr.init is run again before
            // close(), whose flush then writes "es" for the tests that follow.
            Tr.deviceLanguage = device;
            again.store.put(Tr.PREF, "es");
            Tr.init(again.store);
            close(again);
        }
    }

    @Test void everyTextOfTheSourcesHasAnEnglishAndAFrenchEntry() throws Exception {
        Set<String> texts = texts();
        texts.add(Tr.NAMES[0]);   // SettingsScreen passes it to Tr.t by its constant
        // The size floor and one known literal, built from pieces joined by + and holding \n
        // escapes, show the scan really finds texts; an empty set would otherwise pass the lookup
        // unchecked.
        assertTrue(texts.size() > 1000 && texts.contains("» y escribe este código.\n\nDesde un móvil con Ramiro "
                + "Visión también puedes escanear el QR."), "the scan reads the sources' texts");
        for (String code : new String[]{"en", "fr"}) {
            JSONObject map;
            // Each file is one JSON object keyed by the Spanish text; optString with an empty
            // default makes an absent key and an empty translation count alike as missing.
            try (InputStream in = Tr.class.getResourceAsStream("/i18n/" + code + ".json")) {
                map = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            List<String> missing = new ArrayList<>();
            for (String text : texts) if (map.optString(text, "").isEmpty()) missing.add(text);
            // Comparing against an empty list makes a failure print every missing text at once.
            assertEquals(List.of(), missing, code + ".json lacks these texts");
        }
    }

    /**
     * The alternatives are tried in order: a double-quoted literal with escapes, a character
     * literal, a line comment, a lazy block comment, a run of word characters, dots and $ (so Tr.t
     * is one token), then any single non-space character. Literals come first so that slashes or
     * quotes inside a string are never read as a comment.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "\"(?:\\\\.|[^\"\\\\\\n])*\"|'(?:\\\\.|[^'\\\\\\n])*'|//[^\\n]*|/\\*[\\s\\S]*?\\*/|[\\w$.]+|\\S");

    /** The texts that the sources hand to Tr.t as a literal or literals joined by +, directly, through a static
     *  import of Tr.t, or through a file's own t(text) that passes its argument on to Tr.t. */
    static Set<String> texts() throws Exception {
        Set<String> out = new TreeSet<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(Paths.get("src/main/java"))) {
            files = walk.filter(p -> p.toString().endsWith(".java")).toList();
        }
        for (Path file : files) {
            String src = Files.readString(file);
            // A file counts as having its own t when it statically imports Tr.t, or when it
            // declares String t(String x) whose body, up to its first closing brace, calls Tr.t
            // with that same parameter name.
            boolean ownT = src.contains("import static es.dorrabex.player.Tr.t;")
                    || Pattern.compile("String t\\(String (\\w+)\\) \\{[^}]*Tr\\.t\\(\\1\\)").matcher(src).find();
            List<String> toks = new ArrayList<>();
            Matcher m = TOKEN.matcher(src);
            while (m.find()) if (!m.group().startsWith("//") && !m.group().startsWith("/*")) toks.add(m.group());
            // The bound ensures the tokens at i, i + 1 and i + 2 exist before they are read.
            for (int i = 0; i + 2 < toks.size(); i++) {
                if (!(toks.get(i).equals("Tr.t") || ownT && toks.get(i).equals("t")) || !toks.get(i + 1).equals("(")) continue;
                StringBuilder text = new StringBuilder();
                // Steps through literal, operator, literal by twos. For Tr.t("a" + "b") the tokens
                // are "a", +, "b", ) and the text "ab" is added. Tr.t("a" + x) adds nothing,
                // because x does not start with a quote, and Tr.t("a", x) adds nothing, because a
                // comma is neither ) nor +.
                for (int j = i + 2; toks.get(j).startsWith("\""); j += 2) {
                    text.append(unescape(toks.get(j)));
                    if (toks.get(j + 1).equals(")")) out.add(text.toString());
                    if (!toks.get(j + 1).equals("+")) break;
                }
            }
        }
        return out;
    }

    private static String unescape(String literal) {
        StringBuilder out = new StringBuilder();
        for (int i = 1; i < literal.length() - 1; i++) {
            char c = literal.charAt(i);
            if (c == '\\') {
                c = literal.charAt(++i);
                if (c == 'u') {
                    // Reads the four hex digits after the u, e.g. 0041 gives 'A', then skips past
                    // them.
                    c = (char) Integer.parseInt(literal.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if (c == 'n') c = '\n';
                else if (c == 't') c = '\t';
            }
            out.append(c);
        }
        return out.toString();
    }
}
