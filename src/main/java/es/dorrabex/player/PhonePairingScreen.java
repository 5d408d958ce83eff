/*
 * Builds a pairing screen that starts a local HTTP server, shows a QR code and a typed link
 * carrying the server's token, and turns what a phone submits into account setup on this PC. The
 * constructor starts the server only when a local address exists, and closed() stops it. handle
 * serves the pairing page on GET and checks POST /submit bodies: either an M3U link or server,
 * user and password credentials. The phone gets its reply at once, while the app action runs later
 * on the Swing thread through a one-shot timer.
 */
package es.dorrabex.player;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;

import org.json.JSONObject;

/** On-screen instructions plus a QR that opens the phone page. */
final class PhonePairingScreen extends Pages.ProfilePage {
    /**
     * Set only after start() succeeds, so closed() stops a server only when one is running.
     */
    private LanServer server;

    PhonePairingScreen(MainWindow w) {
        super(w, Tr.t("CONFIGURAR DESDE EL MÓVIL"));
        Lin body = formPanel(920);

        String host = LanServer.localAddress();
        // Without a local address the phone cannot reach this PC, so only a note is shown and no
        // server is started.
        if (host == null) {
            body.add(new Rows.Note("ic_wifi", Tr.t("Sin red local"),
                    Tr.t("Este equipo no está conectado a una red Wi‑Fi o por cable. Conéctalo a la misma red que tu móvil e inténtalo de nuevo."),
                    Ui.AMBER), LP.of(LP.MATCH, LP.WRAP));
            return;
        }
        LanServer s = new LanServer(this::handle);
        int port;
        // String.valueOf turns a null exception message into the text "null" instead of failing.
        try { port = s.start(); } catch (Exception e) {
            body.add(new Rows.Note("ic_warning", Tr.t("No se pudo abrir la conexión local"),
                    String.valueOf(e.getMessage()), Ui.AMBER), LP.of(LP.MATCH, LP.WRAP));
            return;
        }
        server = s;
        String href = "http://" + host + ":" + port + "/?t=" + s.token();

        Lin grid = Lin.h().gravity(LP.CENTER_V);
        grid.add(qr(href, 260), LP.dp(270, 270));

        Lin help = Lin.v().pad(24, 0, 0, 0);
        help.add(Pages.bold(Tr.t("Escribe desde el móvil, no con el teclado"), 21, -1), LP.of(LP.MATCH, LP.WRAP));
        help.add(Pages.text(Tr.t("1.  Conecta el móvil a la misma Wi‑Fi que este equipo.\n"
                + "2.  Abre la cámara y apunta al código.\n"
                + "3.  Pega el mensaje de tu distribuidor y pulsa «Enviar a la TV»."), 16, -2365195), LP.of(LP.MATCH, LP.WRAP));
        help.add(Pages.text(Tr.t("¿Sin cámara? Escribe en el navegador del móvil:\n") + href, 13, Ui.HELP)
                .pad(0, 10, 0, 0), LP.of(LP.MATCH, LP.WRAP));
        help.add(waiting(Tr.t("Esperando al móvil…")), LP.of(LP.MATCH, LP.WRAP).margins(0, 12, 0, 0));
        grid.add(help, LP.of(0, LP.WRAP, 1));
        body.add(grid, LP.of(LP.MATCH, LP.WRAP));

        body.add(Pages.text(Tr.t("La conexión solo existe mientras esta pantalla está abierta y usa un código de un solo uso. Los datos no salen de tu red."),
                12.5f, Ui.HELP), Pages.full());
        body.add(Pages.text(Tr.t("Si Windows pregunta, permite a Ramiro Visión el acceso a redes privadas para que el móvil pueda conectar."),
                12.5f, Ui.HELP), Pages.full());
    }

    static Lin waiting(String label) {
        Lin r = Lin.h().gravity(LP.CENTER_V).pad(6, 0, 0, 0);
        r.add(new Pages.Spinner(), LP.dp(30, 30));
        r.add(Txt.of(label, 15, Ui.AMBER, true), LP.of(LP.WRAP, LP.WRAP).margins(8, 0, 0, 0));
        return r;
    }

