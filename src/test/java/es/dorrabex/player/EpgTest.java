/*
 * Checks Epg's parsing of listings whose timestamps are seconds held as strings, measured against
 * a fixed now given in milliseconds. Parsing keeps only programmes that are running or still to
 * come and have a usable title and times, sorted by start. It also accepts a bare array and
 * decodes Base64 titles. A Program's minutes round up, and its progress is clamped to 0 through
 * 100.
 */
package es.dorrabex.player;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class EpgTest {
    static final long NOW = 1_700_000_000_000L;

    static JSONObject item(String title, long startS, long stopS) {
        return new JSONObject().put("title", title).put("description", "")
                .put("start_timestamp", String.valueOf(startS)).put("stop_timestamp", String.valueOf(stopS))
                .put("start", "2023-11-14 22:00:00");
    }

    @Test void keepsCurrentAndComingProgrammesInOrder() {
        long s = NOW / 1000;
        JSONArray a = new JSONArray()
                .put(item("Luego", s + 600, s + 1200).put("has_archive", 1))
                .put(item("Ahora", s - 600, s + 600).put("has_archive", "1"))
                .put(item("Ya pasó", s - 1200, s - 600))
                .put(item("Sin hora", 0, s + 600))
                .put(item("Al revés", s + 600, s + 300))
                .put(item("", s, s + 60))
                .put(new JSONObject().put("title", "x").put("start_timestamp", "abc").put("stop_timestamp", s + 60));
        // Only "Ahora" and "Luego" survive. The rest are dropped: one has ended, one has start 0,
        // one stops before it starts, one has an empty title, and one has the start "abc". "Ahora"
        // comes first although listed second, so the list is ordered by start.
        List<Epg.Program> list = Epg.parse(new JSONObject().put("epg_listings", a), NOW);
        assertEquals(2, list.size());
        assertEquals("Ahora", list.get(0).title);
        assertEquals("Luego", list.get(1).title);
        // has_archive counts whether it is the number 1 or the string "1".
        assertTrue(list.get(0).archived && list.get(1).archived);
        assertEquals("2023-11-14 22:00:00", list.get(0).startRaw);
        // "Ahora" runs from now minus 600 s to now plus 600 s, so at now it is half done (50). Its
        // 1200 s span gives 20 minutes.
        assertEquals(50, list.get(0).progress(NOW));
        assertEquals(20, list.get(0).minutes());
        assertEquals(2, Epg.parse(a, NOW).size(), "a bare array is read too");
        assertTrue(Epg.parse(new JSONObject(), NOW).isEmpty());
        assertTrue(Epg.parse("text", NOW).isEmpty());
    }

    @Test void base64TitlesAreShownDecoded() {
        long s = NOW / 1000;
        String b64 = Base64.getEncoder().encodeToString("Telediario 2".getBytes(StandardCharsets.UTF_8));
        List<Epg.Program> list = Epg.parse(new JSONArray().put(item(b64, s, s + 60))
                .put(item("Cine de barrio", s + 60, s + 120)), NOW);
        assertEquals("Telediario 2", list.get(0).title);
        assertEquals("Cine de barrio", list.get(1).title, "plain text is left alone");
    }

    @Test void spansRoundUpAndClamp() {
        Epg.Program p = new Epg.Program("t", "", 0, 61_000);
        // Times here are milliseconds: 61,000 ms is just over a minute and rounds up to 2. A zero
        // span still reports 1 minute.
        assertEquals(2, p.minutes());
        assertEquals(1, new Epg.Program("t", "", 0, 0).minutes());
        // A zero-length programme reports 0 progress instead of dividing by zero; times past the
        // end or before the start clamp to 100 and 0.
        assertEquals(0, new Epg.Program("t", "", 5, 5).progress(10));
        assertEquals(100, p.progress(1_000_000));
        assertEquals(0, p.progress(-5));
    }
}
