/*
 * Checks that ChannelGroups folds streams whose names reduce to the same channel into one card.
 * The list of cards keeps the order channels were first seen, and names made only of a quality
 * marker each stay on a card of their own. The second argument is the preferred quality, and it
 * decides which version fronts the card.
 */
package es.dorrabex.player;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class ChannelGroupsTest {
    @Test void versionsOfOneChannelShareACard() {
        Catalog.Entry hd = ChannelMatcherTest.live("La 1 HD", "a"), sd = ChannelMatcherTest.live("La 1 SD", "b"),
                two = ChannelMatcherTest.live("La 2", "c"), x = ChannelMatcherTest.live("HD", "d"),
                y = ChannelMatcherTest.live("SD", "e");
        List<Catalog.Entry> cards = ChannelGroups.group(List.of(sd, two, x, hd, y), 2);
        // sd is seen first, but with preference 2 the HD version fronts the "La 1" card.
        assertEquals(List.of(hd, two, x, y), cards, "one card per channel, unnamed ones apart, in first-seen order");
        assertEquals(List.of(hd, sd), hd.variants, "best quality first");
        assertEquals("HD · SD", ChannelGroups.badge(hd));
        assertEquals("", ChannelGroups.badge(two));

        assertSame(sd, ChannelGroups.group(List.of(hd, sd), 1).get(0), "the preferred quality opens");
        assertNull(ChannelGroups.group(List.of(sd), 2).get(0).variants, "a lone version drops old variants");
        Catalog.Entry fhd = ChannelMatcherTest.live("La 1 FHD", "f");
        // From ChannelMatcher's scale (SD and plain 1, 720p and HD 2, FHD 3, 4K 4), preference 3
        // picks FHD exactly. Against HD and 4K, both one step away, the higher one wins.
        assertSame(fhd, ChannelGroups.pick(List.of(hd, fhd), 3));
        Catalog.Entry uhd = ChannelMatcherTest.live("La 1 4K", "g");
        assertSame(uhd, ChannelGroups.pick(List.of(hd, uhd), 3), "on a tie, going below the preferred quality costs more");
    }
}
