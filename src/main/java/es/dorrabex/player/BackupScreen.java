/*
 * Settings page for moving backups between devices and for password-protected .rvb files. Export
 * asks for a confirmed password and a target file, then encrypts BackupManager.collect output with
 * BackupCodec and writes it inside an Async task. Import picks a file, asks for the password, and
 * decrypts and validates in the task. It shows the backup's counts and calls apply, which runs
 * BackupManager.restore, only after the user confirms. askPassword and apply are static and take
 * the MainWindow explicitly.
 */
package es.dorrabex.player;

import java.awt.FileDialog;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;

/** Configuration ▸ Copia de seguridad: transfer between devices and
 *  password-protected backup files. */
final class BackupScreen extends Pages.Page {

    BackupScreen(MainWindow frame) {
        super(frame, Tr.t("Copia de seguridad"));
        build();
    }

    @Override void build() {
        body.gravity(LP.CENTER_H);
        Lin content = Lin.v();
        body.add(content, LP.of(LP.MATCH, LP.WRAP).maxWidth(1000).gravity(LP.CENTER_H));

        content.add(new Rows.Note("ic_shield", Tr.t("Tus datos, cifrados"),
                Tr.t("Guarda o pasa a otro dispositivo tus usuarios, favoritos y ajustes. Todo va "
                        + "cifrado con contraseña o con un código de un solo uso, y las copias son "
                        + "compatibles con la app del móvil y de la TV."),
                -7348993), LP.of(LP.MATCH, LP.WRAP).margins(0, 8, 0, 8));

        Lin send = Rows.section(content, Tr.t("Entre dispositivos de tu casa"), Neon.SETTINGS);
        // Each tap pushes a new ReceiveBackupScreen or SendBackupScreen instance.
        send.add(new Rows.Option("ic_restore", Tr.t("Recibir en este dispositivo"),
                Tr.t("Muestra un código de 6 cifras para que otro dispositivo te envíe su copia"),
                -7348993, () -> app.push(new ReceiveBackupScreen(app))),
                LP.of(LP.MATCH, LP.WRAP));
        send.add(new Rows.Option("ic_share", Tr.t("Enviar a otro dispositivo"),
                Tr.t("Busca en tu red un PC, móvil o TV con Ramiro Visión en «Recibir»"),
                -7348993, () -> app.push(new SendBackupScreen(app))),
                LP.of(LP.MATCH, LP.WRAP));

        Lin files = Rows.section(content, Tr.t("Archivo"), Neon.FAV);
        files.add(new Rows.Option("ic_backup", Tr.t("Guardar copia en un archivo"),
                Tr.t("Archivo .rvb protegido con contraseña"), Neon.AMBER, this::export),
                LP.of(LP.MATCH, LP.WRAP));
        files.add(new Rows.Option("ic_folder", Tr.t("Restaurar desde un archivo"),
                Tr.t("Abre una copia .rvb de este u otro dispositivo"), Neon.AMBER,
                this::importFile), LP.of(LP.MATCH, LP.WRAP));

        content.add(Txt.of(Tr.t("La copia no incluye el PIN parental. Las listas M3U se vuelven a "
                + "descargar desde su enlace."), 12.5f, -7363651, false).center(),
                LP.of(LP.MATCH, LP.WRAP).margins(0, 10, 0, 0));
    }

    /** Asks for the backup password; when confirm is set it must have at least 6 characters. */
    static void askPassword(MainWindow frame, boolean confirm, Consumer<String> onOk) {
        Lin form = Lin.v();
        Field first = new Field(Tr.t("Contraseña de la copia"),
                Tr.t("Mínimo 6 caracteres"), "ic_lock", Field.PASSWORD);
        first.withPasswordToggle();
        form.add(first, Pages.formRow());
        if (confirm)
            first.helper(Tr.t("Apúntala: sin ella no se puede restaurar la copia."));
        // Holder so the submit action can dismiss the alert created below.
        Alert[] holder = {null};
        Runnable submit = () -> {
            // With confirm the password needs 6 characters, otherwise just one, so a 5-character
            // password is refused on export but accepted on import.
            if (first.raw().length() < (confirm ? 6 : 1)) {
                first.setError(Tr.t("Mínimo 6 caracteres"));
                return;
            }
            holder[0].dismiss();
            onOk.accept(first.raw());
        };
        // Pressing Enter in the field runs the same validation as the Aceptar button.
        first.onSubmit(submit);
        // The one-element array is needed because lambdas capture only effectively final locals;
        // submit reads holder[0] only when invoked, by which time show() has returned and the
        // alert is stored.
        holder[0] = Alert.with(frame.frame)
                .title(confirm ? Tr.t("Protege la copia") : Tr.t("Contraseña de la copia"))
                .view(form)
                .positiveKeep(Tr.t("Aceptar"), submit)
                .negative(Tr.t("Cancelar"), null)
                .width(460)
                .show();
    }

