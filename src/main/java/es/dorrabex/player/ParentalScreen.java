/*
 * Builds the parental-control settings screen from the current `Parental` state and turns each
 * choice into a PIN-guarded change. With no PIN set, it shows only a status note and a create-PIN
 * option. With a PIN set, it adds the protection toggles, the count of hand-locked folders with a
 * bulk unlock, and the PIN actions. Every change goes through `toggle` or `app.requirePin`, so the
 * PIN is asked for before anything changes, and `rebuild` runs after it.
 */
package es.dorrabex.player;

/** Pantalla de control parental. */
final class ParentalScreen extends Pages.Page {

    /**
     * `build` runs straight after `super`, so the screen is filled as soon as it is constructed.
     */
    ParentalScreen(MainWindow w) { super(w, Tr.t("Control parental")); build(); }

    @Override void build() {
        body.gravity(LP.CENTER_H);
        Lin col = Lin.v();
        // The column fills the width but is capped at 1000 and centred, so rows do not stretch
        // across a wide window.
        body.add(col, LP.of(LP.MATCH, LP.WRAP).maxWidth(1000).gravity(LP.CENTER_H));
        // `hasPin` is read once here, and every branch below follows this single value.
        boolean has = Parental.hasPin();

        Lin box = Rows.section(col, Tr.t("Estado"), Neon.FAV);
        box.add(has
                ? new Rows.Note("ic_lock", Tr.t("Control parental ACTIVADO"),
                    Tr.t("Las carpetas bloqueadas y los contenidos para adultos piden el PIN. Después de escribirlo quedan abiertos 15 minutos."),
                    0xFF62EFB2)
                : new Rows.Note("ic_lock_open", Tr.t("Control parental desactivado"),
                    Tr.t("Crea un PIN de 4 a 6 cifras para bloquear carpetas (clic derecho sobre una carpeta del catálogo) y ocultar los contenidos para adultos."),
                    Ui.AMBER),
                LP.of(LP.MATCH, LP.WRAP).margins(0, 4, 0, 6));
        // Without a PIN the protection, folder and PIN sections are not built. The early return
        // leaves just the status note and the create option, and `rebuild` is passed as the
        // callback once a PIN is created.
        if (!has) {
            box.add(new Rows.Option("ic_key", Tr.t("Crear PIN parental"),
                    Tr.t("Lo pedirá al abrir contenidos bloqueados y, si quieres, los ajustes"),
                    Neon.AMBER, () -> app.createPin(this::rebuild)), LP.of(LP.MATCH, LP.WRAP));
            return;
        }

        Lin prot = Rows.section(col, Tr.t("Protección"), Neon.RED);
        // The flip reads `autoAdult()` when the callback runs, after the PIN is confirmed, not
        // when the row is built.
        prot.add(new Rows.Toggle(Tr.t("Bloquear contenidos para adultos"),
                Tr.t("Detecta las carpetas y títulos para adultos y los oculta tras el PIN."),
                Parental::autoAdult, () -> toggle(() ->
                        Parental.setAutoAdult(!Parental.autoAdult()))), LP.of(LP.MATCH, LP.WRAP));
        prot.add(new Rows.Toggle(Tr.t("Pedir PIN para Ajustes y usuarios"),
                Tr.t("Nadie podrá cambiar usuarios, servidores ni ajustes sin el PIN."),
                Parental::protectSettings, () -> toggle(() ->
                        Parental.setProtectSettings(!Parental.protectSettings()))), LP.of(LP.MATCH, LP.WRAP));

        // The count picks the label: 0 gives the "none" text, 1 gives the singular, and 3 gives
        // "3" joined to the translated plural suffix.
        int n = Parental.lockedFolders().size();
        Lin fol = Rows.section(col, Tr.t("Carpetas bloqueadas"), Neon.SERIES);
        fol.add(new Rows.Note("ic_folder",
                n == 0 ? Tr.t("Ninguna carpeta bloqueada a mano")
                       : (n == 1 ? Tr.t("1 carpeta bloqueada a mano") : n + Tr.t(" carpetas bloqueadas a mano")),
                Tr.t("Haz clic derecho (o mantén pulsada) una carpeta del catálogo para bloquearla o desbloquearla."),
                0xFFC98CFF), LP.of(LP.MATCH, LP.WRAP).margins(0, 4, 0, 6));
        if (n > 0) {
            fol.add(new Rows.Option("ic_lock_open", Tr.t("Desbloquear todas las carpetas"), null,
                    0xFFC98CFF, () -> toggle(() -> {
                        // Each key in the locked set is passed to `setFolderLocked` with `false`,
                        // all under a single PIN prompt.
                        for (String k : Parental.lockedFolders()) Parental.setFolderLocked(k, false);
                    })), LP.of(LP.MATCH, LP.WRAP));
        }

        Lin pin = Rows.section(col, "PIN", Neon.SETTINGS);
        // This acts at once, with no PIN prompt, because it only makes the screen ask for the PIN
        // again.
        pin.add(new Rows.Option("ic_lock", Tr.t("Bloquear ahora"),
                Tr.t("Vuelve a pedir el PIN aunque no hayan pasado 15 minutos"),
                0xFF8FDCFF, () -> { Parental.lockNow(); app.toast(Tr.t("Contenido bloqueado de nuevo")); }),
                LP.of(LP.MATCH, LP.WRAP));
        // The current PIN must be entered before `createPin` starts, so a new PIN cannot be set
        // without the old one.
        pin.add(new Rows.Option("ic_key", Tr.t("Cambiar PIN"), null, 0xFF8FDCFF,
                () -> app.requirePin(Tr.t("PIN actual"), () -> app.createPin(this::rebuild))),
                LP.of(LP.MATCH, LP.WRAP));
        // Removal also needs the current PIN. `removePin` runs before `rebuild`, so the rebuilt
        // screen sees that no PIN is set.
        pin.add(new Rows.Option("ic_clear", Tr.t("Quitar el control parental"),
                Tr.t("Borra el PIN y desbloquea todo"), 0xFFFF7A8A, () ->
                app.requirePin(Tr.t("PIN actual"), () -> { Parental.removePin(); rebuild(); }))
                .danger(), LP.of(LP.MATCH, LP.WRAP));
    }

    /** Pide el PIN, aplica el cambio y vuelve a construir la pantalla. */
    private void toggle(Runnable action) {
        // The change and the rebuild go to `requirePin` as one callback, in this order, so the
        // rebuild reads the state after the change.
        app.requirePin(Tr.t("Confirma con tu PIN"), () -> { action.run(); rebuild(); });
    }
}
