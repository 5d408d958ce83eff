/*
 * Hosts the single application window and drives what it shows. A stack of Screen objects holds
 * the screens, and only the top one sits in the content pane. A glass-pane work layer blocks input
 * while a background job runs, and a toast layer shows short notices. Navigation methods push,
 * replace, pop or reset the stack, calling hidden() on a screen leaving the top and closed() on
 * each screen they remove. Session restore, profile connection and catalog loading run through
 * work(), whose epoch counter discards late results after a cancel or a return home. The license
 * gate in blocked() and periodic license refreshes send content screens to activation.
 */
package es.dorrabex.player;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ventana principal: pila de pantallas con navegación por teclado. Centraliza el foco,
 *  las capas de trabajo y los avisos. */
final class MainWindow {

    /**
     * Assigned by the constructor, so it points at the most recently built MainWindow.
     */
    static MainWindow instance;

    final JFrame frame = new JFrame(Tr.t("Ramiro Visión"));
    final DataStore store;
    final Images images;
    final VlcRuntime vlc;
    final ConnectionMonitor monitor = new ConnectionMonitor();
    /**
     * Active profile session; null means no profile is open, and the accessors below then fall
     * back to empty strings, "unknown", "M3U" or null instead of failing.
     */
    Session session;

    /**
     * Screen stack whose last element is the visible top. The removal paths here call closed() on
     * each screen they remove, but call hidden() only on the one that was on top.
     */
    private final java.util.List<Screen> stack = new ArrayList<>();
    private final JPanel content = new JPanel(new BorderLayout());
    private final WorkLayer work = new WorkLayer();
    private final ToastLayer toast = new ToastLayer();
    /**
     * Frame bounds captured on entering full screen and put back on leaving it.
     */
    private Rectangle windowedBounds;
    private boolean fullScreen;
    /**
     * Generation counter for background jobs: work() tags each job with a new value, and a job's
     * callbacks do nothing once home() or cancelWork() has advanced it.
     */
    private int epoch;
    Recorder recorder;
    Reminders reminders;
    final PcLicensing licensing;
    private javax.swing.Timer licenseTimer;

