/*
 * Builds the account and settings page as a column of titled sections, where each row opens
 * another screen, runs an app action, flips a stored flag or opens a chooser. Every label and
 * subtitle is read from app.store, AppInfo or the VLC engine once, at build time. After saving a
 * new value, each chooser calls rebuild() so the rows show it. Language, interface size and GPU
 * decoding only take effect after a restart. The User-Agent change is written both to
 * AppInfo.USER_AGENT in memory and to the store, so new connections use it at once.
 */
package es.dorrabex.player;

import java.awt.Desktop;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/** Pantalla de cuenta y ajustes. */
final class SettingsScreen extends Pages.Page {

    /**
     * build() runs right after super() so the rows exist as soon as the screen is created.
     */
    SettingsScreen(MainWindow app){ super(app, Tr.t("Cuenta y ajustes")); build(); }

    @Override
    void build(){
        body.gravity(LP.CENTER_H);
        // Every section is added to this inner column, which is capped at 1100 wide and centred,
        // so the rows do not stretch across very wide windows.
        Lin page = Lin.v(); body.add(page, LP.of(LP.MATCH, LP.WRAP).maxWidth(1100).gravity(LP.CENTER_H));

        // -------- Idioma --------
        Lin ui = Rows.section(page, "Idioma · Language · Langue", Neon.SETTINGS);
        // The subtitle comes from languageName, so a stored code that is missing from Tr.CODES
        // still shows the automatic entry rather than failing.
        ui.add(new Rows.Option("ic_subtitles", Tr.t("Idioma de la app"),
                languageName(Tr.choice(app.store)), 0xFF8FDCFF, this::chooseLanguage), LP.of(LP.MATCH,LP.WRAP));

        // -------- Usuario y catálogo --------
        Lin me = Rows.section(page, Tr.t("Tu cuenta"), Neon.SETTINGS);
        Catalog.Client c = app.client();
        // The refresh time is stored per profile under "updated_" plus the profile id, so
        // switching profiles shows that profile's own time; 0 means no manual refresh and picks
        // the plain subtitle below.
        long updated = app.store.longValue("updated_" + app.profileId(), 0);
        // There are three cases: an empty profile name means no active user; a null client means
        // the profile is an M3U list; otherwise the client's expiry date is shown through
        // HomeScreen.prettyDate.
        String who = app.profileName().isEmpty() ? Tr.t("Sin usuario activo")
                : c == null ? app.profileName() + Tr.t(" · Lista M3U")
                : app.profileName() + Tr.t(" · Xtream · expira ") + HomeScreen.prettyDate(c);
        me.add(new Rows.Option("ic_user_circle", who,
                updated == 0 ? Tr.t("Catálogo sin actualizar manualmente")
                        : Tr.t("Catálogo actualizado el ") + DateFormat
                                .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                                .format(new Date(updated)),
                0xFF8FDCFF, app::openCurrentProfile), LP.of(LP.MATCH,LP.WRAP));
        me.add(new Rows.Option("ic_refresh", Tr.t("Actualizar listas y categorías"),
                Tr.t("Descarga de nuevo canales, películas y series del proveedor"), 0xFF8FDCFF,
                app::refreshCatalog), LP.of(LP.MATCH,LP.WRAP));
        me.add(new Rows.Option("ic_list", Tr.t("Usuarios y servidores"), Tr.t("Cambiar de usuario, añadir otro o editar sus datos"),
                0xFF8FDCFF, app::sourceChoice), LP.of(LP.MATCH,LP.WRAP));
        me.add(new Rows.Option("ic_phone", Tr.t("Configurar un usuario desde el móvil"),
                Tr.t("Escanea un código QR y escribe los datos en el teléfono"), 0xFF8FDCFF,
                () -> app.push(new PhonePairingScreen(app))), LP.of(LP.MATCH,LP.WRAP));
        // The history is only cleared from the positive button of the confirmation dialog, and
        // only for app.ownerId(); Cancel does nothing.
        me.add(new Rows.Option("ic_clear", Tr.t("Borrar el historial de este usuario"),
                Tr.t("Progreso de películas y episodios"), 0xFFFF7A8A,
                () -> Alert.with(app.frame).title(Tr.t("Borrar historial"))
                        .message(Tr.t("Se borrará el progreso de películas y episodios de este usuario."))
                        .negative(Tr.t("Cancelar"), null)
                        .positive(Tr.t("Borrar"), () -> { app.store.clearHistory(app.ownerId()); app.toast(Tr.t("Historial borrado")); })
                        .show())
                .danger(), LP.of(LP.MATCH,LP.WRAP));

        // -------- Reproducción --------
        Lin play = Rows.section(page, Tr.t("Reproducción"), Neon.RED);
        // Each toggle reads and writes its store key through toggle(), so the switch state always
        // matches the stored value.
        play.add(toggle(Tr.t("Vista previa en TV en directo"), Tr.t("Al elegir un canal se ve en pequeño con su guía antes de abrirlo a pantalla completa."),
                "live_preview"), LP.of(LP.MATCH,LP.WRAP));
        play.add(toggle(Tr.t("Pausa en directo"),
                Tr.t("Al pausar un canal se guarda la emisión para continuar, retroceder y volver al directo."), "live_pause"), LP.of(LP.MATCH,LP.WRAP));
        play.add(toggle(Tr.t("Reconexión automática"),
                Tr.t("Si se corta la emisión, vuelve a conectar sola (hasta 3 intentos) y también si la imagen se congela."),
                "auto_reconnect"), LP.of(LP.MATCH,LP.WRAP));
        play.add(toggle(Tr.t("Canal alternativo automático"),
                Tr.t("Si un canal falla, busca el mismo canal en otra calidad o carpeta y te avisa antes de cambiar."),
                "alt_channel"), LP.of(LP.MATCH,LP.WRAP));
        play.add(toggle(Tr.t("Controles siempre visibles"),
                Tr.t("Mantiene los botones en pantalla mientras reproduces en lugar de ocultarlos a los pocos segundos."),
                "pin_controls"), LP.of(LP.MATCH,LP.WRAP));
        play.add(toggle(Tr.t("Aceleración por GPU"),
                Tr.t("Decodifica el vídeo con la tarjeta gráfica. Desactívalo si ves la imagen verde o con cortes (se aplica al reiniciar)."),
                "hw_decoding"), LP.of(LP.MATCH,LP.WRAP));
        play.add(toggle(Tr.t("Desentrelazado"),
                Tr.t("Suaviza los canales entrelazados (576i/1080i)."), "deinterlace"), LP.of(LP.MATCH,LP.WRAP));
        // The seconds come from integer division of the stored milliseconds: 3000 gives "3 s", and
        // a stored 2500 would show "2 s".
        play.add(new Rows.Option("ic_timer", Tr.t("Reserva de vídeo · ") + app.store.number("network_caching_ms", 3000)/1000 + " s",
                Tr.t("Más reserva evita cortes; menos, empieza antes"), 0xFFFF8A9A, this::chooseCache), LP.of(LP.MATCH,LP.WRAP));

        // -------- Canales y diseño --------
        Lin canales = Rows.section(page, Tr.t("Canales y diseño"), Neon.SERIES);
        canales.add(toggle(Tr.t("Arranque instantáneo"),
                Tr.t("Abre el inicio al momento con tu última sesión y comprueba el acceso en segundo plano."), "instant_start"), LP.of(LP.MATCH,LP.WRAP));
        canales.add(toggle(Tr.t("Un canal, una tarjeta"),
                Tr.t("Agrupa «La 1 HD», «La 1 FHD» y «La 1 4K» en una sola entrada con selector de calidad."), "group_channels"), LP.of(LP.MATCH,LP.WRAP));
        // The subtitle is the quality value at build time, turned into a label by qualityLabel().
        canales.add(new Rows.Option("ic_tag", Tr.t("Calidad preferida de los canales agrupados"), qualityLabel(),
                0xFFC98CFF, () -> app.chooseQuality()), LP.of(LP.MATCH,LP.WRAP));
        // scaleLabel() shows either the fixed percentage or the automatic one.
        canales.add(new Rows.Option("ic_aspect", Tr.t("Tamaño de la interfaz · ") + scaleLabel(),
                Tr.t("Agranda o reduce textos y botones (se aplica al reiniciar)"), 0xFFC98CFF, this::chooseScale), LP.of(LP.MATCH,LP.WRAP));

        // -------- Seguridad y copias --------
        Lin sec = Rows.section(page, Tr.t("Seguridad y copias"), Neon.FAV);
        sec.add(new Rows.Option("ic_lock", Tr.t("Control parental"),
                Parental.hasPin() ? Tr.t("Activado · carpetas y contenidos protegidos con PIN")
                        : Tr.t("Protege carpetas y contenidos con un PIN"), Neon.AMBER,
                () -> app.push(new ParentalScreen(app))), LP.of(LP.MATCH,LP.WRAP));
        sec.add(new Rows.Option("ic_backup", Tr.t("Copia de seguridad"),
                Tr.t("Guarda o pasa a otro dispositivo tus usuarios, favoritos y ajustes"), Neon.AMBER,
                () -> app.push(new BackupScreen(app))), LP.of(LP.MATCH,LP.WRAP));

        // -------- Conexión, grabaciones y avanzado --------
        Lin tech = Rows.section(page, Tr.t("Conexión, grabaciones y avanzado"), Neon.GREEN);
        tech.add(new Rows.Option("ic_speed", Tr.t("Estado de la conexión y prueba de velocidad"),
                Tr.t("Comprueba tu red y la respuesta del servidor"), 0xFF62EFB2,
                app::openNetworkStatus), LP.of(LP.MATCH,LP.WRAP));
        tech.add(new Rows.Option("ic_recording", Tr.t("Grabaciones"),
                Tr.t("Carpeta de destino y grabaciones programadas"), 0xFF62EFB2,
                () -> app.openRecordings("folder", null)), LP.of(LP.MATCH,LP.WRAP));
        // The subtitle compares the active User-Agent with the built-in default string; an exact
        // match shows the default label, and anything else is shown as a custom value.
        tech.add(new Rows.Option("ic_tag", "User-Agent", AppInfo.USER_AGENT.equals("RAMIRO-VISION/4.7 Android")
                ? Tr.t("El mismo que la app Android") : Tr.t("Personalizado: ") + AppInfo.USER_AGENT,
                0xFF62EFB2, this::editUserAgent), LP.of(LP.MATCH,LP.WRAP));
        tech.add(new Rows.Option("ic_clear", Tr.t("Vaciar la caché de carátulas y catálogos"),
                Tr.t("No borra usuarios, favoritos ni historial"), 0xFF62EFB2, this::clearCache), LP.of(LP.MATCH,LP.WRAP));
        // If the desktop cannot open folders, or open throws for any reason, the path is shown in
        // a toast instead, so the user can still find the folder.
        tech.add(new Rows.Option("ic_folder", Tr.t("Abrir la carpeta de datos"), app.store.dir().getAbsolutePath(),
                0xFF62EFB2, () -> { try { Desktop.getDesktop().open(app.store.dir()); }
                                    catch (Exception e){ app.toast(app.store.dir().getAbsolutePath()); } }), LP.of(LP.MATCH,LP.WRAP));

        // -------- Versión y créditos --------
        Lin about = Lin.v().gravity(LP.CENTER_H).pad(0, 20, 0, 10);
        about.add(new Neon.Logo(34, true, null), LP.of(LP.WRAP,LP.WRAP).gravity(LP.CENTER_H));
        // The regex drops everything from the first whitespace in the VLC version, so "3.0.20
        // Vetinari" becomes "3.0.20"; when VLC is missing, a translated "not available" is shown
        // instead.
        about.add(Txt.of(Tr.t("Ramiro Visión PC ") + AppInfo.VERSION + Tr.t("  ·  Windows 10 y 11 (64 bits)  ·  Motor de vídeo VLC ")
                        + (app.vlc.available() ? app.vlc.version().replaceAll("\\s.*","") : Tr.t("no disponible")),
                12.5f, 0xFF8FA3BD, false).center(),
                LP.of(LP.MATCH,LP.WRAP).margins(0,14,0,0));
        about.add(Txt.of(Tr.t("Misma cuenta, favoritos y copias que la app Android"), 12.5f, 0xFF8FA3BD, false).center(),
                LP.of(LP.MATCH,LP.WRAP));
        // comprobar actualizaciones
        about.add(Btn.secondary(Tr.t("Buscar actualizaciones"), () -> PcUpdater.checkNow(app)),
                LP.of(LP.WRAP,LP.WRAP).gravity(LP.CENTER_H).margins(0,12,0,0));
        about.add(new Neon.Credit(), LP.dp(LP.MATCH,30).margins(0,8,0,0));
        page.add(about, LP.of(LP.MATCH,LP.WRAP));
    }

