/*
 * Checks the static helpers of ServerFailover with literal inputs and no network. normalize
 * reduces an address to a lowercase origin and keeps its path, and candidates merges a primary
 * address with a list. parseRemote reads a distributor's server list from a JSON object, a JSON
 * array or free text. setBackups, backups and promote keep an account's backup list apart from its
 * active server.
 */
package es.dorrabex.player;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ServerFailoverTest {
    @Test void serverAddressesAreNormalised() {
        // Scheme and host are lowercased, and the player_api.php path with its query is dropped,
        // so only the origin with its port is left.
        assertEquals("http://tv.example.com:8080", ServerFailover.normalize("HTTP://TV.Example.com:8080/player_api.php?username=a"));
        // The path keeps its case; only the trailing slashes go.
        assertEquals("http://tv.example.com/Path", ServerFailover.normalize("http://TV.example.com/Path//"));
        // A null address gives the empty string, not an exception.
        assertEquals("", ServerFailover.normalize(null));
    }

    @Test void candidatesKeepOrderOnceEachAndOnlyWeb() {
        assertEquals(List.of("http://a.com", "http://b.com", "https://c.com"),
                ServerFailover.candidates("http://A.com/", List.of("http://b.com", "ftp://x.com", "http://a.com",
                        "https://c.com/player_api.php", "b.com", "http://b.com/")));
        assertEquals(List.of("http://b.com"), ServerFailover.candidates(null, List.of("http://b.com")));
    }

    @Test void distributorListsInEveryShape() {
        // The "dns" entry repeats a.com and the object entry uses a "url" key. The 400-character
        // message is expected back cut to 300.
        ServerFailover.Remote json = ServerFailover.parseRemote("{\"servers\":[\"http://a.com\",{\"url\":\"http://b.com/\"}],"
                + "\"dns\":[\"http://a.com\"],\"message\":\"" + "x".repeat(400) + "\"}");
        assertEquals(List.of("http://a.com", "http://b.com"), json.servers);
        assertEquals(300, json.message.length());
        assertEquals(List.of("http://c.com"), ServerFailover.parseRemote("{\"url\":\"http://c.com\",\"mensaje\":\"hola\"}").servers);
        assertEquals(List.of("http://a.com", "http://d.net:80"), ServerFailover.parseRemote("[\"http://a.com\", \"d.net:80\"]").servers);
        // In free text, an address split as "http : //" is still found, with its path and query
        // dropped. A bare host on its own line counts too, but the line "nada" gives nothing.
        ServerFailover.Remote text = ServerFailover.parseRemote("Nuevo: http : //e.com:8080/get.php?x=1\nd.org\nnada");
        assertEquals(List.of("http://e.com:8080", "http://d.org"), text.servers);
        // Text that is not valid JSON is still scanned for addresses.
        assertEquals(List.of("http://f.com"), ServerFailover.parseRemote("{broken http://f.com").servers);
    }

    @Test void backupsNeverHoldTheActiveServer() {
        JSONObject account = new JSONObject().put("type", "xtream").put("server", "http://a.com");
        // The entry equal to the active server after normalisation and the second b.com are both
        // left out.
        ServerFailover.setBackups(account, List.of("http://a.com/", "http://b.com", "http://b.com", "http://c.com"));
        assertEquals(List.of("http://b.com", "http://c.com"), ServerFailover.backups(account));
        // Promoting c.com makes it the server and puts the old primary at the head of the backups.
        ServerFailover.promote(account, "http://c.com");
        assertEquals("http://c.com", account.getString("server"));
        assertEquals(List.of("http://a.com", "http://b.com"), ServerFailover.backups(account));
        JSONObject m3u = new JSONObject().put("type", "m3u").put("url", "http://m.com/list.m3u")
                .put(ServerFailover.BACKUPS, new JSONArray().put(" ").put("http://n.com"));
        // For an m3u account the blank entry is skipped.
        assertEquals(List.of("http://n.com"), ServerFailover.backups(m3u));
    }
}
