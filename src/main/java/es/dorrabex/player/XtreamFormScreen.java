/*
 * Builds the form for adding or editing an account profile, filled either from a pasted
 * distributor message or by hand. A parse step reads three values from the message text and copies
 * any non-empty ones into the server, user and password fields. Watchers on those fields refresh
 * three checklist chips. A send step validates the fields, merges backup server URLs from the
 * backup area and the message, and passes a candidate JSON object to the window behind a VPN
 * check. The paste button runs the parse step and sends at once when all three values are found.
 */
package es.dorrabex.player;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

/** Añadir o editar un usuario. Acepta el mensaje completo del distribuidor
 * o la introducción de los datos a mano. */
final class XtreamFormScreen extends Pages.ProfilePage {
    /**
     * Kept as a field so initialFocus can return it.
     */
    private final Btn paste;

    XtreamFormScreen(MainWindow window, JSONObject editing) {
        super(window, editing == null ? Tr.t("Añadir usuario") : Tr.t("Editar usuario"));
        Lin content = formPanel(860f);

        content.add(Pages.bold(editing == null
                        ? Tr.t("Copia el mensaje de tu distribuidor")
                        : Tr.t("Revisa los datos de ")
                                + editing.optString("name", "este usuario"),
                        22f, -1), LP.of(LP.MATCH, LP.WRAP));
        content.add(Pages.text(
                Tr.t("Pulsa «Pegar y conectar»: detectamos el servidor, el usuario y la contraseña automáticamente."),
                15f, Ui.SOFT), LP.of(LP.MATCH, LP.WRAP));

        paste = Btn.primary(Tr.t("Pegar y conectar"), "ic_paste", null);
        content.add(paste, Pages.formRow());

        Field message = Field.area(Tr.t("Mensaje recibido"),
                Tr.t("O pega aquí el texto de WhatsApp, Telegram o correo…"), "ic_paste", 2, 5);
        message.withClear();
        content.add(message, Pages.formRow());

        Lin checklist = Lin.h().gravity(LP.CENTER_V);
        Chip serverChip = new Chip(Tr.t("Servidor"));
        Chip userChip = new Chip(Tr.t("Usuario"));
        Chip passwordChip = new Chip(Tr.t("Contraseña"));
        for (Chip chip : new Chip[]{serverChip, userChip, passwordChip}) {
            checklist.add(chip, LP.dp(LP.WRAP, 34f)
                    .margins(0, 0, 8, 0));
        }
        // Starts empty and later shows the parse summary or the validation prompt.
        Txt status = Txt.of("", 13f, -4337435, false).pad(6f,0,0,0);
        // Weight 1 lets the status text take the width left over after the chips.
        checklist.add(status, LP.of(0, LP.WRAP, 1f));
        content.add(checklist, Pages.formRow());

        Lin manual = Lin.v();
        Field server = new Field(Tr.t("Servidor"), "http://servidor.com:8080", "ic_server", Field.URL);
        server.withClear().withPaste(null);
        server.helper("Incluye http:// o https:// y el puerto si te lo han dado.");
        manual.add(server, Pages.formRow());
        Field username = new Field(Tr.t("Usuario"), Tr.t("El usuario que te han facilitado"),
                "ic_user", Field.TEXT);
        username.withClear();
        manual.add(username, Pages.formRow());
        Field password = new Field(Tr.t("Contraseña"), Tr.t("La contraseña de tu acceso"),
                "ic_lock", Field.PASSWORD);
        password.withPasswordToggle();
        manual.add(password, Pages.formRow());
        Field name = new Field(Tr.t("Nombre del perfil · opcional"), Tr.t("Ej.: Casa, Salón, Móvil"),
                "ic_tag", Field.TEXT);
        name.withClear();
        name.helper(Tr.t("Si lo dejas vacío pondremos Perfil 1, Perfil 2…"));
        manual.add(name, Pages.formRow());

        // Sets each chip from the current field contents, so a chip turns on as soon as its value
        // is present.
        Runnable refreshChecklist = () -> {
            serverChip.set(serverLooksValid(server.text()));
            userChip.set(!username.isEmpty());
            passwordChip.set(!password.raw().isEmpty());
        };
        // The success message appears only while the format check passes; an empty or malformed
        // value removes any message under the field.
        server.watch(() -> {
            if (server.isEmpty()) server.clearMessage();
            else if (serverLooksValid(server.text()))
                server.setValid(Tr.t("Formato de servidor correcto"));
            else server.clearMessage();
            refreshChecklist.run();
        });
        username.watch(refreshChecklist);
        password.watch(refreshChecklist);

        content.add(Btn.secondary(Tr.t("Escribir desde el móvil (código QR)"), () ->
                window.push(new PhonePairingScreen(window))), Pages.formRow());
        Field alternates = Field.area(Tr.t("Servidores de respaldo · opcional"),
                Tr.t("Otras direcciones del distribuidor, una por línea"), "ic_server", 1, 4);
        alternates.withClear();
        alternates.helper(Tr.t("Si el servidor principal falla, la app probará estos automáticamente."));
        // When editing, the stored backups are listed one per line, the same layout the extraction
        // in send reads back.
        if (editing != null) alternates.setText(String.join("\n", ServerFailover.backups(editing)));
        manual.add(alternates, Pages.formRow());
        Btn toggle = Btn.secondary(Tr.t("Introducir o revisar datos a mano"), null);
        content.add(toggle, Pages.formRow());
        // New profiles start with the manual fields hidden, while edits show them straight away.
        content.add(manual, LP.of(LP.MATCH, LP.WRAP)); manual.setVisible(editing != null);
        // revalidate is needed because hiding or showing the section changes the layout height.
        toggle.onClick(() -> { boolean show = !manual.isVisible(); manual.setVisible(show);
            content.revalidate(); if (show) server.focus(); });
        Choice vpn = vpnSelector(content, editing == null ? "unknown" : ProfileVpn.mode(editing));

        // Checks run from the last field to the first, so firstInvalid ends on the topmost invalid
        // field. For example, with user and password both empty, the cursor lands on the user
        // field.
        Runnable send = () -> {
            Field firstInvalid = null;
            if (password.raw().isEmpty()) { password.setError(Tr.t("Falta la contraseña")); firstInvalid = password; }
            if (username.isEmpty()) { username.setError(Tr.t("Falta el usuario")); firstInvalid = username; }
            if (server.isEmpty()) { server.setError(Tr.t("Falta el servidor")); firstInvalid = server; }
            else if (!serverLooksValid(server.text())) { server.setError("El servidor debe ser del tipo http://servidor.com:8080"); firstInvalid = server; }
            // The manual section is forced open so the marked errors are visible.
            if (firstInvalid != null) { manual.setVisible(true); content.revalidate(); firstInvalid.focus();
                status.text(Tr.t("Completa los campos señalados.")); return; }
            try {
                // A rejected server address surfaces as an exception, which the catch below shows
                // on the server field.
                Catalog.Client client = new Catalog.Client(server.text(), username.text(), password.raw());
                String mode = vpn.selected().isEmpty() ? "unknown" : vpn.selected();
                // Backups keep the manual list first, then append URLs found in the message that
                // are not already listed.
                List<String> backups = ServerFailover.extract(alternates.raw());
                for (String url : ServerFailover.extract(message.raw())) if (!backups.contains(url)) backups.add(url);
                // Drops the normalized primary address so the main server is never also listed as
                // its own backup.
                backups.remove(ServerFailover.normalize(client.serverUrl()));
                JSONObject candidate = new JSONObject()
                        .put("server", client.serverUrl()).put("username", username.text())
                        .put("password", password.raw());
                // The connection is made only through the VPN check for the chosen mode; a new
                // profile passes an empty id.
                window.requireVpnOrContinue(mode, () -> window.connectAccount(
                        candidate, name.text(), editing == null ? "" : editing.optString("id"),
                        mode, backups));
            } catch (Exception ex) { manual.setVisible(true); content.revalidate();
                server.setError(ex.getMessage() == null ? Tr.t("Servidor no válido") : ex.getMessage()); server.focus(); }
        };

        // Indexes 0, 1 and 2 hold the server, user and password. Only non-empty results overwrite
        // a field, so values typed by hand survive a partial message. For example, a text with
        // only a user and a password gives found = 2 and the status "2 of 3".
        Runnable parseMessage = () -> {
            String[] parsed = XtreamAccess.parse(message.raw());
            int found = 0;
            if (!parsed[0].isEmpty()) { server.setText(parsed[0]); found++; }
            if (!parsed[1].isEmpty()) { username.setText(parsed[1]); found++; }
            if (!parsed[2].isEmpty()) { password.setText(parsed[2]); found++; }
            refreshChecklist.run();
            if (message.isEmpty()) { message.clearMessage(); status.text(""); }
            else if (found == 3) { message.setValid(Tr.t("Datos detectados. Ya puedes conectar.")); status.text(""); }
            else { message.clearMessage(); status.text(found == 0 ? Tr.t("No encontramos datos en el texto.")
                    : Tr.t("Detectados ") + found + Tr.t(" de 3. Completa el resto a mano.")); }
        };
        // Parsing is deferred to a later event on the Swing thread instead of running inside the
        // change notification.
        message.watch(() -> SwingUtilities.invokeLater(parseMessage));
        paste.onClick(() -> {
            String raw = Field.clipboard();
            // A blank clipboard leaves every field untouched and only shows the error.
            if (raw.trim().isEmpty()) {
                message.setError(Tr.t("Primero copia el mensaje de tu distribuidor o introduce los datos a mano."));
                return;
            }
            message.setText(raw); parseMessage.run();
            // The message is parsed again to decide: if all three parts are present the form is
            // sent at once; otherwise the first empty field, in the order server, user, password,
            // gets focus.
            if (java.util.Arrays.stream(XtreamAccess.parse(message.raw())).noneMatch(String::isEmpty)) send.run();
            else { manual.setVisible(true); content.revalidate();
                (server.isEmpty() ? server : username.isEmpty() ? username : password).focus(); }
        });
        // Enter moves from server to user to password to name, and Enter on name sends the form.
        name.onSubmit(send); server.onSubmit(username::focus);
        username.onSubmit(password::focus);
        password.onSubmit(name::focus);

        // Stored values fill the fields when editing; the explicit refresh below then brings the
        // chips in line with them.
        if (editing != null) {
            name.setText(editing.optString("name"));
            server.setText(editing.optString("server"));
            username.setText(editing.optString("username"));
            password.setText(editing.optString("password"));
        }
        refreshChecklist.run();
        content.add(Btn.primary(Tr.t("Conectar con estos datos"), "ic_play", send), Pages.formRow());
        content.add(Pages.text(editing == null
                        ? Tr.t("Tu acceso se guarda cifrado en este equipo como un nuevo perfil.")
                        : Tr.t("Se conservarán los favoritos y el historial de este perfil."), 13f, Ui.HELP).center(),
                Pages.full());
    }

