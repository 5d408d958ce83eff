/*
 * Edits one profile's failover settings: backup server addresses and an optional distributor
 * config URL. The test action orders candidates from the primary server and the typed addresses.
 * It then appends servers fetched from the config URL and tries each host on Async.NET, adding a
 * report line per host to the result text. Save validates the config URL, writes backups and
 * config_url into both the stored profile and the passed-in object, and persists the list. The
 * primary is read from "server" for xtream profiles and from "url" otherwise.
 */
package es.dorrabex.player;

import java.io.IOException;
import java.util.List;

import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ordered list of backup servers for one user, plus a "Probar todos" button
 *  that tries each one in turn. */
final class BackupServersScreen extends Pages.ProfilePage {

    BackupServersScreen(MainWindow window, JSONObject profile) {
        super(window, Tr.t("SERVIDORES DE RESPALDO"));
        boolean xtream = "xtream".equals(profile.optString("type"));
        Lin view = formPanel(860);

        view.add(Pages.bold(profile.optString("name", "Usuario"), 21, -1), LP.of(LP.MATCH, LP.WRAP));
        view.add(Pages.text(Tr.t("Si el servidor principal deja de responder, la app probará estos en "
                + "orden automáticamente, sin perder usuario, favoritos ni historial."),
                14, Ui.SOFT), LP.of(LP.MATCH, LP.WRAP));

        // The primary server is shown read-only; only the backup list and config_url are edited
        // here.
        view.add(new InfoRow("ic_server", Tr.t("Servidor principal"),
                profile.optString(xtream ? "server" : "url"), -1, null, null, null),
                Pages.formRow());

        Field backups = Field.area(Tr.t("Servidores de respaldo"),
                "Una dirección por línea: http://servidor2.com:8080", "ic_server",
                3, 8);
        backups.withClear().withPaste(null);
        // Addresses are extracted from this text on test and save, so a pasted message is reduced
        // to addresses only at those points.
        backups.setText(String.join("\n", ServerFailover.backups(profile)));
        backups.helper(Tr.t("También puedes pegar un mensaje entero: se extraen las direcciones."));
        view.add(backups, Pages.formRow());

        Field cfg = new Field(Tr.t("URL de configuración del distribuidor · opcional"),
                "https://tu-distribuidor.com/servidores.json", "ic_link", Field.URL);
        cfg.withClear().withPaste(null);
        cfg.setText(profile.optString("config_url", ""));
        cfg.helper(Tr.t("Si tu distribuidor publica aquí sus servidores (JSON o texto), "
                + "la app los actualiza sola al entrar."));
        view.add(cfg, Pages.formRow());

        Txt result = Txt.of("", 14, -1, false).pad(4, 6, 0, 6);
        view.add(result, LP.of(LP.MATCH, LP.WRAP));

        Runnable test = () -> {
            result.text(Tr.t("Probando servidores…"));
            // Off the EDT: each server is contacted in turn.
            String configUrl = cfg.text();
            String extra = backups.raw();
            Async.NET.execute(() -> {
                StringBuilder report = new StringBuilder();
                List<String> order = ServerFailover.candidates(
                        profile.optString(xtream ? "server" : "url"), ServerFailover.extract(extra));
                if (!configUrl.isEmpty()) {
                    try {
                        ServerFailover.Remote remote = ServerFailover.fetch(configUrl);
                        report.append(Tr.t("Configuración del distribuidor: "))
                                .append(remote.servers.size()).append(Tr.t(" servidores\n"));
                        // Distributor servers are appended after the typed ones and duplicates are
                        // skipped, giving the order primary, typed backups, then distributor
                        // entries.
                        for (String added : remote.servers) if (!order.contains(added)) order.add(added);
                    } catch (Exception error) {
                        report.append(Tr.t("✗ Configuración: ")).append(error.getMessage()).append('\n');
                    }
                }
                for (String host : order) {
                    long started = System.currentTimeMillis();
                    try {
                        // Xtream profiles are tested by logging in with the stored credentials;
                        // other profiles by downloading, from each host, the path that
                        // ServerFailover.tail takes from the primary URL.
                        if (xtream) {
                            new Catalog.Client(host, profile.getString("username"),
                                    profile.getString("password")).login();
                        } else Catalog.download(host + ServerFailover.tail(profile.optString("url")));
                        // The elapsed time spans the whole login or download; a reply after a
                        // quarter second shows "250 ms".
                        report.append("✓ ").append(Session.host(host)).append(" · ")
                                .append(System.currentTimeMillis() - started).append(Tr.t(" ms\n"));
                    } catch (Exception error) {
                        report.append("✗ ").append(Session.host(host)).append(" · ")
                                .append(error.getMessage() == null ? Tr.t("no responde") : error.getMessage())
                                .append('\n');
                    }
                    // An immutable snapshot is posted after each host, so the label grows line by
                    // line while the StringBuilder keeps changing on the worker thread.
                    String snapshot = report.toString().trim();
                    SwingUtilities.invokeLater(() -> result.text(snapshot));
                }
            });
        };

        Runnable save = () -> {
            String configUrl = cfg.text();
            if (!configUrl.isEmpty() && !XtreamAccess.cleanUrl(configUrl).matches("(?i)https?://.+")) {
                cfg.setError("Debe empezar por http:// o https://"); return;
            }
            List<String> hosts = ServerFailover.extract(backups.raw());
            String id = profile.optString("id");
            try {
                JSONArray profiles = window.store.profiles();
                JSONObject live = null;
                // Finds the stored profile by id; if several share it, the last one wins.
                for (int i = 0; i < profiles.length(); i++)
                    if (id.equals(profiles.optJSONObject(i).optString("id"))) live = profiles.optJSONObject(i);
                if (live == null) throw new IOException(Tr.t("El usuario ya no existe."));
                // Updating both the stored entry and the in-memory profile keeps this screen's
                // object matching what was saved.
                for (JSONObject copy : new JSONObject[]{live, profile}) {
                    ServerFailover.setBackups(copy, hosts);
                    if (configUrl.isEmpty()) copy.remove("config_url");
                    else copy.put("config_url", XtreamAccess.cleanUrl(configUrl));
                }
                // The whole list is saved; a deleted profile throws before this and is reported
                // through window.error without saving.
                window.store.saveProfiles(profiles);
                window.toast(hosts.size() + Tr.t(" servidores de respaldo guardados"));
                window.back();
            } catch (Exception error) { window.error(error); }
        };

        Lin row = Lin.h();
        row.add(Btn.secondary(Tr.t("Probar todos"), test), Pages.weight(54));
        row.add(Btn.primary(Tr.t("Guardar"), "ic_check", save), Pages.weight(54));
        view.add(row, LP.of(LP.MATCH, LP.WRAP));
    }
}
