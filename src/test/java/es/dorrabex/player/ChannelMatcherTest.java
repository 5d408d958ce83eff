/*
 * Checks ChannelMatcher. Channel names reduce to a bare base, and quality markers map to a number
 * from 1 (plain) to 4 (4K). Alternatives to a live stream are other live streams with the same
 * base, ordered by how close their quality is. The helper live is also used by ChannelGroupsTest
 * to build entries.
 */
package es.dorrabex.player;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ChannelMatcherTest {
    /**
     * Builds a live entry with only the name and URL set; every other field keeps the Entry
     * default.
     */
    static Catalog.Entry live(String name, String url) {
        Catalog.Entry e = new Catalog.Entry();
        e.kind = "live";
        e.name = name;
        e.url = url;
        return e;
    }

    @Test void namesReduceToTheSameChannel() {
        // The country prefix, whether in brackets or before a colon, goes, as do quality markers,
        // spaces, case and accents. So "[ES] La 1 HD" and "ES: La 1 (1080p)" both give "la1".
        assertEquals("la1", ChannelMatcher.base("[ES] La 1 HD"));
        assertEquals("la1", ChannelMatcher.base("ES: La 1 (1080p)"));
        assertEquals("canalpelicula", ChannelMatcher.base("Canal Película FHD"));
        assertEquals("", ChannelMatcher.base(null));
        assertEquals("La 1", ChannelMatcher.displayName("La 1 HD"));
        assertEquals("HD", ChannelMatcher.displayName("HD"), "a name made only of a marker stays");
        assertEquals(4, ChannelMatcher.quality("Cine 4K HD"));
        assertEquals(3, ChannelMatcher.quality("Cine Full HD"));
        assertEquals(2, ChannelMatcher.quality("Cine 720p"));
        assertEquals(1, ChannelMatcher.quality("Cine"));
    }

    @Test void alternativesAreOtherStreamsOfTheSameChannelNearestInQuality() {
        Catalog.Entry cur = live("La 1 HD", "u1");
        Catalog.Entry movie = live("La 1 SD", "m");
        movie.kind = "movie";
        List<Catalog.Entry> all = List.of(cur, live("La 1 4K", "u4"), live("La 1 SD", "u2"),
                live("La 1 FHD", "u3"), live("La 1 FHD", "u3"), live("La 2 HD", "x"), movie, live("La 1", ""));
        List<Catalog.Entry> alt = ChannelMatcher.alternatives(cur, all, Set.of(), 5);
        // Current HD is 2. FHD (3) and SD (1) are each one step away, and 4K (4) is two. FHD comes
        // before SD although listed later. The duplicate u3 appears once, and the movie, "La 2"
        // and the entry with an empty URL are all left out.
        assertEquals(List.of("u3", "u2", "u4"), alt.stream().map(e -> e.url).toList());
        // URLs in the set are excluded, here u2, and the last argument caps the result length.
        assertEquals(List.of("u3"), ChannelMatcher.alternatives(cur, all, Set.of("u2"), 1).stream().map(e -> e.url).toList());
        assertTrue(ChannelMatcher.alternatives(live("HD", "z"), all, null, 5).isEmpty(), "no name, no match");
    }
}
