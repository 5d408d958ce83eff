/*
 * Details page for one saved profile. It shows the name, type, an active badge, the address,
 * Xtream credentials, VPN mode and backup servers, with actions to enter, change only the address,
 * edit, switch or delete. build() clears body and recreates every row from the profile JSON.
 * shown() calls build() each time the page appears, and the VPN editor receives this::build as its
 * callback, so changes made elsewhere show up on return.
 */
package es.dorrabex.player;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

import org.json.JSONObject;

final class ProfileDetailsScreen extends Pages.ProfilePage {
    /**
     * This same object is handed to the pushed edit screens and is re-read on every build.
     */
    private final JSONObject profile;
    /**
     * Recreated on each build; initialFocus returns the latest instance.
     */
    private Btn enter;

    ProfileDetailsScreen(MainWindow app, JSONObject profile) {
        super(app, Tr.t("DATOS DEL USUARIO"));
        this.profile = profile;
    }

    private void build() {
        body.removeAll();
        // Only the type "xtream" gets credential rows; any other type is treated as M3U.
        boolean xtream = "xtream".equals(profile.optString("type"));
        Lin form = formPanel(780);
        Lin header = Lin.h().gravity(LP.CENTER_V);
        header.add(Pages.bold(profile.optString("name", Tr.t("Usuario")), 23, Ui.WHITE),
                LP.of(0, LP.WRAP, 1));
        Txt type = Txt.of(xtream ? Tr.t("XTREAM") : "M3U", 12, 0xFF062A3A, true)
                .pad(12, 4, 12, 4)
                .bg((gg, w, h) -> { gg.setColor(Ui.c(Ui.SKY)); gg.fill(Ui.round(0, 0, w, h, Ui.dpf(20))); });
        header.add(type, LP.of(LP.WRAP, LP.WRAP));
        // The ACTIVO badge appears only when this profile's id matches app.profileId().
        if (app.profileId().equals(profile.optString("id"))) {
            // The left padding of 24 leaves room for the status dot painted at x 11.
            Txt active = Txt.of(Tr.t("ACTIVO"), 12, 0xFF28E995, true).pad(24, 4, 12, 4).bg((gg, w, h) -> {
                gg.setColor(Ui.c(0x2628E995)); gg.fill(Ui.round(0, 0, w, h, Ui.dpf(20)));
                float d = Ui.dpf(7); gg.setColor(Ui.c(0xFF28E995)); gg.fill(new Ellipse2D.Float(Ui.dp(11), (h - d) / 2, d, d));
            });
            header.add(active, LP.of(LP.WRAP, LP.WRAP).margins(8, 0, 0, 0));
        }
        form.add(header, LP.of(LP.MATCH, LP.WRAP));

        // Xtream profiles keep their address under "server" and M3U profiles under "url". A
        // missing key yields an empty string.
        String target = profile.optString(xtream ? "server" : "url");
        form.add(new InfoRow("ic_link", xtream ? Tr.t("URL del servidor") : Tr.t("URL de la lista"), target,
                Ui.WHITE, "ic_copy", Tr.t("Copiar URL"), () -> copy("URL", target)), Pages.formRow());
        if (xtream) {
            String user = profile.optString("username"), password = profile.optString("password");
            form.add(new InfoRow("ic_user", Tr.t("Usuario"), user, Ui.WHITE, "ic_copy",
                    Tr.t("Copiar usuario"), () -> copy(Tr.t("Usuario"), user)), Pages.formRow());
            // The one-element array lets the action lambda reach the row that is still being
            // constructed.
            final InfoRow[] passwordRow = new InfoRow[1];
            passwordRow[0] = new InfoRow("ic_lock", Tr.t("Contraseña"), "••••••••", Ui.WHITE, "ic_eye",
                    Tr.t("Mostrar contraseña"), () -> {
                // Toggles by comparing the shown text with the mask. When masked, it reveals the
                // password and switches to the eye-off icon; otherwise it masks the text again.
                boolean masked = "••••••••".equals(passwordRow[0].value.text());
                passwordRow[0].value.text(masked ? password : "••••••••");
                passwordRow[0].setActionIcon(masked ? "ic_eye_off" : "ic_eye",
                        masked ? Tr.t("Ocultar contraseña") : Tr.t("Mostrar contraseña"));
            });
            form.add(passwordRow[0], Pages.formRow());
        }
        // VPN state of this profile; the settings action opens the VPN mode picker.
        String vpnMode = ProfileVpn.mode(profile);
        boolean vpnActive = VpnStatus.active();
        boolean vpnRequired = ProfileVpn.required(vpnMode);
        // Amber when the mode is unknown. When VPN is required: green if active, red if not.
        // Grey-blue when VPN is not needed.
        int vpnColor = "unknown".equals(vpnMode) ? Ui.AMBER
                : (vpnRequired ? (vpnActive ? 0xFF62EFB2 : 0xFFFF7777) : 0xFF9EB2C6);
        form.add(new InfoRow("ic_shield", "VPN", VpnStatus.label(vpnMode, vpnActive),
                vpnColor, "ic_settings", Tr.t("Configurar VPN de este usuario"),
                () -> app.editVpnMode(profile, this::build)), Pages.formRow());

        int backupCount = ServerFailover.backups(profile).size();
        boolean remoteServers = !profile.optString("config_url", "").isEmpty();
        // The "none" hint and the amber colour appear only with no backups and no config_url.
        // Example: 0 backups plus a config_url gives "0 guardados · se actualizan desde tu
        // distribuidor" in green.
        String backupLabel = backupCount == 0 && !remoteServers
                ? Tr.t("Ninguno · añade otros servidores por si el principal falla")
                : backupCount + Tr.t(" guardados") + (remoteServers ? Tr.t(" · se actualizan desde tu distribuidor") : "");
        form.add(new InfoRow("ic_server", Tr.t("Servidores de respaldo"), backupLabel,
                backupCount <= 0 && !remoteServers ? Ui.AMBER : 0xFF62EFB2,
                "ic_settings", Tr.t("Gestionar servidores de respaldo"),
                () -> app.push(new BackupServersScreen(app, profile))), Pages.formRow());

        enter = Btn.primary(Tr.t("ENTRAR CON ESTE USUARIO"), "ic_play",
                () -> app.chooseProfile(profile));
        form.add(enter, Pages.formRow());
        form.add(Pages.text(Tr.t("¿Cambió el dominio o está bloqueado? Cambia solo la URL: se conservan usuario, contraseña, favoritos e historial."),
                13, Ui.SOFT), Pages.full());
        Lin switchAddress = Lin.h();
        switchAddress.add(Btn.secondary(Tr.t("CAMBIAR SOLO LA URL"),
                () -> app.push(new AddressFormScreen(app, profile))), Pages.weight(52));
        switchAddress.add(Btn.secondary(Tr.t("CONFIGURAR VPN"),
                () -> app.editVpnMode(profile, this::build)), Pages.weight(52));
        form.add(switchAddress, LP.of(LP.MATCH, LP.WRAP));
        Lin actions = Lin.h();
        actions.add(Btn.secondary(Tr.t("Editar todos los datos"), () -> {
            if (xtream) app.push(new XtreamFormScreen(app, profile));
            else app.push(new M3uFormScreen(app, profile));
        }), Pages.weight(52));
        actions.add(Btn.secondary(Tr.t("Cambiar de usuario"), app::sourceChoice), Pages.weight(52));
        form.add(actions, LP.of(LP.MATCH, LP.WRAP));
        Btn delete = Btn.secondary(Tr.t("Eliminar usuario"), () -> app.confirmDeleteProfile(profile));
        delete.textColor(0xFFFF8A9A);
        form.add(delete, Pages.formRow());
        // body's children were replaced after removeAll, so it must be laid out and painted again.
        body.revalidate();
        body.repaint();
    }

    /**
     * The toast joins the given name with " copiado".
     */
    private void copy(String name, String value) {
        Field.copy(value);
        app.toast(name + Tr.t(" copiado"));
    }

    /** Built each time it shows, so a return from the backup-servers form, which edits this same
     *  profile object, shows what was saved. */
    @Override void shown() { build(); }

    @Override Component initialFocus() {
        return enter;
    }
}
