package es.dorrabex.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Groups equivalent versions under a single main card. */
final class ChannelGroups {
    private ChannelGroups() {}

    /** Groups an ordered list and returns one entry per base name. */
    static List<Catalog.Entry> group(List<Catalog.Entry> src, int preferQuality) {
        LinkedHashMap<String, List<Catalog.Entry>> buckets = new LinkedHashMap<String, List<Catalog.Entry>>();
        List<Catalog.Entry> unnamed = new ArrayList<Catalog.Entry>();
        for (Catalog.Entry e : src) {
            String key = ChannelMatcher.base(e.name);
            if (key.length() < 2) {
                // An unnamed channel (e.g. "HD+") does NOT group with others:
                // each one becomes its own card in order.
                unnamed.add(e);
                // Placeholder keeps the unnamed entry's position in insertion order; "\0" plus a
                // counter cannot collide with a normalized base name.
                buckets.put("\0" + unnamed.size(), null);
                continue;
            }
            buckets.computeIfAbsent(key, k -> new ArrayList<Catalog.Entry>()).add(e);
        }
        List<Catalog.Entry> out = new ArrayList<Catalog.Entry>();
        int u = 0;
        for (Map.Entry<String, List<Catalog.Entry>> bucket : buckets.entrySet()) {
            if (bucket.getValue() == null) {
                // Placeholders are met in the same order they were added, so u lines up with
                // unnamed.
                out.add(unnamed.get(u++));
                continue;
            }
            List<Catalog.Entry> list = bucket.getValue();
            if (list.size() == 1) {
                // Clears variants left by an earlier grouping.
                list.get(0).variants = null;
                out.add(list.get(0));
                continue;
            }
            Catalog.Entry main = pick(list, preferQuality);
            List<Catalog.Entry> variants = new ArrayList<Catalog.Entry>(list);
            // Variants are listed best quality first; the main entry stays in the list.
            variants.sort((x, y) -> Integer.compare(ChannelMatcher.quality(y.name), ChannelMatcher.quality(x.name)));
            main.variants = variants;
            out.add(main);
        }
        return out;
    }

    /** Stream to open: the one closest to the preferred quality. */
    static Catalog.Entry pick(List<Catalog.Entry> list, int preferQuality) {
        Catalog.Entry best = list.get(0);
        int bestCost = Integer.MAX_VALUE;
        for (Catalog.Entry e : list) {
            int q = ChannelMatcher.quality(e.name);
            // On a tie, going below the preferred one costs more (avoids SD when there's HD).
            int cost = Math.abs(q - preferQuality) * 10 + (q < preferQuality ? 1 : 0);
            if (cost < bestCost) {
                bestCost = cost;
                best = e;
            }
        }
        return best;
    }

    /** Text for the card "FHD · HD · SD". Empty if there's a single version. */
    static String badge(Catalog.Entry e) {
        if (e.variants == null || e.variants.size() < 2) return "";
        StringBuilder b = new StringBuilder();
        // Set drops duplicate levels, for example FHD, FHD, SD gives "FHD · SD".
        Set<Integer> qs = new TreeSet<Integer>(Collections.reverseOrder());
        for (Catalog.Entry v : e.variants) qs.add(ChannelMatcher.quality(v.name));
        for (int q : qs) {
            if (b.length() > 0) b.append(" · ");
            b.append(q == 4 ? "4K" : q == 3 ? "FHD" : q == 2 ? "HD" : "SD");
        }
        return b.toString();
    }
}
