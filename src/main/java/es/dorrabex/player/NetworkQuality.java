/*
 * Turns Wi‑Fi RSSI and throughput figures into translated quality labels and a formatted Mbps
 * string.
 */
package es.dorrabex.player;

import java.util.Locale;

final class NetworkQuality {
    private NetworkQuality() {}

    /**
     * Thresholds are inclusive lower bounds: -60 is "Buena" and -81 is "Muy débil".
     */
    static String wifiLabel(int rssi) {
        if (rssi <= -126) return Tr.t("No disponible");
        if (rssi >= -50) return Tr.t("Excelente");
        if (rssi >= -60) return Tr.t("Buena");
        if (rssi >= -70) return Tr.t("Aceptable");
        if (rssi >= -80) return Tr.t("Débil");
        return Tr.t("Muy débil");
    }

    /**
     * Upper bounds are exclusive, so exactly 8 Mbps is already adequate for HD.
     */
    static String speedLabel(double mbps) {
        if (mbps < 3) return Tr.t("Insuficiente");
        if (mbps < 8) return Tr.t("Justa");
        if (mbps < 15) return Tr.t("Adecuada para HD");
        if (mbps < 30) return Tr.t("Adecuada para Full HD");
        return Tr.t("Adecuada para 4K");
    }

    /**
     * Negative values print as 0.0, with the default locale's decimal separator.
     */
    static String mbps(double value) {
        return String.format(Locale.getDefault(), Tr.t("%.1f Mbps"), Math.max(0, value));
    }
}
