/*
 * Schedules channel recordings and runs them one at a time. Jobs are stored as a JSON array in the
 * app store's secret storage, and every read-modify-write of that array holds lock. A Swing timer
 * polls the list through tick(), which hands a due job to begin(); begin() marks it active and
 * starts a daemon worker that resolves a fresh stream, writes a .ts file through CaptureEngine and
 * saves the final status. stop() and shutdown() signal the worker through the cancelled flag and
 * the current engine, and each change posts listener callbacks to the Swing thread.
 */
package es.dorrabex.player;

import static es.dorrabex.player.Tr.t;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

final class Recorder {
    private final MainWindow app;
    private final Object lock = new Object();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Id of the job being recorded, or empty when idle; only one job can be active, and record()
     * clears it last.
     */
    private volatile String activeId = "";
    /**
     * Set before cancelled, so the worker stores this as the job error when it notices the cancel.
     */
    private volatile String stopReason = "";
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Null between recordings; callers copy it to a local because the worker nulls it in its
     * finally block.
     */
    private volatile CaptureEngine engine;
    private Thread worker;
    private Timer timer;

    Recorder(MainWindow app) {
        this.app = app;
    }

    List<RecordJob> jobs() {
        synchronized (lock) {
            return read();
        }
    }

    /**
     * Returns an empty list when nothing is stored or the JSON is unreadable, and skips single
     * entries that fail to load. Callers that modify the result must hold lock.
     */
    private List<RecordJob> read() {
        List<RecordJob> list = new ArrayList<>();
        String raw = app.store.secret("recording_jobs");
        if (raw == null)
            return list;
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++)
                try {
                    list.add(RecordJob.from(array.getJSONObject(i)));
                } catch (Exception ignored) {
                }
        } catch (Exception ignored) {
        }
        return list;
    }

    private void write(List<RecordJob> jobs) throws Exception {
        JSONArray array = new JSONArray();
        for (RecordJob job : jobs)
            array.put(job.json());
        app.store.saveSecret("recording_jobs", array.toString());
    }

    /**
     * Each call loads fresh objects, so changes to the result stay local until passed to update().
     */
    RecordJob get(String id) {
        for (RecordJob job : jobs())
            if (job.id.equals(id))
                return job;
        return null;
    }

    /**
     * Rejects a job that conflicts with any stored one. When the new job makes 101 entries, the
     * first job in stored order that is neither pending nor running is dropped; if all are pending
     * or running, the add fails and nothing is written.
     */
    void add(RecordJob job) throws Exception {
        synchronized (lock) {
            List<RecordJob> jobs = read();
            for (RecordJob existing : jobs)
                if (job.conflicts(existing))
                    throw new IllegalStateException(
                            t("Ya hay otra grabación a esa hora. Solo se puede grabar un canal cada vez."));
            jobs.add(job);
            if (jobs.size() > 100) {
                int removeAt = -1;
                for (int i = 0; i < jobs.size(); i++) {
                    String status = jobs.get(i).status;
                    if (!"pending".equals(status) && !"running".equals(status)) {
                        removeAt = i;
                        break;
                    }
                }
                if (removeAt < 0)
                    throw new IllegalStateException(t("Elimina una programación antes de añadir más grabaciones."));
                jobs.remove(removeAt);
            }
            write(jobs);
        }
        changed();
        // Checks right away, so a job whose start has already passed need not wait for the next
        // timer tick.
        SwingUtilities.invokeLater(this::tick);
    }

    /**
     * If no stored job has this id, nothing is written; write errors are ignored, and listeners
     * are notified either way.
     */
    void update(RecordJob job) {
        synchronized (lock) {
            List<RecordJob> jobs = read();
            for (int i = 0; i < jobs.size(); i++)
                if (jobs.get(i).id.equals(job.id)) {
                    jobs.set(i, job);
                    try {
                        write(jobs);
                    } catch (Exception ignored) {
                    }
                    break;
                }
        }
        changed();
    }

    void remove(String id) throws Exception {
        synchronized (lock) {
            List<RecordJob> jobs = read();
            jobs.removeIf(job -> job.id.equals(id));
            write(jobs);
        }
        changed();
    }

    void addListener(Runnable listener) {
        listeners.add(listener);
    }

    void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /**
     * An exception from one listener is swallowed so the others still run.
     */
    private void changed() {
        SwingUtilities.invokeLater(() -> {
            for (Runnable l : listeners)
                try {
                    l.run();
                } catch (Exception ignored) {
                }
        });
    }

    /**
     * Repairs jobs left from a previous run before polling: running becomes partial with at least
     * PACKET bytes, otherwise failed, and a pending job whose end has passed is failed.
     */
    void start() {
        if (timer != null)
            return;
        synchronized (lock) {
            List<RecordJob> jobs = read();
            boolean changed = false;
            long now = System.currentTimeMillis();
            for (RecordJob job : jobs)
                if ("running".equals(job.status)) {
                    job.status = job.bytes >= TimeshiftBuffer.PACKET ? "partial" : "failed";
                    job.error = t("La aplicación se cerró durante la grabación.");
                    changed = true;
                } else if ("pending".equals(job.status) && job.end() <= now) {
                    job.status = "failed";
                    job.error = t("El equipo estaba apagado o la aplicación cerrada a la hora programada.");
                    changed = true;
                }
            if (changed)
                try {
                    write(jobs);
                } catch (Exception ignored) {
                }
        }
        timer = new Timer(10000, e -> tick());
        timer.setInitialDelay(3000);
        timer.start();
    }

    /**
     * Starts no job while one is active and at most one per call: the first pending job in stored
     * order whose start has passed.
     */
    private void tick() {
        if (!activeId.isEmpty())
            return;
        long now = System.currentTimeMillis();
        for (RecordJob job : jobs())
            if ("pending".equals(job.status)) {
                if (job.end() <= now) {
                    job.status = "failed";
                    job.error = t("Se pasó el horario de grabación. Comprueba que el equipo no se suspenda.");
                    update(job);
                } else if (job.start <= now) {
                    begin(job.id);
                    return;
                }
            }
    }

    /**
     * minutes is widened to long before multiplying, e.g. 90 becomes 5,400,000 ms. If add()
     * throws, nothing starts.
     */
    RecordJob recordNow(Catalog.Entry channel, int minutes) throws Exception {
        RecordJob job = new RecordJob();
        job.channel = channel;
        job.start = System.currentTimeMillis();
        job.duration = minutes * 60000L;
        add(job);
        begin(job.id);
        return job;
    }

    boolean busy() {
        for (RecordJob job : jobs())
            if ("pending".equals(job.status) || "running".equals(job.status))
                return true;
        return false;
    }

    String activeId() {
        return activeId;
    }

    String runningFor(Catalog.Entry channel) {
        if (activeId.isEmpty() || channel == null)
            return "";
        RecordJob active = get(activeId);
        return active != null && active.channel != null && Objects.equals(active.channel.url, channel.url) ? activeId
                : "";
    }

    /**
     * Ignores any id other than the active one. The flag also stops a worker that has not yet
     * reached capture, when no engine exists.
     */
    void stop(String id) {
        if (id == null || !id.equals(activeId))
            return;
        stopReason = t("Detenida manualmente.");
        cancelled.set(true);
        CaptureEngine current = engine;
        if (current != null)
            current.cancel();
    }

    void cancel(String id) {
        RecordJob job = get(id);
        if (job != null && "pending".equals(job.status)) {
            job.status = "cancelled";
            update(job);
        }
    }

    /**
     * Waits up to 4 seconds for the daemon worker so its finally block can save the result; if the
     * wait runs out, start() on the next launch repairs the running job.
     */
    void shutdown() {
        if (timer != null)
            timer.stop();
        if (!activeId.isEmpty()) {
            stopReason = t("Se cerró la aplicación.");
            cancelled.set(true);
            CaptureEngine current = engine;
            if (current != null)
                current.cancel();
            Thread thread = worker;
            if (thread != null)
                try {
                    thread.join(4000);
                } catch (InterruptedException ignored) {
                }
        }
    }

    /**
     * Synchronized on this, apart from lock, so two callers cannot both find the recorder idle and
     * start two workers.
     */
    private synchronized void begin(String id) {
        if (!activeId.isEmpty())
            return;
        activeId = id;
        cancelled.set(false);
        stopReason = "";
        worker = new Thread(() -> record(id), "rv-grabacion");
        worker.setDaemon(true);
        worker.start();
        changed();
    }

    /**
     * Reloads the job so a cancel made while it waited is seen; an early return still runs the
     * finally block, which clears activeId.
     */
    private void record(String id) {
        RecordJob job = null;
        File output = null;
        OutputStream out = null;
        try {
            job = get(id);
            if (job == null || !"pending".equals(job.status))
                return;
            long now = System.currentTimeMillis();
            if (now >= job.end())
                throw new IOException(t("El horario de grabación ya terminó."));
            // Saved before resolve(), which may use the network, so a crash from here on is
            // repaired by start().
            job.status = "running";
            job.actualStart = now;
            update(job);
            Catalog.Entry stream = resolve(job.channel);
            // stop() may arrive while resolving, before any engine exists to cancel.
            if (cancelled.get())
                throw new IOException(t("La grabación se detuvo antes de comenzar."));
            output = create(job);
            job.output = output.getAbsolutePath();
            update(job);
            out = new BufferedOutputStream(new FileOutputStream(output), 256 * 1024);
            String finish = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT)
                    .format(new java.util.Date(job.end()));
            final String channelName = job.channel.name;
            SwingUtilities.invokeLater(() -> app.toast(t("Grabando «") + channelName + t("» · termina a las ") + finish));
            engine = new CaptureEngine();
            RecordJob ref = job;
            // One-element array because the lambda cannot reassign a captured local; starting at
            // 0, the first progress call always saves, later ones at most about every 2 seconds.
            long[] lastUpdate = {0};
            final File outputFile = output;
            job.bytes = engine.capture(stream, out, job.end(), cancelled::get, bytes -> {
                ref.bytes = bytes;
                if (System.currentTimeMillis() - lastUpdate[0] > 2000) {
                    lastUpdate[0] = System.currentTimeMillis();
                    // Throws when the folder becomes unwritable or space drops below the reserve.
                    RecordingStorage.check(outputFile.getParentFile());
                    update(ref);
                }
            });
            if (job.bytes < TimeshiftBuffer.PACKET)
                throw new IOException(t("El canal no entregó datos de vídeo."));
            if (cancelled.get()) {
                job.status = "partial";
                job.error = stopReason.isEmpty() ? t("Grabación detenida.") : stopReason;
            } else
                job.status = "done";
        } catch (Exception error) {
            // The counted bytes may trail the file, so the file length is used when the count is
            // below PACKET; the stop reason wins over the exception message after a cancel.
            if (job != null) {
                if (output != null && job.bytes < TimeshiftBuffer.PACKET)
                    job.bytes = output.length();
                job.status = job.bytes >= TimeshiftBuffer.PACKET ? "partial" : "failed";
                job.error = cancelled.get() && !stopReason.isEmpty() ? stopReason
                        : error.getMessage() == null ? t("No se pudo grabar este canal.") : error.getMessage();
            }
        } finally {
            engine = null;
            if (out != null)
                try {
                    // Closing flushes the buffer, so the file can now be longer than the counted
                    // bytes.
                    out.close();
                } catch (Exception ignored) {
                }
            if (job != null && output != null) {
                if (output.length() > job.bytes)
                    job.bytes = output.length();
                // Files below PACKET bytes are deleted so no empty recording stays listed.
                if (job.bytes < TimeshiftBuffer.PACKET) {
                    output.delete();
                    job.output = "";
                }
            }
            if (job != null)
                update(job);
            // Cleared only after the final status is saved, so tick() cannot begin another job
            // while this one still reads running.
            activeId = "";
            final RecordJob finished = job;
            if (finished != null)
                SwingUtilities
                        .invokeLater(() -> app.toast(finished.channel.name + " · " + ("done".equals(finished.status)
                                ? t("Grabación terminada y guardada")
                                : "partial".equals(finished.status) ? t("Grabación detenida; se guardó la parte disponible")
                                        : t("No se pudo completar la grabación"))));
            changed();
        }
    }

    /**
     * Gets a channel entry with a current stream address. Entries with no owner are used as
     * stored. For the signed-in owner, the live list for the same category and group is fetched
     * and matched by id, falling back to the stored entry on error or miss. Otherwise a missing
     * profile fails; a profile of type "xtream" logs in with its backups and must still list the
     * channel; other types use the stored entry.
     */
    private Catalog.Entry resolve(Catalog.Entry stored) throws Exception {
        if (stored.owner == null || stored.owner.isEmpty())
            return stored;
        Session active = app.session;
        if (active != null && active.account().equals(stored.owner) && active.client != null)
            try {
                for (Catalog.Entry current : active.client.content("live",
                        stored.category.isEmpty() ? null : stored.category, stored.group)) {
                    if (current.id.equals(stored.id)) {
                        current.owner = stored.owner;
                        return current;
                    }
                }
                return stored;
            } catch (Exception ignored) {
                return stored;
            }
        JSONObject profile = app.store.profile(stored.owner);
        if (profile == null)
            throw new IOException(t("El usuario programado ya no existe."));
        if ("xtream".equals(profile.optString("type"))) {
            Catalog.Client client = new Catalog.Client(profile.getString("server"), profile.getString("username"),
                    profile.getString("password"));
            for (Catalog.Entry current : client.loginWithBackups(ServerFailover.backups(profile), () -> {
            }, null).content("live", stored.category.isEmpty() ? null : stored.category, stored.group))
                if (current.id.equals(stored.id)) {
                    current.owner = stored.owner;
                    return current;
                }
            throw new IOException(t("El proveedor ya no ofrece este canal. Revisa la programación."));
        }
        return stored;
    }

    File folder() {
        String custom = app.store.text("record_dir", "");
        return custom.isEmpty() ? defaultFolder() : new File(custom);
    }

    /**
     * Uses home/Vídeos only when home/Videos is missing and that exists; create() makes the fixed
     * subfolder if needed.
     */
    static File defaultFolder() {
        File home = new File(System.getProperty("user.home"));
        File videos = new File(home, "Videos");
        if (!videos.isDirectory()) {
            File spanish = new File(home, "Vídeos");
            if (spanish.isDirectory())
                videos = spanish;
        }
        return new File(videos, "Ramiro Vision");
    }

    boolean customFolder() {
        return !app.store.text("record_dir", "").isEmpty();
    }

    /**
     * Any run of characters other than letters, digits, dot, underscore and hyphen becomes one
     * underscore, e.g. "Canal 1 HD!" gives "Canal_1_HD_"; the name is cut to 42 characters. The
     * time stamp is the current minute, and the id needs at least five characters or substring
     * throws.
     */
    private File create(RecordJob job) throws IOException {
        File folder = folder();
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException(t("No se pudo crear la carpeta de grabaciones (") + folder + ").");
        RecordingStorage.check(folder);
        String channel = job.channel.name.replaceAll("[^\\p{L}\\p{N}._-]+", "_");
        if (channel.length() > 42)
            channel = channel.substring(0, 42);
        if (channel.isEmpty())
            channel = "Canal";
        String date = new SimpleDateFormat("yyyyMMdd_HHmm", java.util.Locale.ROOT).format(new java.util.Date());
        return new File(folder, channel + "_" + date + "_" + job.id.substring(0, 5) + ".ts");
    }

    /**
     * A null or empty path, or a file already gone, is no error.
     */
    static void deleteFile(String path) throws IOException {
        if (path == null || path.isEmpty())
            return;
        File file = new File(path);
        if (file.exists() && !file.delete())
            throw new IOException(
                    t("Windows no permitió borrar el archivo (puede estar abierto en otro programa)."));
    }

    /**
     * Walks up to the nearest existing ancestor so a folder not yet created still reports its
     * drive's space; e.g. 53,687,091,200 bytes divided by 2^30 gives 50.0.
     */
    static String freeSpace(File folder) {
        File checked = folder;
        while (checked != null && !checked.exists())
            checked = checked.getParentFile();
        if (checked == null)
            return t("Espacio disponible no accesible");
        return String.format(java.util.Locale.ROOT, t("%.1f GB disponibles"),
                checked.getUsableSpace() / (1024.0 * 1024.0 * 1024.0));
    }
}