    private void export() {
        askPassword(app, true, password -> {
            FileDialog dialog = new FileDialog(app.frame, Tr.t("Guardar copia de Ramiro Visión"),
                    FileDialog.SAVE);
            // Suggests ramiro-vision-yyyyMMdd.rvb; Locale.ROOT keeps the date digits ASCII
            // regardless of the user's locale.
            dialog.setFile("ramiro-vision-"
                    + new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date())
                    + ".rvb");
            dialog.setVisible(true);
            // getFile is null when the dialog was cancelled, and then nothing is written.
            if (dialog.getFile() == null) return;
            // The extension check ignores case: "copia" becomes "copia.rvb" while "COPIA.RVB" is
            // kept as typed.
            File target = new File(dialog.getDirectory(),
                    dialog.getFile().toLowerCase(Locale.ROOT).endsWith(".rvb") ? dialog.getFile()
                            : dialog.getFile() + ".rvb");
            // The store is read and encrypted inside the task; IOExceptions reach the user
            // unchanged, while any other failure becomes a generic save error.
            Async.run(() -> {
                byte[] blob = BackupCodec.encrypt(BackupManager.collect(app.store), password);
                Files.write(target.toPath(), blob);
                return target;
            }, saved -> app.toast(Tr.t("Copia guardada y cifrada · ") + saved.getName()),
                    error -> app.error(error instanceof IOException ? error
                            : new IOException(Tr.t("No se pudo guardar la copia."))));
        });
    }

    private void importFile() {
        FileDialog dialog = new FileDialog(app.frame, Tr.t("Restaurar copia de Ramiro Visión"),
                FileDialog.LOAD);
        dialog.setFile("*.rvb");
        dialog.setVisible(true);
        if (dialog.getFile() == null) return;
        File source = new File(dialog.getDirectory(), dialog.getFile());
        askPassword(app, false, password -> Async.run(() -> {
            // The 30 MiB cap (31,457,280 bytes) is checked before the whole file is read into
            // memory.
            if (source.length() > 30L * 1024 * 1024) throw new IOException(Tr.t("Archivo demasiado grande."));
            // A wrong password or corrupt file fails here or in the following peek, so it reaches
            // the error callback rather than the confirmation dialog.
            String json = BackupCodec.decrypt(Files.readAllBytes(source.toPath()), password);
            BackupManager.peek(json); // validate format before committing
            return json;
        }, json -> {
            try {
                // peek runs again only to build the summary text; nothing is written until
                // Restaurar is pressed.
                BackupManager.Summary summary = BackupManager.peek(json);
                Alert.with(app.frame).title(Tr.t("Restaurar copia"))
                        .message(Tr.t("Contiene ") + summary.profiles + Tr.t(" usuarios y ")
                                + summary.favorites + Tr.t(" favoritos") + (summary.from.isEmpty() ? ""
                                : Tr.t(" de ") + summary.from) + Tr.t(". Los usuarios con el mismo identificador se sustituirán."))
                        .negative(Tr.t("Cancelar"), null)
                        .positive(Tr.t("Restaurar"), () -> apply(app, json))
                        .show();
            } catch (Exception e) { app.error(e); }
        }, error -> app.error(error instanceof IOException ? error
                : new IOException(Tr.t("No se pudo leer la copia.")))));
    }

    /**
     * Restores in an Async task and reports the backup's own counts; Elegir usuario hands over to
     * frame.sourceChoice, and failures go to frame.error.
     */
    static void apply(MainWindow frame, String json) {
        Async.run(() -> BackupManager.restore(frame.store, json),
                summary -> {
                    Alert.with(frame.frame).title(Tr.t("Copia restaurada"))
                            .message(summary.profiles + Tr.t(" usuarios y ") + summary.favorites + Tr.t(" favoritos")
                                    + (summary.from.isEmpty() ? "" : Tr.t(" desde ") + summary.from) + ".")
                            .positive(Tr.t("Elegir usuario"), frame::sourceChoice)
                            .show();
                },
                frame::error);
    }
}
