/*
 * Keeps the player's local state in memory and on disk: settings in one JSON object, favorites and
 * watch history in insertion-ordered maps, and profiles, playlists, sessions and recent channels
 * read through the Vault when asked for. Mutating methods change memory under the instance lock,
 * then serialize a snapshot and pass a write job to submit, so the single writer thread stores
 * snapshots in the order they were queued. When settings, profiles, a secret or a map file fails
 * to read, the file is renamed aside and a one-shot message is left for takeLoadWarning. The
 * constructor loads settings and both maps, and flush should run before exit so queued writes get
 * time to finish.
 */
package es.dorrabex.player;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All local app data (perfiles, playlists, favoritos, historial, preferencias, canales recientes).
 *
 * Disk writes run on the single-threaded {@link #writer}, so file order follows data order and the
 * last enqueued snapshot is the latest state.
 *
 * History keeps at most 200 records; recent channels at most 24 per profile and 96 in total.
 *
 * settings.json is stored as plain JSON; everything else goes through {@link Vault}.
 */
final class DataStore {

    // --- Preference keys ---
    static final String PIP = "pip_auto", ZAP = "zap_instant", GROUP_CHANNELS = "group_channels",
            CLASSIC_HOME = "classic_home", INSTANT_START = "instant_start", LIVE_PAUSE = "live_pause",
            ALT_CHANNEL = "alt_channel", LIVE_PREVIEW = "live_preview", PIN_CONTROLS = "pin_controls",
            NETWORK_CACHE = "network_caching_ms", QUALITY = "preferred_quality",
            ACTIVE_PROFILE = "active_profile";

    // --- Desktop player tuning keys ---
    static final String VOLUME = "volume", RESIZE = "resize_mode", DEINTERLACE = "deinterlace",
            AUTO_RECONNECT = "auto_reconnect", BRIGHTNESS = "brightness", UI_SCALE = "ui_scale",
            RECORD_DIR = "record_dir", USER_AGENT = "user_agent", HW_DECODING = "hw_decoding";

    /** The single live store, set in the constructor. */
    static volatile DataStore shared;

    /**
     * In-memory preferences; every read and write goes through a synchronized method, and
     * saveSettings serializes the whole object.
     */
    private final JSONObject settings;
    /**
     * Keyed by Entry.key(owner); iteration order is oldest saved to newest, which favorites()
     * reverses.
     */
    private final LinkedHashMap<String, JSONObject> favorites = new LinkedHashMap<>();
    /**
     * Iteration order is recency order because recordProgress removes and re-inserts a key, so the
     * first key is always the oldest record and the one evicted past 200.
     */
    private final LinkedHashMap<String, JSONObject> history = new LinkedHashMap<>();
    private final File dir;
    final Vault vault;
    /**
     * Daemon thread named "rv-store": it does not keep the JVM alive, so pending writes only get
     * time to land through flush.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "rv-store"); t.setDaemon(true); return t;
    });
    /**
     * Holds only the latest failure message; each new failure replaces the previous one.
     */
    private String loadWarning;

    DataStore(File dir) {
        this.dir = dir;
        dir.mkdirs();
        this.vault = new Vault(dir);
        // Published as the shared store before any file is read.
        shared = this;
        JSONObject s = new JSONObject();
        try {
            File f = new File(dir, "settings.json");
            if (f.isFile()) {
                // The whole file is decoded as UTF-8; a missing file keeps the empty object.
                s = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            // Any read or parse failure falls back to empty settings so every preference reads its
            // default; unlike the .bin files, settings.json is not renamed aside.
            s = new JSONObject();
        }
        settings = s;
        // A stored user agent replaces AppInfo.USER_AGENT only when it is non-blank after trimming
        // and has no newline; otherwise the existing value stays.
        String saved = settings.optString(USER_AGENT, "").trim();
        if (!saved.isEmpty() && !saved.contains("\n")) AppInfo.USER_AGENT = saved;
        // Each map loads independently, so a bad favorites file does not stop history from
        // loading.
        loadMap("favorites.bin", favorites);
        loadMap("history.bin", history);
    }

    /** Default data directory: %APPDATA%\RamiroVisionPC\ on Windows, else ~/.dorrabex-pc. */
    static File defaultDir() {
        String appData = System.getenv("APPDATA");
        // Falls back to the home directory whenever APPDATA is unset or empty, even on Windows.
        if (Vault.windows() && appData != null && !appData.isEmpty()) return new File(appData, "DorraBexPC");
        return new File(System.getProperty("user.home"), ".dorrabex-pc");
    }

    File dir() { return dir; }

    /** Cache directory, created on demand. */
    File cacheDir() { File d = new File(dir, "cache"); d.mkdirs(); return d; }

    /** One-shot warning if a persisted file could not be read (unreadable files are set aside). */
    String takeLoadWarning() { String w = loadWarning; loadWarning = null; return w; }

    // ---------- preferences ----------

    synchronized boolean flag(String key, boolean def) { return settings.optBoolean(key, def); }

    boolean pref(String key) {
        // Every key defaults to true except CLASSIC_HOME and PIN_CONTROLS: with nothing stored,
        // pref(ZAP) is true and pref(PIN_CONTROLS) is false.
        boolean def = !(CLASSIC_HOME.equals(key) || PIN_CONTROLS.equals(key));
        return flag(key, def);
    }

    /**
     * optInt and its siblings return def when the key is absent or cannot be read as that type.
     */
    synchronized int number(String key, int def) { return settings.optInt(key, def); }
    synchronized long longValue(String key, long def) { return settings.optLong(key, def); }
    synchronized String text(String key, String def) { return settings.optString(key, def); }

    /** null removes the key. */
    synchronized void put(String key, Object value) {
        try {
            // A rejected value is swallowed, yet the settings are still saved below.
            if (value == null) settings.remove(key); else settings.put(key, value);
        } catch (Exception ignored) {}
        // Called with the lock held; the nested synchronized in saveSettings is reentrant.
        saveSettings();
    }

    /** Snapshot copy of the settings. */
    synchronized JSONObject settingsCopy() { return new JSONObject(settings.toString()); }

    private void saveSettings() {
        final String json;
        // The snapshot is taken under the lock so the queued job writes one consistent state,
        // indented two spaces.
        synchronized (this) { json = settings.toString(2); }
        submit(() -> {
            // Written through a temporary file and moved over the target, so a crash mid-write
            // leaves the previous file in place.
            try { atomic(new File(dir, "settings.json"), json.getBytes(StandardCharsets.UTF_8)); }
            catch (Exception ignored) {}
        });
    }

    /**
     * Clamps the stored value to 1..4 with default 3: a stored 0 gives 1, a stored 9 gives 4.
     */
    int quality() { return Math.max(1, Math.min(4, number(QUALITY, 3))); }

    // ---------- secrets ----------

    synchronized String secret(String name) {
        try {
            return vault.readText(new File(dir, name + ".bin"));
        } catch (Exception e) {
            // Renaming the unreadable file lets the next save start fresh while the old bytes stay
            // on disk.
            setAside(name + ".bin");
            loadWarning = "No se pudieron leer algunos datos guardados (" + name
                    + "). Se ha guardado una copia aparte en la carpeta de datos.";
            return null;
        }
    }

    /** Writes synchronously and rethrows; null deletes the file. */
    synchronized void saveSecret(String name, String content) throws Exception {
        File f = new File(dir, name + ".bin");
        if (content == null) { //noinspection ResultOfMethodCallIgnored
            // A missing file is fine here; the delete result is ignored.
            f.delete(); return;
        }
        // Runs on the caller's thread and rethrows, unlike the map and settings saves, which go
        // through the writer.
        vault.writeText(f, content);
    }

    // ---------- profiles ----------

    synchronized JSONArray profiles() {
        try {
            // Profiles are not cached: each call, including every profile(id) lookup, reads and
            // parses the whole list again.
            String s = vault.readText(new File(dir, "profiles.bin"));
            return s == null ? new JSONArray() : new JSONArray(s);
        } catch (Exception e) {
            setAside("profiles.bin");
            loadWarning = "No se pudieron leer los perfiles guardados (" + e.getMessage()
                    + "). Se ha guardado una copia aparte en la carpeta de datos.";
            // Callers get an empty list and keep running; the original data survives in the
            // renamed copy.
            return new JSONArray();
        }
    }

    synchronized void saveProfiles(JSONArray a) throws Exception {
        // Written synchronously on the caller's thread, not through the writer.
        vault.writeText(new File(dir, "profiles.bin"), a.toString());
    }

    synchronized JSONObject profile(String id) {
        JSONArray a = profiles();
        for (int i = 0; i < a.length(); i++) {
            JSONObject p = a.optJSONObject(i);
            if (p != null && p.optString("id").equals(id)) return p;
        }
        return null;
    }

    // ---------- playlists ----------

    String playlist(String profileId) {
        // safe() turns every character outside letters, digits, underscore and hyphen into an
        // underscore, so "a b/c" maps to playlist_a_b_c.bin; a read failure here returns null
        // without renaming or a warning.
        try { return vault.readText(new File(dir, "playlist_" + safe(profileId) + ".bin")); }
        catch (Exception e) { return null; }
    }

    void savePlaylist(String profileId, String content) throws Exception {
        vault.writeText(new File(dir, "playlist_" + safe(profileId) + ".bin"), content);
    }

    /**
     * Removes the playlist file, this profile's history and its session; favorites and recent
     * channels are not touched here.
     */
    void deleteProfileData(String profileId) {
        new File(dir, "playlist_" + safe(profileId) + ".bin").delete();
        clearHistory(profileId);
        // A null object removes the profile's entry from the shared sessions secret.
        saveSession(profileId, null);
    }

    // ---------- sessions ----------

    synchronized JSONObject session(String profileId) {
        try {
            String s = secret("sessions");
            // All profiles share one sessions secret holding a JSON object keyed by profile id.
            return s == null ? null : new JSONObject(s).optJSONObject(profileId);
        } catch (Exception e) { return null; }
    }

    synchronized void saveSession(String profileId, JSONObject obj) {
        try {
            JSONObject all;
            // Read-modify-write of the whole sessions object under the lock; any failure is
            // swallowed and leaves the stored sessions as they were.
            String s = secret("sessions");
            all = s == null ? new JSONObject() : new JSONObject(s);
            if (obj == null) all.remove(profileId); else all.put(profileId, obj);
            saveSecret("sessions", all.toString());
        } catch (Exception ignored) {}
    }

    private void setAside(String fileName) {
        File f = new File(dir, fileName);
        // The aside copy gets ".ilegible-" plus the current epoch milliseconds; the rename result
        // is ignored.
        if (f.isFile()) f.renameTo(new File(dir, fileName + ".ilegible-" + System.currentTimeMillis()));
    }

    private static String safe(String id) { return id.replaceAll("[^A-Za-z0-9_-]", "_"); }

    // ---------- favorites (unlimited, order preserved) ----------

    synchronized boolean isFavorite(Catalog.Entry e, String owner) { return favorites.containsKey(e.key(owner)); }

    synchronized boolean toggleFavorite(Catalog.Entry e, String owner) {
        String key = e.key(owner);
        boolean added;
        // remove returns the prior value, so a present key is removed and reported as not added.
        if (favorites.remove(key) != null) {
            added = false;
        } else {
            try {
                JSONObject o = e.json();
                // The owner is stamped only when the entry carries none, and "saved" records the
                // time it was added.
                if (o.optString("owner").isEmpty()) o.put("owner", owner);
                o.put("saved", System.currentTimeMillis());
                favorites.put(key, o);
            } catch (Exception ignored) {}
            added = true;
        }
        // Saved in both branches, since both change the map.
        saveMap("favorites.bin", favorites);
        return added;
    }

    /** Bulk removal. */
    synchronized void removeFavorites(Collection<Catalog.Entry> entries, String owner) {
        boolean changed = false;
        // The |= keeps the loop removing every entry; the file is rewritten only if at least one
        // was present.
        for (Catalog.Entry e : entries) changed |= (favorites.remove(e.key(owner)) != null);
        if (changed) saveMap("favorites.bin", favorites);
    }

    synchronized List<Catalog.Entry> favorites(String owner, String kind) {
        List<Catalog.Entry> out = new ArrayList<>();
        for (JSONObject o : favorites.values()) {
            // Filters on the stored "owner" field rather than the map key.
            if (!owner.equals(o.optString("owner"))) continue;
            try {
                Catalog.Entry e = Catalog.Entry.from(o);
                if (kind != null && !kind.equals(e.kind)) continue;
                // Live entries that PlayableChannels rejects are hidden here but stay stored;
                // entries that fail to parse are skipped the same way.
                if ("live".equals(e.kind) && !PlayableChannels.valid(e)) continue;
                out.add(e);
            } catch (Exception ignored) {}
        }
        Collections.reverse(out); // most recently saved first (map order is oldest..newest)
        return out;
    }

    synchronized JSONObject favoritesJson() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, JSONObject> en : favorites.entrySet()) json.put(en.getKey(), en.getValue());
        return json;
    }

    /**
     * Imported keys overwrite existing values in place, keeping their position, while new keys are
     * appended as newest; the returned count includes overwrites, and non-object values are
     * skipped.
     */
    synchronized int mergeFavorites(JSONObject obj) {
        int n = 0;
        for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject o = obj.optJSONObject(key);
            if (o == null) continue;
            favorites.put(key, o);
            n++;
        }
        saveMap("favorites.bin", favorites);
        return n;
    }

    // ---------- watch history (per title; series grouped by seriesId) ----------

    synchronized void recordProgress(Catalog.Entry e, String owner, long pos, long dur) {
        // Only on-demand titles are tracked: null entries, live channels and entries flagged show
        // are ignored.
        if (e == null || "live".equals(e.kind) || e.show) return;
        try {
            String key = e.key(owner);
            JSONObject o = new JSONObject()
                    .put("key", key).put("entry", e.json()).put("owner", owner)
                    .put("position", Math.max(0, pos)).put("duration", Math.max(0, dur))
                    .put("updated", System.currentTimeMillis());
            // LinkedHashMap.put on an existing key keeps its old position, so removing first moves
            // the record to the newest end.
            history.remove(key);
            history.put(key, o);
            // The cap counts records of all owners together: the 201st record evicts the oldest
            // one, whichever profile it belongs to.
            while (history.size() > 200) {
                Iterator<String> it = history.keySet().iterator();
                it.next();
                it.remove();
            }
            saveMap("history.bin", history);
        } catch (Exception ignored) {}
    }

    synchronized long resumePosition(Catalog.Entry e, String owner) {
        JSONObject o = history.get(e.key(owner));
        if (o == null) return 0;
        // PlaybackPolicy turns the raw position and duration into a resume point.
        return PlaybackPolicy.resume(o.optLong("position"), o.optLong("duration"));
    }

    synchronized boolean watched(Catalog.Entry e, String owner) {
        JSONObject o = history.get(e.key(owner));
        return o != null && PlaybackPolicy.finished(o.optLong("position"), o.optLong("duration"));
    }

    /** 0..100, or -1 without history or without a known duration. */
    synchronized int percent(Catalog.Entry e, String owner) {
        JSONObject o = history.get(e.key(owner));
        if (o == null) return -1;
        long dur = o.optLong("duration"), pos = o.optLong("position");
        // A duration of zero or less returns -1, which also avoids dividing by zero.
        if (dur <= 0) return -1;
        // Position 45 of duration 90 gives 50; a position past the duration clamps to 100.
        return (int) Math.max(0, Math.min(100, pos * 100 / dur));
    }

    /** 0..1, or -1 without progress. */
    synchronized float progress(Catalog.Entry e, String owner) {
        int p = percent(e, owner);
        // A percent of 50 becomes 0.5f.
        return p < 0 ? -1f : p / 100f;
    }

    /** "Continuar viendo": resumable history, most recent first, one per series. */
    synchronized List<Catalog.Entry> continueWatching(String owner, int max) {
        List<JSONObject> ordered = new ArrayList<>(history.values());
        // Reversed so the newest record is visited first.
        Collections.reverse(ordered);
        List<Catalog.Entry> out = new ArrayList<>();
        Set<String> seenSeries = new HashSet<>();
        for (JSONObject o : ordered) {
            if (!owner.equals(o.optString("owner"))) continue;
            try {
                Catalog.Entry e = Catalog.Entry.from(o.getJSONObject("entry"));
                // A series id is claimed by its newest record even when that record is skipped by
                // the resume check below, so older episodes of the same series never appear.
                if ("series".equals(e.kind) && !e.seriesId.isEmpty() && !seenSeries.add(e.seriesId)) continue;
                if (PlaybackPolicy.resume(o.optLong("position"), o.optLong("duration")) <= 0) continue;
                out.add(e);
            } catch (Exception ignored) {}
            if (out.size() >= max) break;
        }
        return out;
    }

    synchronized Catalog.Entry findHistory(String key) {
        JSONObject o = history.get(key);
        try { return o == null ? null : Catalog.Entry.from(o.getJSONObject("entry")); }
        catch (Exception e) { return null; }
    }

    synchronized void forget(Catalog.Entry e, String owner) {
        if (history.remove(e.key(owner)) != null) saveMap("history.bin", history);
    }

    synchronized void clearHistory(String owner) {
        // removeIf reports whether anything matched, so the file is rewritten only when history
        // changed.
        if (history.values().removeIf(o -> owner.equals(o.optString("owner")))) saveMap("history.bin", history);
    }

    // ---------- recent channels (secret, per-profile cap) ----------

    private static final int RECENT_PER_PROFILE = 24, RECENT_TOTAL = 96;
    /**
     * Holds the latest list written by addRecent so reads see it before the queued write lands;
     * once set, recent() stops reading the vault.
     */
    private volatile String cachedRecent;

    synchronized List<Catalog.Entry> recent(String owner) {
        List<Catalog.Entry> out = new ArrayList<>();
        try {
            String s = cachedRecent != null ? cachedRecent : secret("recent_channels");
            if (s != null) {
                JSONArray a = new JSONArray(s);
                for (int i = 0; i < a.length(); i++) {
                    Catalog.Entry e = Catalog.Entry.from(a.getJSONObject(i));
                    // A null owner returns the entries of every profile, which addRecent uses to
                    // rebuild the full list.
                    if (owner == null || e.owner.equals(owner)) out.add(e);
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    synchronized void addRecent(Catalog.Entry ch) {
        // Only live channels with a non-empty url are remembered.
        if (ch == null || !"live".equals(ch.kind) || ch.url == null || ch.url.isEmpty()) return;
        try {
            List<Catalog.Entry> all = recent(null);
            // Drops any earlier occurrence of the same channel for the same owner before it is put
            // at the front.
            all.removeIf(e -> e.owner.equals(ch.owner) && e.key(e.owner).equals(ch.key(ch.owner)));
            // Round-tripping through JSON stores a separate Entry rather than the caller's object.
            all.add(0, Catalog.Entry.from(ch.json()));
            JSONArray out = new JSONArray();
            int perProfile = 0;
            for (Catalog.Entry e : all) {
                // Only the current owner's entries are counted: its 25th entry and later are
                // skipped, while other profiles' entries are limited only by the total.
                if (e.owner.equals(ch.owner) && ++perProfile > RECENT_PER_PROFILE) continue;
                out.put(e.json());
                // The list stops at 96 entries across all profiles.
                if (out.length() >= RECENT_TOTAL) break;
            }
            final String s = out.toString();
            // The job takes this store's lock inside saveSecret, so it waits on the writer thread
            // until the caller releases it.
            submit(() -> { try { saveSecret("recent_channels", s); } catch (Exception ignored) {} });
            cachedRecent = s; // immediately visible to recent()
        } catch (Exception ignored) {}
    }

    // ---------- persistence plumbing ----------

    private void loadMap(String fileName, Map<String, JSONObject> into) {
        try {
            String s = vault.readText(new File(dir, fileName));
            // A missing file leaves the map empty without a warning.
            if (s == null) return;
            JSONObject obj = new JSONObject(s);
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                String k = it.next();
                JSONObject o = obj.optJSONObject(k);
                // Non-object values, including the "__order" array itself, are skipped.
                if (o != null) into.put(k, o);
            }
            // Key order survives the JSON file through the "__order" list.
            JSONArray order = obj.optJSONArray("__order");
            if (order != null) {
                LinkedHashMap<String, JSONObject> ordered = new LinkedHashMap<>();
                for (int i = 0; i < order.length(); i++) {
                    String k = order.optString(i);
                    if (into.containsKey(k)) ordered.put(k, into.get(k));
                }
                // Keys present in the file but absent from the order list are appended after the
                // ordered ones.
                for (Map.Entry<String, JSONObject> en : into.entrySet()) ordered.putIfAbsent(en.getKey(), en.getValue());
                // The caller's map is refilled in place because the fields are final.
                into.clear();
                into.putAll(ordered);
            }
        } catch (Exception e) {
            // The unreadable file is renamed aside, so the next save writes a fresh file instead
            // of overwriting it.
            setAside(fileName);
            loadWarning = "No se pudieron leer algunos datos guardados (" + fileName
                    + "). Se ha guardado una copia aparte en la carpeta de datos.";
        }
    }

    /** Snapshots the map (with its key order) and writes it on the writer thread. */
    private void saveMap(String fileName, LinkedHashMap<String, JSONObject> map) {
        final String json;
        // Reentrant: callers already hold the lock, and the snapshot must not see a half-done
        // mutation.
        synchronized (this) {
            JSONObject obj = new JSONObject();
            JSONArray order = new JSONArray();
            try {
                for (Map.Entry<String, JSONObject> en : map.entrySet()) {
                    obj.put(en.getKey(), en.getValue());
                    order.put(en.getKey());
                }
                obj.put("__order", order);
            } catch (Exception ignored) {}
            json = obj.toString();
        }
        // Write errors are swallowed; the next snapshot for this file supersedes the lost one.
        submit(() -> { try { vault.writeText(new File(dir, fileName), json); } catch (Exception ignored) {} });
    }

    /** Runs a job on the serial store writer. Safe to call while holding this store's lock. */
    void submit(Runnable job) {
        // Once flush has shut the executor down, jobs run inline on the caller's thread, so late
        // saves still happen.
        try { writer.execute(job); } catch (RejectedExecutionException e) { job.run(); }
    }

    /** Best-effort: wait briefly for the writer to drain the latest snapshots before exit. */
    void flush() {
        // shutdown lets queued jobs finish while refusing new ones.
        writer.shutdown();
        // Waits at most three seconds; an interrupt ends the wait and restores the thread's
        // interrupt flag.
        try { writer.awaitTermination(3, TimeUnit.SECONDS); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    private static void atomic(File target, byte[] data) throws Exception {
        // The temporary file sits beside the target so the move stays on the same file system.
        File tmp = new File(target.getPath() + ".tmp");
        Files.write(tmp.toPath(), data);
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

}