    // ---- filas de toggle leídas del store ----
    private Rows.Toggle toggle(String title, String desc, String key){
        // live_preview is read with flag(key, true), so it counts as on when never stored; every
        // other key goes through pref(key) and takes its default from the store. The writer reads
        // the current value again with the same rule and stores the opposite, so the first tap on
        // a key that was never stored flips its effective default.
        return new Rows.Toggle(title, desc,
                () -> "live_preview".equals(key) ? app.store.flag(key, true) : app.store.pref(key),
                () -> {
                    boolean cur = "live_preview".equals(key)
                            ? app.store.flag(key, true) : app.store.pref(key);
                    app.store.put(key, !cur);
                });
    }
    private String qualityLabel(){
        // Quality levels map as follows: 4 or more is maximum, 3 is Full HD, 2 is HD, and anything
        // lower, including 0 or a negative value, shows the SD saving label.
        int q = app.store.quality();
        return q >= 4 ? Tr.t("Máxima (4K si existe)") : q == 3 ? Tr.t("Full HD")
                : q == 2 ? "HD" : Tr.t("Ahorro (SD)");
    }

    private String scaleLabel(){
        // ui_scale is stored as a whole percentage, and 0 or a missing value means automatic; for
        // example, a stored 115 gives 1.15 and shows "115 %", while 0 shows Ui.autoScale() as a
        // percentage, so 1.25 shows "Automático (125 %)".
        float s = app.store.number("ui_scale", 0) / 100f;
        return s <= 0 ? Tr.t("Automático (") + Math.round(Ui.autoScale() * 100) + " %)"
                : Math.round(s * 100) + " %";
    }

