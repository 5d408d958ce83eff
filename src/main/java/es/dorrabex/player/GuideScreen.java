package es.dorrabex.player;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Guía de TV de una carpeta de canales en directo (cuentas Xtream): cada canal con sus próximos
 * programas, en las filas de la "GUÍA DE HOY" de la vista previa. Un programa se puede ver en el
 * canal, ver en diferido si ya empezó y está archivado, grabar o recordar antes de que empiece.
 */
final class GuideScreen extends Pages.CatalogPage {
    private final Lin list = Lin.v().pad(0, 0, 8, 12);
    private final JScrollPane scroll = Scroll.vertical(list, false);
    /** Canales cuya guía ya se pidió desde esta pantalla. */
    private final Set<String> asked = new HashSet<>();
    private List<Catalog.Entry> channels = new ArrayList<>();
    /** Filas ya creadas: se añaden por tandas al bajar, no toda la lista de golpe. */
    private int built;

    GuideScreen(MainWindow app, String categoryId, String name) {
        super(app, name == null || name.isEmpty() ? Tr.t("Guía de TV") : Tr.t("Guía · ") + name, true);
        body.add(scroll, LP.of(LP.MATCH, 0, 1));
        scroll.getViewport().addChangeListener(event -> requestVisible());
        list.add(new Pages.Spinner(), LP.dp(64, 64).gravity(LP.CENTER_H));
        setStatus(Tr.t("Cargando…"));
        // The owner is read before the background task starts.
        String owner = app.ownerId();
        Async.run(() -> {
            List<Catalog.Entry> found = categoryId == null ? LiveChannels.allChannels()
                    : LiveChannels.channels(categoryId, name);
            // Channels locked for this profile never reach the screen.
            found.removeIf(entry -> Parental.entryLocked(owner, entry));
            return found;
        }, this::show, error -> {
            setStatus("");
            message(Async.message(error));
        });
    }

    @Override Component initialFocus() { return Pages.Page.firstIn(list); }

    private void show(List<Catalog.Entry> found) {
        channels = found;
        list.removeAll();
        setStatus(found.size() + (found.size() == 1 ? Tr.t(" canal") : Tr.t(" canales")));
        if (found.isEmpty()) message(Tr.t("No hay canales en esta carpeta."));
        built = 0;
        more();
        // Deferred so the rows are laid out before the visible range is read.
        SwingUtilities.invokeLater(() -> {
            requestVisible();
            Component first = initialFocus();
            // Focus is moved only when this screen is on top and the user has not already focused
            // a row.
            if (app.top() == this && first != null && !Ui.hasFocusIn(list)) first.requestFocusInWindow();
        });
    }

    private void more() {
        // Rows are built in batches of 40; the channel number is the 1-based position in the whole
        // list.
        for (int end = Math.min(channels.size(), built + 40); built < end; built++)
            list.add(new ChannelRow(channels.get(built), built + 1), LP.of(LP.MATCH, LP.WRAP).margins(0, 4, 0, 8));
        list.revalidate();
        list.repaint();
    }

    private void message(String text) {
        list.removeAll();
        list.add(Txt.of(text, 16, 0xFFB7CDE8, false).center().pad(20, 40, 20, 20), LP.of(LP.MATCH, LP.WRAP));
        list.revalidate();
        list.repaint();
    }

    /** Pide la guía de las filas visibles (y de media pantalla más abajo) que aún no se pidió. */
    private void requestVisible() {
        Catalog.Client client = app.client();
        if (client == null) return;
        Rectangle view = scroll.getViewport().getViewRect();
        // The view is stretched 50% downward so guides load before rows scroll in.
        view.height += view.height / 2;
        // Near the end of the rows built so far, the next batch is added; its layout scrolls the
        // viewport again, which asks for their guides.
        if (built < channels.size() && view.y + view.height >= list.getHeight()) more();
        for (Component c : list.getComponents()) {
            // The spinner and message components are not rows and are skipped.
            if (!(c instanceof ChannelRow) || !c.getBounds().intersects(view)) continue;
            ChannelRow row = (ChannelRow) c;
            String url = row.channel.url;
            // Asked even when cached: the channel list caches only three programmes a channel.
            if (!asked.add(url)) continue;
            // The channel list's pool: newest rows first, and work for a screen no longer shown
            // is dropped (and may be asked again).
            LiveScreen.EPG.execute(() -> {
                // Work skipped for a hidden screen takes its channel back out of asked on the EDT,
                // so it is asked again when shown.
                if (!isShowing()) { SwingUtilities.invokeLater(() -> asked.remove(url)); return; }
                List<Epg.Program> programs;
                // Only a successful answer is cached; a failure shows the no-guide message.
                try { programs = client.epg(row.channel, 8); EpgCache.put(url, programs); }
                catch (Exception e) { programs = new ArrayList<>(); }
                List<Epg.Program> shown = programs;
                SwingUtilities.invokeLater(() -> row.fill(shown));
            });
        }
    }

    /** Un canal: su logo y nombre (ver el canal) y sus próximos programas. */
    private final class ChannelRow extends Lin {
        final Catalog.Entry channel;
        private final Lin programs = Lin.v();

