/*
 * Turns an Input snapshot of the local network link into a Report holding a 0-100 score, bars,
 * label, headline, Wi‑Fi band and advice lines. evaluate returns early for no network (score 0)
 * and for a network without validated Internet (score 8, one bar). Otherwise it picks a base score
 * from the first matching link type (ethernet, then Wi‑Fi, then cellular, then other), applies
 * penalties and caps, blends in capacityScore for non-cellular links when that is lower, and
 * adjusts for VPN state. It then clamps the score and derives bars and label, and Report.color
 * follows the bars through colorFor.
 */
package es.dorrabex.player;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rule-based link-quality assessment: network type, RSSI/band,
 * Android's own bandwidth estimate and VPN state, mapped to a score 0-100,
 * bars and short explanatory advice. It only looks at the local link
 * (the link to the router/operator).
 */
final class LinkQuality {
	private LinkQuality() {}

	static final int UNKNOWN = Integer.MIN_VALUE;
	static final int GREEN = 0xFF45E0A0; // excellent
	static final int TEAL = 0xFF9BE37A;  // good
	static final int AMBER = 0xFFFFC45E; // fair
	static final int ORANGE = 0xFFFF8A5C; // weak
	static final int RED = 0xFFFF5F6D; // no connection

	/**
	 * Filled by the caller. The defaults -127 and Integer.MIN_VALUE mean unknown. If several type
	 * flags are true, evaluate uses the first of ethernet, wifi, cellular.
	 */
	static final class Input {
		boolean connected, validated, wifi, ethernet, cellular, vpnActive, vpnRequired;
		int rssi = -127;          // -127 = unknown
		int frequencyMhz;          // 0 = unknown
		int linkMbps;              // negotiated link speed (Wi-Fi), 0 = unknown
		int downKbps;              // Android's downstream-bandwidth estimate, 0 = unknown
		int cellDbm = Integer.MIN_VALUE; // mobile signal, MIN_VALUE = unknown
	}

	static final class Report {
		int score;
		int bars;          // 0-4
		String label = "";
		String headline = "";
		String band = "";
		final List<String> advice = new ArrayList<>();

		/**
		 * Depends only on bars, so bars must be set first; a fresh Report with 0 bars gives RED.
		 */
		int color() { return colorFor(bars); }
	}

	/** Bars → color, in one place. */
	static int colorFor(int bars) {
		return bars >= 4 ? GREEN : bars == 3 ? TEAL : bars == 2 ? AMBER : bars == 1 ? ORANGE : RED;
	}

	/** Maps a 0-100 score to 0-4 bars. */
	static int bars(int score) {
		// For example, 79 gives 3 bars and 80 gives 4. Zero or below gives 0, but evaluate clamps
		// validated links to at least 1.
		return score >= 80 ? 4 : score >= 60 ? 3 : score >= 40 ? 2 : score > 0 ? 1 : 0;
	}

	static String label(int bars) {
		return bars >= 4 ? Tr.t("Excelente") : bars == 3 ? Tr.t("Buena")
				: bars == 2 ? Tr.t("Justa") : bars == 1 ? Tr.t("Débil") : Tr.t("Sin conexión");
	}

	/**
	 * For example, 2412 gives 2,4 GHz, 5180 gives 5 GHz and 5955 gives 6 GHz. Below 2400,
	 * including 0 for unknown, it returns empty and evaluate leaves the band out of the headline.
	 */
	static String band(int mhz) {
		if (mhz >= 5925) return Tr.t("6 GHz");
		if (mhz >= 4900) return Tr.t("5 GHz");
		if (mhz >= 2400) return Tr.t("2,4 GHz");
		return "";
	}

	/** Maps Wi-Fi RSSI (dBm) to a 0-100 score, with unknown treated as neutral-average. */
	static int wifiScore(int rssi) {
		// Matches the Input default of -127, so a missing reading scores 70 instead of being
		// treated as weak.
		if (rssi <= -126) return 70; // unknown → neutral
		if (rssi >= -55) return 96;
		if (rssi >= -62) return 86;
		if (rssi >= -68) return 74;
		if (rssi >= -74) return 58;
		if (rssi >= -80) return 40;
		if (rssi >= -86) return 24;
		return 12;
	}

	/** Maps a downstream bandwidth estimate (kbps) to a 0-100 score. */
	static int capacityScore(int downKbps) {
		// -1 cannot be a real result, since every known estimate scores at least 30; callers test
		// for a negative value.
		if (downKbps <= 0) return -1; // unknown
		if (downKbps < 3_000) return 30;
		if (downKbps < 8_000) return 52;
		if (downKbps < 15_000) return 68;
		if (downKbps < 30_000) return 82;
		return 92;
	}