    /**
     * Index 0 is the automatic entry and is translated; the other names are shown as stored in
     * Tr.NAMES, so each language appears in its own form.
     */
    private static String languageName(String code){
        for (int i = 0; i < Tr.CODES.length; i++)
            if (Tr.CODES[i].equals(code)) return i == 0 ? Tr.t(Tr.NAMES[0]) : Tr.NAMES[i];
        // El automático siempre se muestra traducido al idioma activo.
        return Tr.t(Tr.NAMES[0]);
    }

    private void chooseLanguage(){
        String current = Tr.choice(app.store);
        // If the stored code is not in Tr.CODES, the first entry (automatic) stays preselected.
        int sel = 0;
        String[] names = new String[Tr.CODES.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = i == 0 ? Tr.t(Tr.NAMES[0]) : Tr.NAMES[i];
            if (Tr.CODES[i].equals(current)) sel = i;
        }
        // The one-element array lets the selection callback close a dialog whose reference is only
        // assigned after the builder returns.
        final Alert[] dialog = new Alert[1];
        dialog[0] = Alert.with(app.frame).title("Idioma · Language · Langue")
                .single(names, sel, which -> {
                    dialog[0].dismiss();
                    String code = Tr.CODES[which];
                    // Picking the language already stored just closes the list, without saving or
                    // rebuilding.
                    if (code.equals(current)) return;
                    app.store.put("app_language", code);
                    rebuild();
                    // El idioma queda guardado; si cambia el idioma activo hace falta reiniciar para recargar todos los textos.
                    boolean alreadyActive = Tr.resolve(code, Tr.deviceLanguage).equals(Tr.lang());
                    if (alreadyActive) { app.toast(languageName(code)); return; }
                    Alert.with(app.frame).title("Idioma · Language · Langue")
                            .message("Se aplicará al volver a abrir Ramiro Visión.\n"
                                    + "It will apply when you reopen Ramiro Visión.\n"
                                    + "Il s’appliquera à la réouverture de Ramiro Visión.")
                            .positive("OK", null)
                            .neutral(Tr.t("Cerrar ahora") + Tr.t(" / Close"), app::exit)
                            .show();
                })
                .negative(Tr.t("Cancelar"), null)
                .show();
    }

