/*
 * Lists the recorder's jobs under four tabs (saved, scheduled, running, folder) and lets the user
 * schedule, stop, cancel, play, reveal or delete recordings. Every change goes through refresh,
 * which empties the single content container and rebuilds it from the current section and the
 * recorder's job list. While the screen is shown, a recorder listener schedules a short, debounced
 * rebuild. Scheduling runs through chooseChannel, a dialog whose folder and channel lists load
 * asynchronously, and then scheduleForm, which turns the chosen day, hour, minute and duration
 * into a RecordJob handed to the recorder.
 */
package es.dorrabex.player;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

final class RecordingsScreen extends Screen {
    /**
     * The one container that refresh clears and refills; tabs, storage box and job cards all live
     * inside it.
     */
    private final Lin content = Lin.v().pad(16, 4, 16, 20);
    /**
     * Holds the current tab key: "saved", "scheduled", "running" or "folder". Any other value
     * behaves like the saved tab in both the label choice and matches.
     */
    private String section;
    /**
     * Channel chosen for scheduling; shown in the scheduled tab's text and used by chooseChannel
     * to pick which folder opens first.
     */
    private Catalog.Entry selected;
    /**
     * Kept in a field so that hidden removes the same Runnable instance that shown registered; a
     * fresh method reference would be a different object.
     */
    private final Runnable listener = this::refreshSoon;
    /**
     * Single-shot timer of the pending debounced refresh, or null before the first recorder
     * notification.
     */
    private Timer refreshTimer;

    RecordingsScreen(MainWindow app, String initialSection, Catalog.Entry selected) {
        super(app);
        this.selected = selected;
        // A "record" request opens on the scheduled tab, and a null section falls back to the
        // saved tab.
        this.section = "record".equals(initialSection) ? "scheduled"
                : initialSection == null ? "saved" : initialSection;
        Lin root = Lin.v();
        root.bg((g, w, h) -> Neon.background(g, w, h, Neon.DIM));
        root.add(new Pages.Header(app, Tr.t("Grabaciones"),
                Neon.RED, false), LP.of(LP.MATCH, LP.WRAP));
        content.pad(26, 4, 26, 20);
        root.add(Scroll.vertical(content, false), LP.of(LP.MATCH, 0, 1));
        setRoot(root);
        // Builds the content once at construction; shown rebuilds it again when the screen
        // appears.
        refresh();
        // The form is opened on a later event-loop pass, so the screen is fully built before the
        // dialog appears.
        if ("record".equals(initialSection) && selected != null)
            SwingUtilities.invokeLater(() -> scheduleForm(selected));
    }
    @Override String title() { return Tr.t("Grabaciones"); }
    /**
     * Refreshing here picks up recorder changes made while the screen was hidden and had no
     * listener.
     */
    @Override void shown() { app.recorder.addListener(listener); refresh(); }
    @Override void hidden() {
        app.recorder.removeListener(listener);
        // Stopping the timer keeps a queued refresh from rebuilding the screen after it is hidden.
        if (refreshTimer != null) refreshTimer.stop();
    }
    /**
     * Each recorder notification restarts a 250 ms single-shot timer, so a burst of notifications
     * collapses into one rebuild.
     */
    private void refreshSoon() {
        if (refreshTimer != null) refreshTimer.stop();
        refreshTimer = new Timer(250, event -> {
            // When keyboard focus is inside the content, the rebuild is skipped, so the focused
            // component is not pulled away; the running tab is rebuilt anyway. A skipped update
            // waits for the next notification.
            if (!Ui.hasFocusIn(content) || "running".equals(section))
                refresh();
        });
        refreshTimer.setRepeats(false);
        refreshTimer.start();
    }
    /**
     * The label passes through Tr.t before this check, so the symbol must survive translation. For
     * example, "▤  Guardadas" becomes the text "Guardadas" with icon ic_folder, while a label
     * without a known symbol keeps its full text and gets no icon.
     */
    private Btn button(String text, Runnable action) {
        // A leading symbol in the label selects the icon and is removed from the text
        String icon = null;
        if (text.startsWith("☷")) icon = "ic_tv";
        else if (text.startsWith("▦")) icon = "ic_calendar";
        else if (text.startsWith("▤")) icon = "ic_folder";
        else if (text.startsWith("◷")) icon = "ic_timer";
        else if (text.startsWith("●")) icon = "ic_recording";
        else if (text.startsWith("▣")) icon = "ic_server";
        else if (text.startsWith("■")) icon = "ic_stop";
        else if (text.startsWith("▶")) icon = "ic_play_fill";
        else if (text.startsWith("✕")) icon = "ic_close";
        if (icon != null) text = text.substring(1).trim();
        Btn button = new Btn(text, Btn.Style.BUTTON, action);
        button.sp = 14;
        button.minHeight(46);
        button.padding(12, 6, 12, 6);
        if (icon != null) button.icon(icon, 20).gap(8);
        return button;
    }
    private static Txt text(String value, float size, int color) {
        return new Txt(value, size, color).pad(7, 5, 7, 5);
    }
    private static LP row() {
        return LP.of(LP.MATCH, LP.WRAP).margins(0, 4, 0, 4);
    }

