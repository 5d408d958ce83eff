package es.dorrabex.player;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Ring buffer en disco que guarda el MPEG-TS mientras dura la emisión.
 *
 * <p>El volcado se trocea en ficheros ({@link #SEGMENT}) para poder BORRAR lo más
 * antiguo sin compactar nada. Así el espacio queda acotado por la capacidad en vez
 * de crecer sin límite hasta llenar el disco.</p>
 *
 * <p>Coordenadas: {@code written} es el total de bytes escritos desde el inicio
 * de la sesión. Cada byte tiene una posición absoluta y estable. Lo que queda por
 * detrás de la capacidad se borra y deja de poder rebobinarse.</p>
 *
 * <p>Un único escritor y varios lectores ({@link Reader}). La sincronización es un
 * monitor mínimo.</p>
 */
final class TimeshiftBuffer {

    /** Tamaño de cada archivo de trozo. */
    static final int SEGMENT = 16 * 1024 * 1024;

    /** Tamaño del paquete MPEG-TS. Las posiciones se alinean a este valor para no
     *  entrar por la mitad de un paquete. */
    static final int PACKET = 188;

    private final File dir;
    private final long capBytes;

    /** Trocitos vivos, del más antiguo al más nuevo: {start, length}. */
    private final List<long[]> segs = new ArrayList<long[]>();
    private long written;
    private long firstWriteAt;
    private boolean finished;
    private String failure = "";
    private final long createdAt = System.currentTimeMillis();

    TimeshiftBuffer(File dir, long capBytes) throws IOException {
        this.dir = dir;
        // The cap has a 64 MiB floor, so a smaller or negative value still keeps several segments
        // of rewind.
        this.capBytes = Math.max(64L * 1024 * 1024, capBytes);
        // Files left by an earlier session in the same directory are removed, since their names
        // would clash with positions counted again from zero.
        if (dir.exists()) clean(dir);
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException(Tr.t("No se pudo preparar el almacenamiento temporal."));
        }
    }

    private static void clean(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) f.delete();
    }

    private File file(long start) {
        return new File(dir, "ts_" + start + ".bin");
    }

    /** Salida donde escribe la captura. Rota de trozo en cuanto toca el límite. */
    OutputStream output() {
        return new OutputStream() {
            private FileOutputStream cur;
            private long curStart = -1;
            private long curLen;

            @Override public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override public void write(byte[] b, int off, int len) throws IOException {
                while (len > 0) {
                    if (cur == null || curLen >= SEGMENT) rotate();
                    // Never crosses a segment boundary: with curLen = 16 MiB - 100 and len = 1000,
                    // 100 bytes go here and the other 900 open the next file.
                    int n = (int) Math.min(len, SEGMENT - curLen);
                    cur.write(b, off, n);
                    curLen += n;
                    off += n;
                    len -= n;
                    synchronized (TimeshiftBuffer.this) {
                        // The last entry in segs is always the segment being written, because
                        // rotate() appends it before any byte reaches the file, so readers never
                        // see a length larger than what is on disk.
                        segs.get(segs.size() - 1)[1] = curLen;
                        written += n;
                        if (firstWriteAt == 0) firstWriteAt = System.currentTimeMillis();
                        trim();
                        TimeshiftBuffer.this.notifyAll();
                    }
                }
            }

            private void rotate() throws IOException {
                if (cur != null) cur.close();
                synchronized (TimeshiftBuffer.this) {
                    // A segment's start is the absolute count of bytes written so far, which makes
                    // it both the file name and a stable key; a new file begins only at a SEGMENT
                    // boundary or on the first write.
                    curStart = written;
                    segs.add(new long[]{curStart, 0});
                }
                cur = new FileOutputStream(file(curStart));
                curLen = 0;
            }

            @Override public void close() throws IOException {
                if (cur != null) cur.close();
                cur = null;
            }
        };
    }

    /** Borra los trozos por detrás del límite, conservando siempre el más reciente
     *  (si no, en directo no quedaría NADA de donde leer). */
    private void trim() {
        // The oldest segment goes only once all bytes after its start exceed the cap, so disk use
        // stays within about capBytes plus one SEGMENT; the newest segment is never removed even
        // if it alone passes the cap.
        while (segs.size() > 1 && written - segs.get(0)[0] > capBytes) {
            long[] old = segs.remove(0);
            file(old[0]).delete();
        }
    }

    /** Marca el fin del flujo y guarda el motivo, si lo hay, para que quien lee no
     *  se quede esperando bytes que no llegarán. */
    synchronized void finish(String why) {
        finished = true;
        if (why != null) failure = why;
        notifyAll();
    }

    synchronized boolean finished() { return finished; }
    synchronized String failure() { return failure; }
    synchronized long written() { return written; }
    synchronized long earliest() { return segs.isEmpty() ? 0 : segs.get(0)[0]; }

    /** Bytes por segundo medidos desde el primer dato; 0 mientras no haya muestra
     *  suficiente. */
    synchronized double byteRate() {
        long begun = firstWriteAt == 0 ? createdAt : firstWriteAt;
        long ms = System.currentTimeMillis() - begun;
        // Returns 0 for the first 1.5 s or under 9400 bytes (50 packets of 188), so an early,
        // noisy rate is never used to turn bytes into time.
        if (ms < 1500 || written < 9400) return 0;
        return written * 1000.0 / (double) ms;
    }

    /** Cuántos milisegundos caben de verdad en el buffer ahora mismo. */
    synchronized long availableMs() {
        double bps = byteRate();
        if (bps <= 0) return 0;
        // Example: 8 MiB kept at 1 MiB/s gives 8000 ms.
        return (long) ((written - earliest()) * 1000L / bps);
    }

    /** Lector de una posición hacia delante. Mantiene abierto el trozo actual para
     *  no reabrirlo en cada lectura. */
    final class Reader implements Closeable {
        private RandomAccessFile raf;
        private long rafStart = -1;

        /** Copia hasta {@code max} bytes empezando en la posición absoluta {@code pos}.
         *  Bloquea esperando datos (el buffer se está llenando en vivo). Devuelve -1
         *  al terminar el flujo. Lanza si la posición ya se ha borrado. */
        int read(long pos, byte[] buf, int off, int max) throws IOException {
            long start, len;
            synchronized (TimeshiftBuffer.this) {
                // Waits in 250 ms steps while the position is at or past the live edge; notifyAll
                // from a write or finish wakes it sooner.
                while (pos >= written) {
                    if (finished) return -1;
                    try {
                        TimeshiftBuffer.this.wait(250);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException();
                    }
                }
                // This check comes after the wait because trim() may have removed the segment
                // while the reader slept.
                if (pos < earliest()) {
                    throw new IOException(Tr.t("Esta parte del diferido ya se ha borrado."));
                }
                start = -1;
                len = 0;
                for (long[] s : segs) {
                    if (pos >= s[0] && pos < s[0] + s[1]) {
                        start = s[0];
                        len = s[1];
                        break;
                    }
                }
            }
            // Reached when pos is between earliest and written but no segment range holds it.
            if (start < 0) throw new IOException(Tr.t("Diferido no disponible."));
            // The file stays open while reads keep landing in the same segment; it reopens only
            // when the position moves into another one.
            if (raf == null || rafStart != start) {
                close();
                raf = new RandomAccessFile(file(start), "r");
                rafStart = start;
            }
            // Reads stop at the end of the segment's length as seen under the lock, so a read
            // never runs into bytes not yet counted in written.
            int count = (int) Math.min(max, start + len - pos);
            raf.seek(pos - start);
            return raf.read(buf, off, count);
        }

        @Override public void close() {
            if (raf != null) try { raf.close(); } catch (IOException ignored) { }
            raf = null;
            rafStart = -1;
        }
    }

    /** Redondea una posición al inicio de su paquete. */
    static long align(long pos) {
        // Example: 1000 becomes 940 (5 × 188). A negative value would round toward zero, so
        // callers clamp to 0 first.
        return pos - (pos % PACKET);
    }

    void delete() {
        // Readers blocked in read() are woken and get -1 before the files are deleted.
        synchronized (this) { finished = true; this.notifyAll(); }
        clean(dir);
        dir.delete();
    }
}
