package es.dorrabex.player;

import java.util.ArrayList;
import java.util.List;

/** Locates previous and next entries inside the profile that opened playback. */
final class PlaybackQueue {
    private final List<Catalog.Entry> entries = new ArrayList<>();

    private PlaybackQueue() {}

    static PlaybackQueue build(List<Catalog.Entry> all, Catalog.Entry current) {
        PlaybackQueue queue = new PlaybackQueue();
        // Non-live entries without an episode number get an empty queue, so they have no
        // neighbours.
        if (!current.kind.equals("live") && current.episode < 0) return queue;
        for (Catalog.Entry candidate : all)
            if (!candidate.show && candidate.owner.equals(current.owner)
                    && candidate.kind.equals(current.kind)) queue.entries.add(candidate);
        return queue;
    }

    /** A queue opened from an explicit list. */
    static PlaybackQueue of(List<Catalog.Entry> subset) {
        PlaybackQueue queue = new PlaybackQueue();
        queue.entries.addAll(subset);
        return queue;
    }

    Catalog.Entry neighbor(Catalog.Entry current, int direction) {
        if (current == null) return null;
        String key = current.key(current.owner);
        for (int i = 0; i < entries.size(); i++)
            if (entries.get(i).key(current.owner).equals(key)) {
                int next = i + direction;
                // Stepping past either end returns null; nothing wraps around.
                return next >= 0 && next < entries.size() ? entries.get(next) : null;
            }
        return null;
    }

    Catalog.Entry at(int index) {
        return index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    int size() { return entries.size(); }

    /** Current position inside the queue, or -1 when the playback was opened outside it. */
    int indexOf(Catalog.Entry current) {
        if (current == null) return -1;
        String key = current.key(current.owner);
        for (int i = 0; i < entries.size(); i++)
            if (entries.get(i).key(current.owner).equals(key)) return i;
        return -1;
    }

    List<Catalog.Entry> all() { return new ArrayList<>(entries); }

    /** Live channels of the current entry's owner, or the entry itself when none are queued. */
    List<Catalog.Entry> live(Catalog.Entry current) {
        List<Catalog.Entry> out = new ArrayList<>();
        if (current == null || !"live".equals(current.kind)) return out;
        for (Catalog.Entry entry : entries)
            if ("live".equals(entry.kind) && entry.owner.equals(current.owner)) out.add(entry);
        // The current entry is returned by itself when nothing queued matches, so the list is
        // never empty for a live entry.
        if (out.isEmpty()) out.add(current);
        return out;
    }

    /** Adopts a refreshed profile catalog while keeping the playback queue instance. */
    void replace(List<Catalog.Entry> fresh) {
        // The same instance is kept so existing holders see the refreshed entries; positions may
        // shift afterwards.
        entries.clear();
        entries.addAll(fresh);
    }
}
