/*
 * Runs the provider jobs of Session and Catalog.Client against the provider stub started by
 * Stubs.provider. Each test gets a fresh DataStore in its own temporary folder, with the
 * catalogue's disk cache inside it. Tests open Xtream or M3U profiles with Session.open and then
 * read categories, content, details, guides and series. Some make the primary address unreachable
 * to check failover to backups, saved playlists and the cached quick start. The store is flushed
 * after each test so its writer thread ends before the folder goes.
 */
package es.dorrabex.player;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The provider jobs, run through Session and Catalog.Client against the stand-in provider. */
class SessionTest {
    /**
     * Loopback port 1 refuses connections at once, so this address makes a server count as down
     * without a long timeout.
     */
    static final String DEAD = "http://127.0.0.1:1";
    @TempDir File dir;
    DataStore store;
    String server, link;

    /**
     * Catalog.setCacheDir is static, so it is set again for each test to keep cached catalogue
     * files inside that test's own folder.
     */
    @BeforeEach void start() throws Exception {
        server = Stubs.provider();
        // An M3U get.php link on the provider stub, with the demo credentials in its query.
        link = server + "/get.php?username=demo&password=demo1234&type=m3u_plus&output=ts";
        store = new DataStore(dir);
        Catalog.setCacheDir(new File(store.cacheDir(), "catalog"));
    }

    /** The store writes on its own thread; it ends before the folder is removed. */
    @AfterEach void flush() { store.flush(); }

    /**
     * Builds an Xtream profile for the demo user, with the given id, server address and password.
     */
    JSONObject xtream(String id, String url, String password) {
        return new JSONObject().put("id", id).put("type", "xtream").put("server", url)
                .put("username", "demo").put("password", password);
    }

    @Test void anXtreamAccountByItsFieldsIsOneAccountWhateverTheAddressForm() throws Exception {
        // The address is given with /player_api.php. After login, serverUrl() is the bare origin,
        // and the account id matches a login with the bare address.
        Catalog.Client typed = new Catalog.Client(server + "/player_api.php", "demo", "demo1234").login();
        assertEquals(server, typed.serverUrl());
        assertEquals(new Catalog.Client(server, "demo", "demo1234").login().accountId, typed.accountId, "one account, one id");
        // Session.connected wraps a client that is already logged in. Its profile is built from
        // the client's credentials plus an id and type.
        Session s = Session.connected(typed.credentials().put("id", typed.accountId).put("type", "xtream"), typed);
        assertFalse(s.categories("live").isEmpty());
    }

    @Test void m3uListByGetPhpLinkOnEachServerOrByLocalFile() throws Exception {
        // The primary link points at the dead address, with the provider stub as the only backup.
        JSONObject profile = new JSONObject().put("id", "m3u").put("type", "m3u").put("url", link.replace(server, DEAD))
                .put(ServerFailover.BACKUPS, new JSONArray().put(server));
        Session s = Session.open(store, profile, m -> { });
        // After failover, only the origin of the stored link is swapped; the get.php path and
        // query stay.
        assertEquals(link, profile.getString("url"), "the link keeps its path and query on the backup");
        assertTrue(s.categories("live").containsKey("Noticias"));
        assertTrue(s.content("movie", null, "Todos").stream().anyMatch(e -> e.url.endsWith("/movie/demo/demo1234/201.mp4")));
        // The downloaded list is saved in the store under the profile id "m3u".
        assertNotNull(store.playlist("m3u"));
        File local = new File(dir, "lista.m3u");
        // A one-channel list with a relative entry path, read from disk instead of over HTTP.
        Files.writeString(local.toPath(), "#EXTM3U\n#EXTINF:-1 group-title=\"Local\",Uno\nlive/demo/demo1234/101.ts\n");
        Session file = Session.open(store, new JSONObject().put("id", "file").put("type", "m3u")
                .put("url", Catalog.fileUrl(local.getPath())), m -> { });
        assertEquals("Uno", file.content("live", "Local", "Local").get(0).name);
    }

    @Test void savedProfilesOpenAndSwitchEachWithItsOwnCatalogue() throws Exception {
        JSONObject b = new JSONObject().put("id", "b").put("type", "m3u").put("url", link);
        // Two profiles share one store. Each entry's owner is the id of the profile that loaded
        // it.
        Session first = Session.open(store, xtream("a", server, "demo1234"), m -> { });
        Session second = Session.open(store, b, m -> { });
        assertEquals("a", first.content("live", "1", "Noticias").get(0).owner);
        assertEquals("b", second.playlist().get(0).owner);
        assertNull(second.client, "an M3U profile has no provider client");
        // put changes b in place and returns it, so the same profile now points at a dead list.
        // The count still matches because the saved playlist is used.
        Session again = Session.open(store, b.put("url", DEAD + "/nada.m3u"), m -> { });
        assertEquals(second.playlist().size(), again.playlist().size(), "a saved list opens without the network");
    }