    /**
     * Rebuilds the whole screen: the tabs first, then either the storage box alone (folder tab) or
     * an optional scheduling block followed by the filtered job cards.
     */
    private void refresh() {
        boolean hadFocus = Ui.hasFocusIn(content);
        content.removeAll();
        addTabs();
        if ("folder".equals(section)) {
            addStorage();
            content.revalidate();
            content.repaint();
            return;
        }
        if ("scheduled".equals(section)) {
            // Only the scheduled tab gets the header and buttons for picking a channel and a time.
            content.add(text(Tr.t("PROGRAMA UNA GRABACIÓN"), 17, 0xff70dfff), row());
            content.add(text(selected == null
                    ? Tr.t("Elige un canal y después selecciona el día, la hora y la duración.")
                    : Tr.t("Canal seleccionado: ") + selected.name, 15, -1), row());
            Lin actions = Lin.h();
            actions.add(button(Tr.t("☷  ELEGIR CANAL"), this::chooseChannel),
                    LP.dp(0, 52, 1));
            // Without a remembered channel, the date button first goes through the channel picker.
            actions.add(button(Tr.t("▦  ELEGIR FECHA Y HORA"),
                    () -> { if (selected == null) chooseChannel(); else scheduleForm(selected); }),
                    LP.dp(0, 52, 1).margins(8, 0, 0, 0));
            content.add(actions, row());
            content.add(text(Tr.t("Ramiro Visión debe estar abierto (puede estar minimizado) y el equipo encendido y conectado a la hora elegida."),
                    12, 0xffabc1d5), row());
        }
        String label = "running".equals(section) ? Tr.t("GRABANDO AHORA")
                : "scheduled".equals(section) ? Tr.t("PRÓXIMAS GRABACIONES") : Tr.t("ARCHIVOS GUARDADOS");
        content.add(text(label, 17, 0xff70dfff), row());
        // The recorder's order is reversed before filtering, so cards appear in the opposite of
        // the order the recorder returns them.
        List<RecordJob> jobs = app.recorder.jobs();
        Collections.reverse(jobs);
        List<RecordJob> visible = new ArrayList<>();
        for (RecordJob job : jobs) if (matches(job)) visible.add(job);
        // Each tab has its own empty-list message when no job matches.
        if (visible.isEmpty())
            content.add(text("running".equals(section) ? Tr.t("No hay ninguna grabación activa.")
                    : "scheduled".equals(section) ? Tr.t("No hay grabaciones programadas.")
                    : Tr.t("Todavía no hay archivos guardados."), 14, 0xffabc1d5), row());
        for (RecordJob job : visible) addJob(job);
        content.revalidate();
        content.repaint();
        // removeAll dropped the focused component, so focus is handed to the first focusable item
        // of the rebuilt content on a later pass, unless something inside has already taken it by
        // then.
        if (hadFocus)
            SwingUtilities.invokeLater(() -> {
                Component first = Pages.Page.firstIn(content);
                if (first != null && !Ui.hasFocusIn(content))
                    first.requestFocusInWindow();
            });
    }
    @Override Component initialFocus() { return Pages.Page.firstIn(content); }

