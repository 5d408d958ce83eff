/*
 * Runs jobs against one real MainWindow, opened once for the class with no account on a store in a
 * static temporary folder, and closed after all tests. The tests share that window, so each one
 * ends by waiting for its alert and closing it with the alert helper; a leftover alert would be
 * read by the next test. The http helper reads status and body from the window's own LAN servers,
 * and SendBackupScreen.sendTo posts to a LanServer built in the test.
 */
package es.dorrabex.player;

import static es.dorrabex.player.Stubs.with;
import static es.dorrabex.player.Swing.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs that run through the main window: phone pairing, LAN backup, reminders, update check. */
class WindowJobsTest {
    @TempDir static Path tmp;
    static MainWindow w;

    @BeforeAll static void open() throws Exception { w = window(new DataStore(tmp.resolve("a").toFile()), new VlcRuntime(), null); }

    @AfterAll static void stop() throws Exception { close(w); }

    /** Status and body of one request; a null body means GET. */
    static String http(String url, String body) throws Exception {
        // With no body no method is set, so HttpURLConnection sends its default GET.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int status = c.getResponseCode();
        // For a status of 400 or more, getInputStream throws, so the error stream is read instead;
        // the result reads like "403 ...".
        try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
            return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Waits for the alert with this title and a text that holds {@code text} on top, then closes it. */
    static void alert(String title, String text) throws Exception {
        // Polls every 100 ms for up to 10 seconds: the title must be one whole text of the top
        // alert, while the other text may be part of the joined texts.
        until("the alert " + title, 10_000, () -> alertTexts().contains(title) && String.join("\n", alertTexts()).contains(text));
        // dismissAll closes every open alert, not only the one matched.
        edt(Alert::dismissAll);
    }

    @Test void pairingPageSendsWhatThePairingScreenReads() throws Exception {
        with("rv.lanIp", "127.0.0.1", () -> with("rv.noNetIf", "true", () -> {
            PhonePairingScreen screen = onEdt(() -> new PhonePairingScreen(w));
            // The screen's LanServer is reached by reflection for its port and token, which every
            // URL below needs.
            LanServer server = (LanServer) field(screen, "server");
            String base = "http://127.0.0.1:" + server.port();
            try {
                String page = http(base + "/?t=" + server.token(), null);
                assertTrue(page.startsWith("200 <!doctype html>"));
                Matcher action = Pattern.compile("<form id=\"f\" action=\"([^\"]+)\"").matcher(page);
                assertTrue(action.find());
                // The form posts to /submit with the same token as the page.
                assertEquals("/submit?t=" + server.token(), action.group(1));
                Set<String> names = new TreeSet<>();
                for (Matcher m = Pattern.compile("<(?:input|textarea)[^>]* name=\"(\\w+)\"").matcher(page); m.find(); ) names.add(m.group(1));
                // The named fields must be exactly these eight, the keys of the JSON the test
                // posts below.
                assertEquals(new TreeSet<>(Set.of("type", "message", "server", "user", "pass", "url", "name", "vpn")), names);
                for (String value : new String[] {"xtream", "m3u", "required", "not_required", "unknown"})
                    assertTrue(page.contains(" value=\"" + value + "\""), value);

                // The JSON the page's script builds from its form, one key per named field.
                String submit = base + action.group(1);
                JSONObject xtream = new JSONObject().put("type", "xtream").put("message", "").put("server", "http://127.0.0.1:1")
                        .put("user", "ana").put("pass", " clave ").put("url", "").put("name", "Salón").put("vpn", "required");
                // A password with spaces around it is still accepted.
                assertEquals("200 ✓ Datos recibidos. Mira el PC: está conectando.", http(submit, xtream.toString()));
                alert("VPN desactivada", "necesitar VPN"); // the profile needs a VPN and no tunnel is up
                JSONObject m3u = new JSONObject(xtream.toString()).put("type", "m3u").put("url", "http://127.0.0.1:1/lista.m3u");
                assertEquals("200 ✓ Enlace recibido. Mira el PC: está cargando la lista.", http(submit, m3u.toString()));
                alert("VPN desactivada", "necesitar VPN");
                // With server, user and password blank, the answer is 400 naming all three.
                assertEquals("400 Falta: servidor, usuario, contraseña. Pega el mensaje completo o escribe los datos.",
                        http(submit, xtream.put("server", "").put("user", "").put("pass", "").toString()));
                // A wrong token is refused with 403.
                assertTrue(http(base + "/submit?t=otro", m3u.toString()).startsWith("403 "));
                String receive = PhonePages.receiveBackup("PC <a&b>", "intent://send?host=h&port=1#Intent;end");
                // receiveBackup escapes both the name and the link for HTML, turning <, > and &
                // into entities.
                assertTrue(receive.contains(">PC &lt;a&amp;b&gt;<") && receive.contains("href=\"intent://send?host=h&amp;port=1#Intent;end\""));
            } finally {
                edt(screen::closed);
            }
        }));
    }

    @Test void backupTravelsToAnotherStoreOverTheLan() throws Exception {
        // The window's store gets profile p1 so the backup sent from it carries that password.
        w.store.saveProfiles(VaultTest.profiles());
        DataStore other = new DataStore(tmp.resolve("b").toFile());
        // One pairing code serves both ends: sendTo encrypts with it and the handler decrypts with
        // it.
        String code = BackupCodec.pairingCode();
        CountDownLatch received = new CountDownLatch(1);
        // The receiving end as ReceiveBackupScreen runs it, without its mDNS announcement.
        LanServer receiver = new LanServer(q -> {
            // Only POST /backup is handled here; the handler returns null for any other request.
            if (!"POST".equals(q.method) || !"/backup".equals(q.path)) return null;
            BackupManager.restore(other, BackupCodec.decrypt(q.body, code));
            // The restore runs on the server's thread; the latch lets the test thread wait up to
            // 30 seconds for it.
            received.countDown();
            return new LanServer.Response(200, "text/plain; charset=utf-8", "OK");
        });
        int port = receiver.start();
        try {
            edt(() -> SendBackupScreen.sendTo(w, "127.0.0.1", port, receiver.token(), code));
            assertTrue(received.await(30, TimeUnit.SECONDS));
            assertEquals("clave-secreta", other.profile("p1").getString("password"));
            alert("Enviar copia", "Copia enviada.");
            other.flush();
        } finally {
            receiver.stop();
        }
    }

    @Test void aDueReminderFiresOnceAndLeavesTheList() throws Exception {
        Catalog.Entry ch = Catalog.Entry.from(new JSONObject().put("kind", "live").put("id", "7").put("owner", "p1")
                .put("name", "Canal 7").put("url", "http://127.0.0.1:1/7.ts"));
        long now = System.currentTimeMillis();
        w.reminders.add(ch, "Más tarde", now + 3_600_000, now + 7_200_000);
        // Adding the same reminder twice leaves one entry, so together with the news item the list
        // holds two.
        w.reminders.add(ch, "Más tarde", now + 3_600_000, now + 7_200_000);
        // This item began a minute ago and ends in ten, so it is due as soon as start() runs.
        w.reminders.add(ch, "Noticias", now - 60_000, now + 600_000);
        assertEquals(2, w.reminders.all().size());
        edt(() -> w.reminders.start());
        alert("Noticias", "Ya ha empezado en Canal 7");
        // Once fired, the due item leaves the list, and only the later one remains.
        assertEquals(1, w.reminders.all().size());
        assertEquals("Más tarde", w.reminders.all().get(0).programTitle);
    }

    @Test void checkForUpdatesOffersTheNewerVersion() throws Exception {
        String maker = Stubs.maker();
        with("rv.manifest", maker + "/manifest.json", () -> {
            edt(() -> PcUpdater.checkNow(w));
            // The offer must show an address under the server that answered the manifest request.
            alert("Nueva versión disponible", maker + "/");
        });
    }
}