    static JComponent qr(String text, int sizeDp) {
        // The bitmap is made at twice the on-screen size and drawn into the padded area at paint
        // time, with nearest-neighbour interpolation so module edges stay sharp.
        BufferedImage img = QrImage.of(text, Ui.dp(sizeDp) * 2);
        return new JComponent() {
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = Ui.smooth(g); int w = getWidth(), h = getHeight();
                // White backing so the code stays scannable.
                g2.setColor(Color.WHITE); g2.fill(Ui.round(0, 0, w, h, Ui.dpf(16)));
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                // The 10dp inset leaves a white margin between the code and the rounded edge.
                int p = Ui.dp(10);
                // When QrImage returns null, only the white backing is painted.
                if (img != null) Ui.fit(g2, img, p, p, w - p * 2, h - p * 2);
                g2.dispose();
            }
        };
    }

    @Override void closed() { if (server != null) server.stop(); server = null; }

    private LanServer.Response handle(LanServer.Request q) throws Exception {
        // Both "/" and an empty path serve the page; anything other than POST /submit returns
        // null.
        if ("GET".equals(q.method) && ("/".equals(q.path) || q.path.isEmpty()))
            return LanServer.Response.html(PhonePages.pairing(q.query.get("t")));
        if (!"POST".equals(q.method) || !"/submit".equals(q.path)) return null;

        JSONObject body = new JSONObject(q.text());
        String vpn = body.optString("vpn", "unknown");
        // Any other value collapses to "unknown", so "yes" becomes "unknown".
        if (!"required".equals(vpn) && !"not_required".equals(vpn)) vpn = "unknown";
        // A separate final copy is needed because vpn is reassigned and the lambdas below capture
        // it.
        String finalVpn = vpn;
        String alias = body.optString("name", "").trim();

        if ("m3u".equals(body.optString("type"))) {
            String url = XtreamAccess.cleanUrl(body.optString("url", ""));
            if (!url.matches("(?i)https?://.+"))
                return new LanServer.Response(400, "text/plain; charset=utf-8", "El enlace debe empezar por http:// o https://");
            // The reply is returned before these app actions run.
            later(() -> {
                app.toast(Tr.t("Enlace recibido desde el móvil"));
                app.requireVpnOrContinue(finalVpn, () -> app.saveM3uProfile("", alias, url, finalVpn));
            });
            return new LanServer.Response(200, "text/plain; charset=utf-8",
                    Tr.t("✓ Enlace recibido. Mira el PC: está cargando la lista."));
        }

        String message = body.optString("message", "");
        String[] parsed = XtreamAccess.parse(message);
        // Explicit fields win over values parsed from the pasted message; server and user are
        // trimmed, but the password is kept as typed and only an empty one falls back to
        // parsed[2].
        String serverValue = body.optString("server", "").trim().isEmpty()
                ? parsed[0] : body.optString("server").trim();
        String userValue = body.optString("user", "").trim().isEmpty()
                ? parsed[1] : body.optString("user").trim();
        String passValue = body.optString("pass", "").isEmpty()
                ? parsed[2] : body.optString("pass");
        // Every absent field is listed, so missing user and password gives "Falta: usuario,
        // contraseña".
        List<String> missing = new ArrayList<>();
        if (serverValue.isEmpty()) missing.add("servidor");
        if (userValue.isEmpty()) missing.add("usuario");
        if (passValue.isEmpty()) missing.add(Tr.t("contraseña"));
        if (!missing.isEmpty()) return new LanServer.Response(400, "text/plain; charset=utf-8",
                Tr.t("Falta: ") + String.join(", ", missing)
                        + Tr.t(". Pega el mensaje completo o escribe los datos."));
        final Catalog.Client normalized;
        // The client constructor can reject the values with an IOException, whose message goes
        // back to the phone as a 400.
        try { normalized = new Catalog.Client(serverValue, userValue, passValue); }
        catch (IOException e) {
            return new LanServer.Response(400, "text/plain; charset=utf-8", e.getMessage());
        }
        // Other servers found in the message become alternates; the chosen one is left out.
        List<String> alternates = ServerFailover.extract(message);
        // The chosen server is removed in normalized form so it does not appear among its own
        // alternates.
        alternates.remove(ServerFailover.normalize(normalized.serverUrl()));
        // The stored server is the URL from the client, not the raw input.
        JSONObject parsedAccount = new JSONObject()
                .put("server", normalized.serverUrl())
                .put("username", userValue).put("password", passValue);
        later(() -> {
            app.toast(Tr.t("Datos recibidos desde el móvil"));
            app.requireVpnOrContinue(finalVpn, () -> app.connectAccount(
                    parsedAccount, alias, "", finalVpn, alternates));
        });
        return new LanServer.Response(200, "text/plain; charset=utf-8",
                Tr.t("✓ Datos recibidos. Mira el PC: está conectando."));
    }

    // Runs the action once on the Swing thread after a short delay.
    private static void later(Runnable r) { Timer t = new Timer(350, e -> r.run()); t.setRepeats(false); t.start(); }
}
