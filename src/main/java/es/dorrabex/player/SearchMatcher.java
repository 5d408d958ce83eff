package es.dorrabex.player;

import java.util.ArrayList;
import java.util.List;

/** Búsqueda sin tildes ni mayúsculas: cada palabra, en cualquier orden, en el nombre o la carpeta. */
final class SearchMatcher {
    private SearchMatcher() {}

    /** A new list, so the caller may trim it without touching the catalogue it came from. */
    static List<Catalog.Entry> search(List<Catalog.Entry> all, String query) {
        // Trimmed and folded before splitting. A blank or null query leaves one empty word, which
        // every field contains, so the whole list comes back.
        String[] words = SearchScreen.fold(query == null ? "" : query.trim()).split("\\s+");
        List<Catalog.Entry> out = new ArrayList<>();
        outer:
        for (Catalog.Entry entry : all) {
            // Name and folder are joined with a space, so one word may be found in either. A word
            // can also span the join.
            String field = SearchScreen.fold(entry.name + " " + entry.group);
            // Every word must appear, in any order. The first missing word skips the entry.
            for (String word : words) if (!field.contains(word)) continue outer;
            out.add(entry);
        }
        return out;
    }
}
