package es.dorrabex.player;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Image cache. Downloaded files are kept on disk by URL, LRU-trimmed to a
 * byte budget; decoded images are scaled to the requested box and kept in
 * memory per URL and box, bounded in bytes. Loading runs on a pool of 6
 * worker threads whose queue serves the newest request first.
 */
final class Images {
    /**
     * Memory budget is 220 MiB and the disk budget 300 MiB, both counted in bytes.
     */
    private static final long MEMORY_LIMIT = 220L << 20;
    private static final long DISK_LIMIT = 300L << 20;
    /** Size cap for a single downloaded image. */
    private static final int MAX_BYTES = 8 << 20;

    private final File disk;
    /**
     * Access-order map: get moves an entry to the end, so iteration in trimMemory starts at the
     * least recently used.
     */
    private final LinkedHashMap<String, BufferedImage> memory = new LinkedHashMap<>(256, 0.75f, true);
    private long memoryBytes;
    private final Map<String, List<Runnable>> pending = new HashMap<>();
    /** URLs that failed to load, with the time of the failure. */
    private final Map<String, Long> failed = new ConcurrentHashMap<>();
    /**
     * The executor hands jobs to this queue with offer, so overriding it makes the pool run newest
     * first; pollLast then removes the oldest.
     */
    private final LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<Runnable>() {
        @Override public boolean offer(Runnable job) {
            return super.offerFirst(job);  // newest request runs first
        }
    };
    /**
     * Fixed pool of 6 threads; with allowCoreThreadTimeOut, idle threads exit after 30 seconds.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(6, 6, 30, TimeUnit.SECONDS, queue,
            runnable -> {
                Thread thread = new Thread(runnable, "rv-img");
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            });

    static volatile Images shared;

    Images(File home) {
        // The last instance constructed becomes the shared one.
        shared = this;
        disk = new File(home, "img");
        disk.mkdirs();
        pool.allowCoreThreadTimeOut(true);
        // Disk trimming runs once per construction on its own thread, not after each write.
        Thread trimmer = new Thread(this::trimDisk, "rv-img-trim");
        trimmer.setDaemon(true);
        trimmer.start();
    }

    /**
     * Cached scaled image for the box, requesting it otherwise; {@code ready}
     * runs on the EDT once it is available.
     */
    BufferedImage get(String url, int width, int height, Runnable ready) {
        // Only http and https URLs are fetched; anything else yields null without a request.
        if (url == null || url.isEmpty() || !url.matches("(?i)https?://.+")) return null;
        // Different boxes cache separately: the same URL at 100x100 and 200x200 is two entries and
        // two scalings.
        String key = url + "@" + width + "x" + height;
        synchronized (this) {
            BufferedImage cached = memory.get(key);
            if (cached != null) return cached;
            Long failedAt = failed.get(url);
            if (failedAt != null) {
                // A failure blocks new requests for that URL for five minutes, at every box size.
                if (System.currentTimeMillis() - failedAt < 300_000) return null;
                failed.remove(url);
            }
            List<Runnable> waiting = pending.get(key);
            if (waiting != null) {
                // A duplicate request only adds its callback; one job serves every waiter for the
                // key.
                if (ready != null) waiting.add(ready);
                return null;
            }
            List<Runnable> list = new ArrayList<>();
            if (ready != null) list.add(ready);
            pending.put(key, list);
        }
        // Submitted outside the lock so the worker's bookkeeping in load is not blocked by this
        // call.
        pool.execute(new Job(url, key, width, height));
        // Caps the backlog: the oldest queued jobs are dropped and their keys
        // freed, so they are requested again when next needed.
        while (queue.size() > 240) {
            Runnable dropped = queue.pollLast();
            if (dropped == null) break;
            if (dropped instanceof Job job) {
                synchronized (this) {
                    // A dropped job's callbacks are discarded with its key; those callers are not
                    // notified.
                    pending.remove(job.key);
                }
            }
        }
        return null;
    }

    /** Carries its cache key (not a lambda): stale jobs can be recognized and dropped. */
    private final class Job implements Runnable {
        final String url, key;
        final int width, height;

        Job(String url, String key, int width, int height) {
            this.url = url;
            this.key = key;
            this.width = width;
            this.height = height;
        }

        @Override public void run() {
            load(url, key, width, height);
        }
    }

    private void load(String url, String key, int width, int height) {
        BufferedImage result = null;
        try {
            byte[] bytes = readDisk(url);
            if (bytes == null) {
                bytes = download(url);
                if (bytes != null) writeDisk(url, bytes);
            }
            BufferedImage source = bytes != null ? ImageIO.read(new ByteArrayInputStream(bytes)) : null;
            // A body that does not decode leaves the disk, so the next request downloads it again.
            if (source == null && bytes != null) diskFile(url).delete();
            if (source != null) result = scale(source, width, height);
        } catch (Throwable ignored) {
            // A bad image must not skip the bookkeeping below.
        }
        List<Runnable> callbacks;
        synchronized (this) {
            // The pending entry is removed on success and failure alike, so a later get can
            // request the key again.
            callbacks = pending.remove(key);
            if (result != null) {
                memory.put(key, result);
                memoryBytes += bytes(result);
                trimMemory();
            } else {
                // Any failure, including a job whose pending entry was dropped, marks the whole
                // URL as failed.
                failed.put(url, System.currentTimeMillis());
            }
        }
        // Callbacks run only on success; waiters of a failed load are never called.
        if (result != null && callbacks != null && !callbacks.isEmpty()) {
            SwingUtilities.invokeLater(() -> {
                for (Runnable callback : callbacks) {
                    try {
                        callback.run();
                    } catch (Exception ignored) {
                        // One component's failure must not silence its siblings.
                    }
                }
            });
        }
    }

