package es.dorrabex.player;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Points an existing profile at a new address while keeping its stored
 * credentials.
 */
final class ProfileAddressUpdate {
    /** Keeps the stored credentials and account id, using the given server address. */
    static Catalog.Client xtream(JSONObject profile, String url) throws Exception {
        // The username, password and id keys must exist, or getString throws and no client is
        // returned.
        Catalog.Client client = new Catalog.Client(
                url,
                profile.getString("username"),
                profile.getString("password"));
        client.accountId = profile.getString("id");
        return client;
    }

    /** Accepts only a cleaned absolute HTTP(S) playlist address. */
    static String m3u(String url) throws IOException {
        String clean = XtreamAccess.cleanUrl(url);
        // Checked after cleaning, so a scheme added or removed by cleaning decides the result.
        if (!clean.matches("https?://.+")) {
            throw new IOException("Introduce una URL M3U que comience por http:// o https://");
        }
        return clean;
    }
}
