/*
 * Flags a sequence number at least two above the expected one.
 */
package es.dorrabex.player;

final class HlsSequencePolicy {
    private HlsSequencePolicy() {
    }

    static boolean missing(long sequence, long expected) {
        // With expected 5, sequence 6 gives false and 7 gives true.
        return sequence > expected && sequence - expected > 1;
    }
}
