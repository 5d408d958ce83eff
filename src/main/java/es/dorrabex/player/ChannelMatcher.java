package es.dorrabex.player;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Auto-discovery of multiple sources for the same IPTV channel. */
final class ChannelMatcher {
    private ChannelMatcher() {}

    private static final String QUALITY = "\\b(uhd|4k|fhd|full ?hd|hd|sd|hevc|h265|h264|"
            + "1080p?|720p?|480p?|50fps|60fps|hq|lq|backup|bk|alt|op[0-9]|opcion ?[0-9]|option ?[0-9])\\b";

    private static final String PREFIX =
            "^(\\s*[\\[(|]?\\s*[a-z]{2,3}\\s*[\\])|:]+\\s*)+";

    /** Normalizes a name to compare equivalent channels. Empty if it has no name. */
    static String base(String name) {
        if (name == null) return "";
        // Strips accents via NFD, so "Canal Película" and "canal pelicula" compare equal.
        String s = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        // Drops leading short tags such as "[ES]" or "UK:", repeated if stacked.
        s = s.replaceAll(PREFIX, " ");
        s = s.replaceAll("[\\[\\](){}|*#_]", " ");
        s = s.replaceAll(QUALITY, " ");
        s = s.replaceAll("[^a-z0-9+ ]", " ").replaceAll("\\s+", " ").trim();
        // Spaces removed too, so "Uno HD" and "UNO" both give "uno".
        return s.replace(" ", "");
    }

    /** Pretty name for display. */
    static String displayName(String name) {
        if (name == null) return "";
        // Only drops quality markers; keeps prefixes.
        String s = name.replaceAll("(?i)[\\[(]?\\b(uhd|4k|fhd|full ?hd|hd|sd|hevc|h265|1080p?|720p?)\\b[\\])]?", "");
        s = s.replaceAll("\\s{2,}", " ").trim();
        return s.isEmpty() ? name : s;
    }

    /** Quality level: 4 = 4K, 3 = FHD, 2 = HD, 1 = SD. */
    static int quality(String name) {
        String low = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // Checked from highest level down, so "4K HD" rates 4.
        if (low.matches(".*\\b(uhd|4k)\\b.*")) return 4;
        if (low.matches(".*\\b(fhd|full ?hd|1080p?)\\b.*")) return 3;
        if (low.matches(".*\\b(hd|720p?)\\b.*")) return 2;
        return 1;
    }

    /** Up to max alternatives to offer, sorted by proximity in quality to the current one. */
    static List<Catalog.Entry> alternatives(Catalog.Entry current, List<Catalog.Entry> catalog,
                                            Set<String> exclude, int max) {
        List<Catalog.Entry> out = new ArrayList<Catalog.Entry>();
        if (current == null || catalog == null) return out;
        String base = base(current.name);
        // Names that reduce to under two characters are never matched, as in ChannelGroups.
        if (base.length() < 2) return out;
        int cur = quality(current.name);
        Set<String> seen = new HashSet<String>();
        // Skips the current stream and duplicate URLs.
        seen.add(current.url);
        if (exclude != null) seen.addAll(exclude);
        for (Catalog.Entry e : catalog) {
            if (e == null || !"live".equals(e.kind) || e.url == null || e.url.isEmpty()) continue;
            if (seen.contains(e.url)) continue;
            if (!base(e.name).equals(base)) continue;
            seen.add(e.url);
            out.add(e);
        }
        // Proximity sort: quality close to the current one, and if there's a tie, higher quality.
        out.sort((a, b) -> {
            int da = Math.abs(quality(a.name) - cur), db = Math.abs(quality(b.name) - cur);
            if (da != db) return Integer.compare(da, db);
            return Integer.compare(quality(b.name), quality(a.name));
        });
        if (out.size() > max) out = new ArrayList<Catalog.Entry>(out.subList(0, max));
        return out;
    }
}