    @Test void changedServerAddressKeepsTheAccount() throws Exception {
        JSONObject profile = xtream("cuenta", DEAD, "demo1234");
        // The new address comes with spaces and a trailing slash; both are stripped before the
        // client is built.
        Catalog.Client moved = ProfileAddressUpdate.xtream(profile, " " + server + "/ ");
        assertEquals(server, moved.serverUrl());
        // The profile keeps its id "cuenta" on the new server. No backups are given and the
        // callbacks do nothing.
        assertEquals("cuenta", moved.loginWithBackups(List.of(), () -> { }, null).accountId);
        // Typographic quotes around a pasted M3U link are removed.
        assertEquals(link, ProfileAddressUpdate.m3u("\u201C" + link + "\u201D"));
    }

    @Test void downServerFailsOverToABackupWithTheDistributorsNotice() throws Exception {
        // The profile points at a config.json on the provider stub, and the stub is its only
        // backup. The primary is dead.
        JSONObject profile = xtream("caido", DEAD, "demo1234").put(ServerFailover.CONFIG, server + "/config.json")
                .put(ServerFailover.BACKUPS, new JSONArray().put(server));
        // The profile is saved first so the failover can write the new server back to the stored
        // copy.
        store.saveProfiles(new JSONArray().put(profile));
        Session s = Session.open(store, profile, m -> { });
        assertEquals(server, s.client.serverUrl());
        assertEquals("caido", s.client.accountId);
        // A successful failover leaves a notice and the distributor's message on the session.
        assertNotNull(s.notice);
        assertFalse(s.remoteMessage.isEmpty());
        JSONObject saved = store.profile("caido");
        assertEquals(server, saved.getString("server"));
        assertEquals(DEAD, ServerFailover.backups(saved).get(0), "the old primary heads the backups");
    }

    @Test void instantStartFromTheCachedSession() throws Exception {
        JSONObject profile = xtream("rapido", server, "demo1234");
        Session s = Session.open(store, profile, m -> { });
        // Loading categories and one folder first puts them in the session snapshot saved next.
        s.categories("live");
        s.content("live", "1", "Noticias");
        store.saveSession("rapido", s.client.session().put("at", System.currentTimeMillis()));
        // The profile's server is now dead. A quick start must use the snapshot's server and
        // cached data without reaching the network.
        Session quick = Session.quick(profile.put("server", DEAD), store.session("rapido"));
        assertEquals(server, quick.client.serverUrl(), "the server that answered last is used");
        assertEquals(s.client.expiresAt, quick.client.expiresAt);
        assertEquals(s.client.expires, quick.client.expires);
        // Two live categories and three channels in "Noticias" are what the provider stub serves.
        assertEquals(2, quick.categoriesCached("live").size());
        assertEquals(3, quick.contentCached("live", "1", "Noticias").size());
    }

    @Test void liveFoldersChannelsAndTheirGuide() throws Exception {
        Session s = Session.open(store, xtream("tv", server, "demo1234"), m -> { });
        // Categories keep the provider's order, not alphabetical order.
        assertEquals(List.of("Noticias", "Deportes"), new ArrayList<>(s.categories("live").values()));
        List<Catalog.Entry> news = s.content("live", "1", "Noticias");
        // The third channel of "Noticias" is the one with three days of archive.
        Catalog.Entry channel = news.get(2);
        assertEquals("Noticias", channel.group);
        assertEquals("1", channel.category);
        assertEquals(3, channel.archiveDays);
        // The timestamps taken around the guide call bracket "now". The first programme must start
        // no later than after and end later than before.
        long before = System.currentTimeMillis();
        List<Epg.Program> guide = s.client.epg(channel, 3);
        long after = System.currentTimeMillis();
        assertEquals(3, guide.size());
        assertTrue(guide.get(0).start <= after && before < guide.get(0).end, "the first programme is on the air");
        assertTrue(guide.get(0).description.contains("Canal 24 Horas"), "shown decoded");
    }

