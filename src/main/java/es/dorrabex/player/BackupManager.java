/*
 * Serializes the store's profiles, favorites, active profile and a fixed set of settings into a
 * JSON backup tagged with a format marker, and reads such JSON back. collect builds the document.
 * peek checks the marker and counts contents without touching the store. restore calls peek first,
 * so a foreign document throws before any write, then merges profiles, favorites and settings into
 * the DataStore. Summary carries the counts and source device label to the screens.
 */
package es.dorrabex.player;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds and restores the backup JSON. */
final class BackupManager {
    private BackupManager() {}

    /** Packages the local data as backup JSON. The settings sub-object keeps
     *  fixed keys so the files interchange between devices. */
    static String collect(DataStore s) throws Exception {
        JSONObject root = new JSONObject();
        root.put("format", "ramiro-vision-backup")
                .put("version", 1)
                .put("created", System.currentTimeMillis())
                .put("device", device())
                .put("app", "PC " + AppInfo.VERSION);
        root.put("profiles", s.profiles());
        root.put("favorites", s.favoritesJson());
        // active_profile is written only when set, which lets restore test for it with root.has.
        String active = s.text("active_profile", "");
        if (!active.isEmpty()) root.put("active_profile", active);

        JSONObject settings = new JSONObject();
        JSONObject src = s.settingsCopy();
        // Only these nine keys are exported, and only when their stored value is a Boolean;
        // resize_mode is always written, as 0 when unset.
        for (String key : new String[]{"group_channels", "classic_home", "instant_start", "live_pause",
                "alt_channel", "pip_auto", "zap_instant", "data_saver", "watch_next"}) {
            if (src.has(key) && src.get(key) instanceof Boolean) settings.put(key, src.getBoolean(key));
        }
        settings.put("resize_mode", s.number("resize_mode", 0));
        root.put("settings", settings);
        return root.toString();
    }

    static String device() {
        String host = "";
        try { host = InetAddress.getLocalHost().getHostName(); } catch (Exception ignored) {}
        // Uses the host name, or the os.name property when the lookup fails or yields an empty
        // name; this label becomes Summary.from on the restoring side.
        return Tr.t("PC ") + (host.isEmpty() ? System.getProperty("os.name", "") : host);
    }

    /** Decrypted JSON -> human summary without writing a thing. */
    static Summary peek(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        if (!"ramiro-vision-backup".equals(root.optString("format"))) {
            throw new IOException(Tr.t("No es una copia de Ramiro Visión."));
        }
        Summary out = new Summary();
        // Profiles count as array length and favorites as key count; a missing or wrong-typed
        // entry counts as 0.
        out.profiles = root.optJSONArray("profiles") == null ? 0 : root.optJSONArray("profiles").length();
        out.favorites = root.optJSONObject("favorites") == null ? 0 : root.optJSONObject("favorites").length();
        out.from = root.optString("device");
        return out;
    }

    /** Merges a decrypted backup into the store: a profile with the same id is
     *  replaced by the incoming one, favorites are merged. */
    static Summary restore(DataStore s, String json) throws Exception {
        // The returned counts come from the backup itself, not from the merged result.
        Summary summary = peek(json);
        JSONObject root = new JSONObject(json);

        JSONArray incomingProfiles = root.optJSONArray("profiles");
        JSONArray merged = new JSONArray();
        JSONArray local = s.profiles();
        // A local profile survives only if no incoming profile shares its id; survivors stay
        // first, in their original order.
        for (int i = 0; i < local.length(); i++) {
            JSONObject keep = local.optJSONObject(i);
            if (keep == null) continue;
            boolean replaced = false;
            if (incomingProfiles != null) {
                for (int j = 0; j < incomingProfiles.length(); j++) {
                    JSONObject in = incomingProfiles.optJSONObject(j);
                    if (in != null && in.optString("id").equals(keep.optString("id"))) {
                        replaced = true;
                    }
                }
            }
            if (!replaced) merged.put(keep);
        }
        if (incomingProfiles != null) {
            for (int i = 0; i < incomingProfiles.length(); i++) {
                JSONObject in = incomingProfiles.optJSONObject(i);
                // Each incoming profile with a non-empty id is appended after them, so local [A,B]
                // and incoming [B',C] give [A,B',C]; incoming entries without an id are dropped.
                if (in != null && !in.optString("id").isEmpty()) merged.put(in);
            }
        }
        s.saveProfiles(merged);

        JSONObject favorites = root.optJSONObject("favorites");
        if (favorites != null) s.mergeFavorites(favorites);
        // The backup's active profile is adopted only when none is set locally.
        if (s.text("active_profile", "").isEmpty() && root.has("active_profile")) {
            s.put("active_profile", root.optString("active_profile"));
        }

        JSONObject settings = root.optJSONObject("settings");
        if (settings != null) {
            Iterator<String> it = settings.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Unlike collect, any Boolean-valued key is accepted here, not only the nine
                // exported ones.
                Object value = settings.opt(key);
                // Keys starting with "lic_" are never taken from the backup.
                if (value instanceof Boolean && !key.startsWith("lic_")) s.put(key, value);
            }
            // A settings object without resize_mode resets the local value to 0.
            s.put("resize_mode", settings.optInt("resize_mode", 0));
        }
        return summary;
    }

    /**
     * Filled by peek; from stays "" when the backup has no device.
     */
    static final class Summary {
        int profiles, favorites;
        String from = "";
    }
}
