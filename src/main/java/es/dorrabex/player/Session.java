/*
 * Holds what is needed to browse and play one account, either a server reached through a
 * Catalog.Client or an M3U list kept in memory. The static factories build a session in different
 * states, and open connects or loads the list, trying backup links and saving the profile when the
 * working link changes. Content queries go to the client when one is set; otherwise they filter
 * the in-memory playlist by kind and group. Two caches sit in front of those queries: whole
 * catalogues per type, guarded by their own lock, and per type-and-category lists in a concurrent
 * map, both emptied whenever a new list is downloaded.
 */
package es.dorrabex.player;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lo necesario para reproducir una cuenta, conectada o guardada. */
final class Session {
    /**
     * The stored profile object itself; open and downloadPlaylist write "server" and "url" into
     * it, so its contents change after construction.
     */
    final JSONObject profile;
    final String profileId;
    final String name;
    final boolean xtream;

    /**
     * When null, every content method falls back to the in-memory playlist; fresh leaves it null
     * even for an Xtream profile.
     */
    Catalog.Client client;
    private List<Catalog.Entry> playlist = new ArrayList<>();

    /** Avisos y mensajes capturados al abrir, para mostrarlos después. */
    String notice, remoteMessage;

    /**
     * A plain HashMap keyed by type alone, so every access is wrapped in synchronized (allCache).
     */
    private final Map<String, List<Catalog.Entry>> allCache = new HashMap<>();
    /**
     * Keyed by type + ":" + category, so a null category is stored under a key such as
     * "live:null".
     */
    private final Map<String, List<Catalog.Entry>> contentCache = new ConcurrentHashMap<>();

    /**
     * A profile without "id" gets an empty profileId, which account() then replaces with the
     * client's account id or "m3u".
     */
    private Session(JSONObject profile) {
        this.profile = profile;
        this.profileId = profile.optString("id");
        this.name = profile.optString("name", "Usuario");
        this.xtream = "xtream".equals(profile.optString("type"));
    }

    /** Cuenta nueva que aún no se ha conectado. */
    static Session fresh(JSONObject profile) { return new Session(profile); }

    /** Cuenta recién conectada. */
    static Session connected(JSONObject profile, Catalog.Client client) {
        Session s = new Session(profile);
        s.client = client;
        return s;
    }

    /** Entrada rápida a partir de la última sesión guardada. */
    static Session quick(JSONObject profile, JSONObject stored) {
        // Any failure returns null instead of throwing, so callers must check.
        // profile.getString("server") is evaluated as the default argument, so a profile lacking
        // "server" fails even when stored has one.
        try {
            Catalog.Client c = new Catalog.Client(
                    stored.optString("server", profile.getString("server")),
                    profile.getString("username"), profile.getString("password"));
            c.accountId = profile.optString("id");
            c.applySession(stored);
            Session s = new Session(profile);
            s.client = c;
            return s;
        } catch (Exception e) { return null; }
    }

    /** Deja la sesión lista: conexión Xtream o lista M3U. */
    static Session open(DataStore store, JSONObject profile, Consumer<String> progress) throws Exception {
        Session s = new Session(profile);
        // Read before the distributor query, so the profile's own backups come ahead of the remote
        // ones appended below.
        List<String> backups = ServerFailover.backups(profile);

        // Consulta al distribuidor enlaces nuevos y su aviso.
        String configUrl = profile.optString("config_url", "");
        if (!configUrl.isEmpty()) {
            try {
                progress.accept(Tr.t("Consultando servidores del distribuidor…"));
                ServerFailover.Remote remote = ServerFailover.fetch(configUrl);
                backups.addAll(remote.servers);
                if (!remote.message.isEmpty()) s.remoteMessage = remote.message;
            } catch (Exception ignored) {
                // Un fallo de esta consulta no impide ver nada.
            }
        }

        if (s.xtream) {
            Catalog.Client client = new Catalog.Client(profile.optString("server"),
                    profile.optString("username"), profile.optString("password"));
            client.accountId = profile.optString("id");
            progress.accept(Tr.t("Conectando con ") + host(client.serverUrl()) + "…");
            // Both callbacks only report progress; the returned client may point at a different
            // server than the one asked for.
            Catalog.Client connected = client.loginWithBackups(backups,
                    () -> progress.accept(Tr.t("Reintentando con otra forma de conexión…")),
                    url -> progress.accept(Tr.t("Conectando con ") + host(url) + "…"));
            // Normalized forms are compared, so links that differ only in ways normalize removes
            // are not treated as a switch.
            if (!ServerFailover.normalize(connected.serverUrl())
                    .equals(ServerFailover.normalize(client.serverUrl()))) {
                // The unresponsive primary goes first in the saved backups, ahead of the existing
                // ones, so it is still tried on later connections.
                List<String> known = new ArrayList<>();
                known.add(client.serverUrl());
                known.addAll(backups);
                profile.put("server", connected.serverUrl());
                ServerFailover.setBackups(profile, known);
                saveProfile(store, profile);
                s.notice = Tr.t("El servidor principal no responde. Conectado automáticamente al de respaldo ")
                        + host(connected.serverUrl()) + ".";
            } else if (!backups.isEmpty()) {
                ServerFailover.setBackups(profile, backups);
                saveProfile(store, profile);
            }
            s.client = connected;
        } else {
            // Usa la lista ya guardada; si no la hay, la descarga.
            String saved = store.playlist(s.profileId);
            // A saved list wins over any download, so backups and remote servers gathered above go
            // unused on this path.
            if (saved != null) {
                progress.accept(Tr.t("Abriendo tu lista…"));
                s.playlist = entries(new JSONArray(saved));
            } else if (profile.optString("url").matches("(?i)https?://.+")
                    || Catalog.isFile(profile.optString("url"))) {
                String primary = profile.optString("url");
                // downloadPlaylist may overwrite the profile's "url" with the link that answered,
                // which is why primary is read beforehand.
                s.downloadPlaylist(store, backups, progress);
                // As with Xtream, a backup link that answered is saved as the list's link, with
                // the old one first among the backups.
                if (!ServerFailover.normalize(primary).equals(ServerFailover.normalize(profile.optString("url")))) {
                    List<String> known = new ArrayList<>();
                    known.add(primary);
                    known.addAll(backups);
                    ServerFailover.setBackups(profile, known);
                    saveProfile(store, profile);
                }
            } else {
                // Reached when the url is neither an http(s) link, matched case-insensitively, nor
                // a local file.
                throw new IOException(Tr.t("Vuelve a guardar el enlace de esta lista M3U."));
            }
        }
        return s;
    }

