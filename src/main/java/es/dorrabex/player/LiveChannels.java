/*
 * Gives live-TV categories and channels from the session of the current MainWindow.instance, and
 * returns empty collections or null when there is no window or session. Cached session data is
 * used first, with loading calls as the fallback, and channel lists pass through
 * PlayableChannels.filter.
 */
package es.dorrabex.player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Live-TV access through the current session. */
final class LiveChannels {
	private LiveChannels() {}

	private static Session session() {
		MainWindow window = MainWindow.instance;
		return window == null ? null : window.session;
	}

	/** No-op. */
	static void invalidate() {}

	static LinkedHashMap<String, String> folders() throws Exception {
		Session session = session();
		if (session == null) return new LinkedHashMap<>();
		LinkedHashMap<String, String> cached = session.categoriesCached("live");
		// An empty cache counts as a miss and triggers a reload. The cache is returned as a new
		// map, so callers that change the result leave the session's map unchanged.
		if (cached != null && !cached.isEmpty()) return new LinkedHashMap<>(cached);
		return session.categories("live");
	}

	static List<Catalog.Entry> channels(String folder, String search) throws Exception {
		Session session = session();
		if (session == null) return new ArrayList<>();
		List<Catalog.Entry> rows = session.contentCached("live", folder, search);
		// Only null counts as a cache miss; an empty cached list is returned as it is.
		if (rows == null) rows = session.content("live", folder, search);
		return PlayableChannels.filter(rows);
	}

	static List<Catalog.Entry> allChannels() throws Exception {
		Session session = session();
		if (session == null) return new ArrayList<>();
		return PlayableChannels.filter(session.all("live"));
	}

	static Catalog.Client client() {
		Session session = session();
		return session == null ? null : session.client;
	}
}
