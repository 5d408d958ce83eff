/*
 * Checks Catalog's entry handling. It covers M3U parsing, local list files, entry JSON round trips
 * and search through SearchMatcher. It also covers Xtream clients against live HTTP servers:
 * Stubs.provider() for the normal account, and two small HttpServer handlers made in the tests. A
 * refusal must end a login at once, while unreachable servers hand over, in order, to the backups.
 * Cached lists are rewritten for the server they are read through, and artwork that failed to
 * decode is fetched again. Two tests point the cache folder and Images.shared at temporary values
 * and put them back in finally.
 */
package es.dorrabex.player;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CatalogTest {
    @Test void m3uEntriesTakeAttributesHeadersAndResolvedUrls() throws Exception {
        List<Catalog.Entry> list = Catalog.parseM3u("\uFEFF#EXTM3U\r\n"
                + "#EXTINF:-1 tvg-id=\"uno\" tvg-name=\"Uno, HD\" tvg-logo=\"http://l/1.png\" group-title=\"Noticias\" catchup-days=\"3\",Canal Uno HD\r\n"
                + "#EXTVLCOPT:http-user-agent=UA1\r\n#EXTVLCOPT:http-referrer=http://ref/\r\n"
                + "live/u/p/1.ts\r\n"
                + "#EXTINF:-1 tvg-name=\"Sin título\",\n#EXTGRP:Cine\n"
                + "http://s/movie/u/p/2.mp4|User-Agent=UA2&Referer=http://r2\n"
                + "#EXTINF:0,Episodio\n/series/u/p/3.mkv\n", "http://s:8080/get.php?username=u");
        assertEquals(3, list.size());
        Catalog.Entry live = list.get(0), movie = list.get(1), episode = list.get(2);
        assertEquals("Canal Uno HD", live.name, "the title follows the first comma outside quotes");
        assertEquals("http://l/1.png", live.logo);
        assertEquals("Noticias", live.group);
        // group-title fills group; category is a separate field that the M3U attributes leave
        // empty.
        assertEquals("", live.category);
        assertEquals(3, live.archiveDays);
        // In all three entries the kind matches the path segment of the URL: /live/, /movie/,
        // /series/.
        assertEquals("live", live.kind);
        assertEquals("http://s:8080/live/u/p/1.ts", live.url);
        // Both #EXTVLCOPT lines become headers, renamed to User-Agent and Referer.
        assertEquals(Map.of("User-Agent", "UA1", "Referer", "http://ref/"), live.headers);
        assertEquals("Sin título", movie.name, "tvg-name stands in for an empty title");
        assertEquals("Cine", movie.group);
        assertEquals("movie", movie.kind);
        // The text after "|" is cut off the URL and read as "&"-separated headers, so an absolute
        // URL keeps its own host.
        assertEquals("http://s/movie/u/p/2.mp4", movie.url);
        assertEquals(Map.of("User-Agent", "UA2", "Referer", "http://r2"), movie.headers);
        assertEquals("http://s:8080/series/u/p/3.mkv", episode.url);
        assertEquals("series", episode.kind);
        assertFalse(episode.show, "an M3U series row plays directly");
        assertTrue(episode.headers.isEmpty(), "options do not carry over to the next entry");
        // A body that does not start as an M3U, or one with a header but no entries, throws
        // instead of returning an empty list.
        assertThrows(IOException.class, () -> Catalog.parseM3u("<html>Not found</html>", "http://s/"));
        assertThrows(IOException.class, () -> Catalog.parseM3u("#EXTM3U\n", "http://s/"));
    }

    @Test void localListsAreFoundByPathOrUri(@TempDir File dir) throws Exception {
        File list = new File(dir, "mi lista.m3u");
        Files.writeString(list.toPath(), "#EXTM3U\n#EXTINF:-1,Uno\ncanal1.ts\n");
        String uri = list.toURI().toString();
        // fileUrl takes a quoted path or an existing file URI and returns the same URI. The space
        // in "mi lista.m3u" comes out encoded in both forms.
        assertEquals(uri, Catalog.fileUrl("\"" + list.getPath() + "\""));
        assertEquals(uri, Catalog.fileUrl(uri));
        // A missing file gives null from fileUrl, yet isFile still says yes, because isFile judges
        // the form of the text alone; a Windows path counts as a file too.
        assertNull(Catalog.fileUrl(new File(dir, "falta.m3u").getPath()));
        assertTrue(Catalog.isFile(new File(dir, "falta.m3u").getPath()), "the form alone makes a file");
        assertTrue(Catalog.isFile("C:\\listas\\tv.m3u"));
        assertNull(Catalog.fileUrl("http://s/get.php"));
        assertFalse(Catalog.isFile("http://s/get.php"));
        Catalog.Text read = Catalog.download(uri);
        assertEquals(uri, read.url);
        // The relative entry "canal1.ts" resolves next to the list file, because download returns
        // the file URI as the base.
        assertEquals(new File(dir, "canal1.ts").toURI().toString(),
                Catalog.parseM3u(read.text, read.url).get(0).url);
        assertThrows(IOException.class, () -> Catalog.download(new File(dir, "falta.m3u").toURI().toString()));
    }

    @Test void storedEntriesComeBackWhole() {
        Catalog.Entry e = new Catalog.Entry();
        e.kind = "series"; e.id = "5001"; e.name = "Piloto"; e.url = "http://s/series/u/p/5001.mp4";
        e.season = 1; e.episode = 2; e.seriesId = "50"; e.durationSecs = 2700; e.added = 42; e.year = "2019";
        e.headers.put("User-Agent", "UA");
        // Every field set above, headers included, must survive json() and from(); comparing the
        // two JSON strings checks that.
        Catalog.Entry back = Catalog.Entry.from(e.json());
        assertEquals(e.json().toString(), back.json().toString());
        assertEquals(e.key("cuenta"), back.key("cuenta"));
        // The same data flagged as a series card gets a different key from the episode. Changing
        // the account name also changes the key.
        Catalog.Entry show = Catalog.Entry.from(e.json().put("show", true).put("id", "5001"));
        assertNotEquals(e.key("cuenta"), show.key("cuenta"), "a series card and an episode never share a key");
        assertNotEquals(e.key("cuenta"), e.key("otra"));
        // An entry stored with only a URL reads back with episode -1 and an empty owner. Its key
        // then comes from the URL, so two such entries differ.
        Catalog.Entry old = Catalog.Entry.from(new org.json.JSONObject().put("url", "http://s/1.ts"));
        assertEquals(-1, old.episode);
        assertEquals("", old.owner);
        assertNotEquals(old.key(""), Catalog.Entry.from(old.json().put("url", "http://s/2.ts")).key(""),
                "without an id the URL tells entries apart");
    }

    @Test void searchIgnoresAccentsCaseAndWordOrder() {
        Catalog.Entry a = new Catalog.Entry(), b = new Catalog.Entry();
        a.name = "La Canción del Verano"; a.group = "Música";
        b.name = "Verano azul"; b.group = "Series";
        List<Catalog.Entry> all = List.of(a, b);
        // Spaces, case, accents and word order are ignored, and every word must match: "verano
        // CANCION" finds only a, and "musica verano" matches a through its group "Música".
        assertEquals(List.of(a), SearchMatcher.search(all, "  verano CANCION "));
        assertEquals(List.of(a), SearchMatcher.search(all, "musica verano"), "the folder counts too");
        assertEquals(List.of(a, b), SearchMatcher.search(all, "verano"));
        List<Catalog.Entry> found = SearchMatcher.search(all, "zz");
        assertTrue(found.isEmpty());
        found.add(a);   // a new list of its own, never the catalogue
        assertEquals(2, all.size());
    }

    @Test void refusedCredentialsStopEveryAttempt() throws Exception {
        String server = Stubs.provider();
        List<String> tried = new ArrayList<>();
        // The callback for the other address form calls fail() if it runs. The only address tried
        // is the primary, so after the refusal neither the other form nor the backup on port 2 is
        // used.
        assertThrows(ConnectionRetry.AccessDenied.class, () -> new Catalog.Client(server, "demo", "mala")
                .loginWithBackups(List.of("http://127.0.0.1:2"), () -> fail("no other form is tried"), tried::add));
        assertEquals(List.of(server), tried, "no backup is tried after a refusal");
        assertThrows(ConnectionRetry.AccessDenied.class,
                () -> Catalog.download(server + "/get.php?username=demo&password=mala&type=m3u_plus"));
        // A panel that refuses with HTTP 200 and auth 0.
        HttpServer panel = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler answers every path with HTTP 200 and auth 0, so the refusal can only be seen
        // in the JSON body.
        panel.createContext("/", x -> {
            byte[] body = "{\"user_info\":{\"auth\":0}}".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        panel.start();
        try {
            Catalog.Client client = new Catalog.Client("http://127.0.0.1:" + panel.getAddress().getPort(), "a", "b");
            assertThrows(ConnectionRetry.AccessDenied.class, client::login);
            assertThrows(ConnectionRetry.AccessDenied.class, () -> client.categories("live"));
            // categories failed with AccessDenied, and nothing was cached for "live", so the next
            // call cannot show an empty folder list.
            assertNull(client.categoriesCached("live"), "a refusal is not kept as an empty folder list");
        } finally {
            panel.stop(0);
        }
    }

    @Test void failoverTriesEachServerOnceInOrder() throws Exception {
        String server = Stubs.provider();
        Catalog.Client primary = new Catalog.Client("http://127.0.0.1:1/", "demo", "demo1234");
        primary.accountId = "orden";
        List<String> tried = new ArrayList<>();
        int[] otherForms = {0};
        // Order tried: the primary on port 1, then port 2, then the provider, which succeeds, so
        // port 3 is never reached. The two failing servers each call the other-form callback once,
        // which gives the count of 2.
        Catalog.Client on = primary.loginWithBackups(List.of("http://127.0.0.1:2", "HTTP://127.0.0.1:1", server,
                "http://127.0.0.1:3"), () -> otherForms[0]++, tried::add);
        assertEquals(List.of("http://127.0.0.1:1", "http://127.0.0.1:2", server), tried);
        assertEquals(2, otherForms[0], "each failing server is retried once in its other form");
        assertEquals(server, on.serverUrl());
        // The client returned for the backup keeps the primary's accountId, so cache and state
        // stay with the same account.
        assertEquals("orden", on.accountId);
        IOException none = assertThrows(IOException.class,
                () -> primary.loginWithBackups(List.of("http://127.0.0.1:2"), () -> { }, null));
        assertEquals(ConnectionRetry.HELP, none.getMessage());
    }

    /** After a failover, the account's client on the backup server reads the cached lists with addresses on its own server. */
    @Test void cachedListsTakeTheServerTheyAreReadThrough(@TempDir File dir) throws Exception {
        // The cache goes to the temporary folder for this test only; finally sets it back to null
        // so no other test reads these lists.
        Catalog.setCacheDir(dir);
        try {
            Catalog.Client main = new Catalog.Client(Stubs.provider(), "demo", "demo1234");
            main.accountId = "respaldo";
            // Loading live content through the main client stores the list under the account
            // "respaldo", with URLs on the provider's address.
            assertTrue(main.content("live", null, "").get(0).url.startsWith(main.serverUrl() + "/live/"));
            Catalog.Client backup = new Catalog.Client("http://127.0.0.1:2", "demo", "demo1234");
            backup.accountId = main.accountId;
            List<Catalog.Entry> cached = backup.contentCached("live", null, "");
            assertFalse(cached.isEmpty());
            for (Catalog.Entry e : cached) assertTrue(e.url.startsWith("http://127.0.0.1:2/live/"), e.url);
        } finally {
            Catalog.setCacheDir(null);
        }
    }

    /** Artwork whose server first answers 200 with a body that is no picture loads once the server sends the picture. */
    @Test void artworkThatDidNotDecodeIsDownloadedAgain(@TempDir File dir) throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        // A one-element array lets the handler lambda read a body that the test swaps later, from
        // HTML to a real PNG.
        byte[][] body = {"<html>no es una imagen</html>".getBytes()};
        HttpServer art = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        art.createContext("/", x -> {
            x.sendResponseHeaders(200, body[0].length);
            x.getResponseBody().write(body[0]);
            x.close();
        });
        art.start();
        // Images.shared is saved here and set back in finally, so this test leaves the shared
        // instance as it found it.
        Images before = Images.shared;
        try {
            Images images = new Images(dir);
            String url = "http://127.0.0.1:" + art.getAddress().getPort() + "/poster.png";
            assertNull(images.get(url, 8, 8, null));
            // The private "failed" map is read by reflection, because the first get returns null
            // at once and loads in the background.
            Swing.until("the first answer fails", 10_000, () -> ((Map<?, ?>) Swing.field(images, "failed")).containsKey(url));
            body[0] = png.toByteArray();
            images.clearMemory();
            // get is polled until it returns an image. The failed first answer must not block a
            // later download.
            Swing.until("the picture loads", 10_000, () -> images.get(url, 8, 8, null) != null);
        } finally {
            Images.shared = before;
            art.stop(0);
        }
    }
}