        ChannelRow(Catalog.Entry channel, int number) {
            super(false);
            this.channel = channel;
            Tap head = new Tap();
            // A copy of the list at click time is handed on.
            head.onClick(() -> app.open(channel, new ArrayList<>(channels)));
            head.describe(Tr.t("Ver ") + channel.name);
            head.bg((g, w, h) -> {
                g.setColor(Ui.c(head.hot() ? 0xEE143A6E : 0x22102038));
                g.fill(Ui.round(0, 0, w, h, Ui.dpf(10)));
                if (head.focused()) Neon.frame(g, 0, 0, w, h, Ui.dpf(10), 0xFF34D2FF, Ui.dpf(1.8f), Ui.dpf(6), .55f);
            });
            Lin box = Lin.v().pad(10, 10, 10, 10);
            Img logo = new Img().scale(Img.Scale.FIT).placeholder("ic_tv", 0x55FFFFFF).url(channel.logo, 200);
            logo.bg((g, w, h) -> {
                g.setColor(Ui.c(0xFF0A1A33));
                g.fill(Ui.round(0, 0, w, h, Ui.dpf(8)));
            });
            logo.pad(4, 3, 4, 3);
            box.add(logo, LP.dp(84, 52).margins(0, 0, 0, 8));
            box.add(Txt.of(Tr.t("CANAL ") + number, 11.5f, 0xFF8FDCFF, true).letterSpacing(.06f), LP.of(LP.MATCH, LP.WRAP));
            box.add(Txt.of(channel.name, 15, Neon.TEXT, true).lines(2), LP.of(LP.MATCH, LP.WRAP));
            head.add(box, LP.of(LP.MATCH, LP.WRAP));
            add(head, LP.dp(220, LP.WRAP));
            add(programs, LP.of(0, LP.WRAP, 1).margins(10, 0, 0, 0));
            // A cached guide is shown at once; requestVisible still asks for the fresh one.
            List<Epg.Program> cached = EpgCache.get(channel.url);
            if (cached != null) fill(cached);
            else programs.add(Pages.text(Tr.t("GUÍA · CARGANDO…"), 12, 0xFF6F8FB3), LP.of(LP.MATCH, LP.WRAP));
        }

        /** Como la "GUÍA DE HOY" de la vista previa: hasta siete programas sin terminar. */
        void fill(List<Epg.Program> guide) {
            programs.removeAll();
            long now = System.currentTimeMillis();
            int shown = 0;
            for (Epg.Program p : guide) {
                if (p.end <= now) continue;
                // At most seven unfinished programmes; ended ones are skipped before counting.
                if (shown++ >= 7) break;
                programs.add(program(p, p.start <= now), LP.of(LP.MATCH, LP.WRAP).margins(0, 2, 0, 2));
            }
            if (shown == 0) programs.add(Pages.text(Tr.t("Sin información de guía para este canal."), 13, 0xFF7F93B0), LP.of(LP.MATCH, LP.WRAP));
            programs.revalidate();
            programs.repaint();
        }

        private Tap program(Epg.Program p, boolean airing) {
            LiveScreen.ProgramRow row = new LiveScreen.ProgramRow(p, airing);
            Tap tap = new Tap();
            // The tooltip moves to the Tap: a component with a tooltip would take the clicks.
            tap.setToolTipText(row.getToolTipText());
            row.setToolTipText(null);
            tap.add(row, LP.of(LP.MATCH, LP.WRAP));
            tap.pad(0, 0, 26, 0);
            // Replay is offered only for a programme already airing, with a raw start time, and
            // archived by flag or by the channel.
            boolean catchup = airing && !p.startRaw.isEmpty() && (p.archived || channel.archiveDays > 0);
            tap.describe(p.title);
            tap.fg((g, w, h) -> {
                if (tap.hot()) Neon.frame(g, 0, 0, w, h, Ui.dpf(10), 0xFF34D2FF, Ui.dpf(1.5f), Ui.dpf(6), .5f);
                if (catchup) Vec.paint(g, "ic_replay", w - Ui.dp(22), Ui.dp(9), Ui.dp(16), 0xFFFFD27A);
            });
            tap.onClick(() -> options(p, catchup));
            return tap;
        }

        /** Las acciones de un programa, en un menú como el de opciones de una entrada. */
        private void options(Epg.Program p, boolean catchup) {
            List<String> labels = new ArrayList<>();
            List<Runnable> actions = new ArrayList<>();
            labels.add(Tr.t("Ver el canal"));
            actions.add(() -> app.open(channel, new ArrayList<>(channels)));
            if (catchup) {
                labels.add(Tr.t("Ver desde el principio"));
                actions.add(() -> PlayerScreen.catchup(app, channel, p));
            }
            // Reminders are offered only for programmes not started when the menu opens.
            if (p.start > System.currentTimeMillis()) {
                // The state is read when the menu opens, and the action toggles from that state.
                boolean reminded = app.reminders.exists(channel, p.start);
                labels.add(reminded ? Tr.t("Quitar el recordatorio") : Tr.t("Avisarme cuando empiece"));
                actions.add(() -> {
                    try {
                        if (reminded) app.reminders.remove(channel, p.start);
                        else app.reminders.add(channel, p.title, p.start, p.end);
                        app.toast(reminded ? Tr.t("Recordatorio quitado") : Tr.t("Te avisaremos cuando empiece"));
                    } catch (Exception e) {
                        app.toast(Async.message(e));
                    }
                });
            }
            labels.add(Tr.t("Grabar este canal"));
            actions.add(() -> app.openRecordings("record", channel));
            Alert.with(app.frame).title(p.title).message(channel.name + " · " + p.hours())
                    .items(labels.toArray(new String[0]), index -> actions.get(index).run())
                    .negative(Tr.t("Cerrar"), null).show();
        }
    }
}