    /**
     * Focus starts on the paste button, the main path for new users.
     */
    @Override Component initialFocus() { return paste; }
    static boolean serverLooksValid(String server) {
        String value = XtreamAccess.cleanUrl(server);
        return value.matches("(?i)https?://[^\\s/:?#]+(?::\\d{1,5})?(?:/\\S*)?");
    }

    /**
     * Adds a question, a three-option choice and a hint to the given container and returns the
     * choice. The caller reads the selected key: required, not_required or unknown.
     */
    static Choice vpnSelector(Lin content, String initialMode) {
        content.add(Txt.of(Tr.t("¿Tu distribuidor te ha recomendado utilizar VPN?"),
                15f, -1, true).pad(0, 10, 0, 2), LP.of(LP.MATCH, LP.WRAP));
        Choice choice = new Choice(true).add("required", Tr.t("Sí, necesita VPN"),
                        Tr.t("Te avisaremos si está apagada"), -33933)
                .add("not_required", Tr.t("No necesita VPN"), Tr.t("Sin avisos"), Ui.GREEN)
                .add("unknown", Tr.t("No lo sé"), Tr.t("Sin configurar"), Ui.AMBER);
        choice.select(initialMode, false);
        content.add(choice, Pages.formRow());
        content.add(Txt.of(Tr.t("Puedes cambiarlo más adelante desde la ficha del usuario sin perder tus datos."),
                12.5f, Ui.HELP, false).pad(4, 0, 0, 4), LP.of(LP.MATCH, LP.WRAP));
        return choice;
    }

