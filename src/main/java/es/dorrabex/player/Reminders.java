/*
 * Keeps program reminders as a JSON array in secret storage and shows an alert when a program
 * starts. Each change reads, edits and writes the whole list while holding lock, then notifies
 * listeners on the Swing thread. A Swing timer calls checkNow(), which drops ended reminders,
 * removes the ones now due and fires an alert for each.
 */
package es.dorrabex.player;

import static es.dorrabex.player.Tr.t;

import java.awt.Frame;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Reminders {
    /**
     * Poll period in milliseconds, and the most reminders kept after ended ones are pruned.
     */
    private static final int POLL_MS = 25000, MAX = 60;
    private final MainWindow app;

    static final class Reminder {
        String id = UUID.randomUUID().toString();

        Catalog.Entry channel;
        String programTitle = "";
        long start, end;

        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("channel", channel.json()).put("title", programTitle)
                    .put("start", start).put("end", end);
        }

        /**
         * A missing channel object throws, so read() skips that entry; a stored id replaces the
         * random one.
         */
        static Reminder from(JSONObject object) throws JSONException {
            Reminder reminder = new Reminder();
            reminder.id = object.optString("id", reminder.id);
            reminder.channel = Catalog.Entry.from(object.getJSONObject("channel"));
            reminder.programTitle = object.optString("title", "");
            reminder.start = object.optLong("start");
            reminder.end = object.optLong("end");
            return reminder;
        }
    }

    private static final String KEY = "reminders";
    private final Object lock = new Object();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private Timer timer;

    Reminders(MainWindow app) {
        this.app = app;
    }

    List<Reminder> all() {
        synchronized (lock) {
            return read();
        }
    }

    /**
     * Unreadable JSON gives an empty list, and bad entries are skipped.
     */
    private List<Reminder> read() {
        List<Reminder> reminders = new ArrayList<>();
        String raw = app.store.secret(KEY);
        if (raw == null)
            return reminders;
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++)
                try {
                    reminders.add(Reminder.from(array.getJSONObject(i)));
                } catch (Exception ignored) {
                }
        } catch (Exception ignored) {
        }
        return reminders;
    }

    private void write(List<Reminder> reminders) throws Exception {
        JSONArray array = new JSONArray();
        for (Reminder reminder : reminders)
            array.put(reminder.json());
        app.store.saveSecret(KEY, array.toString());
    }

    boolean exists(Catalog.Entry channel, long start) {
        for (Reminder reminder : all())
            if (sameProgram(reminder, channel, start))
                return true;
        return false;
    }

    /**
     * Ended reminders are pruned first so they do not count toward MAX, e.g. 60 stored with 2
     * ended leaves room for one more. A duplicate returns silently, without writing or notifying.
     */
    void add(Catalog.Entry channel, String title, long start, long end) throws Exception {
        synchronized (lock) {
            List<Reminder> reminders = read();
            long now = System.currentTimeMillis();
            reminders.removeIf(reminder -> reminder.end <= now);
            for (Reminder existing : reminders)
                if (sameProgram(existing, channel, start))
                    return;
            if (reminders.size() >= MAX)
                throw new IOException(t("Tienes demasiados recordatorios. Borra alguno antes de añadir más."));
            Reminder reminder = new Reminder();
            reminder.channel = channel;
            reminder.programTitle = title == null ? "" : title;
            reminder.start = start;
            reminder.end = end;
            reminders.add(reminder);
            write(reminders);
        }
        changed();
    }

    /**
     * Writes and notifies even when nothing matched.
     */
    void remove(Catalog.Entry channel, long start) {
        synchronized (lock) {
            List<Reminder> reminders = read();
            reminders.removeIf(reminder -> sameProgram(reminder, channel, start));
            try {
                write(reminders);
            } catch (Exception ignored) {
            }
        }
        changed();
    }

    /**
     * Compares ids when both are non-empty, otherwise URLs, e.g. ids "" and "7" fall back to URLs;
     * a null entry never matches.
     */
    private static boolean sameChannel(Catalog.Entry a, Catalog.Entry b) {
        return a != null && b != null
                && (!a.id.isEmpty() && !b.id.isEmpty() ? a.id.equals(b.id) : a.url.equals(b.url));
    }

    private static boolean sameProgram(Reminder reminder, Catalog.Entry channel, long start) {
        return reminder.start == start && sameChannel(reminder.channel, channel);
    }

    void addListener(Runnable listener) {
        listeners.add(listener);
    }

    void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private void changed() {
        SwingUtilities.invokeLater(() -> {
            for (Runnable listener : listeners)
                try {
                    listener.run();
                } catch (Exception ignored) {
                }
        });
    }

    /**
     * Checks at once, so the first timer tick waits a full period.
     */
    void start() {
        checkNow();
        timer = new Timer(POLL_MS, e -> checkNow());
        timer.setInitialDelay(POLL_MS);
        timer.start();
    }

    /**
     * A reminder whose program already ended is dropped without an alert. A due reminder is
     * removed before its alert is queued, so each fires once; alerts run on the Swing thread,
     * outside lock.
     */
    private void checkNow() {
        long now = System.currentTimeMillis();
        List<Reminder> due = new ArrayList<>();
        boolean changed = false;
        synchronized (lock) {
            List<Reminder> reminders = read();
            for (Iterator<Reminder> it = reminders.iterator(); it.hasNext();) {
                Reminder reminder = it.next();
                if (reminder.end <= now) {
                    it.remove();
                    changed = true;
                } else if (reminder.start <= now) {
                    due.add(reminder);
                    it.remove();
                    changed = true;
                }
            }
            if (changed)
                try {
                    write(reminders);
                } catch (Exception ignored) {
                }
        }
        if (changed)
            changed();
        for (Reminder reminder : due)
            SwingUtilities.invokeLater(() -> fire(reminder));
    }

    private void fire(Reminder reminder) {
        JFrame frame = app.frame;
        // Clears only the minimized bit, keeping other window state such as maximized.
        if ((frame.getExtendedState() & Frame.ICONIFIED) != 0)
            frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
        if (!frame.isVisible())
            frame.setVisible(true);
        frame.toFront();
        frame.requestFocus();
        String time = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT)
                .format(new java.util.Date(reminder.start));
        boolean started = reminder.start <= System.currentTimeMillis();
        String channel = reminder.channel == null ? "" : reminder.channel.name;
        String title = reminder.programTitle == null || reminder.programTitle.isEmpty() ? t("Recordatorio")
                : reminder.programTitle;
        Alert.with(frame).title(title)
                .message((started ? t("Ya ha empezado en ") : t("Empieza a las ") + time + t(" en ")) + channel)
                .positive(t("Ver ahora"), () -> {
                    if (reminder.channel != null)
                        app.launchPlayer(reminder.channel, 0, Collections.singletonList(reminder.channel));
                }).negative(t("Cerrar"), null).show();
    }
}
