/*
 * Groups a series' episodes by season, in the order each season first appears, and shows one
 * button per season that opens an entries screen with just those episodes; the first episode's
 * logo serves as the poster.
 */
package es.dorrabex.player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Temporadas de una serie con su cartel. */
final class SeasonsScreen extends Pages.Page {
    private final List<Catalog.Entry> episodes;

    SeasonsScreen(MainWindow app, String title, List<Catalog.Entry> episodes) {
        super(app, title);
        this.episodes = episodes;
        build();
    }

    @Override
    void build() {
        if (!episodes.isEmpty()) {
            final Img poster = new Img().scale(Img.Scale.FIT)
                    .url(episodes.get(0).logo, 400).placeholder("ic_series", 0x66FFFFFF);
            body.add(poster, LP.dp(120f, 175f));
        }
        final LinkedHashMap<Integer, List<Catalog.Entry>> groups = new LinkedHashMap<>();
        // The LinkedHashMap keeps first-seen order, so seasons are listed as they occur in the
        // episode list, not sorted.
        for (Catalog.Entry episode : episodes)
            groups.computeIfAbsent(episode.season, k -> new ArrayList<>()).add(episode);
        for (var entry : groups.entrySet()) {
            // A negative season number is labelled as plain episodes and zero as specials; any
            // other number is shown as is, so 3 gives "Temporada 3".
            final String name = entry.getKey() < 0 ? Tr.t("Episodios")
                    : entry.getKey() == 0 ? Tr.t("Especiales")
                    : Tr.t("Temporada ") + entry.getKey();
            body.add(Btn.button("▣  " + name + " · " + entry.getValue().size() + Tr.t(" episodios"),
                    () -> app.push(new EntriesScreen(app, title() + " · " + name, entry.getValue()))),
                    Pages.full());
        }
    }
}
