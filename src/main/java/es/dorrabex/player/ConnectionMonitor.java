/*
 * Polls network state on a daemon thread every five seconds, or sooner when refreshSoon wakes it,
 * and delivers each result to listeners on the Swing event thread. Each poll keeps the latest
 * result for late listeners and flags online/offline transitions; nothing polls until start is
 * called, and stop ends the loop.
 */
package es.dorrabex.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

final class ConnectionMonitor {
    interface Listener {
        void onConnection(NetworkDiagnostics.Result connection, LinkQuality.Report quality, boolean restored, boolean lost);
    }

    private static final long REFRESH_MS = 5000;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    private volatile boolean wasOnline = true;
    private volatile boolean first = true;
    private volatile String vpnMode = "unknown";
    private volatile NetworkDiagnostics.Result last;
    private volatile LinkQuality.Report lastQuality;
    private Thread thread;

    ConnectionMonitor vpnMode(String mode) {
        vpnMode = mode == null ? "unknown" : mode;
        // A wake sent while the thread is evaluating rather than waiting is not kept, so the new
        // mode may then wait a full period.
        refreshSoon();
        return this;
    }
    String vpnMode() { return vpnMode; }

    NetworkDiagnostics.Result last() { return last; }
    LinkQuality.Report quality() { return lastQuality; }
    void add(Listener listener) {
        listeners.add(listener);
        NetworkDiagnostics.Result n = last;
        LinkQuality.Report q = lastQuality;
        // The new listener gets the stored result at once on the caller's thread with both flags
        // false, or nothing before the first poll finishes.
        if (n != null && q != null) listener.onConnection(n, q, false, false);
    }
    void remove(Listener listener) { listeners.remove(listener); }

    private final Object wake = new Object();

    void refreshSoon() {
        synchronized (wake) { wake.notifyAll(); }
    }

    synchronized void start() {
        if (running) return;
        running = true;
        thread = new Thread(() -> {
            while (running) {
                evaluate();
                synchronized (wake) {
                    try { wake.wait(REFRESH_MS); }
                    catch (InterruptedException e) { return; }
                }
            }
        }, "rv-red");
        thread.setDaemon(true);
        thread.start();
    }

    synchronized void stop() {
        running = false;
        if (thread != null) thread.interrupt();
    }

    private void evaluate() {
        final NetworkDiagnostics.Result n;
        try {
            n = NetworkDiagnostics.inspect(null, false);
        } catch (Exception e) {
            // A failed inspection skips the round, keeping previous state and notifying no one.
            return;
        }
        final LinkQuality.Report q = n.quality(ProfileVpn.required(vpnMode));
        boolean online = n.connected && n.validated;
        // The first poll never reports a change; afterwards online to offline sets lost and the
        // reverse sets restored.
        boolean restored = !first && online && !wasOnline;
        boolean lost = !first && !online && wasOnline;
        wasOnline = online;
        first = false;
        last = n;
        lastQuality = q;
        SwingUtilities.invokeLater(() -> {
            for (Listener listener : listeners) {
                try { listener.onConnection(n, q, restored, lost); } catch (Exception ignored) {}
            }
        });
    }
}