    private void chooseScale(){
        String[] opts = {Tr.t("Automático (") + Math.round(Ui.autoScale() * 100) + " %)",
                "100 %", "115 %", "130 %", "150 %", "175 %"};
        int[] vals = {0, 100, 115, 130, 150, 175};
        // A stored value that is not in vals, such as 120, leaves the automatic entry preselected.
        int cur = app.store.number("ui_scale", 0), sel = 0;
        for (int i = 0; i < vals.length; i++) if (vals[i] == cur) sel = i;
        Alert[] dialog = new Alert[1];
        dialog[0] = Alert.with(app.frame).title(Tr.t("Tamaño de la interfaz"))
                .message(Tr.t("Se aplica al volver a abrir Ramiro Visión."))
                .single(opts, sel, which -> {
                    // Automatic is stored as 0, which is the value scaleLabel treats as automatic
                    // (s <= 0).
                    app.store.put("ui_scale", vals[which]);
                    dialog[0].dismiss();
                    app.toast(Tr.t("Tamaño guardado: se aplicará al reiniciar la aplicación"));
                    rebuild();
                })
                .negative(Tr.t("Cerrar"), null).show();
    }

    private void chooseCache(){
        String[] opts = {Tr.t("1 s (menos espera)"), "2 s", Tr.t("3 s (recomendado)"), "5 s", Tr.t("8 s (conexiones inestables)")};
        int[] vals = {1000, 2000, 3000, 5000, 8000};
        // A stored value outside the list leaves the 3 s entry (index 2) preselected, which
        // matches the default of 3000 used when the key is missing.
        int cur = app.store.number("network_caching_ms", 3000), sel = 2;
        for (int i = 0; i < vals.length; i++) if (vals[i] == cur) sel = i;
        Alert[] dialog = new Alert[1];
        dialog[0] = Alert.with(app.frame).title(Tr.t("Reserva de vídeo"))
                .message(Tr.t("Cuánto vídeo se descarga por adelantado. Más reserva evita cortes, pero tarda más en empezar."))
                .single(opts, sel, which -> { app.store.put("network_caching_ms", vals[which]); dialog[0].dismiss(); rebuild(); })
                .negative(Tr.t("Cerrar"), null).show();
    }

