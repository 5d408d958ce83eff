/*
 * Sending side of a backup transfer between devices on the same network. search browses mDNS for
 * four seconds and lists each receiver once, keyed by name, host and port, so searching again only
 * appends new devices. Picking a receiver opens a dialog that stays up until a six-digit code is
 * entered. The backup is then collected, encrypted with that code and POSTed to the receiver with
 * the token from its TXT record. The HTTP status becomes the message of an alert, and the open
 * flag drops browse results that arrive after the screen is closed.
 */
package es.dorrabex.player;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

/** Lado emisor: busca receptores en la red, pide el código y envía la copia. */
final class SendBackupScreen extends Pages.ProfilePage {
    private final Lin found = Lin.v();
    /**
     * Keeps the key of every device already listed and is never cleared, so repeated searches do
     * not duplicate rows.
     */
    private final Set<String> seen = new HashSet<>();
    /**
     * Set false by closed; a browse result arriving later is then ignored.
     */
    private volatile boolean open = true;
    private final Txt state;
    private final Lin searching = PhonePairingScreen.waiting(Tr.t("Buscando dispositivos…"));

    SendBackupScreen(MainWindow app) {
        super(app, Tr.t("ENVIAR COPIA"));
        final Lin box = formPanel(860f);
        box.add(Pages.text(Tr.t("Buscando dispositivos con Ramiro Visión en tu red… En el otro dispositivo abre Ajustes › Copia de seguridad › Recibir."), 15f, Ui.SOFT), LP.of(LP.MATCH, LP.WRAP));
        box.add(found, LP.of(LP.MATCH, LP.WRAP));
        box.add(searching, LP.of(LP.MATCH, LP.WRAP).margins(0f, 8f, 0f, 4f));
        state = Pages.text("", 14f, Ui.SOFT);
        state.setVisible(false);
        box.add(state, LP.of(LP.MATCH, LP.WRAP));
        box.add(Btn.secondary(Tr.t("Buscar otra vez"), this::search), Pages.formRow());
        search();
    }

    @Override
    void closed() {
        open = false;
    }

    private void search() {
        searching.setVisible(true);
        state.setVisible(false);
        Async.run(() -> Mdns.browse(4000), services -> {
            if (!open) return;
            for (Mdns.Service service : services) {
                // Set.add returns false for a key already present, which skips devices found by an
                // earlier search.
                if (!seen.add(service.name + "|" + service.host + "|" + service.port)) continue;
                final Rows.Option option = new Rows.Option("ic_tv", service.name,
                        Tr.t("Pulsa para enviarle la copia · ") + service.host, -7348993,
                        () -> askCodeAndSend(service.name, service.host, service.port,
                                service.txt.getOrDefault("t", "")));
                found.add(option, LP.of(LP.MATCH, LP.WRAP).margins(0f, 3f, 0f, 3f));
                // Only the first device ever listed gets focus, so it can be chosen straight from
                // the keyboard.
                if (found.getComponentCount() == 1) option.requestFocusInWindow();
            }
            found.revalidate();
            searching.setVisible(false);
            state.setVisible(true);
            state.text(found.getComponentCount() == 0
                    ? Tr.t("No se ha encontrado ningún dispositivo. Comprueba que el otro está en «Recibir» y en la misma red.")
                    : Tr.t("Elige el dispositivo al que quieres enviar la copia."));
        }, err -> {
            searching.setVisible(false);
            state.setVisible(true);
            state.text(Tr.t("No se pudo buscar en la red."));
        });
    }

    private void askCodeAndSend(String name, String host, int port, String token) {
        final Lin box = Lin.v();
        final Field code = new Field(Tr.t("Código que muestra «") + name + "»", Tr.t("6 cifras"), "ic_lock",
                Field.NUMBER);
        box.add(code, Pages.formRow());
        // El diálogo sigue abierto hasta que el código tiene 6 cifras
        final Alert[] confirm = {null};
        final Runnable send = () -> {
            // Spaces are removed first, so a code typed as "123 456" is accepted.
            final String digits = code.text().replace(" ", "");
            if (!digits.matches("\\d{6}")) {
                code.setError(Tr.t("Escribe las 6 cifras"));
                return;
            }
            // positiveKeep leaves the dialog open, so it is closed here only when the code is
            // valid; an invalid code just shows the field error.
            confirm[0].dismiss();
            sendTo(host, port, token, digits);
        };
        code.onSubmit(send);
        confirm[0] = Alert.with(app.frame)
                .title(Tr.t("Enviar copia"))
                .view(box)
                .positiveKeep(Tr.t("Enviar"), send)
                .negative(Tr.t("Cancelar"), null)
                .width(480f)
                .show();
    }

    /** Cifra la copia con el código y la envía por HTTP al dispositivo receptor. */
    static void sendTo(MainWindow app, String host, int port, String token, String code) {
        // Runs the whole job in the background: the backup is collected from the store, encrypted
        // with the code and uploaded in a single POST, and the reply becomes a message in an
        // alert.
        app.toast(Tr.t("Cifrando y enviando…"));
        Async.run(() -> {
            final byte[] encrypted = BackupCodec.encrypt(BackupManager.collect(app.store), code);
            final HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + ":" + port
                    + "/backup?t=" + URLEncoder.encode(token, "UTF-8")).openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Fixed-length streaming sends the exact Content-Length up front instead of buffering
            // the body again.
            connection.setFixedLengthStreamingMode(encrypted.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(encrypted);
            }
            // Reading the status waits for the receiver's reply, and the lines below turn it into
            // a message.
            final int status = connection.getResponseCode();
            connection.disconnect();
            // 200 means the copy was delivered, 401 a wrong code and 403 a receiver that has left
            // its receiving screen; any other status is shown as a number. Any exception, whether
            // from encryption or the network, shows the same same-network hint.
            if (status == 200) return Tr.t("Copia enviada. Revisa el otro dispositivo.");
            if (status == 401) return Tr.t("Código incorrecto. Revisa el que muestra el otro dispositivo.");
            if (status == 403) return Tr.t("El otro dispositivo cerró la pantalla de recepción. Vuelve a abrirla.");
            return Tr.t("El otro dispositivo respondió con un error (") + status + ").";
        }, message -> Alert.with(app.frame).title(Tr.t("Enviar copia")).message(message).positive(Tr.t("Aceptar"), null).show(),
                err -> Alert.with(app.frame).title(Tr.t("Enviar copia"))
                        .message(Tr.t("No se pudo enviar: comprueba que ambos estén en la misma red."))
                        .positive(Tr.t("Aceptar"), null).show());
    }

    /**
     * Supplies this screen's window to the static sender.
     */
    private void sendTo(String host, int port, String token, String code) {
        sendTo(app, host, port, token, code);
    }

}