    /**
     * Running tab shows status "running", scheduled tab shows "pending", and every other tab shows
     * all remaining statuses (done, partial, cancelled, failed or unknown).
     */
    private boolean matches(RecordJob job) {
        if ("running".equals(section)) return "running".equals(job.status);
        if ("scheduled".equals(section)) return "pending".equals(job.status);
        return !"pending".equals(job.status) && !"running".equals(job.status);
    }
    /**
     * Each tab button's lambda captures its own key, switches the section and rebuilds; the
     * current tab gets the SELECTED style.
     */
    private void addTabs() {
        Lin tabs = Lin.h().gravity(LP.CENTER);
        String[][] items = {{"saved", "▤  Guardadas"}, {"scheduled", "◷  Programadas"},
                {"running", "●  Grabando"}, {"folder", "▣  Carpeta"}};
        for (String[] item : items) {
            Btn button = button(item[1], () -> { section = item[0]; refresh(); });
            if (section.equals(item[0])) button.style(Btn.Style.SELECTED);
            tabs.add(button, LP.dp(0, 50, 1).margins(3, 0, 3, 7));
        }
        content.add(tabs, row());
    }
    /**
     * Builds the folder tab: the current recordings folder, its free space, a note on whether a
     * chosen folder is in use, and buttons to change, open or reset the folder.
     */
    private void addStorage() {
        File folder = app.recorder.folder();
        boolean custom = app.recorder.customFolder();
        Lin box = Lin.v().pad(16, 13, 16, 15);
        box.bg((g, w, h) -> Ui.box(g, 0, 0, w, h, 9,
                Ui.Dir.TOP_BOTTOM, new int[] {0xff102b46}, 1, 0xff2e6389));
        box.add(text(Tr.t("CARPETA DE LAS GRABACIONES"), 13, 0xff70dfff), LP.of(LP.MATCH, LP.WRAP));
        box.add(text(folder.getAbsolutePath(), 19, -1), LP.of(LP.MATCH, LP.WRAP));
        box.add(text(Recorder.freeSpace(folder), 14, 0xff62efb2), LP.of(LP.MATCH, LP.WRAP));
        box.add(text(custom ? Tr.t("Las nuevas grabaciones se guardarán en la carpeta que elegiste.")
                : Tr.t("Las grabaciones se guardan automáticamente en tu carpeta Vídeos."),
                13, 0xffabc5da), LP.of(LP.MATCH, LP.WRAP));
        Lin actions = Lin.h();
        actions.add(button(custom ? Tr.t("CAMBIAR CARPETA") : Tr.t("ELEGIR OTRA CARPETA"),
                this::chooseFolder), LP.dp(0, 50, 1));
        actions.add(button(Tr.t("ABRIR CARPETA"), () -> {
            // The folder is created first so that it exists when opened; if opening fails for any
            // reason, its path is shown as a toast instead.
            try { folder.mkdirs(); Desktop.getDesktop().open(folder); }
            catch (Exception ignored) { app.toast(folder.getAbsolutePath()); }
        }), LP.dp(0, 50, 1).margins(8, 0, 0, 0));
        if (custom)
            actions.add(button(Tr.t("USAR CARPETA AUTOMÁTICA"), () -> {
                // Clears the stored record_dir value and redraws the box, which then reports
                // whatever folder the recorder gives.
                app.store.put("record_dir", null); refresh(); }), LP.dp(0, 50, 1).margins(8, 0, 0, 0));
        box.add(actions, LP.of(LP.MATCH, LP.WRAP));
        content.add(box, row());
        content.add(text(Tr.t("Puedes reproducir y borrar los archivos desde la pestaña Guardadas. Los archivos .ts también se abren con VLC."),
                13, 0xffabc1d5), row());
    }
    /**
     * The dialog starts in the current recordings folder and accepts directories only; cancelling
     * leaves the stored setting unchanged.
     */
    private void chooseFolder() {
        JFileChooser chooser = new JFileChooser(app.recorder.folder());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(Tr.t("Carpeta para las grabaciones"));
        if (chooser.showOpenDialog(app.frame) == JFileChooser.APPROVE_OPTION
                && chooser.getSelectedFile() != null) {
            // The absolute path is stored under record_dir and the folder tab is rebuilt to show
            // it.
            app.store.put("record_dir", chooser.getSelectedFile().getAbsolutePath());
            refresh();
        }
    }
    /**
     * Maps a job status to its label; any status not listed here is labelled as failed.
     */
    private static String status(String status) {
        switch (status) {
            case "pending": return Tr.t("Programada");
            case "running": return Tr.t("Grabando");
            case "done": return Tr.t("Terminada");
            case "partial": return Tr.t("Parcial");
            case "cancelled": return Tr.t("Cancelada");
            default: return Tr.t("Fallida");
        }
    }
    /**
     * Adds one card for a job, with channel and status, start time, length and size, any error
     * text, and the buttons allowed for its status.
     */
    private void addJob(RecordJob job) {
        Lin row = Lin.v().pad(9, 6, 9, 6);
        row.bg((g, w, h) -> Ui.box(g, 0, 0, w, h, 9,
                Ui.Dir.TOP_BOTTOM, new int[] {0xff102b46}, 1, 0xff2e6389));
        // The start time is formatted with the default locale, as a medium date and a short time.
        String when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(job.start));
        row.add(text(job.channel.name + "    ·    " + status(job.status), 15, -1)
                .bold(true), LP.of(LP.MATCH, LP.WRAP));
        // While recording, the file on disk may already be larger than the reported byte count
        long displayBytes = "running".equals(job.status) && !job.output.isEmpty()
                ? Math.max(job.bytes, new File(job.output).length()) : job.bytes;
        // Duration is stored in milliseconds and shown in whole minutes, and the size in whole
        // mebibytes, both truncated: 5,000,000 bytes shows as 4 MB. A size of zero is left out.
        row.add(text(when + "  ·  " + (job.duration / 60000) + Tr.t(" min")
                + (displayBytes > 0 ? "  ·  " + (displayBytes / 1048576) + Tr.t(" MB") : ""),
                12, 0xffa8c9df), LP.of(LP.MATCH, LP.WRAP));
        if (!job.error.isEmpty()) row.add(text(job.error, 12, 0xffffbe93), LP.of(LP.MATCH, LP.WRAP));
        Lin actions = Lin.h();
        // Cancelling a pending job asks for confirmation first and rebuilds the list afterwards.
        if ("pending".equals(job.status))
            actions.add(button(Tr.t("Cancelar programación"), () -> Alert.with(app.frame)
                    .title(Tr.t("Cancelar grabación")).message(job.channel.name + " · " + when)
                    .negative(Tr.t("Volver"), null).positive(Tr.t("Cancelar"), () -> {
                        app.recorder.cancel(job.id); refresh(); }).show()), LP.dp(200, 43).margins(0, 0, 8, 0));
        // Stopping has no confirmation and no direct refresh; the card updates through the
        // recorder listener.
        if ("running".equals(job.status))
            actions.add(button(Tr.t("■  Detener grabación"), () -> app.recorder.stop(job.id)),
                    LP.dp(200, 43).margins(0, 0, 8, 0));
        // Playable only if the file holds at least one transport-stream packet
        if (!job.output.isEmpty() && displayBytes >= TimeshiftBuffer.PACKET
                && ("done".equals(job.status) || "partial".equals(job.status))) {
            actions.add(button(Tr.t("▶  Reproducir archivo"), () -> play(job)),
                    LP.dp(200, 43).margins(0, 0, 8, 0));
            actions.add(button(Tr.t("Mostrar en la carpeta"), () -> reveal(job)),
                    LP.dp(190, 43).margins(0, 0, 8, 0));
        }
        // Delete is offered for every status except running.
        if (!"running".equals(job.status))
            actions.add(button(Tr.t("Borrar"), () -> confirmDelete(job)), LP.dp(145, 43));
        if (actions.getComponentCount() > 0) row.add(actions, LP.of(LP.MATCH, LP.WRAP).margins(0, 4, 0, 2));
        content.add(row, row());
    }
    /**
     * Wraps the recording file in a catalog entry of kind movie, with a file URI and an id
     * prefixed "rec-", and plays it as a one-item list starting at index 0.
     */
    private void play(RecordJob job) {
        Catalog.Entry entry = new Catalog.Entry();
        entry.name = job.channel.name + Tr.t(" · grabación");
        entry.kind = "movie";
        entry.url = new File(job.output).toURI().toString();
        entry.id = "rec-" + job.id;
        entry.owner = app.ownerId();
        entry.logo = job.channel.logo;
        app.launchPlayer(entry, 0, Collections.singletonList(entry));
    }
    private void reveal(RecordJob job) {
        File file = new File(job.output);
        // On Windows, Explorer opens with the file selected; elsewhere, the parent directory
        // opens. Any failure shows the file path as a toast.
        try {
            if (Vault.windows()) new ProcessBuilder("explorer.exe", "/select,",
                    file.getAbsolutePath()).start();
            else Desktop.getDesktop().open(file.getParentFile());
        } catch (Exception ignored) { app.toast(file.getAbsolutePath()); }
    }
    /**
     * The warning text depends on whether the job has an output file.
     */
    private void confirmDelete(RecordJob job) {
        String message = job.output.isEmpty() ? Tr.t("Se eliminará esta entrada de la lista.")
                : Tr.t("Se borrará el archivo del equipo y esta entrada. Esta acción no se puede deshacer.");
        Alert.with(app.frame).title(Tr.t("Borrar · ") + job.channel.name).message(message)
                .negative(Tr.t("Cancelar"), null).positive(Tr.t("Borrar"), () -> {
                    try {
                        // A pending job is cancelled before its file and entry are removed. If any
                        // step throws, the later steps are skipped and fail reports the error.
                        if ("pending".equals(job.status)) app.recorder.cancel(job.id);
                        Recorder.deleteFile(job.output);
                        app.recorder.remove(job.id);
                        refresh();
                        app.toast(Tr.t("Grabación borrada"));
                    } catch (Exception e) { fail(e); }
                }).show();
    }
    /**
     * When the exception has no message, a generic hint to check the connection and channel data
     * is shown instead.
     */
    private void fail(Exception e) {
        Alert.with(app.frame).title(Tr.t("No se pudo completar"))
                .message(e.getMessage() == null ? Tr.t("Revisa la conexión y los datos del canal.") : e.getMessage())
                .positive(Tr.t("Aceptar"), null).show();
    }
    /**
     * Opens a two-column picker, folders on the left and channels on the right at a width ratio of
     * 1:2. Both lists load asynchronously, and choosing a channel closes the picker and opens
     * scheduleForm. A user session is required.
     */
    private void chooseChannel() {
        if (app.session == null) { app.toast(Tr.t("Elige primero un usuario con canales")); return; }
        Lin browser = new Lin(false) {
            @Override public int heightForWidth(int w) {
                // The browser height is 470 dp, or the frame height minus 220 dp when that is
                // smaller.
                return Math.min(Ui.dp(470), app.frame.getHeight() - Ui.dp(220));
            }
        };
        Lin folders = Lin.v();
        folders.add(text(Tr.t("CARPETAS"), 14, 0xff71daec), LP.of(LP.MATCH, LP.WRAP));
        Lin folderList = Lin.v();
        folders.add(Scroll.vertical(folderList, false), LP.of(LP.MATCH, 0, 1));
        browser.add(folders, LP.of(0, LP.MATCH, 1).margins(0, 0, 8, 0));
        Lin channels = Lin.v();
        channels.add(text(Tr.t("CANALES"), 14, 0xff71daec), LP.of(LP.MATCH, LP.WRAP));
        Field searchField = Field.search(Tr.t("Buscar canal"));
        channels.add(searchField, LP.dp(LP.MATCH, 44).margins(0, 4, 0, 4));
        Txt count = text(Tr.t("Buscando carpetas…"), 13, 0xffbbd1e3);
        channels.add(count, LP.of(LP.MATCH, LP.WRAP));
        Lin channelList = Lin.v();
        channels.add(Scroll.vertical(channelList, false), LP.of(LP.MATCH, 0, 1));
        browser.add(channels, LP.of(0, LP.MATCH, 2));
        // These one-element arrays let the lambdas below read the dialog, which is only created at
        // the end, and a request counter they can change.
        Alert[] alert = {null};
        List<Catalog.Entry> loaded = new ArrayList<>();
        // Incremented per folder click so that results of older loads are ignored
        int[] request = {0};
        // Filters the loaded channels by a case-insensitive substring match on the search text,
        // using Locale.ROOT; an empty query matches all. At most 400 rows are added: with 1000
        // matches the loop breaks when visible reaches 401, and min reports 400.
        Runnable render = () -> {
            channelList.removeAll();
            String query = searchField.text().toLowerCase(Locale.ROOT);
            int visible = 0;
            for (Catalog.Entry channel : loaded) {
                if (!channel.name.toLowerCase(Locale.ROOT).contains(query)) continue;
                if (++visible > 400) break;
                // Picking a channel remembers it, closes the picker, rebuilds the screen with the
                // new name, and opens the scheduling form.
                channelList.add(listRow(channel.name, () -> {
                    selected = channel;
                    alert[0].dismiss();
                    refresh();
                    scheduleForm(channel);
                }), LP.of(LP.MATCH, LP.WRAP));
            }
            count.text(Math.min(visible, 400) + Tr.t(" canales"));
            channelList.revalidate();
            channelList.repaint();
        };
        // Every edit of the search field re-renders the list, including the clear done on each
        // folder click.
        searchField.watch(render);
        Async.run(LiveChannels::folders, result -> {
            // Results that arrive after the picker was closed are dropped.
            if (!alert[0].showing()) return;
            if (result.isEmpty()) {
                count.text(Tr.t("Este usuario no tiene canales en directo."));
                return;
            }
            // The insertion-ordered map puts the "all channels" entry first, under a null key,
            // followed by the folders in the order they were returned.
            LinkedHashMap<String, String> groups = new LinkedHashMap<>();
            groups.put(null, Tr.t("Todos los canales"));
            groups.putAll(result);
            Btn firstSelectable = null;
            for (Map.Entry<String, String> group : groups.entrySet()) {
                Btn button = listRow(group.getValue(), () -> {
                    // Each click takes a new request number, so a slower earlier load finishing
                    // later no longer matches request[0] and is ignored.
                    int current = ++request[0];
                    loaded.clear();
                    searchField.setText("");
                    count.text(Tr.t("Cargando ") + group.getValue() + "…");
                    // The null key loads every channel; other keys load that folder's channels.
                    Async.run(() -> group.getKey() == null ? LiveChannels.allChannels()
                                    : LiveChannels.channels(group.getKey(), group.getValue()), channelsForGroup -> {
                        if (alert[0].showing() && current == request[0]) {
                            loaded.addAll(channelsForGroup);
                            render.run();
                        }
                    }, error -> { if (current == request[0]) count.text(Tr.t("No se pudo abrir la carpeta.")); });
                });
                folderList.add(button, LP.of(LP.MATCH, LP.WRAP));
                // Picks the first real folder, either the remembered channel's group or simply the
                // first folder when no channel is remembered. If the remembered group is not in
                // the list, nothing opens automatically.
                if (firstSelectable == null && group.getKey() != null
                        && (selected == null || group.getValue().equals(selected.group)))
                    firstSelectable = button;
            }
            folderList.revalidate();
            // Firing the button starts loading that folder as if it had been clicked.
            if (firstSelectable != null) firstSelectable.fire();
        }, error -> count.text(Tr.t("No se pudieron cargar las carpetas.")));
        alert[0] = Alert.with(app.frame).title(Tr.t("Elegir canal para grabar"))
                .view(browser).width(950).negative(Tr.t("Cerrar"), null).show();
    }
    /**
     * Left-aligned flat row used for both folder and channel entries.
     */
    private Btn listRow(String text, Runnable action) {
        Btn button = new Btn(text, Btn.Style.FLAT, action);
        button.left();
        button.sp = 15;
        button.padding(12, 10, 12, 10);
        button.minHeight(42);
        return button;
    }

    /**
     * Defaults point at 30 minutes from now. Submitting builds the start time from today plus the
     * chosen day offset, hour and minute, and rejects starts less than 2 minutes ahead. An
     * accepted job goes to the recorder, and the screen switches to the scheduled tab.
     */
    private void scheduleForm(Catalog.Entry channel) {
        Calendar minimum = Calendar.getInstance();
        minimum.add(Calendar.MINUTE, 30);
        Lin body = Lin.v();
        body.add(text(channel.name + Tr.t("\nRamiro Visión debe estar abierto y el equipo encendido y conectado a Internet a la hora elegida."),
                15, -1), LP.of(LP.MATCH, LP.WRAP));
        body.add(text(Tr.t("DÍA"), 13, 0xff9dcce4), LP.of(LP.MATCH, LP.WRAP));
        Choice day = new Choice(true).natural();
        Calendar cursor = Calendar.getInstance();
        SimpleDateFormat longDay = new SimpleDateFormat("EEE d MMM", Tr.locale());
        // Day keys "0" to "6" are offsets from today; the first two show "today" and "tomorrow"
        // with the date as a subtitle, and the rest show the date alone.
        for (int i = 0; i < 7; i++) {
            day.add(String.valueOf(i),
                    i == 0 ? Tr.t("Hoy") : i == 1 ? Tr.t("Mañana") : longDay.format(cursor.getTime()),
                    i < 2 ? longDay.format(cursor.getTime()) : "", Ui.ACCENT);
            cursor.add(Calendar.DAY_OF_MONTH, 1);
        }
        // If 30 minutes from now falls on the next day, tomorrow is preselected: at 23:45 the
        // default becomes day 1, 00:15.
        day.select(String.valueOf(minimum.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR) ? 1 : 0), false);
        Strip days = new Strip(); days.cards.add(day, LP.of(LP.WRAP, LP.WRAP));
        body.add(days, LP.of(LP.MATCH, LP.WRAP));
        body.add(text(Tr.t("HORA"), 13, 0xff9dcce4), LP.of(LP.MATCH, LP.WRAP));
        Lin time = Lin.h().gravity(LP.CENTER_V);
        Stepper hour = new Stepper(0, 23, 1, minimum.get(Calendar.HOUR_OF_DAY));
        // The default minute is rounded down to a multiple of 5 to match the stepper's step: 17
        // becomes 15.
        Stepper minute = new Stepper(0, 59, 5, minimum.get(Calendar.MINUTE) / 5 * 5);
        time.add(hour, LP.dp(170, 52));
        time.add(Txt.of(":", 26, -1, true).pad(10, 0, 10, 0), LP.of(LP.WRAP, LP.WRAP));
        time.add(minute, LP.dp(170, 52));
        body.add(time, row());
        body.add(text(Tr.t("DURACIÓN"), 13, 0xff9dcce4), LP.of(LP.MATCH, LP.WRAP));
        Choice duration = new Choice(true).add("30", Tr.t("30 minutos"), null, Ui.ACCENT)
                .add("60", Tr.t("60 minutos"), null, Ui.ACCENT)
                .add("90", Tr.t("90 minutos"), null, Ui.ACCENT)
                .add("120", Tr.t("120 minutos"), null, Ui.ACCENT);
        duration.select("60", false);
        body.add(duration, row());
        body.add(text(Tr.t("La grabación se detendrá según la duración. Solo se permite una a la vez."),
                13, 0xffadc5d8), LP.of(LP.MATCH, LP.WRAP));
        Alert.with(app.frame).title(Tr.t("Programar canal")).view(body).width(700)
                .negative(Tr.t("Cancelar"), null).positive(Tr.t("Programar"), () -> {
                    try {
                        Calendar target = Calendar.getInstance();
                        // An empty day selection counts as today.
                        target.add(Calendar.DAY_OF_MONTH, Integer.parseInt(day.selected().isEmpty() ? "0" : day.selected()));
                        target.set(Calendar.HOUR_OF_DAY, hour.value());
                        target.set(Calendar.MINUTE, minute.value());
                        target.set(Calendar.SECOND, 0); target.set(Calendar.MILLISECOND, 0);
                        long start = target.getTimeInMillis();
                        // Only starts at least 2 minutes ahead are accepted. Picking today at
                        // 10:00 when it is already 10:30 throws, and the message is shown in a
                        // second dialog.
                        if (start < System.currentTimeMillis() + 2 * 60 * 1000)
                            throw new IllegalArgumentException(Tr.t("Elige un momento al menos 2 minutos en el futuro."));
                        RecordJob job = new RecordJob();
                        job.channel = channel; job.start = start;
                        // Minutes become milliseconds: 60 gives 3,600,000.
                        job.duration = Long.parseLong(duration.selected()) * 60000;
                        app.recorder.add(job); section = "scheduled"; refresh();
                        app.toast(Tr.t("Grabación programada"));
                    } catch (Exception e) {
                        Alert.with(app.frame).title(Tr.t("Revisa el horario")).message(e.getMessage())
                                .positive(Tr.t("Aceptar"), null).show();
                    }
                }).show();
    }
    /**
     * Number picker with − and + buttons, the mouse wheel, and the Up and Down arrow keys while
     * either button has focus. The value is shown zero-padded to two digits.
     */
    static final class Stepper extends Lin {
        private int value;
        private final int min, max, step;
        private final Txt label;
        Stepper(int min, int max, int step, int value) {
            super(false); this.min = min; this.max = max; this.step = step; this.value = value;
            gravity(LP.CENTER_V);
            // The border turns thicker and takes the accent colour while focus is inside the
            // stepper.
            bg((g, w, h) -> Ui.box(g, 0, 0, w, h, 12, Ui.Dir.TOP_BOTTOM,
                    new int[] {Ui.SURFACE},
                    Ui.hasFocusIn(this) ? 2f : 1, Ui.hasFocusIn(this) ? Ui.ACCENT : Ui.BORDER));
            Btn down = new Btn("−", Btn.Style.FLAT, () -> set(this.value - step));
            down.sp = 22;
            down.padding(0, 0, 0, 0);
            Btn up = new Btn("+", Btn.Style.FLAT, () -> set(this.value + step));
            up.sp = 22;
            up.padding(0, 0, 0, 0);
            label = Txt.of(String.format(Locale.ROOT, "%02d", value), 22, -1, true).center();
            add(down, LP.dp(48, 48).margins(2, 0, 0, 0));
            add(label, LP.of(0, LP.WRAP, 1));
            add(up, LP.dp(48, 48).margins(0, 0, 2, 0));
            // Scrolling up gives a negative rotation, so the value rises by one step; scrolling
            // down lowers it.
            addMouseWheelListener(e -> set(this.value - (int) Math.signum(e.getWheelRotation()) * step));
            for (Btn button : new Btn[] {down, up}) {
                button.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "rv-up");
                button.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "rv-down");
                button.getActionMap().put("rv-up", MainWindow.action(() -> set(this.value + step)));
                button.getActionMap().put("rv-down", MainWindow.action(() -> set(this.value - step)));
            }
        }
        int value() { return value; }
        // Wraps around: past max goes to min, below min goes to the last step not above max
        void set(int next) {
            // For minutes (0 to 59, step 5), going down from 0 gives 59 − (59 % 5) = 55, and going
            // up from 55 (60) gives 0. For hours (step 1), −1 gives 23 and 24 gives 0.
            if (next > max) next = min; if (next < min) next = max - ((max - min) % step);
            value = next; label.text(String.format(Locale.ROOT, "%02d", value)); repaint();
        }
    }
}