    @Test void filmAndSeriesFoldersCarrySortKeysAndAnswerSearches() throws Exception {
        Session s = Session.open(store, xtream("cine", server, "demo1234"), m -> { });
        assertEquals(List.of("Acción", "Comedia"), new ArrayList<>(s.categories("movie").values()));
        Catalog.Entry film = s.content("movie", "10", "Acción").get(0);
        assertEquals("Horizonte rojo", film.name);
        // Films carry the added time, year and rating used as sort keys.
        assertTrue(film.added > 0 && film.year.equals("2019") && film.rating.equals("7.5"));
        assertTrue(film.url.endsWith("/movie/demo/demo1234/201.mp4"));
        List<Catalog.Entry> shows = s.all("series");
        // Series entries are folders to open. They are flagged as shows, have no stream URL, and
        // keep a group.
        assertTrue(shows.stream().allMatch(e -> e.show && e.url.isEmpty() && !e.group.isEmpty()));
        // Only the folder name "Comedia" matches the first search word, so the film is found
        // through its folder.
        assertEquals(List.of("La casa de al lado"), SearchMatcher.search(s.all("movie"), "comedia casa")
                .stream().map(e -> e.name).toList(), "the folder name takes part in the global search");
    }

    @Test void detailsPageSeasonsAndEpisodes() throws Exception {
        Session s = Session.open(store, xtream("ficha", server, "demo1234"), m -> { });
        Catalog.Entry film = s.content("movie", "10", "Acción").get(0);
        Catalog.Details d = s.client.details(film);
        assertEquals("Horizonte rojo", d.title);
        assertEquals("2019", d.year());
        // The provider stub's duration comes out as "2 min".
        assertEquals("2 min", d.durationLabel());
        assertTrue(d.cover.startsWith(server) && d.backdrop.startsWith(server) && !d.cast.isEmpty());
        assertNotNull(s.client.detailsCached(film));
        Catalog.Entry show = s.content("series", "20", "Drama").get(0);
        Catalog.SeriesInfo info = s.client.seriesInfo(show);
        assertEquals("Los vecinos", info.details.title);
        // Episodes are listed by season. The third entry is the first episode of season 2 and
        // points back to its series.
        assertEquals(List.of(1, 1, 2, 2, 2), info.episodes.stream().map(e -> e.season).toList());
        Catalog.Entry third = info.episodes.get(2);
        assertEquals(1, third.episode);
        assertEquals(show.id, third.seriesId);
        assertFalse(third.show);
        assertTrue(third.url.endsWith("/series/demo/demo1234/5003.mp4"));
        // episodes() gives the same five episodes, and the series info is then cached on the
        // client.
        assertEquals(5, s.client.episodes(show).size());
        assertNotNull(s.client.seriesInfoCached(show));
    }

    @Test void favouritesContinueWatchingAndRecentChannels() throws Exception {
        Session s = Session.open(store, xtream("mios", server, "demo1234"), m -> { });
        Catalog.Entry film = s.content("movie", "10", "Acción").get(1);
        Catalog.Entry episode = s.client.episodes(s.content("series", "20", "Drama").get(0)).get(0);
        Catalog.Entry channel = s.content("live", "2", "Deportes").get(0);
        assertTrue(store.toggleFavorite(film, "mios"));
        assertEquals(film.url, store.favorites("mios", "movie").get(0).url);
        // Progress is recorded at 60 s of 150 s, which puts the episode in the continue-watching
        // list.
        store.recordProgress(episode, "mios", 60_000, 150_000);
        assertEquals(episode.key("mios"), store.continueWatching("mios", 10).get(0).key("mios"));
        // addRecent takes no owner; the entry is found again under its owner "mios".
        store.addRecent(channel);
        assertEquals(channel.url, store.recent("mios").get(0).url);
    }

    @Test void refreshAndClearingTheCacheGoBackToTheServer() throws Exception {
        Session s = Session.open(store, xtream("limpio", server, "demo1234"), m -> { });
        // Before any load, the folder is a cache miss and its age is Long.MAX_VALUE.
        assertNull(s.contentCached("live", "2", "Deportes"), "a miss before the first load");
        assertEquals(Long.MAX_VALUE, s.contentAge("live", "2"));
        s.content("live", "2", "Deportes");
        // A load just made reads as less than a minute old.
        assertTrue(s.contentAge("live", "2") < 60_000);
        File disk = new File(store.cacheDir(), "catalog");
        assertTrue(disk.list().length > 0, "kept on disk for the next start");
        // After clearing, both the session and the client show the folder as a miss again.
        s.clearCaches();
        assertNull(s.contentCached("live", "2", "Deportes"));
        assertEquals(Long.MAX_VALUE, s.client.contentAge("live", "2"));
        // The client logs in again, then the folder is fetched from the server once more.
        s.client.login();
        assertEquals(2, s.content("live", "2", "Deportes").size());
    }
}
