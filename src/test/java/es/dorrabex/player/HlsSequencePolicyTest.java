/*
 * Checks HlsSequencePolicy.missing with 5 as the expected value: 5 and 6 are not missing, but 7
 * is.
 */
package es.dorrabex.player;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HlsSequencePolicyTest {
    @Test void onlyASkippedSegmentCountsAsMissing() {
        assertFalse(HlsSequencePolicy.missing(6, 5), "the next segment");
        assertFalse(HlsSequencePolicy.missing(5, 5), "the expected one");
        assertTrue(HlsSequencePolicy.missing(7, 5), "one skipped");
    }
}
