/*
 * Records a live channel into a caller-supplied OutputStream until a deadline passes or a stop
 * flag turns true, handling either a raw MPEG-TS response or an HLS playlist. capture opens the
 * URL, sniffs the first packet, and either copies the TS bytes directly or hands over to hls. hls
 * polls the media playlist, follows a master playlist to its first variant, and appends each new
 * segment through segment. Every request goes through open, which stores the live connection in a
 * volatile field so that cancel, called from another thread, can disconnect it and unblock a
 * pending read.
 */
package es.dorrabex.player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

final class CaptureEngine {
    /**
     * Per-segment cap of 24 MiB, compared against the running total after each read.
     */
    private static final int SEGMENT_LIMIT = 24 * 1024 * 1024;
    private static final int MANIFEST_LIMIT = 512 * 1024;
    /**
     * Holds the most recent successful connection from open; it is not cleared afterwards, so
     * cancel may disconnect one that is already closed.
     */
    private volatile HttpURLConnection connection;

    /**
     * Disconnecting from another thread makes the blocked read in capture or segment fail with an
     * IOException, which ends the recording.
     */
    void cancel() {
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
    }

    /**
     * Follows redirects by hand so the scheme of every hop can be checked: hops 0 to 6 allow at
     * most six redirects, and a seventh redirect fails. Non-2xx, non-3xx codes fail after
     * disconnecting.
     */
    private HttpURLConnection open(String location, Map<String, String> headers) throws IOException {
        URL url = new URL(location);
        for (int hop = 0; hop <= 6; hop++) {
            if (!"http".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol())) {
                throw new IOException(Tr.t("La redirección del canal no usa HTTP o HTTPS."));
            }
            HttpURLConnection candidate = (HttpURLConnection) url.openConnection();
            candidate.setInstanceFollowRedirects(false);
            candidate.setConnectTimeout(12_000); candidate.setReadTimeout(10_000);
            // A caller-supplied User-Agent is used only when its key is spelled exactly
            // "User-Agent"; otherwise the application default is sent.
            candidate.setRequestProperty("User-Agent", headers.getOrDefault("User-Agent", AppInfo.USER_AGENT));
            // Skips any user-agent key regardless of case so it cannot override the value set
            // above, and skips entries whose key or value contains a line break.
            for (Map.Entry<String, String> header : headers.entrySet())
                if (!"user-agent".equalsIgnoreCase(header.getKey()) && !header.getKey().contains("\n") && !header.getValue().contains("\n"))
                    candidate.setRequestProperty(header.getKey(), header.getValue());
            int code = candidate.getResponseCode();
            if (code >= 300 && code < 400) {
                String redirect = candidate.getHeaderField("Location");
                candidate.disconnect();
                if (redirect == null || redirect.trim().isEmpty())
                    throw new IOException(Tr.t("El servidor redirigió la grabación sin indicar el destino (HTTP ") + code + ").");
                if (hop == 6)
                    throw new IOException(Tr.t("El servidor encadenó demasiadas redirecciones al intentar grabar."));
                // Resolves a relative Location against the URL of the hop that returned it.
                try { url = new URL(url, redirect.trim()); }
                catch (Exception error) { throw new IOException(Tr.t("El servidor devolvió una redirección no válida."), error); }
                continue;
            }
            if (code < 200 || code >= 300) {
                candidate.disconnect();
                throw new IOException(Tr.t("El servidor respondió HTTP ") + code + Tr.t(" al intentar grabar."));
            }
            // Published before returning so that cancel can reach the connection while the caller
            // reads.
            connection = candidate;
            return candidate;
        }
        throw new IOException(Tr.t("No se pudo resolver la dirección final del canal."));
    }

    /**
     * Reads the whole stream into memory, failing as soon as the next chunk would push the total
     * past the limit, so the buffer never exceeds it.
     */
    private byte[] limited(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] temp = new byte[8192]; int read;
        while ((read = input.read(temp)) != -1) {
            if (buffer.size() + read > limit) throw new IOException(Tr.t("El manifiesto o segmento supera el tamaño permitido."));
            buffer.write(temp, 0, read);
        }
        return buffer.toByteArray();
    }

    /**
     * Receives the running byte total after each write; an IOException thrown here aborts the
     * capture.
     */
    interface Progress { void bytes(long total) throws IOException; }
    private static final class ManifestResponse {
        final String url, text;
        ManifestResponse(String url, String text) { this.url = url; this.text = text; }
    }

    /**
     * Fetches a playlist of up to 512 KiB, decoded as UTF-8, and rejects any text not starting
     * with #EXTM3U.
     */
    private ManifestResponse manifest(String location, Map<String, String> headers) throws IOException {
        HttpURLConnection current = open(location, headers);
        try (InputStream input = current.getInputStream()) {
            String text = new String(limited(input, MANIFEST_LIMIT), StandardCharsets.UTF_8);
            if (!text.startsWith("#EXTM3U")) throw new IOException(Tr.t("Este canal no devuelve una lista HLS compatible."));
            // Returns the post-redirect URL so that relative segment and variant paths resolve
            // against where the playlist was actually served.
            return new ManifestResponse(current.getURL().toString(), text);
        } finally { current.disconnect(); }
    }

    /**
     * Resolves a playlist entry against its playlist URL and accepts only lowercase http or https
     * results; any parse failure becomes the same IOException.
     */
    private static String child(String base, String line) throws IOException { try {
        URI resolved = new URI(base).resolve(line.trim());
        String scheme = resolved.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) throw new Exception();
        return resolved.toString();
    } catch (Exception ignored) { throw new IOException(Tr.t("URL de segmento HLS no válida.")); } }

    static final class Playlist {
        /**
         * The defaults apply when the tags are absent or unparsable: sequence 0 and a target of 3
         * seconds.
         */
        long sequence = 0; int targetSeconds = 3; boolean ended, variant;
        List<String> segments = new ArrayList<>();
    }

    /**
     * Rejects encrypted, fMP4-mapped, byte-range and discontinuity playlists. It collects every
     * non-empty, non-tag line in order, so in a master playlist the first collected entry is the
     * first variant URI.
     */
    static Playlist parse(String text) throws IOException {
        Playlist result = new Playlist();
        if (!text.startsWith("#EXTM3U")) throw new IOException(Tr.t("La lista HLS no es válida."));
        for (String raw : text.split("\\r?\\n")) {
            String line = raw.trim();
            // A key tag is allowed only when it declares METHOD=NONE.
            if (line.startsWith("#EXT-X-KEY") && !line.contains("METHOD=NONE"))
                throw new IOException(Tr.t("Este HLS está cifrado; no es posible grabarlo."));
            if (line.startsWith("#EXT-X-MAP") || line.startsWith("#EXT-X-BYTERANGE") || line.startsWith("#EXT-X-DISCONTINUITY"))
                throw new IOException(Tr.t("Este HLS usa segmentos incompatibles con grabación TS."));
            // Both tag prefixes are 22 characters long, so substring(22) is the value after the
            // colon.
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) try { result.sequence = Long.parseLong(line.substring(22).trim()); } catch (NumberFormatException ignored) {}
            // Clamped to 1..10 seconds, for example 30 becomes 10 and 0 becomes 1.
            if (line.startsWith("#EXT-X-TARGETDURATION:")) try { result.targetSeconds = Math.max(1, Math.min(10, Integer.parseInt(line.substring(22).trim()))); } catch (NumberFormatException ignored) {}
            if (line.equals("#EXT-X-ENDLIST")) result.ended = true;
            if (line.startsWith("#EXT-X-STREAM-INF")) result.variant = true;
            else if (!line.isEmpty() && !line.startsWith("#")) result.segments.add(line);
        }
        if (result.segments.isEmpty()) throw new IOException(Tr.t("Esta lista HLS no contiene segmentos."));
        return result;
    }

    /**
     * Downloads one segment into output and returns its byte count. The first full packet must
     * start with the 0x47 sync byte before anything is written.
     */
    private long segment(String url, Map<String, String> headers, OutputStream output, BooleanSupplier stopped) throws IOException {
        HttpURLConnection current = open(url, headers);
        try (InputStream input = current.getInputStream()) {
            byte[] first = new byte[TimeshiftBuffer.PACKET]; int read, offset = 0;
            while (offset < TimeshiftBuffer.PACKET && (read = input.read(first, offset, TimeshiftBuffer.PACKET - offset)) >= 0) offset += read;
            // 0x47 is the MPEG-TS sync byte
            if (offset < TimeshiftBuffer.PACKET || first[0] != 0x47) throw new IOException(Tr.t("El canal usa segmentos que no son MPEG-TS."));
            output.write(first); long total = TimeshiftBuffer.PACKET; byte[] temp = new byte[16 * 1024];
            // When stopped turns true mid-segment, the loop exits and the partial byte count is
            // still returned.
            while (!stopped.getAsBoolean() && (read = input.read(temp)) != -1) {
                if ((total += read) > SEGMENT_LIMIT) throw new IOException(Tr.t("Segmento HLS demasiado grande."));
                output.write(temp, 0, read);
            }
            return total;
        } finally { current.disconnect(); }
    }

    /**
     * Returns the number of bytes written. Raw TS is copied until endAt or stop; a stream that
     * closes earlier is an error, although the bytes already written stay in output.
     */
    long capture(Catalog.Entry entry, OutputStream output, long endAt, BooleanSupplier stopped,
                 Progress progress) throws IOException {
        String location = entry.url;
        HttpURLConnection current = open(location, entry.headers);
        try (InputStream input = current.getInputStream()) {
            byte[] first = new byte[TimeshiftBuffer.PACKET]; int offset = 0, read; String type = current.getContentType();
            while (offset < first.length && (read = input.read(first, offset, first.length - offset)) >= 0) {
                offset += read;
                // Once 8 bytes starting with '#' have arrived, the read stops early so a short
                // text playlist does not block waiting for a full packet.
                if (offset >= 8 && first[0] == '#') break;
            }
            // Treated as HLS when any one of three signals matches: the URL contains .m3u8, the
            // content type contains mpegurl, or the body starts with #EXTM3U.
            boolean hls = location.toLowerCase(Locale.ROOT).contains(".m3u8")
                || (type != null && type.toLowerCase(Locale.ROOT).contains("mpegurl"))
                || (offset >= 7 && new String(first, 0, 7, StandardCharsets.US_ASCII).equals("#EXTM3U"));
            if (hls) {
                // The sniffed bytes are dropped; hls refetches the playlist from the final
                // post-redirect URL.
                String resolved = current.getURL().toString(); current.disconnect();
                return hls(resolved, entry.headers, output, endAt, stopped, progress);
            }
            if (offset < TimeshiftBuffer.PACKET || first[0] != 0x47)
                throw new IOException(Tr.t("Este canal no emite MPEG-TS ni HLS TS compatible."));
            // Here offset equals a full packet, because shorter reads were rejected just above.
            output.write(first); long total = offset; progress.bytes(total);
            byte[] buffer = new byte[16 * 1024];
            while (!stopped.getAsBoolean() && System.currentTimeMillis() < endAt && (read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read); total += read; progress.bytes(total);
            }
            if (!stopped.getAsBoolean() && System.currentTimeMillis() < endAt)
                throw new IOException(Tr.t("La emisión terminó antes de la hora prevista."));
            return total;
        } finally { current.disconnect(); }
    }

    /**
     * Polls the playlist, appends segments whose sequence numbers are above the last one written,
     * and returns the total bytes across all segments.
     */
    private long hls(String url, Map<String, String> headers, OutputStream output, long endAt,
                     BooleanSupplier stopped, Progress progress) throws IOException {
        String playlistUrl = url; long nextSequence = -1, total = 0; int stalls = 0;
        while (!stopped.getAsBoolean() && System.currentTimeMillis() < endAt) {
            ManifestResponse response = manifest(playlistUrl, headers);
            Playlist playlist = parse(response.text);
            // Switches to the first variant and resets the anchor, then refetches immediately
            // without sleeping.
            if (playlist.variant) { playlistUrl = child(response.url, playlist.segments.get(0)); nextSequence = -1; continue; }
            if (playlist.ended) throw new IOException(Tr.t("Esta lista HLS ha terminado; no es una emisión en directo."));
            // On the first media playlist the anchor is set so that only the newest segment is
            // fetched. For example, sequence 100 with 5 entries gives an anchor of 103, so only
            // 104 is downloaded.
            if (nextSequence < 0) nextSequence = playlist.sequence + playlist.segments.size() - 2;
            long lastSequence = playlist.sequence + playlist.segments.size() - 1;
            // The check compares the playlist's first sequence with the last written one; a true
            // result aborts and keeps what was already written.
            if (HlsSequencePolicy.missing(playlist.sequence, nextSequence))
                throw new IOException(Tr.t("Se perdieron segmentos de la emisión. La grabación parcial se conserva."));
            boolean fetched = false;
            for (int index = 0; index < playlist.segments.size() && !stopped.getAsBoolean()
                    && System.currentTimeMillis() < endAt; index++) {
                long sequence = playlist.sequence + index;
                if (sequence > nextSequence) {
                    total += segment(child(response.url, playlist.segments.get(index)), headers, output, stopped);
                    nextSequence = sequence; fetched = true; progress.bytes(total);
                }
            }
            // Thirteen consecutive polls with no new segment end the recording.
            stalls = fetched ? 0 : stalls + 1;
            if (stalls > 12) throw new IOException(Tr.t("El canal dejó de publicar segmentos nuevos."));
            // Waits half the target duration, bounded to 500..3000 ms; for example, a target of 4
            // seconds gives 2000 ms and a target of 10 gives 3000 ms.
            try { Thread.sleep(Math.max(500, Math.min(3000, playlist.targetSeconds * 500L))); }
            catch (InterruptedException interrupted) { Thread.currentThread().interrupt();
                throw new IOException(Tr.t("Grabación interrumpida.")); }
        }
        return total;
    }
}
