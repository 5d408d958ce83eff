/*
 * Turns a snapshot of playback counters into a level up to 4, a label, and one advice sentence.
 * evaluate starts at 4. The stall checks set the score directly, and every later check can only
 * lower it through Math.min. Only the first check that writes advice is kept, because later checks
 * write only while advice is still empty.
 */
package es.dorrabex.player;

import java.util.Locale;

/** Evalua la solidez de una emision a partir de una muestra del reproductor y la conexion. */
final class StreamHealth {
    static final class Sample {
        boolean playing;
        boolean buffering;
        long bufferingForMs;
        long bufferedMs;
        int rebuffers;
        long stalledMs;
        long receivedBps;
        /**
         * -1 marks an unknown channel bitrate; the speed-margin check runs only when this value
         * and receivedBps are both positive.
         */
        long bitrateBps = -1;
        int droppedPerMinute;
    }

    static final class Report {
        int level;
        String label = "";
        String advice = "";

        /**
         * Level 4 and above maps to green, and each lower level steps through teal, amber and
         * orange down to red.
         */
        int color() {
            return level >= 4 ? LinkQuality.GREEN : level == 3 ? LinkQuality.TEAL
                    : level == 2 ? LinkQuality.AMBER : level == 1 ? LinkQuality.ORANGE : LinkQuality.RED;
        }
    }

    private StreamHealth() {}

    static String rate(long bps) {
        // Zero or negative rates are shown as a dash instead of a number.
        if (bps <= 0) return "—";
        return String.format(Locale.getDefault(), Tr.t("%.1f Mbps"), bps / 1_000_000d);
    }

    static Report evaluate(Sample sample) {
        Report report = new Report();
        int score = 4;
        String advice = "";

        // The three stall checks exclude one another: buffering for 10 s or longer first, then
        // three or more rebuffers or 15 s stalled, then any single rebuffer.
        if (sample.buffering && sample.bufferingForMs >= 10_000L) {
            score = 1;
            advice = Tr.t("La emisión lleva ") + (sample.bufferingForMs / 1000L)
                    + Tr.t(" s cargando. Revisa la conexión o prueba otro canal.");
        } else if (sample.rebuffers >= 3 || sample.stalledMs >= 15_000L) {
            score = 1;
            advice = Tr.t("Se han producido ") + sample.rebuffers + Tr.t(" cortes en los últimos 2 minutos.");
        } else if (sample.rebuffers >= 1) {
            score = 2;
            advice = Tr.t("Ha habido ") + (sample.rebuffers == 1 ? Tr.t("un corte") : sample.rebuffers + Tr.t(" cortes"))
                    + Tr.t(" recientemente.");
        }

        if (sample.bitrateBps > 0 && sample.receivedBps > 0) {
            // For example, receiving 5 Mbps for a 4 Mbps channel gives a ratio of 1.25, which caps
            // the level at 3 with the tight-margin advice; 4.1 Mbps gives 1.025 and caps it at 2.
            double ratio = sample.receivedBps / (double) sample.bitrateBps;
            if (ratio < 1.05d) {
                score = Math.min(score, 2);
                if (advice.isEmpty()) {
                    advice = Tr.t("La conexión entrega ") + rate(sample.receivedBps)
                            + Tr.t(" y el canal necesita ") + rate(sample.bitrateBps) + ".";
                }
            } else if (ratio < 1.4d) {
                score = Math.min(score, 3);
                if (advice.isEmpty()) advice = Tr.t("Margen de velocidad justo para este canal.");
            }
        }

        // Buffered time is judged only while actually playing. Under 1.5 s caps the level at 2
        // with advice; under 5 s caps it at 3 without advice.
        if (sample.playing && !sample.buffering) {
            if (sample.bufferedMs < 1_500L) {
                score = Math.min(score, 2);
                if (advice.isEmpty()) advice = Tr.t("El reproductor apenas tiene reserva de vídeo.");
            } else if (sample.bufferedMs < 5_000L) {
                score = Math.min(score, 3);
            }
        }

        if (sample.droppedPerMinute > 60) {
            score = Math.min(score, 3);
            if (advice.isEmpty()) {
                advice = Tr.t("El dispositivo pierde fotogramas al decodificar. Cierra otras apps o usa el formato de menor calidad.");
            }
        }

        // A sample that is neither playing nor buffering, with nothing else wrong, is reported as
        // stable rather than fluid.
        if (!sample.playing && !sample.buffering && score == 4) score = 3;
        report.level = Math.max(0, Math.min(4, score));
        report.label = report.level >= 4 ? Tr.t("Fluida") : report.level == 3 ? Tr.t("Estable")
                : report.level == 2 ? Tr.t("Irregular") : report.level == 1 ? Tr.t("Con cortes") : Tr.t("Sin señal");
        // When no check produced advice, a general sentence is chosen by level: reassuring at 3 or
        // above, a warning below.
        report.advice = advice.isEmpty()
                ? (report.level >= 3 ? Tr.t("La emisión llega sin problemas.") : Tr.t("Pueden aparecer pausas breves.")) : advice;
        return report;
    }
}
