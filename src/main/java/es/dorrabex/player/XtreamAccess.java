package es.dorrabex.player;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Datos de acceso Xtream: limpieza de direcciones y lectura del mensaje del distribuidor. */
final class XtreamAccess {
    /** A get.php or player_api.php link: the server before it and the query after it. */
    private static final Pattern LINK = Pattern.compile(
            "(?i)(https?\\s*:\\s*/\\s*/[^\\s<>\"'?]+?)/(?:get|player_api)\\.php\\?([^\\s<>\"']+)");
    /** "Label: value" lines; emoji and bullets before the label and arrows as separators are allowed. */
    private static final Pattern LABEL = Pattern.compile(
            "^[^\\p{L}]*(\\p{L}[\\p{L}\\d /()._-]*?)[\\s*_~]*(?:=>|->|:|=|→|➡️?)\\s*(\\S.*)$");

    private static final Pattern SCHEME = Pattern.compile("(?i)^(https?)://");

    private XtreamAccess() {}

    /**
     * Cosmetic cleanup of a pasted address: invisible characters, spaces, surrounding quotes or
     * brackets and trailing punctuation go, and the scheme is lowercased. Path and query stay.
     */
    static String cleanUrl(String raw) {
        // A null address becomes the empty string rather than failing.
        if (raw == null) return "";
        // These characters are removed anywhere in the text, not only at the ends, so a space
        // inside the path or query goes as well.
        String url = raw.replaceAll("[\\u200B-\\u200F\\u202A-\\u202E\\u2060\\uFEFF\\u00AD\\s\\u00A0]+", "");
        // Only runs of these marks at the very start or the very end are dropped. A quote or
        // bracket inside the address stays.
        url = url.replaceAll("^[\"'`<(\\[«“‘*]+|[\"'`>)\\]»”’*.,;]+$", "");
        Matcher scheme = SCHEME.matcher(url);
        return scheme.find() ? scheme.group(1).toLowerCase(Locale.ROOT) + url.substring(scheme.end() - 3) : url;
    }

    /** La otra forma de conexión: http en lugar de https, o al revés. */
    static String alternateUrl(String url) {
        if (url == null) return "";
        // The match ignores case, and the returned scheme is always lowercase. Text with neither
        // scheme comes back unchanged.
        if (url.regionMatches(true, 0, "https://", 0, 8)) return "http://" + url.substring(8);
        if (url.regionMatches(true, 0, "http://", 0, 7)) return "https://" + url.substring(7);
        return url;
    }

    /**
     * Server, user and password ({@code ""} when missing) from a get.php link or from labelled
     * lines such as "Usuario: …"; a link wins over labels, and any address in the text is the last
     * resort for the server.
     */
    static String[] parse(String message) {
        String text = message == null ? "" : message;
        String[] found = {"", "", ""};
        Matcher link = LINK.matcher(text);
        // Only the first link in the text is read.
        if (link.find()) {
            found[0] = ServerFailover.normalize(link.group(1));
            // A pair without "=" is skipped. If a name repeats, the first value is kept, because a
            // slot is filled only while it is still empty.
            for (String pair : link.group(2).split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) continue;
                String name = pair.substring(0, eq).toLowerCase(Locale.ROOT);
                String value = pair.substring(eq + 1);
                // A stray % that starts no escape is kept as typed.
                try { value = URLDecoder.decode(value, StandardCharsets.UTF_8); } catch (IllegalArgumentException ignored) { }
                if (name.equals("username") && found[1].isEmpty()) found[1] = value;
                if (name.equals("password") && found[2].isEmpty()) found[2] = value;
            }
        }
        // Labelled lines fill only the slots the link left empty, so a link's values win over
        // labels.
        for (String line : text.split("\\r?\\n|\\r")) {
            Matcher m = LABEL.matcher(line.trim());
            if (!m.find()) continue;
            String label = SearchScreen.fold(m.group(1)).trim();
            // WhatsApp bold (*…*) and quotes around a value are not part of it.
            String value = m.group(2).trim().split("\\s+")[0].replaceAll("^[*_~`\"']+|[*_~`\"']+$", "");
            // Password is tested first, so a label such as "user password" fills the password
            // slot. A label that matches no word is ignored.
            int slot = label.matches(".*(contrasena|pass|clave|pwd).*") ? 2
                    : label.matches(".*(usuario|user|login).*") ? 1
                    : label.matches(".*(url|servidor|server|host|dns|portal|direccion).*") ? 0 : -1;
            if (slot == 0) {
                // For the server, the whole rest of the line is searched for an address, not just
                // the first word.
                List<String> urls = ServerFailover.extract(m.group(2));
                value = urls.isEmpty() ? "" : urls.get(0);
            }
            if (slot >= 0 && found[slot].isEmpty()) found[slot] = value;
        }
        // Last resort: the first address anywhere in the text, whether labelled or not.
        if (found[0].isEmpty()) {
            List<String> urls = ServerFailover.extract(text);
            if (!urls.isEmpty()) found[0] = urls.get(0);
        }
        return found;
    }
}
