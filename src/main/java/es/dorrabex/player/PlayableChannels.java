package es.dorrabex.player;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Filters IPTV panel rows that look like channels but cannot play directly. */
final class PlayableChannels {
    private static String normalized(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").trim().replaceAll("\\s+", " ")
                .toLowerCase(Locale.ROOT);
    }

    /** Matches common markup used by providers as visual separators. */
    private static final Pattern SEPARATOR = Pattern.compile(
            "^\\s*(?:#{2,}.*|#.*#\\s*|([=*~_\\-\u2605\u2606\u2022\u25cf\u25c6\u25a0\u25ac\u2550\u2500|+>])\\1{2,}.*)$");

    static boolean separator(String name) { return name != null && SEPARATOR.matcher(name).matches(); }

    /** True only for selectable URL-backed live channels. */
    static boolean valid(Catalog.Entry entry) {
        // Rows with show set and non-live kinds are never playable here.
        if (entry == null || !"live".equals(entry.kind) || entry.show) return false;
        if (entry.url == null || entry.url.trim().isEmpty()) return false;
        if (separator(entry.name)) return false;
        String group = normalized(entry.group), name = normalized(entry.name);
        // A row whose name equals its group after removing accents, case and extra spaces is a
        // group header, not a channel; for example "Deportes " in group "deportes".
        return !name.isEmpty() && (group.isEmpty() || !name.equals(group));
    }

    /** Removes separator-only rows without altering remaining playable channels or their order. */
    static List<Catalog.Entry> withoutSeparators(List<Catalog.Entry> input) {
        List<Catalog.Entry> out = new ArrayList<>();
        // Null entries are dropped, but entries with a null name are kept.
        if (input != null) for (Catalog.Entry entry : input)
            if (entry != null && !separator(entry.name)) out.add(entry);
        return out;
    }

    /** Keeps only the rows that pass {@link #valid}. */
    static List<Catalog.Entry> filter(List<Catalog.Entry> input) {
        List<Catalog.Entry> out = new ArrayList<>();
        if (input != null) for (Catalog.Entry entry : input) if (valid(entry)) out.add(entry);
        return out;
    }
}