    void downloadPlaylist(DataStore store, List<String> backups, Consumer<String> progress) throws Exception {
        // A local file is read once, with no candidates or retries, and the profile's "url" is
        // left unchanged.
        if (Catalog.isFile(profile.optString("url"))) {
            progress.accept(Tr.t("Leyendo la lista del equipo…"));
            Catalog.Text loaded = Catalog.download(profile.optString("url"));
            List<Catalog.Entry> entries = Catalog.parseM3u(loaded.text, loaded.url);
            JSONArray stored = new JSONArray();
            for (Catalog.Entry entry : entries) {
                entry.owner = profileId;
                stored.put(entry.json());
            }
            store.savePlaylist(profileId, stored.toString());
            playlist = entries;
            // Both caches may still hold entries from the previous list, so they are emptied once
            // the new one is in place.
            synchronized (allCache) { allCache.clear(); }
            contentCache.clear();
            return;
        }
        // Se prueba cada enlace conocido hasta que uno funcione.
        Exception last = null;
        for (String url : ServerFailover.candidates(profile.optString("url"),
                backups == null ? ServerFailover.backups(profile) : backups)) {
            try {
                progress.accept(Tr.t("Descargando lista de ") + host(url) + "…");
                // Each candidate base is joined with ServerFailover.tail of the profile's url
                // before connecting.
                Catalog.Text loaded = ConnectionRetry.connect(url + ServerFailover.tail(profile.optString("url")),
                        Catalog::download, () -> {});
                List<Catalog.Entry> entries = Catalog.parseM3u(loaded.text, loaded.url);
                JSONArray stored = new JSONArray();
                for (Catalog.Entry entry : entries) {
                    entry.owner = profileId;
                    stored.put(entry.json());
                }
                store.savePlaylist(profileId, stored.toString());
                playlist = entries;
                synchronized (allCache) { allCache.clear(); }
                contentCache.clear();
                // loaded.url can differ from the requested url, and that is the link stored.
                profile.put("url", loaded.url); // la URL que de verdad funcionó
                return;
            } catch (ConnectionRetry.AccessDenied denied) {
                // Listed before the general catch so a denial ends the loop immediately instead of
                // moving to the next link.
                throw denied; // acceso denegado: no se prueban más enlaces
            } catch (Exception e) { last = e; }
        }
        // With no candidates at all, last stays null and the generic help message is thrown.
        throw last != null ? last : new IOException(ConnectionRetry.HELP);
    }

    private static List<Catalog.Entry> entries(JSONArray array) {
        List<Catalog.Entry> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Unreadable items are skipped silently, so the result may be shorter than the array.
            try { out.add(Catalog.Entry.from(array.getJSONObject(i))); } catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * Rebuilds the list in its original order, putting the given profile in place of each item
     * with the same id and appending it if none matched. For [A, B] and a profile with B's id, the
     * result is [A, profile]; non-object items are dropped.
     */
    static void saveProfile(DataStore store, JSONObject profile) throws Exception {
        JSONArray profiles = store.profiles();
        JSONArray updated = new JSONArray();
        boolean found = false;
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject item = profiles.optJSONObject(i);
            if (item == null) continue;
            if (item.optString("id").equals(profile.optString("id"))) {
                updated.put(profile);
                found = true;
            } else updated.put(item);
        }
        if (!found) updated.put(profile);
        store.saveProfiles(updated);
    }

