package es.dorrabex.player;

/** Pure playback decisions. */
final class PlaybackPolicy {
    /** The last five percent of a known duration counts as finished. */
    static boolean finished(long time, long duration) {
        // For a 100000 ms duration the finish point is 95000 ms; an unknown or zero duration never
        // counts as finished.
        return duration > 0 && time >= duration - duration / 20;
    }

    /** Positions under 30 seconds or past the finish point restart from zero. */
    static long resume(long time, long duration) {
        return time >= 30_000 && !finished(time, duration) ? time : 0L;
    }

    /** Three exponential retries: two, four and eight seconds; -1 otherwise. */
    static long retryDelay(int attempt) {
        // Attempt 1 gives 2000 ms, 2 gives 4000, 3 gives 8000.
        return attempt >= 1 && attempt <= 3 ? (1L << attempt) * 1000L : -1L;
    }

    /** Permanent provider or URL failures should fail over immediately. */
    static boolean retryable(int error, int http) {
        if (http == 401 || http == 403 || http == 404) return false;
        // Error 2004 is retried only for a timeout, rate limit or 5xx status.
        return error == 2001 || error == 2002 || error == 1003 || (error == 2004
                && (http == 408 || http == 429 || http >= 500));
    }
}