    // ---- User-Agent ----
    private void editUserAgent(){
        Lin view = Lin.v();
        // The default User-Agent is passed to the field as its hint, so it shows when the field is
        // empty.
        Field ua = new Field("User-Agent", "RAMIRO-VISION/4.7 Android", "ic_tag", Field.TEXT);
        ua.withClear();
        // The field starts with the User-Agent currently in use, whether it is the default or a
        // custom one.
        ua.setText(AppInfo.USER_AGENT);
        ua.helper(Tr.t("Algunos proveedores solo aceptan ciertos programas. Déjalo vacío para usar el de la app Android."));
        view.add(ua, Pages.formRow());
        final Alert[] dialog = new Alert[1];
        // Line breaks become spaces because the User-Agent is sent as an HTTP header, which cannot
        // hold them. An empty result puts the default back in memory and stores null, so no custom
        // value stays saved.
        Runnable save = () -> {
            String value = ua.text().replace("\n", " ").trim();
            AppInfo.USER_AGENT = value.isEmpty() ? "RAMIRO-VISION/4.7 Android" : value;
            app.store.put("user_agent", value.isEmpty() ? null : value);
            dialog[0].dismiss();
            app.toast(Tr.t("User-Agent guardado. Se aplica a las próximas conexiones."));
            rebuild();
        };
        // Pressing submit in the field runs the same save as the button; save closes the dialog
        // itself.
        ua.onSubmit(save);
        dialog[0] = Alert.with(app.frame).title("User-Agent").view(view)
                .positiveKeep(Tr.t("Guardar"), save)
                .neutral(Tr.t("Restablecer"), () -> {
                    // Reset sets the default in memory and removes the stored value, without
                    // changing the text in the field.
                    AppInfo.USER_AGENT = "RAMIRO-VISION/4.7 Android";
                    app.store.put("user_agent", null);
                    rebuild();
                })
                .negative(Tr.t("Cancelar"), null).show();
    }

    // ---- vaciado de caché (carátulas y catálogos; NO usuarios ni historial) ----
    private void clearCache(){
        Alert.with(app.frame).title(Tr.t("Vaciar la caché"))
                .message(Tr.t("Se borrarán las carátulas y los catálogos guardados. Tus usuarios, favoritos e historial no se tocan."))
                .negative(Tr.t("Cancelar"), null)
                .positive(Tr.t("Vaciar"), () -> {
                    // There may be no session yet, so its caches are cleared only when one exists;
                    // cached images in memory are cleared every time.
                    if (app.session != null) app.session.clearCaches();
                    app.images.clearMemory();
                    // Both cache folders are deleted, but only img is created again afterwards.
                    deleteTree(new File(app.store.cacheDir(), "img"));
                    deleteTree(new File(app.store.cacheDir(), "catalog"));
                    new File(app.store.cacheDir(), "img").mkdirs();
                    app.toast(Tr.t("Caché vaciada"));
                }).show();
    }
    /**
     * Deletes depth first: listFiles returns null for a plain file or a missing path, so those go
     * straight to delete(). Results of delete() are ignored, so an entry that cannot be removed is
     * left without any error.
     */
    static void deleteTree(File f){
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