    static String host(String url) {
        if (Catalog.isFile(url)) {
            try { return new File(new java.net.URI(url)).getName(); } catch (Exception ignored) {}
        }
        try {
            URI uri = new URI(url);
            return uri.getHost() == null ? url
                    : uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
        } catch (Exception e) { return url; }
    }

    String account() {
        // Preference order: profile id, then the client's account id, then the literal "m3u".
        return profileId.isEmpty() ? (client != null ? client.accountId : "m3u") : profileId;
    }

    String expires() { return client == null ? "" : client.expires; }

    /**
     * 0 when there is no client, matching the empty string from expires().
     */
    long expiresAt() { return client == null ? 0 : client.expiresAt; }

    String serverHost() {
        return host(client != null ? client.serverUrl() : profile.optString("url"));
    }

    List<Catalog.Entry> playlist() { return playlist; }

    // --- Contenido ---

    LinkedHashMap<String, String> categories(String type) throws Exception {
        // M3U groups come back in first-seen order, with the group name as both key and value.
        if (client != null) return client.categories(type);
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        for (Catalog.Entry entry : playlist) {
            if (type.equals(entry.kind)) out.putIfAbsent(entry.group, entry.group);
        }
        return out;
    }

    LinkedHashMap<String, String> categoriesCached(String type) {
        if (client != null) return client.categoriesCached(type);
        // null signals a failure instead of propagating it.
        try { return categories(type); } catch (Exception e) { return null; }
    }

    List<Catalog.Entry> content(String type, String category, String query) throws Exception {
        if (client != null) {
            List<Catalog.Entry> items = client.content(type, category, query);
            // Only entries with an empty owner are stamped, then the list is cached under its type
            // and category.
            for (Catalog.Entry entry : items) if (entry.owner.isEmpty()) entry.owner = account();
            contentCache.put(type + ":" + category, items);
            return items;
        }
        // In M3U mode the query is not used; a null category returns every entry of that kind.
        List<Catalog.Entry> out = new ArrayList<>();
        for (Catalog.Entry entry : playlist) {
            if (type.equals(entry.kind) && (category == null || category.equals(entry.group)))
                out.add(entry);
        }
        return out;
    }

    /** La categoría ya descargada, sin esperar a la red. */
    List<Catalog.Entry> contentCached(String type, String category, String query) {
        // A hit returns the held list whatever the query is.
        List<Catalog.Entry> held = contentCache.get(type + ":" + category);
        if (held != null) return held;
        if (client != null) {
            List<Catalog.Entry> items = client.contentCached(type, category, query);
            if (items != null) {
                for (Catalog.Entry entry : items) if (entry.owner.isEmpty()) entry.owner = account();
                contentCache.put(type + ":" + category, items);
            }
            return items;
        }
        // M3U results are never put in contentCache; they are recomputed from memory each time.
        try { return content(type, category, query); } catch (Exception e) { return null; }
    }

    long contentAge(String type, String category) {
        return client == null ? 0 : client.contentAge(type, category);
    }

    List<Catalog.Entry> all(String type) throws Exception {
        // The lock covers only the lookup, so two threads can both build the catalogue and the
        // later put wins.
        synchronized (allCache) {
            List<Catalog.Entry> done = allCache.get(type);
            if (done != null) return done;
        }
        List<Catalog.Entry> all;
        if (client != null) {
            // El catálogo completo en caché se reutiliza si tiene menos de seis horas.
            List<Catalog.Entry> cached = client.contentCached(type, null, "Todos");
            // 6 × 3_600_000 = 21_600_000, so an age of 21_599_999 reuses the cached list and
            // 21_600_000 fetches again.
            boolean fresh = cached != null && client.contentAge(type, null) < 6 * 3_600_000L;
            all = fresh ? cached : client.content(type, null, "Todos");
            for (Catalog.Entry entry : all) if (entry.owner.isEmpty()) entry.owner = account();
        } else {
            all = content(type, null, "Todos");
        }
        synchronized (allCache) { allCache.put(type, all); }
        return all;
    }

    /** Ya recorrida la cuenta entera, si alguna vez se ha hecho. */
    List<Catalog.Entry> allCached(String type) {
        synchronized (allCache) { return allCache.get(type); }
    }

    /**
     * Besides the session's own caches, the catalogue cache for the client's account id is cleared
     * too.
     */
    void clearCaches() {
        synchronized (allCache) { allCache.clear(); }
        contentCache.clear();
        if (client != null) Catalog.clearCache(client.accountId);
    }

    /**
     * True only when a client is set, so M3U sessions and fresh ones report no guide.
     */
    boolean hasGuide() { return client != null; }
}
