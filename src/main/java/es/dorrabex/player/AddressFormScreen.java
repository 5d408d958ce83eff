/*
 * Lets the user replace only the address of a saved profile, leaving its name, id, VPN mode and
 * credentials in place. Xtream profiles keep their address under "server" and M3U profiles under
 * "url". One check action, shared by the button and Enter, validates the new address through
 * ProfileAddressUpdate. It then hands an Xtream profile to connectAccount, together with the
 * stored username and password, and an M3U profile to saveM3uProfile. Any exception from these
 * steps shows its message on the field.
 */
package es.dorrabex.player;

import org.json.JSONObject;

/** Changes only the provider URL, keeping the saved account credentials. */
final class AddressFormScreen extends Pages.ProfilePage {

    AddressFormScreen(MainWindow window, JSONObject profile) {
        super(window, Tr.t("CAMBIAR SOLO LA URL"));
        boolean xtream = "xtream".equals(profile.optString("type"));
        Lin form = formPanel(780f);
        form.add(Pages.bold(profile.optString("name", "Usuario"), 21f, -1), LP.of(LP.MATCH, LP.WRAP));
        // Shows the stored address under the key that matches the profile type.
        String current = profile.optString(xtream ? "server" : "url");
        form.add(new InfoRow("ic_link", Tr.t("URL actual"), current, -5649438, "ic_copy",
                Tr.t("Copiar URL actual"), () -> {
                    Field.copy(current);
                    window.toast(Tr.t("URL copiado"));
                }), Pages.formRow());
        form.add(Pages.text(Tr.t("El usuario y la contraseña se mantienen. Si la nueva URL no conecta, se conserva la anterior."), 14f, Ui.SOFT), LP.of(LP.MATCH, LP.WRAP));

        Field url = new Field(xtream ? Tr.t("Nueva URL del servidor") : Tr.t("Nueva URL de la lista M3U"),
                xtream ? "http://nuevo-servidor:puerto" : "https://nueva-lista/playlist.m3u", "ic_server", Field.URL);
        url.withClear().withPaste(null);
        form.add(url, Pages.formRow());
        // Live feedback only marks a valid-looking address; it never shows an error while typing.
        url.watch(() -> {
            if (url.isEmpty()) url.clearMessage();
            else if (XtreamFormScreen.serverLooksValid(url.text())) url.setValid(Tr.t("Formato correcto"));
            else url.clearMessage();
        });

        // Shared by the button and Enter so both paths validate and save the same way.
        Runnable check = () -> {
            try {
                String address = url.text();
                if (address.isEmpty()) {
                    url.setError(Tr.t("Introduce la nueva URL"));
                    url.focus();
                    return;
                }
                if (xtream) {
                    // Throws on a bad address, which the catch below shows on the field.
                    Catalog.Client replacement = ProfileAddressUpdate.xtream(profile, address);
                    // The saved credentials are kept; only the server changes.
                    window.connectAccount(new JSONObject()
                            .put("server", replacement.serverUrl())
                            .put("username", profile.optString("username"))
                            .put("password", profile.optString("password")),
                            profile.optString("name"), profile.optString("id"), ProfileVpn.mode(profile), null);
                } else {
                    // Turns the typed address into the M3U URL to save; it may throw like the
                    // Xtream path.
                    String replacement = ProfileAddressUpdate.m3u(address);
                    window.saveM3uProfile(profile.optString("id"), profile.optString("name"), replacement,
                            ProfileVpn.mode(profile));
                }
            } catch (Exception error) {
                // Exceptions without a message fall back to a generic invalid-URL text.
                url.setError(error.getMessage() == null ? Tr.t("URL no válida") : error.getMessage());
                url.focus();
            }
        };
        url.onSubmit(check);
        form.add(Btn.primary(Tr.t("COMPROBAR Y GUARDAR URL"), "ic_check", check), Pages.formRow());
    }
}