    /**
     * A rounded pill showing a tick or a circle before its label. It is filled and its text is
     * bold while ok is set.
     */
    static final class Chip extends JComponent {
        private final String label; private boolean ok;
        Chip(String label) { this.label = label; }
        /**
         * Relayout happens only on a real change, because the width depends on the text and the
         * font weight, and both follow ok.
         */
        void set(boolean value) { if (value != ok) { ok = value; revalidate(); repaint(); } }
        private String text() { return (ok ? "✓  " : "○  ") + label; }
        @Override public Dimension getPreferredSize() {
            // Text width plus 26 dp of padding; the 34 dp height matches the layout size the
            // checklist gives each chip.
            int width = Ui.width(Ui.font(13f, ok), text()) + Ui.dp(26f);
            return new Dimension(width, Ui.dp(34f));
        }
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = Ui.smooth(graphics); int width = getWidth(), height = getHeight();
            Ui.box(g, 0, 0, width, height, 20f, Ui.Dir.TOP_BOTTOM,
                    new int[]{ok ? Ui.SUCCESS : 0}, 1f, ok ? Ui.SUCCESS : 0xFF35557A);
            Font font = Ui.font(13f, ok); g.setFont(font); g.setColor(Ui.c(ok ? 0xFF062A1C : Ui.MUTED));
            // Centres the line box vertically and then offsets by the ascent to place the
            // baseline. For example, with height 34, line height 18 and ascent 14, the baseline is
            // at 8 + 14 = 22.
            Ui.text(g, text(), Ui.dp(12f), (height - Ui.lineHeight(font)) / 2f + Ui.ascent(font));
            g.dispose();
        }
    }
}
