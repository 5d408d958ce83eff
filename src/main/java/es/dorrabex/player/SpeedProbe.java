/*
 * Measures download speed and time to response with one blocking request that reads up to
 * MAX_BYTES from a speed-test endpoint on the calling thread. It returns a Result, or throws
 * IOException on a non-2xx status, on a connect or read timeout, or when fewer than 100000 bytes
 * arrive.
 */
package es.dorrabex.player;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class SpeedProbe {
    static final int MAX_BYTES = 2_000_000;

    static final class Result {
        final double mbps;
        final long latencyMs;
        final int bytes;

        Result(double mbps, long latencyMs, int bytes) {
            this.mbps = mbps;
            this.latencyMs = latencyMs;
            this.bytes = bytes;
        }
    }

    private SpeedProbe() {}

    static Result run() throws IOException {
        // The nanoTime cache parameter makes every request URL distinct, so no cache along the
        // path can answer with stored bytes and skew the measurement.
        // The rv.netHost system property (host:port) stands in for the test host.
        String net = System.getProperty("rv.netHost", "").trim();
        URL url = new URL((net.isEmpty() ? "https://speed.cloudflare.com" : "http://" + net) + "/__down?bytes=" + MAX_BYTES + "&cache=" + System.nanoTime());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", AppInfo.USER_AGENT);
        long requestStart = System.nanoTime();
        // getResponseCode blocks until the status line arrives, so latencyMs covers connecting
        // plus the server's reply, but not the body.
        int status = connection.getResponseCode();
        long firstByte = System.nanoTime();
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new IOException(Tr.t("La prueba respondió HTTP ") + status);
        }

        int bytes = 0;
        byte[] buffer = new byte[32_768];
        // Transfer timing starts after the headers, so the connection latency does not lower the
        // measured rate.
        long transferStart = System.nanoTime();
        try (InputStream input = connection.getInputStream()) {
            while (bytes < MAX_BYTES) {
                // Each read is capped at the bytes still allowed, so the total never passes
                // MAX_BYTES even when the server sends more.
                int read = input.read(buffer, 0, Math.min(buffer.length, MAX_BYTES - bytes));
                if (read == -1) break;
                bytes += read;
            }
        } finally {
            connection.disconnect();
        }
        // The floor of 1 ns keeps the division below from dividing by zero.
        long transferNs = Math.max(1L, System.nanoTime() - transferStart);
        if (bytes < 100_000) throw new IOException(Tr.t("No se recibieron suficientes datos para medir la velocidad."));
        // Multiplying bytes by 8000 and dividing by nanoseconds gives megabits per second;
        // 2,000,000 bytes in 1,000,000,000 ns gives 16 Mbps.
        return new Result(bytes * 8_000.0d / transferNs, (firstByte - requestStart) / 1_000_000L, bytes);
    }
}
