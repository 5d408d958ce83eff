/*
 * Holds one recording job: the channel, the scheduled start and duration, the outcome status and
 * the output details. It converts to and from JSON for storage and checks whether its time window
 * overlaps another live job.
 */
package es.dorrabex.player;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Un trabajo de grabación: qué canal, cuándo y adónde. */
final class RecordJob {
    /**
     * Statuses are plain strings, stored as-is in the JSON.
     */
    static final String PENDING = "pending", RUNNING = "running", DONE = "done",
            PARTIAL = "partial", FAILED = "failed", CANCELLED = "cancelled";

    /**
     * Each new object gets a random id, which `from()` then overwrites.
     */
    String id = UUID.randomUUID().toString();
    Catalog.Entry channel;
    long start;
    long duration;
    String status = PENDING;
    String output = "";
    long actualStart;
    long bytes;
    String error = "";

    JSONObject json() throws JSONException {
        return new JSONObject().put("id", id).put("channel", channel.json())
                .put("start", start).put("duration", duration).put("actualStart", actualStart)
                .put("bytes", bytes).put("status", status).put("output", output)
                .put("error", error);
    }

    /**
     * "id" and "channel" are required and throw `JSONException` if absent. Other numbers default
     * to 0, text to empty, and status to `PENDING`.
     */
    static RecordJob from(JSONObject o) throws JSONException {
        RecordJob j = new RecordJob();
        j.id = o.getString("id");
        j.channel = Catalog.Entry.from(o.getJSONObject("channel"));
        j.start = o.optLong("start");
        j.duration = o.optLong("duration");
        j.actualStart = o.optLong("actualStart");
        j.bytes = o.optLong("bytes");
        j.status = o.optString("status", PENDING);
        j.output = o.optString("output");
        j.error = o.optString("error");
        return j;
    }

    long end() {
        return start + duration;
    }

    /** Solape con otro trabajo pendiente o en curso. */
    boolean conflicts(RecordJob other) {
        // The windows are half-open, so a job ending at 10 does not clash with one starting at 10.
        // Only the other job's status is checked, not this one's.
        return (PENDING.equals(other.status) || RUNNING.equals(other.status))
                && start < other.end() && other.start < end();
    }
}
