/*
 * Turns a guide response into a list of Program records sorted by start time. The response can be
 * an object holding an "epg_listings" array or a bare array. Entries that have already ended, lack
 * valid timestamps or have an empty title are dropped. Timestamps are read as seconds and stored
 * as epoch milliseconds, and each Program derives its length in minutes, its percentage progress
 * and a localized hours range from those two values.
 */
package es.dorrabex.player;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Guía de programación: convierte la respuesta del servidor a una lista
 * ordenada por hora de inicio.
 */
final class Epg {

    static final class Program {
        final String title;
        final String description;
        final long start;          // epoch ms
        final long end;            // epoch ms
        String startRaw = "";      // {@code start} tal cual viene del servidor
        boolean archived;          // el proveedor lo ofrece en catch-up

        Program(String title, String description, long start, long end) {
            this.title = title;
            this.description = description;
            this.start = start;
            this.end = end;
        }

        /**
         * Rounds the length up to whole minutes, never below 1: a 90 001 ms span gives (90 001 +
         * 59 999) / 60 000 = 2.
         */
        int minutes() { return (int) Math.max(1, (end - start + 59_999) / 60_000); }

        /** Progreso 0-100 a un instante dado. */
        int progress(long now) {
            // Guards against dividing by zero or by a negative span.
            if (end <= start) return 0;
            // Clamped to 0–100, so a time before the start gives 0 and a time after the end gives
            // 100; 15 minutes into a 60-minute show gives 25.
            return (int) Math.max(0, Math.min(100, (now - start) * 100 / (end - start)));
        }

        String hours() {
            DateFormat f = DateFormat.getTimeInstance(DateFormat.SHORT);
            return f.format(new Date(start)) + "\u2013" + f.format(new Date(end));
        }
    }

    private Epg() {}

    static List<Program> parse(Object listings, long now) {
        List<Program> out = new ArrayList<>();
        // Any input other than a JSONObject or a JSONArray yields an empty list.
        JSONArray array = listings instanceof JSONObject
                ? ((JSONObject) listings).optJSONArray("epg_listings")
                : (listings instanceof JSONArray ? (JSONArray) listings : null);
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            // Missing or unparseable timestamps become 0 and are then rejected by the start > 0
            // check below.
            long start = seconds(item, "start_timestamp") * 1000L;
            long end = seconds(item, "stop_timestamp") * 1000L;
            // Keeps programs still on air at now and drops those already finished.
            if (start <= 0 || end <= start || end <= now) continue;
            String title = Catalog.Client.readable(item.optString("title", ""));
            if (title.isEmpty()) continue;
            Program p = new Program(title,
                    Catalog.Client.readable(item.optString("description", "")), start, end);
            p.startRaw = item.optString("start", "");
            // has_archive may arrive as the string "1" or the number 1, and either marks catch-up.
            p.archived = "1".equals(item.optString("has_archive"))
                    || item.optInt("has_archive", 0) == 1;
            out.add(p);
        }
        out.sort((a, b) -> Long.compare(a.start, b.start));
        return out;
    }

    private static long seconds(JSONObject o, String key) {
        // Values that are not whole numbers, such as "12.5" or "abc", fall back to 0 through the
        // catch.
        try { return Long.parseLong(o.optString(key, "0").trim()); }
        catch (Exception e) { return 0; }
    }
}
