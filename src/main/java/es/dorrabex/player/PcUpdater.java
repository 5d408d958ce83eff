package es.dorrabex.player;

import java.awt.Desktop;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.json.JSONObject;

/**
 * Manifiesto del fabricante: la versión publicada con su enlace de descarga y la configuración de
 * licencias que lee PcLicensing. Su dirección viene de la propiedad {@code rv.manifest}.
 */
final class PcUpdater {

    private PcUpdater() {}

    /** Al arrancar, en segundo plano: solo avisa si hay una versión nueva. */
    static void checkOnStart(MainWindow w) { check(w, false); }

    /** Botón «Buscar actualizaciones»: informa siempre del resultado. */
    static void checkNow(MainWindow w) {
        w.toast(Tr.t("Buscando actualizaciones…"));
        check(w, true);
    }

    /**
     * asked is false for the start-up check, which stays silent unless a newer version exists; a
     * failure is never shown then.
     */
    private static void check(MainWindow w, boolean asked) {
        Async.run(() -> {
            JSONObject m = new JSONObject(fetchManifest());
            String latest = m.getString("version").trim();
            // null means nothing newer. A missing "url" becomes an empty string, which the dialog
            // treats as no download link.
            return newer(latest, AppInfo.VERSION) ? new String[] {latest, m.optString("url", "").trim()} : null;
        }, found -> {
            if (found != null) {
                Alert a = Alert.with(w.frame).title(Tr.t("Nueva versión disponible"))
                        .message(AppInfo.NAME + " " + found[0] + Tr.t(" está disponible. Tienes la ") + AppInfo.VERSION + "."
                                + (found[1].isEmpty() ? "" : "\n\n" + found[1]));
                // Without a link the dialog has only an OK button, so DESCARGAR never opens an
                // empty address.
                if (!found[1].isEmpty()) a.positive(Tr.t("DESCARGAR"), () -> open(w, found[1])).negative(Tr.t("Más tarde"), null);
                else a.positive(Tr.t("Aceptar"), null);
                a.show();
            } else if (asked) {
                w.toast(Tr.t("Ya tienes la última versión (") + AppInfo.VERSION + ")");
            }
        }, e -> {
            if (asked) w.toast(Tr.t("No se pudo comprobar si hay actualizaciones. Revisa tu conexión."));
        });
    }

    /** true si {@code latest} es posterior a {@code current}, comparando número a número (3.10 > 3.9). */
    static boolean newer(String latest, String current) {
        // Leading non-digits are dropped and the rest is split on any non-digit, so "v3.10-beta2"
        // gives 3, 10, 2.
        String[] a = latest.replaceFirst("^\\D+", "").split("\\D+"), b = current.replaceFirst("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // A missing or empty part counts as 0, so "3.1" and "3.1.0" are equal.
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) return x > y;
        }
        // Equal versions are not newer, so no dialog is shown.
        return false;
    }

    private static void open(MainWindow w, String url) {
        try { Desktop.getDesktop().browse(new URI(url)); }
        catch (Exception e) { w.toast(url); }
    }

    /** El JSON del manifiesto; sin {@code rv.manifest} no hay a dónde preguntar y falla. */
    static String fetchManifest() throws Exception {
        String address = System.getProperty("rv.manifest", "").trim();
        if (address.isEmpty()) throw new IOException(Tr.t("No hay dirección de actualizaciones"));
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        try {
            // It waits at most 8 s to connect and 10 s for data. A timeout throws and takes the
            // failure path in check.
            conn.setConnectTimeout(8000); conn.setReadTimeout(10000);
            conn.setRequestProperty("User-Agent", AppInfo.USER_AGENT);
            conn.setRequestProperty("Cache-Control", "no-cache");
            // Only a 200 is a manifest: an error body must not turn licensing off in PcLicensing.refresh.
            if (conn.getResponseCode() != 200) throw new IOException(Tr.t("HTTP ") + conn.getResponseCode());
            return PcLicensing.read(conn);
        } finally { conn.disconnect(); }
    }
}