    /** Follows up to 5 redirects by hand, each of which must stay http(s),
     *  and reads the body under a hard size cap. */
    private byte[] download(String url) throws Exception {
        URL target = new URL(url);
        for (int hop = 0; hop < 5; hop++) {
            HttpURLConnection conn = (HttpURLConnection) target.openConnection();
            // Redirects are followed here so each Location can be checked for http(s) before it is
            // fetched.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            conn.setRequestProperty("User-Agent", AppInfo.USER_AGENT);
            try {
                int code = conn.getResponseCode();
                if (code >= 300 && code < 400) {
                    String where = conn.getHeaderField("Location");
                    if (where == null) return null;
                    // Location is resolved against the current URL, so relative redirects work.
                    target = new URL(target, where);
                    if (!target.getProtocol().matches("https?")) return null;
                    continue;
                }
                // A declared length over the cap is refused before reading; an absent length
                // returns -1 and is checked while streaming.
                if (code != 200 || conn.getContentLengthLong() > MAX_BYTES) return null;
                try (InputStream in = conn.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[16384];
                    int read, total = 0;
                    while ((read = in.read(chunk)) != -1) {
                        total += read;
                        // Counts bytes as they arrive so a body without a declared length still
                        // stops at 8 MiB.
                        if (total > MAX_BYTES) return null;
                        out.write(chunk, 0, read);
                    }
                    return out.toByteArray();
                }
            } finally {
                conn.disconnect();
            }
        }
        return null;
    }

    private File diskFile(String url) {
        // Files are named from the hash of the URL alone, so every box size shares one downloaded
        // file.
        return new File(disk, Catalog.hash(url).substring(0, 40) + ".img");
    }

    private byte[] readDisk(String url) {
        File file = diskFile(url);
        if (!file.isFile()) return null;
        try {
            // The modification time serves as last-use time for the LRU order of trimDisk.
            file.setLastModified(System.currentTimeMillis());  // LRU touch
            return Files.readAllBytes(file.toPath());
        } catch (Exception exception) {
            return null;
        }
    }

    private void writeDisk(String url, byte[] bytes) {
        try {
            File file = diskFile(url);
            File part = new File(file.getPath() + ".tmp");
            Files.write(part.toPath(), bytes);
            // Written to a temporary file and renamed so a reader never sees a half-written image.
            if (!part.renameTo(file)) part.delete();
        } catch (Exception ignored) {
            // Cache is best-effort.
        }
    }

    private void trimDisk() {
        try {
            File[] files = disk.listFiles();
            if (files == null) return;
            long total = 0;
            for (File file : files) total += file.length();
            if (total <= DISK_LIMIT) return;
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (File file : files) {
                // Deletes oldest first until the total is at most four fifths of the cap: 240 MiB
                // of 300.
                if (total <= DISK_LIMIT * 4 / 5) break;  // trim to four fifths of the cap
                total -= file.length();
                file.delete();
            }
        } catch (Exception ignored) {
            // Maintenance must never surface.
        }
    }

    private void trimMemory() {
        var it = memory.entrySet().iterator();
        while (memoryBytes > MEMORY_LIMIT && it.hasNext()) {
            // Cost is width times height times 4 bytes: a 300x200 image counts 240,000 bytes.
            memoryBytes -= bytes(it.next().getValue());
            it.remove();
        }
    }

    private static long bytes(BufferedImage image) {
        return (long) image.getWidth() * image.getHeight() * 4;
    }

    /** Frees the in-memory tier (the disk cache stays) and forgets failures. */
    void clearMemory() {
        synchronized (this) {
            memory.clear();
            memoryBytes = 0;
            failed.clear();
        }
    }

    /** Downscales in halving steps to fit the box, never enlarging. */
    static BufferedImage scale(BufferedImage source, int width, int height) {
        int sourceW = source.getWidth(), sourceH = source.getHeight();
        double factor = Math.min(1.0,
                Math.min((double) width / sourceW, (double) height / sourceH));
        // A factor capped at 1 never enlarges; a 1000x500 source into a 200x200 box gives factor
        // 0.2 and target 200x100.
        int targetW = Math.max(1, (int) Math.round(sourceW * factor));
        int targetH = Math.max(1, (int) Math.round(sourceH * factor));
        var type = source.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB
                : BufferedImage.TYPE_INT_RGB;
        // The source is returned unchanged only when no resizing and no type conversion is needed.
        if (targetW == sourceW && targetH == sourceH && source.getType() == type) return source;
        BufferedImage current = source;
        int curW = sourceW, curH = sourceH;
        for (;;) {
            curW = Math.max(targetW, curW / 2);
            curH = Math.max(targetH, curH / 2);
            // Once both sides are within twice the target, the last step jumps to the exact size:
            // 1000x500 to 200x100 goes 500x250, then 250x125, then 200x100.
            if (curW < targetW * 2 && curH < targetH * 2) {
                curW = targetW;
                curH = targetH;
            }
            BufferedImage step = new BufferedImage(curW, curH, type);
            Graphics2D g = step.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(current, 0, 0, curW, curH, null);
            g.dispose();
            current = step;
            if (curW == targetW && curH == targetH) break;
        }
        return current;
    }
}
