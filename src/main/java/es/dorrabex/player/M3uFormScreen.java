/*
 * Builds the add/edit form for an M3U profile: URL field, optional name, VPN selector, and buttons
 * to paste, pick a file, cancel or save. A null profile means add; otherwise the fields are
 * prefilled and the profile id is passed on save. Submitting the name field, pressing paste and
 * pressing save all run the same connect runnable. It checks the URL as a local file or an http(s)
 * link, then goes through window.requireVpnOrContinue before saveM3uProfile.
 */
package es.dorrabex.player;

import java.awt.Component;
import java.awt.FileDialog;
import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

/** Add/Edit M3U form. */
final class M3uFormScreen extends Pages.ProfilePage {
	private final Btn paste;

	M3uFormScreen(MainWindow window, JSONObject profile) {
		super(window, profile == null ? Tr.t("AÑADIR USUARIO M3U") : Tr.t("EDITAR USUARIO M3U"));
		Lin form = formPanel(900f);
		form.add(Pages.bold(Tr.t("Pega el enlace de tu lista M3U"), 22, -1), LP.of(LP.MATCH, LP.WRAP));
		form.add(Pages.text(
				Tr.t("Copia el enlace completo que te ha enviado tu distribuidor y pulsa «Pegar y conectar». " +
						"También puedes abrir un archivo .m3u guardado en este equipo."),
				15, Ui.SOFT), LP.of(LP.MATCH, LP.WRAP));
		paste = Btn.primary(Tr.t("Pegar y conectar"), "ic_paste", null);
		Lin pasteRow = Lin.h();
		pasteRow.add(paste, Pages.weight(52));
		form.add(pasteRow, LP.of(LP.MATCH, LP.WRAP).margins(-4, 0, -4, 0));

		Field url = new Field(Tr.t("Enlace M3U"), "https://servidor/get.php?username=…&type=m3u_plus",
				"ic_link", Field.URL);
		url.withClear();
		url.helper("Debe empezar por http:// o https://, o elige un archivo del equipo");
		form.add(url, Pages.formRow());
		Field name = new Field(Tr.t("Nombre del perfil · opcional"), Tr.t("Ej.: Casa"), "ic_tag", Field.TEXT);
		name.withClear();
		form.add(name, Pages.formRow());
		// Gives live feedback only: it marks the field valid or clears its message, but never
		// shows errors. Errors come from connect.
		url.watch(() -> {
			String cleaned = XtreamAccess.cleanUrl(url.raw());
			if (url.isEmpty()) url.clearMessage();
			else if (Catalog.fileUrl(url.raw()) != null) url.setValid(Tr.t("Archivo del equipo encontrado"));
			else if (cleaned.matches("(?i)https?://[^\\s/]+.*")) url.setValid(Tr.t("Enlace con formato correcto"));
			else url.clearMessage();
		});

		Choice vpn = XtreamFormScreen.vpnSelector(form, profile == null ? "unknown" : ProfileVpn.mode(profile));
		if (profile != null) {
			name.setText(profile.optString("name"));
			url.setText(profile.optString("url"));
		}

		// The profile name is computed before validation. A blank name with a local file takes
		// Session.host of the file URL with any .m3u, .m3u8 or .txt suffix removed. Otherwise the
		// typed name is kept, even if it is empty.
		Runnable connect = () -> {
			String file = Catalog.fileUrl(url.raw());
			String clean = file != null ? file : XtreamAccess.cleanUrl(url.raw());
			String profileName = name.text().isEmpty() && file != null
					? Session.host(file).replaceFirst("(?i)\\.(m3u8?|txt)$", "") : name.text();
			if (url.isEmpty()) {
				url.setError(Tr.t("Pega o escribe el enlace de tu lista"));
				url.focus();
				return;
			}
			// Input that Catalog.isFile treats as a path but that fileUrl could not resolve gets a
			// file-specific error instead of the http one.
			if (file == null && Catalog.isFile(url.raw().trim())) {
				url.setError(Tr.t("No se encuentra ese archivo en el equipo"));
				url.focus();
				return;
			}
			if (file == null && !clean.matches("(?i)https?://.+")) {
				url.setError("Introduce un enlace M3U que comience por http:// o https://");
				url.focus();
				return;
			}
			// An empty selection becomes "unknown", the same default used for a new profile.
			String vpnMode = vpn.selected().isEmpty() ? "unknown" : vpn.selected();
			window.requireVpnOrContinue(vpnMode, () ->
					window.saveM3uProfile(profile == null ? "" : profile.optString("id"),
							profileName, clean, vpnMode));
		};
		name.onSubmit(connect);
		url.onSubmit(name::focus);
		// An empty clipboard shows an error and leaves the field as it is. Otherwise the trimmed
		// text replaces the field and connect runs at once.
		paste.onClick(() -> {
			String text = Field.clipboard();
			if (text.trim().isEmpty()) {
				url.setError(Tr.t("Primero copia el enlace de tu distribuidor"));
				url.focus();
				return;
			}
			url.setText(text.trim());
			connect.run();
		});

		// Native file picker.
		Btn open = Btn.secondary(Tr.t("Abrir archivo .m3u del equipo"), () -> {
			FileDialog dialog = new FileDialog(window.frame,
					Tr.t("Elegir lista M3U"), FileDialog.LOAD);
			dialog.setFilenameFilter((dir, fileName) ->
					fileName.toLowerCase(Locale.ROOT).matches(".*\\.(m3u8?|txt)$"));
			dialog.setFile(Tr.t("*.m3u;*.m3u8"));
			dialog.setVisible(true);
			// getFile is null when the dialog is cancelled. The field receives the file's URI, and
			// the name comes from the file name only if the name field is blank.
			if (dialog.getFile() == null) return;
			File chosen = new File(dialog.getDirectory(), dialog.getFile());
			url.setText(chosen.toURI().toString());
			if (name.isEmpty()) name.setText(chosen.getName().replaceFirst("(?i)\\.(m3u8?|txt)$", ""));
		});
		open.icon("ic_folder", 18);
		pasteRow.add(open, Pages.weight(52));

		Lin actions = Lin.h();
		actions.add(Btn.secondary(Tr.t("Cancelar"), window::back), Pages.weight(56));
		actions.add(Btn.primary(Tr.t("Guardar y conectar"), "ic_check", connect), Pages.weight(56));
		form.add(actions, LP.of(LP.MATCH, LP.WRAP));
	}

	/**
	 * Focus starts on the paste button, the main action of this form.
	 */
	@Override Component initialFocus() { return paste; }
}
