/*
 * Receives a backup from another device over the local network. A local HTTP server serves a phone
 * page on GET / and accepts an encrypted backup on POST /backup, which is decrypted with a pairing
 * code shown on screen. The server is advertised over mDNS, and a QR code for its address is shown
 * beside the code. A decrypted backup is applied on the Swing thread, and `closed()` stops both
 * the server and the mDNS advertiser. With no local address, or if the server fails to start, only
 * a warning note is shown.
 */
package es.dorrabex.player;

import java.util.Collections;

import javax.swing.SwingUtilities;

/** Recibir una copia de otro equipo: servidor local + QR + código de emparejado. */
final class ReceiveBackupScreen extends Pages.ProfilePage {
    /**
     * Both stay null unless startup gets that far, so `closed()` checks them before stopping.
     */
    private LanServer server;
    private Mdns.Responder responder;
    private final Lin waiting = PhonePairingScreen.waiting(Tr.t("Esperando la copia…"));
    private final Txt status = Txt.of("", 15, 0xFF62EFB2, true);

    ReceiveBackupScreen(MainWindow window) {
        super(window, Tr.t("RECIBIR COPIA"));
        Lin p = formPanel(920);
        String host = LanServer.localAddress();
        if (host == null) {
            p.add(new Rows.Note("ic_wifi", Tr.t("Sin red local"),
                    Tr.t("Conecta este equipo a la red Wi‑Fi o por cable de tu casa y vuelve a abrir esta pantalla."),
                    Ui.AMBER), LP.of(LP.MATCH, LP.WRAP));
            return;
        }
        String code = BackupCodec.pairingCode();
        // A one-element array so the handler lambda can change the count. It is shared by every
        // request and counts only wrong codes. After five failures every later POST gets 429, even
        // with the right code.
        int[] attempts = {0};
        String name = BackupManager.device();
        // The handler needs the server's own port, but a lambda cannot refer to the variable being
        // initialised, so the server is reached through this array.
        LanServer[] holder = new LanServer[1];
        holder[0] = new LanServer(request -> {
            if ("GET".equals(request.method)
                    && ("/".equals(request.path) || request.path.isEmpty())) {
                // An Android intent link that carries the host, the port, the request's `t` query
                // value and the pairing code.
                String deepLink = "intent://send?host=" + host + "&port=" + holder[0].port()
                        + "&t=" + request.query.get("t") + "&code=" + code
                        + "#Intent;scheme=dorrabex;package=es.dorrabex.plus;end";
                return LanServer.Response.html(PhonePages.receiveBackup(name, deepLink));
            }
            if ("POST".equals(request.method) && "/backup".equals(request.path)) {
                if (attempts[0] >= 5)
                    return LanServer.Response.error(429, Tr.t("Demasiados intentos"));
                String json;
                try {
                    json = BackupCodec.decrypt(request.body, code);
                } catch (BackupCodec.WrongPassword e) {
                    attempts[0]++;
                    return LanServer.Response.error(401, Tr.t("Código incorrecto"));
                }
                BackupManager.peek(json);
                // La UI solo se toca desde el hilo de Swing.
                SwingUtilities.invokeLater(() -> {
                    waiting.setVisible(false);
                    status.text(Tr.t("Copia recibida"));
                    status.setVisible(true);
                    BackupScreen.apply(window, json);
                });
                // The 200 is returned before the queued UI update runs, so the sender gets its
                // answer whether or not applying the backup succeeds.
                return new LanServer.Response(200, "text/plain; charset=utf-8", "OK");
            }
            return null;
        });
        int port;
        try {
            port = holder[0].start();
        } catch (Exception e) {
            p.add(new Rows.Note("ic_warning", Tr.t("No se pudo abrir la conexión local"),
                    String.valueOf(e.getMessage()), Ui.AMBER), LP.of(LP.MATCH, LP.WRAP));
            return;
        }
        server = holder[0];
        // An mDNS failure is ignored; the QR code and pairing code still work without it. Dots in
        // the advertised name are replaced with hyphens.
        try {
            responder = new Mdns.Responder((Tr.t("Ramiro Visión · ") + name).replace('.', '-'), port,
                    Collections.singletonMap("t", server.token()), host);
        } catch (Exception e) {
            responder = null;
        }
        Lin row = Lin.h().gravity(LP.CENTER_V);
        row.add(PhonePairingScreen.qr("http://" + host + ":" + port + "/?t=" + server.token(), 240),
                LP.dp(250, 250));
        Lin side = Lin.v().pad(24, 0, 0, 0);
        side.add(Pages.text(Tr.t("Código de este dispositivo"), 15, Ui.LABEL), LP.of(LP.MATCH, LP.WRAP));
        // The code is shown split after three characters, so a six-character code appears as
        // three, a space, and three; this needs a code of at least three characters.
        side.add(Txt.of(code.substring(0, 3) + " " + code.substring(3), 50, Ui.WHITE, false)
                .weight(3).letterSpacing(0.14f), LP.of(LP.MATCH, LP.WRAP).margins(0, 2, 0, 6));
        side.add(Pages.text(Tr.t("En el otro dispositivo: Ajustes › Copia de seguridad › "
                        + "Enviar a otro dispositivo, elige «") + name + Tr.t(
                        "» y escribe este código.\n\nDesde un móvil con Ramiro Visión también "
                        + "puedes escanear el QR."), 14.5f, 0xFFDBE8F5), LP.of(LP.MATCH, LP.WRAP));
        side.add(waiting, LP.of(LP.MATCH, LP.WRAP).margins(0, 12, 0, 0));
        status.pad(0, 10, 0, 0);
        status.setVisible(false);
        side.add(status, LP.of(LP.MATCH, LP.WRAP));
        row.add(side, LP.of(0, LP.WRAP, 1));
        p.add(row, LP.of(LP.MATCH, LP.WRAP));
    }

    /**
     * Fields are cleared after stopping, so a second call does nothing.
     */
    @Override void closed() {
        if (server != null) server.stop();
        if (responder != null) responder.stop();
        server = null;
        responder = null;
    }
}