	static Report evaluate(Input in) {
		Report report = new Report();

		if (!in.connected) {
			report.score = 0;
			report.bars = 0;
			report.label = label(0);
			report.headline = Tr.t("El dispositivo no tiene ninguna red activa");
			report.advice.add(Tr.t("Comprueba que el Wi‑Fi o los datos móviles estén activados."));
			report.advice.add(Tr.t("En Android TV revisa el cable de red o vuelve a conectar el Wi‑Fi."));
			return report;
		}
		// This is a fixed result: the type scoring, blending, VPN handling and clamping below
		// never run.
		if (!in.validated) {
			report.score = 8;
			report.bars = 1;
			report.label = Tr.t("Sin Internet");
			report.headline = in.wifi
					? Tr.t("Conectado al Wi‑Fi, pero el router no da acceso a Internet")
					: (in.cellular ? Tr.t("Datos móviles sin acceso a Internet") : Tr.t("Android no confirma el acceso a Internet"));
			report.advice.add(in.wifi
					? Tr.t("Reinicia el router o prueba otra red Wi‑Fi.")
					: Tr.t("Busca mejor cobertura o cambia a Wi‑Fi."));
			return report;
		}

		int score;
		if (in.ethernet) {
			score = 97;
			report.headline = Tr.t("Conexión por cable: la opción más estable");
		} else if (in.wifi) {
			score = wifiScore(in.rssi);
			report.band = band(in.frequencyMhz);
			// For example, at -60 dBm on 5200 MHz this builds "Wi‑Fi 5 GHz · señal " followed by
			// the lower-cased wifiLabel text.
			report.headline = "Wi‑Fi" + (report.band.isEmpty() ? "" : " " + report.band)
					+ (in.rssi > -126 ? Tr.t(" · señal ") + NetworkQuality.wifiLabel(in.rssi).toLowerCase(Locale.ROOT) : "");
			// Only known readings below -70 trigger this, and wifiScore scores those at 58 or
			// less.
			if (in.rssi > -126 && in.rssi < -70) {
				report.advice.add(Tr.t("La señal Wi‑Fi es débil (") + in.rssi + Tr.t(" dBm). Acerca el router o usa un repetidor o cable."));
			}
			// Anything under 3000 MHz counts as 2.4 GHz. For example, -60 dBm gives 86 - 6 = 80.
			if (in.frequencyMhz > 0 && in.frequencyMhz < 3_000) {
				score -= 6;
				report.advice.add(Tr.t("Estás en la banda de 2,4 GHz. Si tu router tiene red de 5 GHz, úsala para ver con menos cortes."));
			}
			if (in.linkMbps > 0 && in.linkMbps < 20) {
				score = Math.min(score, 45);
				report.advice.add(Tr.t("La velocidad de enlace con el router es baja (") + in.linkMbps + Tr.t(" Mbps)."));
			}
		} else if (in.cellular) {
			int cap = capacityScore(in.downKbps);
			// An unknown estimate falls back to 68. cellDbm is ignored when it is MIN_VALUE or not
			// negative. Below -110 the score is capped at 25, and from -110 to -101 it is capped
			// at 48.
			score = cap < 0 ? 68 : cap;
			report.headline = Tr.t("Datos móviles");
			if (in.cellDbm != Integer.MIN_VALUE && in.cellDbm < 0) {
				if (in.cellDbm < -110) {
					score = Math.min(score, 25);
					report.advice.add(Tr.t("Cobertura móvil muy baja. Busca una zona con mejor señal o usa Wi‑Fi."));
				} else if (in.cellDbm < -100) {
					score = Math.min(score, 48);
					report.advice.add(Tr.t("Cobertura móvil justa: pueden aparecer cortes."));
				}
			}
			// Always added for cellular, so the default advice at the end never applies to
			// cellular.
			report.advice.add(Tr.t("Ver IPTV con datos móviles consume unos 1,5–3 GB por hora en HD."));
		} else {
			score = 70;
			report.headline = Tr.t("Red conectada");
		}

		// Combine with Android's own bandwidth estimate when it is lower:
		// blend instead of overriding.
		int cap = capacityScore(in.downKbps);
		// Cellular is skipped because its base score already came from this estimate. For example,
		// Wi‑Fi at 86 with 5000 kbps gives cap 52, so (86 + 104) / 3 = 63.
		if (cap >= 0 && !in.cellular && cap < score) {
			score = (score + cap * 2) / 3;
			if (in.downKbps < 3_000) {
				report.advice.add(Tr.t("Android estima poca capacidad de descarga. Detén otras descargas en tu red."));
			}
		}

		if (in.vpnActive) {
			score -= 4; // small VPN overhead
			report.headline += Tr.t(" + VPN");
		}
		// Replaces the headline, including any " + VPN" suffix. Inserting at index 0 puts this
		// advice first. A cap of 30 gives only 1 bar.
		if (in.vpnRequired && !in.vpnActive) {
			score = Math.min(score, 30);
			report.headline = Tr.t("Este usuario necesita VPN y está desactivada");
			report.advice.add(0, Tr.t("Activa la VPN recomendada por tu distribuidor antes de reproducir."));
		}

		// The floor of 1 keeps any validated link at one bar or more, even after penalties take
		// the score to 0 or below.
		report.score = Math.max(1, Math.min(100, score));
		report.bars = bars(report.score);
		report.label = label(report.bars);
		if (report.advice.isEmpty()) {
			report.advice.add(report.bars >= 3
					? Tr.t("Tu conexión es adecuada para ver en directo.")
					: Tr.t("Si ves cortes, prueba a acercarte al router o a usar cable."));
		}
		return report;
	}
}
