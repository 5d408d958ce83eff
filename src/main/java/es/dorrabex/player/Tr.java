package es.dorrabex.player;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Traducciones de la interfaz.
 *
 * <ul>
 *   <li>Español es el idioma de origen: los textos del código están en
 *       español y se muestran tal cual. No hay fichero de español.</li>
 *   <li>Un solo mapa a la vez ({@code "texto original" -> traducción}),
 *       cargado desde {@code /i18n/<código>.json} y recargable.</li>
 *   <li>Si falta una clave, {@link #t(String)} devuelve el texto original.</li>
 * </ul>
 *
 * <pre>
 *   DataStore: app_language = auto | es | en | fr     (por defecto: auto)
 *   "auto" -> español si el equipo está en es/ca/gl/eu, francés si está en
 *             fr, y si no, inglés.
 * </pre>
 */
final class Tr {

    /** Clave del DataStore. */
    static final String PREF = "app_language";

    private Tr() { }

    /** Orden del desplegable: automático, español, inglés, francés. */
    static final String[] CODES = { "auto", "es", "en", "fr" };
    static final String[] NAMES = { "Automático (idioma del dispositivo)", "Español", "English", "Français" };

    // Volátiles: se leen desde otros hilos tras cargar con {@link #init}.
    private static volatile String lang = "es";         // codigo efectivo
    static volatile String deviceLanguage = Locale.getDefault().getLanguage();
    private static volatile Map<String, String> map = Collections.emptyMap();

    /** Traduce {@code text}. Sin entrada o sin traducción devuelve el original. */
    static String t(String text) {
        final Map<String, String> m = map;
        // While the map is empty, as it is for Spanish, every text is returned unchanged.
        if (text == null || m.isEmpty()) return text;
        final String hit = m.get(text);
        return hit == null ? text : hit;
    }

    /** Código de idioma efectivo en uso ({@code es} | {@code en} | {@code fr}). */
    static String lang() { return lang; }

    /**
     * {@link Locale} que corresponde al idioma efectivo en uso, para formatear
     * fechas, horas y números. Mapeo: {@code es -> es_ES}, {@code en -> en_GB},
     * {@code fr -> fr_FR}.
     */
    static Locale locale() {
        // Any code other than en or fr, Spanish included, maps to es_ES.
        if ("en".equals(lang)) return Locale.UK;
        if ("fr".equals(lang)) return Locale.FRANCE;
        return new Locale("es", "ES");
    }

    /** Elección guardada (uno de {@link #CODES}); por defecto {@code auto}. */
    static String choice(DataStore cache) {
        return cache.text(PREF, "auto");
    }

    /**
     * Traduce un código persistido a código efectivo.
     * <ul>
     *   <li>Un código concreto (es/en/fr) se respeta tal cual; cualquier otro
     *       valor guardado cae al automático.</li>
     *   <li>{@code auto} sigue el idioma del equipo: si la app lo tiene
     *       traducido, ese; si no, inglés.</li>
     * </ul>
     *
     * @param choice          lo guardado en PREF
     * @param deviceLanguage  idioma del equipo (p. ej. {@code es}, {@code de})
     */
    static String resolve(String choice, String deviceLanguage) {
        // Only es, en and fr are taken as given; "auto" and any unknown stored value fall through
        // to the device language.
        if ("es".equals(choice) || "en".equals(choice) || "fr".equals(choice)) return choice;
        // A null device language becomes "" and so resolves to English.
        final String dev = deviceLanguage == null ? "" : deviceLanguage.toLowerCase(Locale.ROOT);
        // Catalán, gallego y euskera se muestran en castellano; cualquier otra
        // lengua sin traducción cae al inglés.
        if (dev.equals("es") || dev.equals("ca") || dev.equals("gl") || dev.equals("eu")) return "es";
        if (dev.equals("fr")) return "fr";
        return "en";
    }

    /** Carga (o recarga) el mapa del código efectivo. Sin recursos => español a pelo. */
    static synchronized void init(DataStore cache) {
        String code = resolve(choice(cache), deviceLanguage);
        Map<String, String> loaded = Collections.emptyMap();
        // Spanish loads no file, because the texts in the code are already Spanish.
        if (!"es".equals(code)) {
            try (InputStream in = Tr.class.getResourceAsStream("/i18n/" + code + ".json");
                 ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
                if (in == null) throw new IllegalStateException("sin traducción");
                final byte[] chunk = new byte[16_384];
                int n;
                while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
                final JSONObject obj = new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
                final Map<String, String> m = new HashMap<>(obj.length() * 2);
                final Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    final String k = keys.next();
                    final String v = obj.optString(k, "");
                    // Keys with an empty or non-string value are skipped, so t() falls back to the
                    // original text.
                    if (!v.isEmpty()) m.put(k, v);
                }
                loaded = m;
            } catch (Exception e) {
                // Falta el recurso o está corrupto: la app sigue en español.
                code = "es";
            }
        }
        // The map is set before lang, and each is a volatile swap, so threads reading t() see
        // either the old map or the new one, never a partly filled one.
        map = loaded;
        lang = code;
    }
}
