package es.dorrabex.player;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/** Starts the stand-in servers of stubs/ once per test run, each on a free loopback port. */
final class Stubs {
    /**
     * Started stubs, one per file. The synchronized methods guard this map.
     */
    private static final Map<String, String> RUNNING = new HashMap<>();

    private Stubs() { }

    /** The stand-in IPTV provider, with its media made first when missing. */
    static synchronized String provider() throws Exception {
        // The media is made only when stubs/media is missing.
        if (!new File("stubs/media").isDirectory()) {
            Process make = logged(new ProcessBuilder("bash", "stubs/make-media.sh")).start();
            if (make.waitFor() != 0) throw new IllegalStateException("stubs/make-media.sh failed");
        }
        return start("stubs/ProviderStub.java");
    }

    /** The stand-in for the maker's server and the internet checks. */
    static synchronized String maker() throws Exception { return start("stubs/MakerStub.java"); }

    /** Runs {@code java <file> <port>} and waits until the port answers; returns http://127.0.0.1:port. */
    static synchronized String start(String file) throws Exception {
        String url = RUNNING.get(file);
        if (url != null) return url;
        int port;
        // The port is free when released but could be taken before the child binds it; the check
        // below catches that.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Process p = logged(new ProcessBuilder(java(), file, String.valueOf(port))).start();
        // Ends each child when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        // Allows 90 seconds, since java runs a .java file by compiling it first.
        long until = System.currentTimeMillis() + 90_000;
        while (true) {
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress("127.0.0.1", port), 500);
                // The port answers but the child is dead, so another process holds the port.
                if (!p.isAlive()) throw new IllegalStateException(file + " did not start: port " + port + " is taken");
                break;
            } catch (Exception e) {
                if (!p.isAlive() || System.currentTimeMillis() > until)
                    throw new IllegalStateException(file + " did not start");
                Thread.sleep(200);
            }
        }
        url = "http://127.0.0.1:" + port;
        RUNNING.put(file, url);
        return url;
    }

    /** This JVM's java command. */
    static String java() { return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java"; }

    /** Runs {@code job} with a system property set, then puts the old value back. */
    static void with(String key, String value, Swing.Step job) throws Exception {
        String old = System.getProperty(key);
        // A null value clears the property for the job.
        if (value == null) System.clearProperty(key); else System.setProperty(key, value);
        try { job.run(); } finally { if (old == null) System.clearProperty(key); else System.setProperty(key, old); }
    }

    /** A child's output goes to target/stubs.log: none holds the test JVM's own output open if it dies. */
    static ProcessBuilder logged(ProcessBuilder b) {
        new File("target").mkdirs();
        // All children append to one shared log.
        return b.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stubs.log")));
    }
}