    /**
     * Wires the frame before any screen exists: close requests go to confirmExit() instead of
     * disposing, the toast sits in the layered pane, the work layer becomes the glass pane, and
     * saved bounds are restored. The licensing object is created last, after the recorder and
     * reminders.
     */
    MainWindow(DataStore store, VlcRuntime vlc) {
        instance = this;
        this.store = store;
        this.vlc = vlc;
        this.images = new Images(store.cacheDir());
        Catalog.setCacheDir(new File(store.cacheDir(), "catalog"));
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { confirmExit(); }
        });
        frame.setMinimumSize(new Dimension(Ui.dp(800), Ui.dp(520)));

        java.util.List<Image> icons = new ArrayList<>();
        BufferedImage base = Ui.asset("icon.png");
        if (base != null) {
            // Scales the one bundled icon to each listed size so the window system can pick the
            // closest match; without the asset the default icon stays.
            for (int s : new int[] {16, 20, 24, 32, 40, 48, 64, 128, 256})
                icons.add(Images.scale(base, s, s));
            frame.setIconImages(icons);
        }

        content.setBackground(Ui.c(Ui.BG)); // azul noche profundo
        frame.setContentPane(content);
        // POPUP_LAYER + 10 places toasts above the popup layer of the layered pane.
        frame.getLayeredPane().add(toast, Integer.valueOf(JLayeredPane.POPUP_LAYER + 10));
        frame.setGlassPane(work);
        // The toast is positioned by hand, so it must be placed again whenever the frame size
        // changes.
        frame.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) { toast.place(); }
        });

        // Focus navigation is limited to whatever container navScope() returns at the moment of
        // each move.
        FocusNav.install(this::navScope);
        installKeys();
        restoreBounds();

        monitor.start();
        // Connectivity changes produce a toast only on a transition, and "lost" wins when both
        // flags are set.
        monitor.add((state, report, recovered, lost) -> {
            if (lost) toast(Tr.t("Se ha perdido la conexión a Internet"));
            else if (recovered) toast(Tr.t("Conexión recuperada"));
        });
        this.recorder = new Recorder(this);
        this.reminders = new Reminders(this);
        this.licensing = new PcLicensing(store);
    }

    void openActivation() {
        // Guard against stacking a second activation screen over the first.
        if (top() instanceof ActivationScreen) return;
        push(new ActivationScreen(this, false));
    }

    /** Si la app no está activada, bloquea el contenido (canales, películas, series, EPG,
     *  multipantalla, reproductor) y manda a la activación. */
    private boolean blocked(Screen s) {
        // Only these content screens are gated; settings, profiles and activation pass through
        // even without a license.
        if (!(s instanceof LiveScreen || s instanceof CatalogScreen || s instanceof SearchScreen
                || s instanceof PlayerScreen || s instanceof EntriesScreen
                || s instanceof FavoritesScreen || s instanceof MultiViewScreen
                || s instanceof GuideScreen || s instanceof DetailsScreen
                || s instanceof SeasonsScreen)) return false;
        if (licensing.state().allowed()) return false;
        // The rejected screen has already been constructed, so it is closed here; any failure is
        // swallowed so the redirect still happens.
        try { s.closed(); } catch (Exception ignored) { }
        // ActivationScreen is not in the gated list, so this push cannot loop back into blocked().
        if (!(top() instanceof ActivationScreen)) push(new ActivationScreen(this, false));
        return true;
    }

    /** Ámbito de navegación del foco: el modal encima, nada mientras hay trabajo, y si no la cima de la pila. */
    private Container navScope() {
        Container modal = Alert.topScope();
        if (modal != null) return modal;
        // Returning null while a job runs keeps keyboard navigation away from widgets under the
        // work layer.
        if (work.isVisible()) return null;
        return top();
    }

    /** Empuja una pantalla encima de la pila. */
    void push(Screen s) {
        if (blocked(s)) return;
        // The outgoing top is hidden but stays on the stack, so back() can show it again.
        if (!stack.isEmpty()) stack.get(stack.size() - 1).hidden();
        stack.add(s);
        show(s);
    }

    /** Sustituye TODA la pila (acciones de primer nivel: home, cambio de perfil). */
    void reset(Screen s) {
        // Walks from top to bottom: only the current top gets hidden(), while every screen gets
        // closed(). home() runs its own license check before calling renderHome(), which lands
        // here.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen x = stack.get(i);
            if (i == stack.size() - 1) x.hidden();
            x.closed();
        }
        stack.clear();
        stack.add(s);
        show(s);
    }

    /** Reemplaza la cima. */
    void replaceTop(Screen s) {
        if (blocked(s)) return;
        // With an empty stack there is nothing to replace, so this falls back to push().
        if (stack.isEmpty()) { push(s); return; }
        Screen old = stack.remove(stack.size() - 1);
        old.hidden();
        old.closed();
        stack.add(s);
        show(s);
    }

    /** Retroceso por jerarquía real; en el nivel raíz pide confirmación de salida. */
    void back() {
        // Order matters: an open alert is cancelled first, then a running job, and only then is
        // the top screen asked; a screen whose back() returns true has consumed the key.
        if (Alert.anyOpen()) { Alert.cancelTop(); return; }
        if (work.isVisible()) { cancelWork(); return; }
        if (stack.isEmpty()) return;
        Screen top = stack.get(stack.size() - 1);
        if (top.back()) return;
        // At the root, back never empties the stack; it asks to exit instead.
        if (stack.size() <= 1) { confirmExit(); return; }
        stack.remove(stack.size() - 1);
        top.hidden();
        top.closed();
        // Full screen is kept only when the screen now uncovered is a player; the check runs after
        // the removal, so top() is the screen about to be shown.
        if (fullScreen && !(top() instanceof PlayerScreen)) setFullScreen(false);
        show(stack.get(stack.size() - 1));
    }

    /** Cierra la cima sin reglas especiales y sale de pantalla completa. */
    void closeTop() {
        // With one screen or none left, this does nothing.
        if (stack.size() <= 1) return;
        Screen s = stack.remove(stack.size() - 1);
        s.hidden();
        s.closed();
        if (fullScreen) setFullScreen(false);
        show(stack.get(stack.size() - 1));
    }

    /** Retira una pantalla cualquiera de la pila; si es la cima, la cierra como {@link #closeTop()}. */
    void remove(Screen s) {
        int i = stack.indexOf(s);
        if (i < 0) return;
        // The top goes through closeTop(), so the screen below gets shown. A deeper screen is only
        // closed, since it was hidden when it was covered.
        if (i == stack.size() - 1) { closeTop(); return; }
        stack.remove(i);
        s.closed();
    }

    /**
     * Null on an empty stack; callers test it with instanceof, which is false for null.
     */
    Screen top() { return stack.isEmpty() ? null : stack.get(stack.size() - 1); }

    /**
     * Read-only view backed by the live stack, so it reflects later pushes and pops.
     */
    java.util.List<Screen> screens() { return java.util.Collections.unmodifiableList(stack); }

    /**
     * Puts the screen alone in the content pane and titles the frame "<screen title> · <app name>
     * <version>", or only name and version when the title is null or empty. It then calls shown()
     * and defers focus until after layout.
     */
    private void show(Screen s) {
        content.removeAll();
        content.add(s, BorderLayout.CENTER);
        frame.setTitle((s.title() == null || s.title().isEmpty() ? "" : s.title() + " · ")
                + Tr.t("Ramiro Visión ") + AppInfo.VERSION);
        content.revalidate();
        content.repaint();
        s.shown();
        SwingUtilities.invokeLater(() -> {     // foco inicial tras el render
            // If another screen has taken the top before this runs, the stale focus request is
            // dropped. Focus goes to initialFocus() if given, else the first navigable child, else
            // the screen itself.
            if (top() != s) return;
            Component f = s.initialFocus();
            if (f != null) f.requestFocusInWindow();
            else {
                Component navigable = firstNav(s);
                if (navigable != null) navigable.requestFocusInWindow();
                else s.requestFocusInWindow();
            }
        });
    }

    /**
     * Depth-first search in component order for the first visible focusable component, skipping
     * text areas and the children of invisible containers; null when nothing qualifies.
     */
    private static Component firstNav(Container c) {
        for (Component k : c.getComponents()) {
            if (!k.isVisible()) continue;
            if (FocusNav.focusable(k) && !(k instanceof JTextArea)) return k;
            if (k instanceof Container) {
                Component r = firstNav((Container) k);
                if (r != null) return r;
            }
        }
        return null;
    }

    /* ===================================================================== */
    /* Sesión y acciones globales.                                            */
    /* ===================================================================== */

    String ownerId() { return session == null ? "" : session.account(); }
    String profileId() { return session == null ? "" : session.profileId; }
    String profileName() { return session == null ? "" : session.name; }
    /** Modo VPN del usuario activo ("required"|"not_required"|"unknown"). */
    String vpnMode() { return session == null ? "unknown" : ProfileVpn.mode(session.profile); }
    Catalog.Client client() { return session == null ? null : session.client; }
    /**
     * The label is the profile name, or the client's username when the name is empty, or "M3U"
     * without a client; a client appends its expiry text after a separator.
     */
    String accountInfo() {
        if (session == null) return "M3U";
        String n = session.name.isEmpty() ? (session.client == null ? "M3U" : session.client.username()) : session.name;
        if (session.client != null) n = n + "  ·  " + session.client.expires;
        return n;
    }
    java.util.List<Catalog.Entry> favorites(String kind) {
        return session == null ? new ArrayList<>() : store.favorites(ownerId(), kind);
    }
    /**
     * Long.MIN_VALUE marks "no expiry known" (no client, or expiresAt zero or below). Otherwise
     * remaining time is rounded up to whole days: 36 hours left gives 1.5, so 2; one hour past
     * expiry gives a small negative value whose ceiling casts to 0, reported as ending today.
     */
    long daysLeft() {
        Catalog.Client c = client();
        if (c == null || c.expiresAt <= 0) return Long.MIN_VALUE;
        return (long) Math.ceil((c.expiresAt - System.currentTimeMillis()) / 86400000.0);
    }

    /** Trae la ventana al frente: la restaura si estaba minimizada y la eleva. */
    void bringToFront() {
        // Clears only the ICONIFIED bit, so a maximized window comes back maximized.
        if ((frame.getExtendedState() & Frame.ICONIFIED) != 0)
            frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
        frame.setVisible(true);
        frame.setAlwaysOnTop(true);
        frame.toFront();
        frame.requestFocus();
        frame.setAlwaysOnTop(false);   // solo para forzar el frente ante otras ventanas
    }

    void start() {
        // The frame is shown before the restore job, so its banner and any load-warning toast have
        // a window to appear in.
        frame.setVisible(true);
        String loadWarning = store.takeLoadWarning();
        if (loadWarning != null) toast(loadWarning);
        work(Tr.t("Iniciando Ramiro Visión…"), () -> restoreSource(), r -> {
            session = r.session;
            // Hands the monitor the restored profile's VPN mode, or "unknown" when no session came
            // back.
            monitor.vpnMode(vpnMode());
            if (session == null) sourceChoice();
            else home();
            // Only a session rebuilt from cache has verify set, which triggers a live login in the
            // background.
            if (r.verify) verifySession();
            if (r.notice != null && !r.notice.isEmpty()) toast(r.notice);
            if (r.remote != null && !r.remote.isEmpty())
                Alert.with(frame).title(Tr.t("Mensaje de tu distribuidor")).message(r.remote).positive(Tr.t("Aceptar"), null).show();
            reminders.start();
            recorder.start();
            PcUpdater.checkOnStart(this);
            // Licencia: si la comprobación en segundo plano cambia el estado, se vuelve a la
            // pantalla adecuada sin esperar al próximo clic.
            var before = licensing.state().kind;
            // The kind is read before the refresh, so home() runs only on a real change and only
            // while home or activation is on top.
            Async.run(() -> { licensing.refresh(); return licensing.state().kind; },
                    now -> { if (now != before && (top() instanceof HomeScreen || top() instanceof ActivationScreen)) home(); }, ignored -> { });
            // Re-verificación periódica de la licencia.
            licenseTimer = new javax.swing.Timer(15 * 60 * 1000,
                    e -> Async.run(() -> { licensing.refresh(); return licensing.state().allowed(); },
                            ok -> { if (!ok && !(top() instanceof ActivationScreen)) home(); }, ignored -> { }));
            // The Swing timer repeats every 900,000 ms (15 minutes); when a refresh no longer
            // allows use and activation isn't on top, home() reroutes to activation.
            licenseTimer.start();
        }, e -> { sourceChoice(); error(e); });
    }

    /**
     * Result of restoreSource(). A null session means nothing was restored, verify marks a session
     * built from cache that still needs a live login, and notice and remote carry messages to show
     * once the UI is up.
     */
    private static final class Restored {
        Session session; boolean verify; String notice; String remote;
    }

    /** Reconstruye el perfil guardado; con una sesión reciente en caché arranca sin conectar. */
    private Restored restoreSource() throws Exception {
        // Every failure path returns this empty result instead of throwing, so start() falls
        // through to source choice.
        Restored r = new Restored();
        JSONArray profiles = store.profiles();
        if (profiles.length() == 0) return r;
        String active = store.text("active_profile", "");
        JSONObject p = store.profile(active);
        // An active id that matches no profile falls back to the first saved profile.
        if (p == null) p = profiles.optJSONObject(0);
        if (p == null) return r;
        // Si el usuario elegido necesita VPN y no hay ningún túnel activo, no se restaura la sesión.
        if (ProfileVpn.required(ProfileVpn.mode(p)) && !VpnStatus.active()) return r;
        // Only Xtream profiles can skip the network; other types always open live.
        if ("xtream".equals(p.optString("type"))) {
            JSONObject cached = store.session(p.optString("id"));
            // Arranque rápido SOLO con sesión reciente (≤ 7 días) y cuenta no caducada.
            if (cached != null && store.pref("instant_start")
                    && System.currentTimeMillis() - cached.optLong("at", 0) < 7L * 24 * 60 * 60 * 1000) {
                // Seven days is 604,800,000 ms, and a cached record without "at" counts as time
                // zero, so it is always too old. The quick session is refused if its expiresAt has
                // passed; zero or below means no known expiry and is accepted.
                Session quick = Session.quick(p, cached);
                if (quick != null && (quick.client.expiresAt <= 0 || quick.client.expiresAt > System.currentTimeMillis())) {
                    r.session = quick; r.verify = true;
                    store.put("active_profile", r.session.profileId);
                    return r;
                }
            }
            try {
                Session live = Session.open(store, p, m -> { });
                r.session = live;
                r.notice = live.notice;
                r.remote = live.remoteMessage;
                // A live login rewrites the cached record with a new timestamp, which the next
                // quick start is measured against.
                store.saveSession(live.profileId,
                        live.client.session().put("at", System.currentTimeMillis()));
            } catch (Exception e) {
                // Sin sesión válida: se queda en la elección de origen.
                return r;
            }
        } else {
            try {
                Session live = Session.open(store, p, m -> { });      // M3U
                r.session = live;
                r.remote = live.remoteMessage;
            } catch (Exception e) {
                return r;
            }
        }
        // Reached only after a successful live open, so r.session is non-null here.
        store.put("active_profile", r.session.profileId);
        return r;
    }

    /** Re-autentica en segundo plano la sesión restaurada de caché y refresca la portada si cambió. */
    private void verifySession() {
        // The session is captured so both callbacks can tell whether the user switched profile
        // meanwhile; if so the result is dropped.
        Session current = session;
        if (current == null || current.client == null) return;
        JSONObject p = store.profile(current.profileId);
        if (p == null) return;
        Async.run(() -> Session.open(store, p, m -> { }), fresh -> {
            if (session != current) return;                       // el usuario ya cambió de sesión
            // The old expiry text is read before replacement, to detect a change the home screen
            // must redraw.
            String old = current.client.expires;
            session = fresh;
            try { store.saveSession(fresh.profileId,
                    fresh.client.session().put("at", System.currentTimeMillis())); }
            catch (Exception ignored) { }
            if (fresh.notice != null && !fresh.notice.isEmpty()) toast(fresh.notice);
            if (fresh.remoteMessage != null && !fresh.remoteMessage.isEmpty())
                Alert.with(frame).title(Tr.t("Mensaje de tu distribuidor"))
                        .message(fresh.remoteMessage).positive(Tr.t("Aceptar"), null).show();
            // A full re-render happens only when home is the sole screen; a home screen on top of
            // others is just refreshed through shown(), and other screens are left alone.
            if (!old.equals(fresh.client.expires) && stack.size() == 1 && isHome(top()))
                renderHome();                                     // fecha de caducidad actualizada en vivo
            else if (top() instanceof HomeScreen) top().shown();
            maybeWarnExpiry();
        }, e -> {
            if (session != current) return;
            // AccessDenied gets an alert that leads to the profile; any other failure keeps the
            // cached session and only toasts.
            if (e instanceof ConnectionRetry.AccessDenied) {
                Alert.with(frame).title(Tr.t("Revisa tu acceso")).message(e.getMessage())
                        .positive(Tr.t("Ver usuario"), this::openCurrentProfile)
                        .negative(Tr.t("Cerrar"), null).show();
            } else toast(Tr.t("Sin conexión con el servidor. Mostrando tu catálogo guardado."));
        });
    }

    private static boolean isHome(Screen s) { return s instanceof HomeScreen; }

    void home() {
        // Advancing epoch means no running job can deliver its result. The work layer and all
        // alerts close before routing: no session goes to source choice, no license to activation
        // as the only screen, otherwise a fresh home stack.
        epoch++;
        work.close();
        Alert.dismissAll();
        if (session == null) { sourceChoice(); return; }
        if (!licensing.state().allowed()) {
            reset(new ActivationScreen(this, true));
            return;
        }
        renderHome();
        monitor.vpnMode(vpnMode());
        maybeWarnExpiry();
    }

    void renderHome() { reset(new HomeScreen(this)); }

    /**
     * Warns when five or fewer days remain, at most once per day per account, by storing the
     * warned date as yyyyMMdd under a key with the account id. With 3 days the text says three
     * days remain, 1 says tomorrow, and 0 or less says today.
     */
    void maybeWarnExpiry() {
        long days = daysLeft();
        if (days == Long.MIN_VALUE || days > 5 || session == null || session.client == null) return;
        String key = "expiry_warned_" + session.client.accountId;
        // Locale.ROOT keeps the stored date digits independent of the user's locale, so the string
        // comparison stays stable.
        String today = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.ROOT)
                .format(new java.util.Date());
        if (today.equals(store.text(key, ""))) return;       // un único aviso al día
        store.put(key, today);
        String who = profileName();
        String line = days <= 0
                ? Tr.t("El acceso de ") + who + Tr.t(" termina hoy")
                : days == 1
                ? Tr.t("El acceso de ") + who + Tr.t(" termina mañana")
                : Tr.t("Al acceso de ") + who + Tr.t(" le quedan ") + days + Tr.t(" días");
        Alert.with(frame).title(days <= 0 ? Tr.t("Tu acceso caduca hoy") : Tr.t("Tu acceso caduca pronto"))
                .message(line + " (" + session.client.expires + Tr.t(").\n\nContacta con tu distribuidor para renovarlo y no quedarte sin servicio."))
                .positive(Tr.t("Entendido"), null).show();
    }

    void sourceChoice() {
        JSONArray profiles = store.profiles();
        // Without saved profiles the type picker comes first.
        Screen s = profiles.length() == 0 ? new SourceTypeScreen(this) : new ProfilesScreen(this, profiles);
        // With no session the screen replaces the whole stack; with one it is pushed, so back
        // returns to the current session.
        if (session == null) reset(s); else push(s);
    }

    void openCurrentProfile() {
        // When settings are PIN-protected and locked, the method passes itself to requirePin as
        // the action to run after the PIN is accepted.
        if (Parental.protectSettings() && Parental.hasPin() && !Parental.unlocked()) {
            requirePin(Tr.t("Usuarios protegidos"), this::openCurrentProfile);
            return;
        }
        if (session == null) { sourceChoice(); return; }
        JSONObject p = store.profile(session.profileId);
        if (p == null) sourceChoice(); else push(new ProfileDetailsScreen(this, p));
    }

    void settings() {
        if (Parental.protectSettings() && Parental.hasPin() && !Parental.unlocked()) {
            requirePin(Tr.t("Ajustes protegidos"), this::settings);
            return;
        }
        push(new SettingsScreen(this));
    }

    void openCatalog(String kind) { openCatalog(kind, false); }
    void openCatalog(String kind, boolean replaceTop) {
        if (session == null) { sourceChoice(); return; }
        // Capturing the session as owner ties both the loading job and the background reload to
        // the session that started them.
        Session owner = session;
        java.util.LinkedHashMap cached = owner.categoriesCached(kind);
        // One opener serves both paths, choosing replaceTop() or push() from the flag.
        java.util.function.Consumer<Screen> open = s -> { if (replaceTop) replaceTop(s); else push(s); };
        if (cached == null || cached.isEmpty()) {
            work(Tr.t("Cargando carpetas de ") + label(kind) + "…",
                    () -> owner.categories(kind),
                    cats -> open.accept("live".equals(kind) ? new LiveScreen(this, cats)
                            : new CatalogScreen(this, kind, cats)));
        } else {
            open.accept("live".equals(kind) ? new LiveScreen(this, cached)
                    : new CatalogScreen(this, kind, cached));
            // Cached folders open at once. If the client reports them older than 600,000 ms (10
            // minutes), they are reloaded in the background with both outcomes ignored.
            if (owner.client != null && owner.client.categoriesAge(kind) > 10 * 60 * 1000)
                Async.run(() -> owner.categories(kind), c -> { }, e -> { });
        }
    }
    static String label(String kind) {
        // Any kind other than all, live or movie gets the series label.
        return "all".equals(kind) ? Tr.t("Todos") : "live".equals(kind) ? Tr.t("Canales") : "movie".equals(kind) ? Tr.t("Películas") : Tr.t("Series");
    }

    void openSearch() {
        if (session == null) { sourceChoice(); return; }
        if (top() instanceof SearchScreen) return;   // evita apilar Buscar sobre Buscar
        push(new SearchScreen(this));
    }

    void openFavorites() {
        if (session == null) { sourceChoice(); return; }
        push(new FavoritesScreen(this));
    }

    void openContinue() {
        if (session == null) { sourceChoice(); return; }
        push(new EntriesScreen(this, Tr.t("Continuar viendo"), store.continueWatching(ownerId(), 200)));
    }

    void openGuide(String id, String name) {
        // The guide needs an Xtream client; without one only a toast appears.
        if (client() == null) { toast(Tr.t("La guía está disponible para usuarios Xtream")); return; }
        push(new GuideScreen(this, id, name));
    }

    void openRecordings(String mode, Catalog.Entry channel) {
        push(new RecordingsScreen(this, mode, channel));
    }

    void openNetworkStatus() { push(new NetworkStatusScreen(this)); }

    /** Abre una entrada. Las series pasan por temporadas: con cuenta abre su ficha y, sin
     *  cuenta o en listas de otro origen, va directo a los episodios del propio catálogo. */
    void open(Catalog.Entry entry, java.util.List<Catalog.Entry> context) {
        // A locked entry re-enters open() with the same arguments once the PIN is accepted.
        if (Parental.entryLocked(ownerId(), entry)) {
            requirePin(Tr.t("Contenido bloqueado"), () -> open(entry, context));
            return;
        }
        // A missing context becomes a one-item list holding the entry, so the player queue always
        // has something to build from.
        java.util.List<Catalog.Entry> ctx = context == null
                ? new ArrayList<>(java.util.Collections.singletonList(entry)) : context;
        if ("live".equals(entry.kind)) { play(entry, ctx); return; }
        Catalog.Client c = client();
        if ("movie".equals(entry.kind)) {
            // Details need a client, an all-digit id, and either no owner or the current account:
            // id "123" with an empty owner opens details, while "abc" or another account's entry
            // plays directly.
            if (c != null && entry.id.matches("\\d+")
                    && (entry.owner.isEmpty() || entry.owner.equals(c.accountId)))
                push(new DetailsScreen(this, entry));
            else play(entry, ctx);
            return;
        }
        if (!entry.show) { play(entry, ctx); return; }                       // URL directa de episodio
        if (c != null && entry.id.matches("\\d+")
                && (entry.owner.isEmpty() || entry.owner.equals(c.accountId))) {
            push(new DetailsScreen(this, entry));
            return;
        }
        // Left here: shows without a client, with a non-numeric id or from another account;
        // openSeries() sorts these out.
        openSeries(entry);
    }

    void openSeries(Catalog.Entry show) {
        Catalog.Client c = client();
        // No client sends the user to the Xtream login form; a show owned by another account
        // raises an error alert instead of loading.
        if (c == null) { push(new XtreamFormScreen(this, null)); return; }
        if (!show.owner.isEmpty() && !show.owner.equals(c.accountId)) {
            error(new IOException(Tr.t("Inicia sesión en la cuenta de esta serie para abrir sus episodios.")));
            return;
        }
        work(Tr.t("Cargando temporadas…"), () -> c.episodes(show),
                eps -> push(new SeasonsScreen(this, show.name, eps)));
    }

    /** Reproduce preguntando si se reanuda desde la posición guardada, si la hay. */
    void play(Catalog.Entry entry, java.util.List<Catalog.Entry> context) {
        // An entry without owner is stamped with the current owner id, changing the entry object
        // itself, before the resume position is looked up for that owner.
        if (entry.owner.isEmpty()) entry.owner = ownerId();
        long saved = store.resumePosition(entry, ownerId());
        if (saved > 0) {
            // The saved position is in milliseconds and shown in whole minutes: 754,000 ms reads
            // as minute 12. Cancel closes the alert without playing.
            Alert.with(frame).title(entry.name)
                    .message(Tr.t("Continuar desde el minuto ") + (saved / 60000) + "?")
                    .positive(Tr.t("Continuar"), () -> launchPlayer(entry, saved, context))
                    .negative(Tr.t("Desde el principio"), () -> launchPlayer(entry, 0, context))
                    .neutral(Tr.t("Cancelar"), null).show();
        } else launchPlayer(entry, 0, context);
    }

    /** Abre el reproductor principal cerrando antes cualquier reproductor o multipantalla previos. */
    void launchPlayer(Catalog.Entry entry, long startMillis, java.util.List<Catalog.Entry> context) {
        // Without a usable vlc runtime an explanation is shown instead of playing.
        if (!vlc.available()) { vlc.explain(frame); return; }
        if (entry.owner.isEmpty()) entry.owner = ownerId();
        requireVpnOrContinue(vpnMode(), () -> {
            // Scans from the top down, so removing an index never shifts those still to visit.
            // Only a removed screen that was on top gets hidden(), each removed one is closed, and
            // at most one player ends up in the stack.
            for (int i = stack.size() - 1; i >= 0; i--)         // cierra panel y player previos
                if (stack.get(i) instanceof PlayerScreen || stack.get(i) instanceof MultiViewScreen) {
                    boolean isTop = i == stack.size() - 1;
                    Screen old = stack.remove(i);
                    if (isTop) old.hidden();
                    old.closed();
                }
            // The queue is built from the context list around the chosen entry, defaulting to the
            // entry alone.
            push(new PlayerScreen(this, entry, startMillis, PlaybackQueue.build(
                    context == null ? java.util.Collections.singletonList(entry) : context, entry)));
        });
    }

    /**
     * Same cleanup as launchPlayer(), but without the VPN check, before the multi-view goes on
     * top.
     */
    void launchMultiView(java.util.List<Catalog.Entry> seeds, Catalog.Entry focus) {
        if (!vlc.available()) { vlc.explain(frame); return; }
        for (int i = stack.size() - 1; i >= 0; i--)
            if (stack.get(i) instanceof PlayerScreen || stack.get(i) instanceof MultiViewScreen) {
                boolean isTop = i == stack.size() - 1;
                Screen old = stack.remove(i);
                if (isTop) old.hidden();
                old.closed();
            }
        push(new MultiViewScreen(this, seeds, focus));
    }

    /** Aplica el alta/baja de favoritos y avisa; {@code refresh} repinta la pantalla de origen. */
    void toggleFavorite(Catalog.Entry entry, Runnable refresh) {
        // toggleFavorite reports whether the entry ended up added, which picks the toast text.
        boolean added = store.toggleFavorite(entry, ownerId());
        toast(added ? Tr.t("Añadido a Favoritos · ") + label(entry.kind) : Tr.t("Eliminado de Favoritos"));
        if (refresh != null) refresh.run();
    }

    /** Menú de opciones de una entrada del catálogo. */
    void entryOptions(Catalog.Entry entry, java.util.List<Catalog.Entry> context, Runnable refresh) {
        // labels and actions are parallel lists: the index chosen in the alert runs the action at
        // that index, so each add to one needs a matching add to the other.
        java.util.List<String> labels = new ArrayList<>();
        java.util.List<Runnable> actions = new ArrayList<>();
        labels.add(store.isFavorite(entry, ownerId()) ? Tr.t("Quitar de favoritos") : Tr.t("Añadir a favoritos"));
        actions.add(() -> toggleFavorite(entry, refresh));
        // Quality choice is offered only for entries with more than one variant; picking one plays
        // that variant with the same context.
        if (entry.variants != null && entry.variants.size() > 1) {
            labels.add(Tr.t("Elegir calidad (") + ChannelGroups.badge(entry) + ")");
            actions.add(() -> {
                String[] qualities = new String[entry.variants.size()];
                for (int i = 0; i < qualities.length; i++) qualities[i] = entry.variants.get(i).name;
                Alert.with(frame).title(Tr.t("Calidad · ") + ChannelMatcher.displayName(entry.name))
                        .items(qualities, idx -> play(entry.variants.get(idx), context))
                        .neutral(Tr.t("Cambiar la preferida"), this::chooseQuality)
                        .negative(Tr.t("Cerrar"), null).show();
            });
        }
        Catalog.Client c = client();
        // Full details need a movie or a show, a client and an all-digit id.
        if (("movie".equals(entry.kind) || entry.show) && c != null && entry.id.matches("\\d+")) {
            labels.add(Tr.t("Ver ficha completa"));
            actions.add(() -> push(new DetailsScreen(this, entry)));
        }
        // Shows offer seasons; other non-live entries offer playback from the start, skipping the
        // resume prompt.
        if (entry.show) { labels.add(Tr.t("Abrir temporadas")); actions.add(() -> openSeries(entry)); }
        else if (!"live".equals(entry.kind)) {
            labels.add(Tr.t("Reproducir desde el principio"));
            actions.add(() -> launchPlayer(entry, 0, context));
        }
        // Recording is offered only for live channels when an Xtream client exists.
        if ("live".equals(entry.kind) && c != null) {
            labels.add(Tr.t("Grabar este canal"));
            actions.add(() -> openRecordings("record", entry));
        }
        Alert.with(frame)
                .title(entry.variants != null && entry.variants.size() > 1
                        ? ChannelMatcher.displayName(entry.name) : entry.name)
                .items(labels.toArray(new String[0]), idx -> actions.get(idx).run())
                .negative(Tr.t("Cerrar"), null).show();
    }

    /** Elige la calidad preferida para los canales con varias variantes. */
    void chooseQuality() {
        String[] labels = {Tr.t("Máxima (4K si existe)"), Tr.t("Full HD"), "HD", Tr.t("Ahorro (SD)")};
        int[] values = {4, 3, 2, 1};
        int cur = store.quality();
        // Stored values 4, 3, 2, 1 map to options 0 to 3; any other stored value preselects the
        // last option (SD).
        int current = cur == 4 ? 0 : cur == 3 ? 1 : cur == 2 ? 2 : 3;
        // The one-element holder lets the selection callback dismiss the alert that is still being
        // built when the lambda is created.
        final Alert[] holder = {null};
        holder[0] = Alert.with(frame).title(Tr.t("Calidad preferida de los canales"))
                .single(labels, current, idx -> {
                    store.put("preferred_quality", values[idx]);
                    holder[0].dismiss();
                    toast(Tr.t("Calidad preferida: ") + labels[idx]);
                })
                .negative(Tr.t("Cerrar"), null).show();
    }

    /** Abre un perfil guardado tras comprobar la VPN si la necesita. */
    void chooseProfile(JSONObject profile) {
        // The VPN check runs before any connection attempt; chooseProfileNow runs only if the user
        // proceeds.
        requireVpnOrContinue(ProfileVpn.mode(profile), () -> chooseProfileNow(profile));
    }

    private void chooseProfileNow(JSONObject profile) {
        // Xtream profiles reconnect through connectAccount with its backup servers; other profiles
        // open directly, sending progress messages to the work layer.
        if ("xtream".equals(profile.optString("type"))) {
            connectAccount(profile, profile.optString("name"), profile.optString("id"),
                    ProfileVpn.mode(profile), null);
        }
        else work(Tr.t("Abriendo ") + profile.optString("name") + "…",
                () -> Session.open(store, profile, msg -> work.status(msg)),
                s -> activate(s, null));
    }

    /** Conecta una cuenta Xtream probando los servidores de respaldo y guarda el perfil. */
    void connectAccount(JSONObject connection, String name, String accountId, String vpn,
                        java.util.List<String> extraServers) {
        // Held in a one-element array so the job lambda can fill it in when no name was given.
        String[] finalName = {name == null ? "" : name};
        work(Tr.t("Comprobando acceso…"), () -> {
            JSONArray profiles = store.profiles();
            JSONObject old = store.profile(accountId);
            JSONObject saved = new JSONObject();
            // The new record starts as a copy of the old profile so its other keys survive, then
            // the connection fields overwrite theirs.
            if (old != null) for (String k : old.keySet()) saved.put(k, old.get(k));
            saved.put("type", "xtream")
                    .put("server", connection.optString("server"))
                    .put("username", connection.optString("username"))
                    .put("password", connection.optString("password"));
            // Failover list: saved backups, then caller-supplied servers not already present, then
            // the servers returned by the distributor's config URL, if any.
            java.util.List<String> failover = ServerFailover.backups(old);
            if (extraServers != null) for (String s : extraServers)
                if (!failover.contains(s)) failover.add(s);
            Catalog.Client candidate = new Catalog.Client(saved.getString("server"),
                    saved.getString("username"), saved.getString("password"));
            // Keeping a known account id lets the loop below match and replace the old profile
            // entry.
            if (!accountId.isEmpty()) candidate.accountId = accountId;
            String agent = old == null ? "" : old.optString("config_url", "");
            String broadcast = "";
            if (!agent.isEmpty()) {
                try {
                    work.status(Tr.t("Consultando servidores del distribuidor…"));
                    ServerFailover.Remote remote = ServerFailover.fetch(agent);
                    failover.addAll(remote.servers);
                    broadcast = remote.message;
                } catch (Exception ignored) { /* sin respuesta, se usan los servidores guardados */ }
            }
            // Login tries the primary server, then the failover list, updating the banner on each
            // attempt; the client returned may point at a backup.
            Catalog.Client client = candidate.loginWithBackups(failover, () -> work.status(Tr.t("Probando otra conexión…")), host -> work.status(Tr.t("Conectando con ") + Session.host(host) + "…"));
            // Both URLs are normalized before comparing, so only a real server switch counts;
            // moved drives the notice below.
            boolean moved = !ServerFailover.normalize(client.serverUrl())
                    .equals(ServerFailover.normalize(candidate.serverUrl()));
            // The stored backup list starts with the server the user entered, followed by the
            // failover list.
            java.util.List<String> servers = new ArrayList<>();
            servers.add(candidate.serverUrl());
            servers.addAll(failover);

            if (finalName[0].isEmpty()) finalName[0] = MainWindow.nextProfileName(profiles);
            // A new profile gets a palette color by position: with three saved profiles it takes
            // index 3 modulo the palette size. The loop keeps the color of a profile being
            // replaced and drops that profile from the list.
            int color = Ui.PROFILE_COLORS[profiles.length() % Ui.PROFILE_COLORS.length];
            JSONArray updated = new JSONArray();
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject profile = profiles.getJSONObject(i);
                if (profile.optString("id").equals(accountId)
                        || profile.optString("id").equals(client.accountId)) {
                    color = profile.optInt("color", color);
                } else updated.put(profile);
            }
            // The rebuilt profile is appended at the end, so a reconnected profile moves to the
            // last position.
            JSONObject stored = client.credentials()
                    .put("id", client.accountId).put("type", "xtream")
                    .put("name", finalName[0]).put("color", color);
            stored = ProfileVpn.apply(stored, vpn);
            ServerFailover.setBackups(stored, servers);
            if (!agent.isEmpty()) stored.put("config_url", agent);
            updated.put(stored);
            store.saveProfiles(updated);
            store.put("active_profile", client.accountId);
            store.saveSession(client.accountId, client.session().put("at", System.currentTimeMillis()));
            Session session = Session.connected(stored, client);
            // The notice names the backup host only when the client moved off the primary server.
            session.notice = moved
                    ? Tr.t("El servidor principal no responde. Conectado al de respaldo ")
                    + Session.host(client.serverUrl()) + "." : null;
            session.remoteMessage = broadcast;
            return session;
        }, s -> activate(s, s.notice == null
                ? Tr.t("Perfil listo. Ya puedes empezar a ver contenido") : s.notice),
                e -> connectionFailed(e, () -> connectAccount(
                        connection, name, accountId, vpn, extraServers), vpn));
    }

    /** Guarda un perfil M3U/M3U8 descargando la lista antes de declarar el perfil listo. */
    void saveM3uProfile(String id, String requestedName, String url, String vpn) {
        // A new M3U profile gets a random UUID with its dashes removed; an existing one keeps its
        // id.
        String profileId = id.isEmpty() ? java.util.UUID.randomUUID().toString().replace("-", "") : id;
        String[] finalNameHolder = {requestedName == null ? "" : requestedName};
        work(Tr.t("Cargando lista M3U…"), () -> {
            JSONObject old = id.isEmpty() ? null : store.profile(id);
            java.util.List<String> extra = ServerFailover.backups(old);
            JSONArray profiles = store.profiles();
            String finalName = finalNameHolder[0];
            if (finalName.isEmpty()) finalName = MainWindow.nextProfileName(profiles);
            int color = Ui.PROFILE_COLORS[profiles.length() % Ui.PROFILE_COLORS.length];
            JSONArray updated = new JSONArray();
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject profile = profiles.getJSONObject(i);
                if (profile.optString("id").equals(profileId)) {
                    color = profile.optInt("color", color);
                } else updated.put(profile);
            }
            JSONObject stored = new JSONObject().put("id", profileId).put("type", "m3u")
                    .put("name", finalName).put("url", url).put("color", color);
            stored = ProfileVpn.apply(stored, vpn);
            java.util.List<String> all = new ArrayList<>();
            all.add(url);
            all.addAll(extra);    // permanecen listas de respaldo creadas antes de sustituir la principal
            ServerFailover.setBackups(stored, all);
            if (old != null && !old.optString("config_url").isEmpty())
                stored.put("config_url", old.optString("config_url"));
            // The playlist is downloaded before the profile list is saved, so a failed download
            // throws out of the job and leaves the stored profiles unchanged; the session's own
            // profile object is what gets saved.
            Session session = Session.fresh(stored);
            session.downloadPlaylist(store, extra, msg -> work.status(msg));
            updated.put(session.profile);
            store.saveProfiles(updated);
            store.put("active_profile", profileId);
            return session;
        }, s -> activate(s, Tr.t("Perfil listo. Ya puedes empezar a ver contenido")),
                e -> connectionFailed(e, () -> saveM3uProfile(
                        id, requestedName, url, vpn), vpn));
    }

    private void activate(Session s, String notice) {
        // Player history is cleared before the session changes; home() then rebuilds the stack,
        // and the notice toast and remote message follow.
        PlayerScreen.resetHistory();   // el usuario activo cambió
        session = s;
        store.put("active_profile", s.profileId);
        monitor.vpnMode(vpnMode());
        home();
        if (notice != null) toast(notice);
        if (s.remoteMessage != null && !s.remoteMessage.isEmpty())
            Alert.with(frame).title(Tr.t("Mensaje de tu distribuidor")).message(s.remoteMessage)
                    .positive(Tr.t("Aceptar"), null).show();
    }

    private void connectionFailed(Throwable e, Runnable retry, String vpn) {
        // Only IOException messages with text are shown as is; anything else gets the generic help
        // text. A hint for the VPN mode is appended, and Retry reruns the whole operation with the
        // same arguments.
        String msg = e instanceof IOException && e.getMessage() != null ? e.getMessage() : ConnectionRetry.HELP;
        msg += ProfileVpn.connectionHint(vpn);
        Alert.with(frame).title(Tr.t("No se pudo conectar")).message(msg)
                .positive(Tr.t("Reintentar"), retry).negative(Tr.t("Revisar datos"), null).show();
    }

    static String nextProfileName(JSONArray profiles) {
        // Returns the first "Perfil n", counting from 1, that no saved profile uses: with Perfil 1
        // and Perfil 3 taken it returns Perfil 2.
        for (int n = 1; ; n++) {
            String name = Tr.t("Perfil ") + n;
            boolean used = false;
            for (int i = 0; i < profiles.length(); i++) if (name.equals(profiles.optJSONObject(i).optString("name"))) used = true;
            if (!used) return name;
        }
    }

    void confirmDeleteProfile(JSONObject profile) {
        Alert.with(frame).title(Tr.t("Eliminar usuario"))
                .message(Tr.t("¿Quieres eliminar ") + profile.optString("name") + "?")
                .negative(Tr.t("Cancelar"), null)
                .positive(Tr.t("Eliminar"), () -> {
                    try {
                        // The list is rebuilt without the matching id before the profile's stored
                        // data is deleted.
                        JSONArray profiles = store.profiles(), updated = new JSONArray();
                        for (int i = 0; i < profiles.length(); i++) {
                            JSONObject p = profiles.getJSONObject(i);
                            if (!p.optString("id").equals(profile.optString("id"))) updated.put(p);
                        }
                        store.saveProfiles(updated);
                        store.deleteProfileData(profile.optString("id"));
                        // Deleting the active profile clears the session and player history, so
                        // the stack is reset to the profile list below.
                        if (session != null && session.profileId.equals(profile.optString("id"))) {
                            store.put("active_profile", null);
                            session = null;
                            PlayerScreen.resetHistory();
                        }
                        if (session == null) reset(new ProfilesScreen(this, store.profiles()));
                        else {
                            while (stack.size() > 1 && !(top() instanceof ProfilesScreen)) closeTopQuiet();
                            // With another session still open, screens are popped quietly until a
                            // profile list is on top or one screen remains; the list is then
                            // rebuilt in place or pushed.
                            if (top() instanceof ProfilesScreen) replaceTop(new ProfilesScreen(this, store.profiles()));
                            else push(new ProfilesScreen(this, store.profiles()));
                        }
                    } catch (Exception e) { error(e); }
                })
                .show();
    }

    /**
     * Pops without showing the new top or leaving full screen, and without closeTop()'s
     * single-screen guard, so the caller keeps at least one screen and shows the result itself.
     */
    private void closeTopQuiet() {
        Screen s = stack.remove(stack.size() - 1);
        s.hidden();
        s.closed();
    }

    /** Define el modo de VPN de un usuario guardado y, si es el activo, lo aplica al monitor. */
    void editVpnMode(JSONObject profile, Runnable done) {
        // modes and labels are parallel arrays; the preselected option follows the current mode,
        // and anything other than required or not_required maps to the third option.
        String[] modes = {"required", "not_required", "unknown"};
        String[] labels = {Tr.t("Sí, necesita VPN"), Tr.t("No necesita VPN"),
                Tr.t("No lo sé / sin configurar")};
        String current = ProfileVpn.mode(profile);
        final Alert[] holder = {null};
        holder[0] = Alert.with(frame)
                .title(Tr.t("VPN · ") + profile.optString("name", "Usuario"))
                .message(Tr.t("¿Tu distribuidor te ha recomendado utilizar VPN?"))
                .single(labels, "required".equals(current) ? 0
                        : "not_required".equals(current) ? 1 : 2, idx -> { })
                .positive(Tr.t("GUARDAR"), () -> {
                    try {
                        // A negative checked() result is clamped to 0, which selects the first
                        // mode.
                        String mode = modes[Math.max(0, holder[0].checked())];
                        JSONArray profiles = store.profiles();
                        // Both the stored copy and the caller's object receive the mode, so the
                        // caller's view matches what is saved.
                        for (int i = 0; i < profiles.length(); i++) {
                            JSONObject stored = profiles.optJSONObject(i);
                            if (stored != null && stored.optString("id").equals(profile.optString("id"))) {
                                ProfileVpn.apply(stored, mode);
                                ProfileVpn.apply(profile, mode);
                                break;
                            }
                        }
                        store.saveProfiles(profiles);
                        // Only a change to the active profile reaches the live session and the
                        // monitor.
                        if (session != null && session.profileId.equals(profile.optString("id"))) {
                            ProfileVpn.apply(session.profile, mode);
                            monitor.vpnMode(mode);
                        }
                        toast(Tr.t("Configuración de VPN actualizada"));
                        if (done != null) done.run();
                    } catch (Exception e) { error(e); }
                })
                .negative(Tr.t("Cancelar"), null).show();
    }

    /** Si el usuario necesita VPN y no hay un túnel activo, avisa y ofrece la comprobación, los
     *  ajustes del SO o continuar igualmente. */
    void requireVpnOrContinue(String vpnMode, Runnable then) {
        // Check again runs the action only if a tunnel is now detected; continue anyway runs it
        // regardless; the settings button leaves the action unrun.
        if (ProfileVpn.required(vpnMode) && !VpnStatus.active()) {
            Alert.with(frame).title(Tr.t("VPN desactivada"))
                    .message(Tr.t("Este usuario está configurado para necesitar VPN. Actívala antes de entrar para evitar el bloqueo de tu operador."))
                    .positive(Tr.t("COMPROBAR OTRA VEZ"), () -> {
                        if (VpnStatus.active()) then.run();
                        else toast(Tr.t("La VPN continúa desactivada"));
                    })
                    .neutral(Tr.t("ABRIR AJUSTES VPN"), this::openVpnSettings)
                    .negative(Tr.t("CONTINUAR IGUALMENTE"), then)
                    .show();
            return;
        }
        then.run();
    }

    void openVpnSettings() {
        try {
            // Only on Windows is the system VPN page opened, via cmd start with the ms-settings
            // URI; elsewhere, or if launching fails, a toast asks the user to open it.
            if (Vault.windows())
                new ProcessBuilder("cmd", "/c", "start", "ms-settings:network-vpn").start();
            else toast(Tr.t("Abre los ajustes de VPN del sistema"));
        } catch (Exception e) { toast(Tr.t("Abre los ajustes de VPN del sistema")); }
    }

    void refreshCatalog() {
        // The captured session is what the job refreshes, even if the user switches profile
        // meanwhile.
        Session current = session;
        if (current == null) { error(new IOException(Tr.t("Selecciona un perfil primero."))); return; }
        work(Tr.t("Actualizando contenidos…"), () -> {
            // Caches are cleared first. An Xtream session logs in again, saves its session record
            // and preloads live, movie and series folders; an M3U session downloads its playlist
            // again.
            current.clearCaches();
            if (current.client != null) {
                current.client.login();
                store.saveSession(current.profileId,
                        current.client.session().put("at", System.currentTimeMillis()));
                current.categories("live");
                current.categories("movie");
                current.categories("series");
            } else current.downloadPlaylist(store, null, m -> work.status(m));
            return current;
        }, s -> {
            // The refresh time is stored per profile, the live channel cache is invalidated, and
            // home is rebuilt.
            store.put("updated_" + s.profileId, System.currentTimeMillis());
            LiveChannels.invalidate();
            home();
            toast(Tr.t("Catálogo actualizado. Las carpetas cargarán contenido nuevo."));
        });
    }

    /* ===================================================================== */
    /* Capas pesadas: trabajo (cancelable con Esc) y PIN parental.            */
    /* ===================================================================== */

    /** Campo de PIN (4-6 cifras) con botón de mostrar/ocultar. */
    static Field pinField(Lin lin, String label) {
        // Builds a password field with a show/hide toggle and adds it to the given layout as a
        // form row.
        Field f = new Field(label, Tr.t("4 a 6 cifras"), "ic_lock", Field.PASSWORD);
        f.withPasswordToggle();
        lin.add(f, Pages.formRow());
        return f;
    }

    /** Pide el PIN parental cuando lo hay y ejecuta la acción al acertarlo. */
    void requirePin(String action, Runnable then) {
        // Without a PIN, or when already unlocked, the action runs at once with no dialog.
        if (!Parental.hasPin() || Parental.unlocked()) { then.run(); return; }
        Lin box = Lin.v();
        Field field = pinField(box, Tr.t("PIN parental"));
        final Alert[] holder = {null};
        Runnable submit = () -> {
            // An active lockout is checked before the PIN, so no guess is tested while blocked.
            // After a wrong PIN the field is cleared, and the message becomes the wait notice if
            // that attempt started a lockout.
            long wait = Parental.blockedSeconds();
            if (wait > 0) { field.setError(Tr.t("Demasiados intentos. Espera ") + wait + " s."); return; }
            if (Parental.check(field.raw())) { holder[0].dismiss(); then.run(); }
            else { field.setText(""); field.setError(Parental.blockedSeconds() > 0
                    ? Tr.t("Demasiados intentos. Espera 60 s.") : Tr.t("PIN incorrecto")); }
        };
        field.onSubmit(submit);
        // positiveKeep leaves the dialog open after a failed try; submit dismisses it through the
        // holder only on success.
        holder[0] = Alert.with(frame).title(action).view(box)
                .positiveKeep(Tr.t("Aceptar"), submit).negative(Tr.t("Cancelar"), null).width(440).show();
    }

    /** Crea el PIN parental (4-6 cifras, dos campos iguales) y avisa al guardarlo. */
    void createPin(Runnable then) {
        Lin box = Lin.v();
        Field first = pinField(box, Tr.t("Nuevo PIN"));
        Field second = pinField(box, Tr.t("Repite el PIN"));
        final Alert[] holder = {null};
        Runnable submit = () -> {
            // The format is checked on the first field before equality, so each error lands on the
            // field at fault.
            if (!Parental.validPinFormat(first.raw())) { first.setError(Tr.t("Usa de 4 a 6 cifras")); return; }
            if (!first.raw().equals(second.raw())) { second.setError(Tr.t("Los PIN no coinciden")); return; }
            Parental.setPin(first.raw());
            holder[0].dismiss();
            toast(Tr.t("PIN guardado"));
            if (then != null) then.run();
        };
        // Enter in the first field moves to the second; Enter there submits.
        first.onSubmit(second::focus);
        second.onSubmit(submit);
        holder[0] = Alert.with(frame).title(Tr.t("Crear PIN parental")).view(box)
                .positiveKeep(Tr.t("Guardar"), submit).negative(Tr.t("Cancelar"), null).width(440).show();
    }

    <T> void work(String what, java.util.concurrent.Callable<T> job, java.util.function.Consumer<T> onDone) {
        // The short form sends failures to error().
        work(what, job, onDone, this::error);
    }

    <T> void work(String what, java.util.concurrent.Callable<T> job,
                  java.util.function.Consumer<T> onDone, java.util.function.Consumer<Throwable> onFail) {
        // Each job gets a new epoch. A job tagged 5, whose banner the user cancels with Esc (epoch
        // becomes 6), delivers neither result nor error, since its id no longer matches.
        int id = ++epoch;
        work.open(what);
        Async.run(job, v -> {
            if (id != epoch) return;
            work.close();
            onDone.accept(v);
        }, e -> {
            if (id != epoch) return;
            work.close();
            onFail.accept(e);
        });
    }

    /** Esc durante el banner: descarta el resultado tardío y devuelve el control al menú. */
    private void cancelWork() {
        // Nothing interrupts the job here; advancing epoch only makes its callbacks return early.
        epoch++;
        work.close();
    }

    void error(Throwable error) {
        // IOException messages are shown as is. Other exceptions get a generic text unless they
        // are checked exceptions with their own message and no cause: a NullPointerException shows
        // the generic text, and an IOException without message shows the cannot-connect fallback.
        String msg = error instanceof IOException ? error.getMessage()
                : Tr.t("No se pudo completar la operación. Revisa la conexión y los datos.");
        if (error != null && !(error instanceof IOException) && error.getMessage() != null
                && error.getCause() == null && !(error instanceof RuntimeException)) msg = error.getMessage();
        if (msg == null) msg = Tr.t("No se pudo conectar con el servidor.");
        Alert.with(frame).title(Tr.t("Ramiro Visión")).message(msg).positive(Tr.t("Aceptar"), null).show();
    }

    void toast(String text) { toast.show(text); }

    void openRecentChannels() {
        java.util.List<Catalog.Entry> recent = store.recent(ownerId());
        // Entries locked by parental control are removed instead of being shown behind a PIN.
        recent.removeIf(e -> Parental.entryLocked(ownerId(), e));
        push(new EntriesScreen(this, Tr.t("Últimos canales vistos"), recent));
    }

    void confirmExit() {
        // Con grabaciones activas o programadas la propuesta es MINIMIZAR para seguir
        // grabando (la programación solo dispara mientras hay proceso vivo). Cerrar el
        // programa NO las borra: quedan programadas y se reanudan la próxima vez que se abra.
        if (recorder != null && recorder.busy()) {
            Alert.with(frame).title(Tr.t("Grabaciones activas o programadas"))
                    .message(Tr.t("Minimiza para seguir grabando y mantener la programación. El equipo debe seguir encendido, sin suspenderse y conectado. "
                            + "Si sales, se detendrá la grabación activa y las programadas no empezarán hasta que vuelvas a abrir la aplicación."))
                    .positive(Tr.t("MINIMIZAR Y SEGUIR"), () -> {
                        if (fullScreen) setFullScreen(false);   // sale de pantalla completa
                        frame.setState(Frame.ICONIFIED);        // antes de minimizar
                    })
                    .neutral(Tr.t("DETENER Y SALIR"), this::exit)
                    .negative(Tr.t("VOLVER"), null)
                    .show();
            return;
        }
        // Without active or scheduled recordings, a plain confirmation leads to exit().
        Alert.with(frame).title(Tr.t("Cerrar Ramiro Visión"))
                .message(Tr.t("¿Quieres salir de la aplicación?"))
                .negative(Tr.t("Cancelar"), null).positive(Tr.t("Salir"), this::exit).show();
    }

    static String escape(String s) {
        // The ampersand is replaced first; doing it later would turn the "&" of "&lt;" into
        // "&amp;lt;".
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }

    /* ===================================================================== */
    /* Pantalla completa y geometría.                                         */
    /* ===================================================================== */

    boolean isFullScreen() { return fullScreen; }

    /** Alterna la pantalla completa recreando la ventana sin bordes y restaurando el foco. */
    void setFullScreen(boolean on) {
        // The frame is disposed first because AWT only lets decoration change on a non-displayable
        // frame, then shown again. Bounds are saved only on entering, so leaving restores the last
        // windowed size.
        if (on == fullScreen) return;
        fullScreen = on;
        Component owner = frame.getFocusOwner();
        if (on) windowedBounds = frame.getBounds();
        frame.dispose();
        frame.setUndecorated(on);
        if (on) {
            GraphicsConfiguration gc = frame.getGraphicsConfiguration();
            // Full screen covers the monitor the frame is on; without a graphics configuration it
            // falls back to the default screen size.
            Rectangle screen = gc != null ? gc.getBounds()
                    : new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
            frame.setBounds(screen);
        } else if (windowedBounds != null) frame.setBounds(windowedBounds);
        frame.setVisible(true);
        // The previous focus owner is asked to take focus again once the frame reappears.
        if (owner != null) owner.requestFocusInWindow();
    }

    private void installKeys() {
        JRootPane root = frame.getRootPane();
        // WHEN_IN_FOCUSED_WINDOW bindings fire wherever focus sits inside the frame, unless a
        // focused component consumes the key first.
        InputMap in = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap am = root.getActionMap();
        in.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "rv-back");
        in.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK), "rv-back");
        // Retroceso: actúa como Esc solo cuando el foco NO está sobre un campo de texto,
        // para que en los campos siga borrando letras.
        in.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "rv-back-soft");
        in.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), "rv-search");
        in.put(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), "rv-full");
        am.put("rv-back", action(() -> {
            // In full screen, Esc leaves full screen unless the top screen is immersive or an
            // alert is open; those cases go through back().
            if (fullScreen && (top() == null || !top().immersive()) && !Alert.anyOpen())
                setFullScreen(false);
            else back();
        }));
        am.put("rv-back-soft", action(() -> {
            if (frame.getFocusOwner() instanceof javax.swing.text.JTextComponent) return;
            back();
        }));
        am.put("rv-search", action(() -> {
            // Ctrl+F focuses the embedded search of live and catalog screens, does nothing in the
            // player, and opens the search screen elsewhere.
            Screen s = top();
            if (s instanceof LiveScreen) ((LiveScreen) s).focusSearch();
            else if (s instanceof CatalogScreen) ((CatalogScreen) s).focusSearch();
            else if (!(s instanceof PlayerScreen)) openSearch();
        }));
        am.put("rv-full", action(() -> setFullScreen(!fullScreen)));
    }

    /**
     * Wraps a Runnable as a Swing Action for the root pane's action map.
     */
    static javax.swing.Action action(Runnable r) {
        return new javax.swing.AbstractAction() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { r.run(); }
        };
    }

    /**
     * Saved format is "x,y,width,height", optionally followed by ",max". A missing or malformed
     * value is rejected, and so is a window less than 200 by 150 of which overlaps the screens, or
     * narrower than 600. The fallback is 1280 by 760 scaled by Ui.scale, kept 40 pixels inside the
     * usable screen area and centered.
     */
    private void restoreBounds() {
        String saved = store.text("window", "");
        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Rectangle virtual = new Rectangle();
        // The union spans every monitor, so bounds saved on a secondary display are still
        // accepted.
        for (GraphicsDevice d : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices())
            virtual = virtual.union(d.getDefaultConfiguration().getBounds());
        try {
            String[] p = saved.split(",");
            Rectangle w = new Rectangle(Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                    Integer.parseInt(p[2]), Integer.parseInt(p[3]));
            Rectangle visible = virtual.intersection(w);
            if (visible.width < 200 || visible.height < 150 || w.width < 600) throw new IllegalArgumentException();
            frame.setBounds(w);
            if (p.length > 4 && "max".equals(p[4])) frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        } catch (Exception ignored) {
            frame.setSize(Math.min(Math.round(1280 * Ui.scale), bounds.width - 40),
                    Math.min(Math.round(760 * Ui.scale), bounds.height - 40));
            frame.setLocationRelativeTo(null);
        }
    }

    void exit() {
        // A daemon watchdog halts the process 6 seconds after exit starts if the cleanup below
        // hangs; as a daemon thread it does not itself keep the JVM alive.
        Thread watchdog = new Thread(() -> {
            try { Thread.sleep(6000); } catch (InterruptedException ignored) { }
            Runtime.getRuntime().halt(0);
        }, "rv-exit");
        watchdog.setDaemon(true);
        watchdog.start();
        SingleInstance.release();
        try {
            // Bounds are stored only in windowed mode, since full-screen bounds are just the
            // monitor.
            if (!fullScreen) {
                Rectangle b = frame.getBounds();
                boolean max = (frame.getExtendedState() & JFrame.MAXIMIZED_BOTH) != 0;
                store.put("window", b.x + "," + b.y + "," + b.width + "," + b.height + (max ? ",max" : ""));
            }
        } catch (Exception ignored) { }
        frame.setVisible(false);
        // Iterates over a copy of the stack, each screen in its own try, so one failing close
        // doesn't stop the rest.
        for (Screen screen : new ArrayList<>(stack)) {
            try { screen.hidden(); screen.closed(); } catch (Exception ignored) { }
        }
        try { recorder.shutdown(); } catch (Exception ignored) { }
        try { monitor.stop(); } catch (Exception ignored) { }
        try { store.flush(); } catch (Exception ignored) { }
        // The vlc side gets a 2500 ms drain before its runtime is released; each cleanup step is
        // wrapped so the next one still runs.
        Vlc.drain(2500);
        try { vlc.release(); } catch (Throwable ignored) { }
        frame.dispose();
        System.exit(0);
    }

    /** Capa de espera encima de la ventana con banner y mensaje de estado en vivo. */
    private final class WorkLayer extends JComponent {
        private final Txt heading = Txt.of("", 26, Ui.WHITE, false).bold(true).center().pad(0, 6, 0, 6);
        private final Txt state = Txt.of(Tr.t("Conectando…"), 15, 0xFFB6CCE5, false).center().pad(0, 6, 0, 6);
        private final Pages.Spinner spinner = new Pages.Spinner();

        /**
         * The empty mouse, motion and key listeners make the visible glass pane take those events
         * itself, so they don't reach the screen underneath; disabling traversal keys keeps Tab
         * from moving focus out.
         */
        WorkLayer() {
            setLayout(new BorderLayout());
            Lin center = Lin.v().gravity(LP.CENTER);
            // Paints the studio backdrop, then a dark layer at alpha 120 of 255 over it.
            center.bg((g, w, h) -> {
                Neon.background(g, w, h, Neon.STUDIO);
                g.setColor(new Color(3, 6, 15, 120));
                g.fillRect(0, 0, w, h);
            });
            center.add(new Neon.Logo(52, true, null),
                    LP.of(LP.WRAP, LP.WRAP).gravity(LP.CENTER_H).margins(0, 0, 0, 34));
            center.add(heading, LP.of(LP.MATCH, LP.WRAP));
            center.add(spinner, LP.dp(64, 64).gravity(LP.CENTER_H).margins(0, 18, 0, 14));
            center.add(state, LP.of(LP.MATCH, LP.WRAP));
            center.add(Txt.of(Tr.t("Pulsa Esc para cancelar"), 12.5f, 0xFF7F93B0, false).center().pad(0, 18, 0, 0), LP.of(LP.MATCH, LP.WRAP));
            add(center, BorderLayout.CENTER);
            addMouseListener(new MouseAdapter() { });
            addMouseMotionListener(new MouseAdapter() { });
            addKeyListener(new KeyAdapter() { });
            setFocusTraversalKeysEnabled(false);
        }

        /**
         * Resets the status line, shows the layer and takes focus, so keys reach this layer
         * instead of the screen below.
         */
        void open(String title) {
            heading.text(title);
            state.text(Tr.t("Conectando…"));
            setVisible(true);
            requestFocusInWindow();
            revalidate();
            repaint();
        }

        /**
         * Job code calls this, so the text change is posted to the event thread.
         */
        void status(String text) { SwingUtilities.invokeLater(() -> state.text(text)); }

        void close() { setVisible(false); }
    }

    /** Aviso emergente pintado en la capa flotante de la ventana. */
    private final class ToastLayer extends JComponent {
        private String text = "";
        /**
         * One-shot hide timer; show() sets its initial delay for each message.
         */
        private final javax.swing.Timer hide = new javax.swing.Timer(3500, e -> setVisible(false));

        ToastLayer() {
            setVisible(false);
            hide.setRepeats(false);
        }

        void show(String message) {
            text = message == null ? "" : message;
            // Messages over 60 characters stay 5 seconds, shorter ones 3; restart() drops any
            // pending hide from an earlier toast.
            hide.setInitialDelay(text.length() > 60 ? 5000 : 3000);
            setVisible(true);
            place();
            repaint();
            hide.restart();
        }

        /**
         * Sizes the toast to its wrapped text: box at most dp(620) wide and dp(60) narrower than
         * the overlay, up to 4 lines, width the widest line plus dp(48), height lines times line
         * height plus dp(26). A dp(12) shadow margin goes on every side, and the box is centered
         * horizontally dp(48) above the bottom.
         */
        void place() {
            if (!isVisible()) return;
            JLayeredPane overlay = frame.getLayeredPane();
            int boxWidth = Math.min(Ui.dp(620), overlay.getWidth() - Ui.dp(60));
            java.awt.Font textFont = Ui.font(14, Ui.MEDIUM, 0);
            java.util.List<String> lines = Ui.wrap(text, textFont, boxWidth - Ui.dp(48), 4);
            int width = 0;
            for (String line : lines) width = Math.max(width, Ui.width(textFont, line));
            width += Ui.dp(48);
            int height = lines.size() * Ui.lineHeight(textFont) + Ui.dp(26);
            int shadow = Ui.dp(12);
            setBounds((overlay.getWidth() - width) / 2 - shadow,
                    overlay.getHeight() - height - Ui.dp(48) - shadow,
                    width + shadow * 2, height + shadow * 2);
        }

        /**
         * Repeats place()'s wrapping with the same font and width, so the lines painted match the
         * bounds computed there.
         */
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = Ui.smooth(graphics);
            int shadow = Ui.dp(12);
            int boxWidth = getWidth() - shadow * 2;
            int boxHeight = getHeight() - shadow * 2;
            // Corner radius is half the box height, capped at dpf(22).
            float corner = Math.min(boxHeight / 2f, Ui.dpf(22));
            Neon.haze(g, shadow, shadow + Ui.dp(4), boxWidth, boxHeight, corner,
                    0xFF000000, Ui.dp(10), 0.8f);
            g.setColor(Ui.c(0xF20C1629));
            g.fill(Ui.round(shadow, shadow, boxWidth, boxHeight, corner));
            Neon.frame(g, shadow, shadow, boxWidth, boxHeight, corner,
                    0xFF34D2FF, Ui.dpf(1.2f), Ui.dp(7), 0.35f);
            java.awt.Font textFont = Ui.font(14, Ui.MEDIUM, 0);
            g.setFont(textFont);
            g.setColor(Ui.c(0xFFF2F7FF));
            java.util.List<String> lines = Ui.wrap(text, textFont, boxWidth - Ui.dp(48), 4);
            int lineHeight = Ui.lineHeight(textFont);
            // Centers the text block vertically: free height halved below the shadow inset, plus
            // the ascent to reach the first baseline.
            int y = shadow + (boxHeight - lines.size() * lineHeight) / 2 + Ui.ascent(textFont);
            for (String line : lines) {
                Ui.text(g, line, shadow + (boxWidth - Ui.width(textFont, line)) / 2f, y);
                y += lineHeight;
            }
            g.dispose();
        }
    }
}
