/*
 * Finds the active network link by scanning the interfaces that are up, not loopback and carry a
 * routable IPv4 address, preferring Ethernet over Wi‑Fi and flagging VPN adapters. It then tests
 * Internet reachability and, optionally, requests a provider URL. Result holds the findings and
 * turns them into a summary line, a verdict sentence and a LinkQuality report. Reachability and
 * Wi‑Fi readings are cached in static volatile fields for 30 s and 15 s, shared by all calls.
 * Wi‑Fi details come from netsh output on Windows and from /proc/net/wireless elsewhere.
 */
package es.dorrabex.player;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NetworkDiagnostics {
    static final class Result {
        /**
         * provider starts as the translated "not checked" text, and verdict compares against that
         * same text to tell whether a provider request was attempted.
         */
        String transport = Tr.t("Sin conexión"), provider = Tr.t("No comprobado"), detail = "", adapter = "", ssid = "";
        boolean connected, validated, vpnActive, wifi, ethernet, cellular;
        /**
         * -127 and Integer.MIN_VALUE mark readings that were never taken; summary and verdict
         * treat an RSSI at or below -126 as unknown, and a wifiSignalPercent of -1 means netsh
         * gave no percentage.
         */
        int status, wifiRssi = -127, wifiFrequency, wifiLinkMbps, downstreamKbps, signalDbm = Integer.MIN_VALUE, wifiSignalPercent = -1;
        long latencyMs;
        /**
         * Every measured field is copied into LinkQuality.Input; only vpnRequired comes from the
         * caller.
         */
        LinkQuality.Report quality(boolean vpnRequired) {
            LinkQuality.Input q = new LinkQuality.Input(); q.connected = connected; q.validated = validated;
            q.wifi = wifi; q.ethernet = ethernet; q.cellular = cellular; q.vpnActive = vpnActive;
            q.vpnRequired = vpnRequired; q.rssi = wifiRssi; q.frequencyMhz = wifiFrequency;
            q.linkMbps = wifiLinkMbps; q.downKbps = downstreamKbps; q.cellDbm = signalDbm;
            return LinkQuality.evaluate(q);
        }
        /**
         * Example: Wi‑Fi at -62 dBm gives "Wi‑Fi <band> · -62 dBm"; the band is left out when
         * LinkQuality.band returns empty, and the dBm part is left out when the RSSI is unknown.
         */
        String summary() {
            if (!connected) return Tr.t("Sin conexión");
            String band = LinkQuality.band(wifiFrequency);
            return transport + (wifi && !band.isEmpty() ? " " + band : "") +
                (wifi && wifiRssi > -126 ? " · " + wifiRssi + Tr.t(" dBm") : "");
        }
        /**
         * The checks run in priority order. Statuses 200–399 count as success, including 206 from
         * the ranged request, and a latency above 2500 ms is reported as slow. A status of 0 with
         * a changed provider means the request threw. The weak-signal hint (below -75 dBm) is
         * reached only when no provider request was attempted.
         */
        String verdict() {
            if (!connected) return Tr.t("Sin conexión de red");
            if (!validated) return wifi ? Tr.t("Conectado al Wi‑Fi, pero el router no tiene acceso a Internet")
                    : Tr.t("El equipo está conectado a la red, pero no hay acceso a Internet");
            if (status >= 200 && status < 400) return latencyMs > 2500 ? Tr.t("Internet disponible; el proveedor responde lentamente") : Tr.t("Conexión y proveedor disponibles");
            if (status > 0) return Tr.t("Internet funciona, pero el proveedor respondió HTTP ") + status;
            if (!provider.equals(Tr.t("No comprobado"))) return Tr.t("Internet funciona, pero no se pudo contactar con el proveedor");
            if (wifi && wifiRssi < -75 && wifiRssi > -126) return Tr.t("La señal Wi‑Fi es débil. Acércate al router o utiliza cable de red");
            return Tr.t("Internet disponible");
        }
    }

    /**
     * Cache state shared by all callers: wifiCache and wifiReadAt hold Wi‑Fi readings, while
     * onlineCache, onlineAt and onlineKey hold reachability keyed by interface names.
     */
    private static volatile long wifiReadAt, onlineAt;
    private static volatile Result wifiCache;
    private static volatile boolean onlineCache;
    private static volatile String onlineKey = "";

    static Result inspect(String providerUrl, boolean checkProvider){ return inspect(providerUrl, checkProvider, java.util.Collections.<String,String>emptyMap()); }
    /**
     * Connectivity is decided from the interfaces alone; only after that are Wi‑Fi details read,
     * reachability tested and the provider requested.
     */
    static Result inspect(String providerUrl, boolean checkProvider, Map<String,String> headers) {
        Result r = new Result(); NetworkInterface picked = null; String names = "";
        try {
            // Sorting by index makes the choice repeatable, so among equal candidates the lowest
            // index is kept.
            List<NetworkInterface> list = Net.interfaces(); list.sort((a, b) -> Integer.compare(a.getIndex(), b.getIndex()));
            for (NetworkInterface ni : list)
                if (ni.isUp() && !ni.isLoopback() && !ni.isVirtual()) {
                    // An adapter whose only addresses are link-local IPv4 or IPv6 is skipped.
                    boolean ip4 = false; for (InetAddress a : Collections.list(ni.getInetAddresses()))
                        if (a instanceof Inet4Address && !a.isLinkLocalAddress()) ip4 = true;
                    // names includes VPN and virtual adapters too, so any change in the counted
                    // set invalidates the reachability cache.
                    if (!ip4) continue; names += ni.getName() + ";";
                    // VPN adapters set vpnActive but are never picked; a later adapter replaces
                    // the pick only when the current one is Wi‑Fi and the new one is Ethernet-like
                    // and not Wi‑Fi.
                    if (VpnStatus.looksVpn(ni.getName(), ni.getDisplayName())) r.vpnActive = true;
                    else if (!isVirtualAdapter(ni.getDisplayName()))
                        if (picked == null || (isWifi(picked) && !isWifi(ni) && isEthernet(ni))) picked = ni;
                }
        } catch (Exception ignored) {}
        // With neither a physical adapter nor a VPN, the default disconnected Result is returned.
        if (picked == null && !r.vpnActive) return r;
        r.connected = true;
        if (picked != null) { r.adapter = picked.getDisplayName(); if (isWifi(picked)) { r.wifi = true; r.transport = "Wi‑Fi"; } else { r.ethernet = true; r.transport = "Ethernet"; } }
        else r.transport = "VPN";
        if (r.vpnActive && picked != null) r.transport += Tr.t(" + VPN"); if (r.wifi) readWifi(r);
        // validated is set even when the provider check is skipped.
        r.validated = online(names); if (!checkProvider || providerUrl == null || providerUrl.isEmpty()) return r;
        // t0 is taken before the URL is parsed, so the latency also covers a failure.
        HttpURLConnection c = null; long t0 = System.currentTimeMillis();
        // A scheme other than http or https throws into the catch, so provider becomes "no
        // response".
        try { URL u = new URL(providerUrl); if (!Arrays.asList("http","https").contains(u.getProtocol())) throw new Exception(Tr.t("Protocolo no compatible")); r.provider = u.getHost();
            c = (HttpURLConnection) u.openConnection(); c.setConnectTimeout(6000); c.setReadTimeout(6000); c.setInstanceFollowRedirects(true);
            // Range bytes=0-0 asks for a single byte, so the check does not download the resource;
            // the User-Agent set here is overwritten if the header map has one.
            c.setRequestMethod("GET"); c.setRequestProperty("Range", "bytes=0-0"); c.setRequestProperty("User-Agent", headers.getOrDefault("User-Agent", AppInfo.USER_AGENT));
            // Header entries whose key or value contains a newline are dropped.
            for(java.util.Map.Entry<String,String> e:headers.entrySet())if(!e.getKey().contains("\n")&&!e.getValue().contains("\n"))c.setRequestProperty(e.getKey(),e.getValue());
            r.status = c.getResponseCode();
        } catch (Exception e) { r.provider = Tr.t("No responde"); r.detail = e.getClass().getSimpleName(); }
        finally { r.latencyMs = System.currentTimeMillis() - t0; if (c != null) c.disconnect(); }
        return r;
    }
    /**
     * A null display name becomes the text "null" through String.valueOf, so the contains checks
     * cannot throw.
     */
    static boolean isWifi(NetworkInterface ni) {
        String n = ni.getName().toLowerCase(Locale.ROOT),d=String.valueOf(ni.getDisplayName()).toLowerCase(Locale.ROOT);
        return n.startsWith("wlan")||n.startsWith("wl")||n.startsWith("wifi")
            ||d.contains("wi-fi")||d.contains("wifi")||d.contains("wireless")||d.contains("wlan")||d.contains("802.11")||d.contains("inalámbric");
    }
    private static boolean isEthernet(NetworkInterface ni){
        String n=ni.getName().toLowerCase(Locale.ROOT),d=String.valueOf(ni.getDisplayName()).toLowerCase(Locale.ROOT);
        return n.startsWith("eth")||n.startsWith("en")||d.contains("ethernet")||d.contains("gbe")||d.contains("realtek")||d.contains("intel(r) ethernet");
    }
    /**
     * Adapters matched here are never picked, but they still count toward the reachability cache
     * key.
     */
    private static boolean isVirtualAdapter(String n){ n=String.valueOf(n).toLowerCase(Locale.ROOT); return n.contains("virtualbox")||n.contains("vmware")||n.contains("hyper-v")||n.contains("vethernet")||n.contains("docker")||n.contains("bluetooth")||n.contains("pseudo")||n.contains("teredo")||n.contains("loopback"); }
    /**
     * Returns true as soon as one TCP connect succeeds within 2.5 s; otherwise an HTTP request
     * must answer exactly 204.
     */
    private static boolean online(String names) {
        // The rv.netHost system property (host:port) stands in for every fixed host below. The
        // result is reused for 30 s while the interface set and that property are unchanged, so
        // repeated inspections do not reopen sockets.
        String net = System.getProperty("rv.netHost", "").trim(); names += net;
        // Example key: "eth0;wlan0;" plus the property value.
        long now = System.currentTimeMillis(); if (now - onlineAt < 30000 && names.equals(onlineKey)) return onlineCache;
        boolean ok = false;
        for (String[] h : net.isEmpty() ? new String[][] {{"1.1.1.1","443"},{"8.8.8.8","443"},{"9.9.9.9","443"}} : new String[][] {net.split(":")}) try (Socket s = new Socket()) { s.connect(new InetSocketAddress(h[0], Integer.parseInt(h[1])), 2500); ok = true; break; } catch (Exception ignored) {}
        if (!ok) try { HttpURLConnection c = (HttpURLConnection) new URL("http://" + (net.isEmpty() ? "connectivitycheck.gstatic.com" : net) + "/generate_204").openConnection(); c.setConnectTimeout(3000); c.setReadTimeout(3000); ok = c.getResponseCode() == 204; c.disconnect(); } catch (Exception ignored) {}
        // A false result is cached as well, so a failed check is reused for 30 s.
        onlineCache = ok; onlineAt = now; onlineKey = names; return ok;
    }
    private static void readWifi(Result r) {
        // The Wi‑Fi cache is not keyed by adapter; it only expires after 15 s.
        long now = System.currentTimeMillis(); if (wifiCache != null && now - wifiReadAt < 15000) { copy(wifiCache, r); return; }
        Result m = new Result(); try {
            if (Vault.windows()) { Process p = new ProcessBuilder("netsh","wlan","show","interfaces").redirectErrorStream(true).start();
                // The output is read to the end before waitFor, so the process cannot block on a
                // full pipe.
                StringBuilder s = new StringBuilder(); try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), consoleCharset()))) {String line;while((line=in.readLine())!=null)s.append(line).append('\n');} p.waitFor(); parseNetsh(s.toString(), m); }
            else { File f = new File("/proc/net/wireless"); if (f.isFile()) for (String line : Files.readAllLines(f.toPath())) { Matcher match = Pattern.compile("^\\s*\\w+:\\s+\\d+\\s+[\\d.]+\\s+(-?\\d+)").matcher(line); if (match.find()) { int v = Integer.parseInt(match.group(1)); if (v < 0) m.wifiRssi = v; } } }
        } catch (Exception ignored) {} wifiCache = m; wifiReadAt = now; copy(m, r);
    }
    /**
     * Only the Wi‑Fi fields are copied; the connection fields of the target stay as they were.
     */
    private static void copy(Result s,Result t){t.wifiRssi=s.wifiRssi;t.wifiFrequency=s.wifiFrequency;t.wifiLinkMbps=s.wifiLinkMbps;t.ssid=s.ssid;t.wifiSignalPercent=s.wifiSignalPercent;}
    /**
     * Each line is split at its first colon, and the keys are lowercased so that both English and
     * Spanish netsh labels match; only the first exact "ssid" line is kept, and "bssid" never
     * matches.
     */
    static void parseNetsh(String text,Result r){ for(String line:text.split("\n")){int i=line.indexOf(':');if(i<0)continue;String k=line.substring(0,i).trim().toLowerCase(Locale.ROOT),v=line.substring(i+1).trim();
        // The percentage maps to dBm as p/2-100, clamped to -100..-30; for example 80% gives -60
        // dBm and 100% gives -50.
        if((k.equals("signal")||k.startsWith("se")&&k.endsWith("al")&&k.length()<=6)&&v.endsWith("%")){try{int p=Integer.parseInt(v.replace("%","").trim());r.wifiSignalPercent=p;r.wifiRssi=Math.max(-100,Math.min(-30,p/2-100));}catch(Exception ignored){}}
        else if(k.equals("ssid")&&r.ssid.isEmpty())r.ssid=v; else if(k.equals("canal")||k.equals("channel")){try{int c=Integer.parseInt(v.replaceAll("\\D.*",""));if(r.wifiFrequency<5925)r.wifiFrequency=c<=14?2407+c*5:5000+c*5;}catch(Exception ignored){}}
        else if(k.equals("banda")||k.equals("band")){if(v.contains("6"))r.wifiFrequency=6000;else if(v.contains("5"))r.wifiFrequency=Math.max(r.wifiFrequency,5000);else if(v.contains("2"))r.wifiFrequency=2437;}
        else if(k.contains("recep")||k.contains("receive rate")){try{r.wifiLinkMbps=(int)Double.parseDouble(v.replace(',','.').replaceAll("[^0-9.].*",""));}catch(Exception ignored){}}}}
    /**
     * Falls back to Cp850 when sun.jnu.encoding is unset, and to the JVM default when the name is
     * not a known charset.
     */
    private static java.nio.charset.Charset consoleCharset(){try{return java.nio.charset.Charset.forName(System.getProperty("sun.jnu.encoding","Cp850"));}catch(Exception ignored){return java.nio.charset.Charset.defaultCharset();}}
}
