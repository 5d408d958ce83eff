/*
 * Checks the pure rules behind playback without any window or libVLC: PlaybackPolicy gives resume
 * points, retry delays and which failures are retryable, and PlaybackQueue picks the entries a
 * player can step to. Each entry comes from the entry helper, with a URL built from its id so that
 * entries can be told apart.
 */
package es.dorrabex.player;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlaybackPolicyTest {
    @Test void resumeAndFinishPoints() {
        // Below 30 s the resume point drops to 0, and exactly 30_000 is kept.
        assertEquals(0, PlaybackPolicy.resume(29_999, 600_000));
        assertEquals(30_000, PlaybackPolicy.resume(30_000, 600_000));
        // 570_000 of 600_000 is exactly 95 %, so it resets to 0, while 569_999 stays.
        assertEquals(0, PlaybackPolicy.resume(570_000, 600_000), "the last 5 % counts as watched");
        assertEquals(569_999, PlaybackPolicy.resume(569_999, 600_000));
        assertEquals(45_000, PlaybackPolicy.resume(45_000, 0), "unknown length never finishes");
        // Attempts 0 and 4 give -1 (no retry), attempt 1 waits 2000 ms and attempt 3 waits 8000
        // ms.
        assertEquals(List.of(-1L, 2000L, 8000L, -1L), List.of(PlaybackPolicy.retryDelay(0), PlaybackPolicy.retryDelay(1),
                PlaybackPolicy.retryDelay(3), PlaybackPolicy.retryDelay(4)));
        // Status 404 is not retried with code 2001, 503 is retried with code 2004, and 400 is not
        // retried with code 2004.
        assertFalse(PlaybackPolicy.retryable(2001, 404));
        assertTrue(PlaybackPolicy.retryable(2004, 503));
        assertFalse(PlaybackPolicy.retryable(2004, 400));
    }

    static Catalog.Entry entry(String kind, String id, String owner, int episode) {
        Catalog.Entry e = new Catalog.Entry();
        e.kind = kind;
        e.id = id;
        e.owner = owner;
        e.episode = episode;
        e.url = "http://h/" + id;
        return e;
    }

    @Test void queueStepsWithinTheOwnersEntriesOfTheSameKind() {
        Catalog.Entry a = entry("live", "1", "p", -1), b = entry("live", "2", "p", -1), c = entry("live", "3", "p", -1);
        Catalog.Entry other = entry("live", "9", "q", -1), film = entry("movie", "5", "p", -1);
        Catalog.Entry show = entry("live", "4", "p", -1);
        show.show = true;
        // From six entries only a, b and c stay: other has owner q, film is a movie, and show has
        // show set.
        PlaybackQueue q = PlaybackQueue.build(List.of(a, other, film, show, b, c), b);
        assertEquals(3, q.size());
        assertSame(a, q.neighbor(b, -1));
        assertSame(c, q.neighbor(b, 1));
        assertNull(q.neighbor(c, 1), "no wrap at the end");
        assertEquals(-1, q.indexOf(other));
        assertTrue(q.live(film).isEmpty());
        // Movies with episode -1 give an empty queue even when they share an owner.
        assertEquals(0, PlaybackQueue.build(List.of(film, entry("movie", "6", "p", -1)), film).size(),
                "a film outside a series has no neighbours");
        Catalog.Entry e1 = entry("series", "11", "p", 1), e2 = entry("series", "12", "p", 2);
        assertSame(e2, PlaybackQueue.build(List.of(e1, e2), e1).neighbor(e1, 1));
        // of(...).live(x) returns a list holding just x when x is not in the queue.
        assertEquals(List.of(other), PlaybackQueue.of(List.of(a)).live(other), "a lone live entry queues itself");
    }
}
