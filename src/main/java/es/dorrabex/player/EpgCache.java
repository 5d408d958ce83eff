/*
 * Keeps parsed guide lists per key in one access-ordered map shared by the whole process, which
 * evicts the least recently used key once the map holds more than 4000 keys. Entries older than
 * twenty minutes count as missing. get and put are synchronized on the class. get hands out a
 * fresh copy with finished programs removed, and now searches that copy for the program currently
 * airing.
 */
package es.dorrabex.player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Caché compartida de guías con caducidad y tamaño limitado. */
final class EpgCache {

    private static final long MAX_AGE = 20 * 60_000L;

    /**
     * Access order lets reads refresh recency, so eviction drops the key read least recently; each
     * value is {program list, time stored in ms}.
     */
    private static final LinkedHashMap<String, Object[]> cache =
            new LinkedHashMap<String, Object[]>(64, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Object[]> e) {
                    return size() > 4000;
                }
            };

    private EpgCache() {}

    static synchronized List<Epg.Program> get(String key) {
        Object[] entry = cache.get(key);
        // Expired entries are only reported as null here and stay in the map until they are
        // overwritten or evicted.
        if (entry == null || System.currentTimeMillis() - (long) entry[1] > MAX_AGE) return null;
        List<Epg.Program> list = new ArrayList<>((List<Epg.Program>) entry[0]);
        long now = System.currentTimeMillis();
        list.removeIf(p -> p.end <= now);
        return list;
    }

    static synchronized void put(String key, List<Epg.Program> programs) {
        // Stores a copy, so later changes to the caller's list do not reach the cache.
        cache.put(key, new Object[]{ new ArrayList<>(programs), System.currentTimeMillis() });
    }

    static Epg.Program now(String key) {
        List<Epg.Program> all = get(key);
        if (all == null) return null;
        long time = System.currentTimeMillis();
        // Returns the first program in list order whose [start, end) interval contains the current
        // time.
        for (Epg.Program p : all) {
            if (time >= p.start && time < p.end) return p;
        }
        return null;
    }
}
