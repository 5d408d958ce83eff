/*
 * Builds the licence screen: the current licence state, this device's code with a copy button,
 * prices and ways to buy fetched in the background, and a field for entering an activation code.
 * The constructor starts two background tasks. One fetches purchase info into payBox through
 * showPay. The other refreshes the licence and goes home if its kind changed while this screen is
 * still on top. activate checks the code format locally, asks licensing to activate it off the UI
 * thread, and on success returns home after a short delay. Chip and chipFor build the top-bar pill
 * from the same licence state.
 */
package es.dorrabex.player;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.Timer;

import org.json.JSONObject;

/** Activation and trial status screen. */
final class ActivationScreen extends Pages.ProfilePage {

    private final boolean locked;
    private final Field codeField;
    /**
     * Holds the purchase section. It starts with a loading line and is rebuilt from scratch by
     * showPay.
     */
    private final Lin payBox = Lin.v();

    ActivationScreen(MainWindow window, boolean locked) {
        super(window, Tr.t("ACTIVAR RAMIRO VISIÓN"));
        this.locked = locked;
        PcLicensing lic = window.licensing;
        LicenseCore.State st = lic.state();

        Lin form = formPanel(920f);

        // status box
        form.add(statusNote(st), LP.of(LP.MATCH, LP.WRAP));

        // device id with copy
        Lin devRow = Lin.h().gravity(LP.CENTER_V).pad(0f, 14f, 0f, 6f);
        Lin devInfo = Lin.v();
        devInfo.add(Pages.text(Tr.t("Código de este equipo"), 13f, Ui.HELP), LP.of(LP.MATCH, LP.WRAP));
        // Large text with extra letter spacing so the device code is easy to read aloud or type
        // elsewhere.
        devInfo.add(Txt.of(lic.device(), 34f, -1, true).letterSpacing(0.12f), LP.of(LP.MATCH, LP.WRAP));
        devInfo.add(Pages.text(Tr.t("Dáselo a quien te venda la activación: el código que te dé solo funcionará en este equipo."), 13f, Ui.HELP), LP.of(LP.MATCH, LP.WRAP));
        devRow.add(devInfo, LP.of(0, LP.WRAP, 1f));
        devRow.add(Btn.secondary(Tr.t("Copiar"), () -> {
            // Any clipboard failure is swallowed, so no toast appears and the user gets no
            // feedback.
            try {
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(lic.device()), null);
                window.toast(Tr.t("Código copiado"));
            } catch (Exception ignored) { }
        }), LP.of(LP.WRAP, LP.WRAP));
        form.add(devRow, LP.of(LP.MATCH, LP.WRAP));

        // payment options (loaded asynchronously)
        form.add(payBox, LP.of(LP.MATCH, LP.WRAP));
        // Placeholder that showPay removes. The failure handler is empty, so if the info never
        // arrives this loading line stays.
        payBox.add(Pages.text(Tr.t("Cargando precios…"), 14f, Ui.HELP), LP.of(LP.MATCH, LP.WRAP));
        Async.run(lic::info, this::showPay, e -> { });

        // activation code — skipped for lifetime licences
        boolean lifetime = st.kind == LicenseCore.Kind.ACTIVE && st.plan.equals("life");
        if (lifetime) {
            codeField = null;
        } else {
            codeField = new Field(Tr.t("Código de activación"), "K7M2-Q9XP", "ic_key", 0);
            codeField.helper(Tr.t("8 letras o números. Da igual si lo escribes con guion o en minúsculas."));
            form.add(codeField, Pages.formRow());

            form.add(Btn.primary(Tr.t("Activar"), "ic_check", this::activate), Pages.formRow());
            // Pressing Enter in the field runs the same activate as the button.
            codeField.onSubmit(this::activate);
        }

        // background refresh: go home if the licence state changed meanwhile
        Async.run(() -> { LicenseCore.Kind before = lic.state().kind;
                          lic.refresh(true); return lic.state().kind != before; },
                changed -> { if (changed && window.top() == this) window.home(); }, e -> { });

        // Reads the constructor argument. When locked, it adds shortcuts to the source-choice and
        // settings screens.
        if (locked) {
            Lin back = Lin.h();
            back.add(Btn.secondary(Tr.t("Usuarios y servidores"), window::sourceChoice), Pages.weight(52));
            back.add(Btn.secondary(Tr.t("Ajustes"), window::settings), Pages.weight(52));
            form.add(back, Pages.formRow());
        }
    }

    @Override
    Component initialFocus() {
        // Focuses the code input when it exists; on lifetime licences it falls back to the page
        // default.
        return codeField != null ? codeField.input : super.initialFocus();
    }

    /**
     * Chooses icon, title, text and colour from the state kind. For TRIAL, daysLeft 1 gives the
     * singular line, while 5 gives the label followed by 5. Dates come from st.until as epoch
     * milliseconds, shown as a long date in the UI locale.
     */
    private static Rows.Note statusNote(LicenseCore.State st) {
        DateFormat df = DateFormat.getDateInstance(
                DateFormat.LONG, Tr.locale());
        return switch (st.kind) {
            case TRIAL -> new Rows.Note("ic_timer",
                    st.daysLeft == 1 ? Tr.t("Te queda 1 día de prueba")
                                   : Tr.t("Días de prueba que te quedan: ") + st.daysLeft,
                    Tr.t("Durante la prueba tienes todo. Para seguir usándola después, actívala con un código."),
                    Ui.AMBER);
            case ACTIVE -> new Rows.Note("ic_check",
                    "life".equals(st.plan) ? Tr.t("Activada para siempre")
                                           : Tr.t("Activada hasta el ") + df.format(new Date(st.until)),
                    "life".equals(st.plan) ? Tr.t("Gracias por usar Ramiro Visión.")
                                           : Tr.t("Para renovarla, pide la renovación con el código de este equipo: no hace falta escribir otro código."),
                    Ui.SUCCESS);
            // An expired state that still needs a server check gets the connect-to-Internet note.
            // Otherwise licenseExpired picks between the expiry date and the trial-ended message.
            case EXPIRED -> st.needsConnection
                    ? new Rows.Note("ic_wifi",
                            Tr.t("Conéctate a Internet para seguir con la prueba"),
                            Tr.t("La prueba se comprueba con el servidor de activación y aún no se ha podido. Conecta el equipo a Internet y vuelve a abrir esta pantalla."),
                            Ui.AMBER)
                    : new Rows.Note("ic_lock",
                    st.licenseExpired
                            ? Tr.t("Tu activación caducó el ") + df.format(new Date(st.until))
                            : Tr.t("La prueba gratuita ha terminado"),
                    Tr.t("Para seguir viendo canales, películas y series, activa Ramiro Visión con un código."),
                    Ui.ERROR);
            // Any kind not listed above, such as a free period, ends here.
            default -> new Rows.Note("ic_check", Tr.t("Ramiro Visión es gratis ahora mismo"),
                    Tr.t("No hace falta activarla."), Ui.SUCCESS);
        };
    }

    /**
     * Runs with the fetched info. Each missing key becomes an empty string, and every block below
     * is added only for non-empty values.
     */
    private void showPay(JSONObject d) {
        payBox.removeAll();
        String year = d.optString("priceYear", "");
        String life = d.optString("priceLife", "");
        String contact = d.optString("contact", "");
        String whatsapp = d.optString("whatsapp", "");
        String payUrl = d.optString("payUrl", "");
        String message = d.optString("message", "");

        // Price cards appear only if at least one price is set; with only priceYear set, a single
        // card fills the row.
        if (!year.isEmpty() || !life.isEmpty()) {
            Lin prices = Lin.h().pad(0f, 6f, 0f, 6f);
            if (!year.isEmpty()) prices.add(price(Tr.t("1 año"), year), LP.of(0, LP.WRAP, 1f).margins(4, 4, 4, 4));
            if (!life.isEmpty()) prices.add(price(Tr.t("Para siempre"), life), LP.of(0, LP.WRAP, 1f).margins(4, 4, 4, 4));
            payBox.add(prices, LP.of(LP.MATCH, LP.WRAP));
        }

        // how to buy / where to send the code
        Lin buy = Lin.h().gravity(LP.CENTER_V);
        Lin buyText = Lin.v();
        if (!contact.isEmpty()) buyText.add(Pages.text(contact, 15f, -2365195), LP.of(LP.MATCH, LP.WRAP));
        if (!message.isEmpty()) buyText.add(Pages.bold(message, 14f, Ui.AMBER), LP.of(LP.MATCH, LP.WRAP));

        // deep link that opens WhatsApp with the message prefilled
        String shareCode = Tr.t("Hola, quiero activar Ramiro Visión. El código de mi equipo es ") + app.licensing.device();

        if (!whatsapp.isEmpty()) {
            // The text is URL-encoded, so spaces and accented letters survive in the query string.
            String wa = "https://wa.me/" + whatsapp + "?text="
                    + URLEncoder.encode(shareCode, StandardCharsets.UTF_8);
            buyText.add(Pages.text(Tr.t("WhatsApp: +") + whatsapp + Tr.t("  ·  o escanea el código con el móvil"),
                    14f, -7348993), LP.of(LP.MATCH, LP.WRAP));
            buyText.add(Btn.secondary(Tr.t("Abrir WhatsApp"), () -> open(wa)),
                    LP.of(LP.WRAP, LP.WRAP).margins(0, 8, 0, 0));
            buy.add(buyText, LP.of(0, LP.WRAP, 1f));
            // A QR code of the same link, so a phone can open the chat by scanning the screen.
            buy.add(PhonePairingScreen.qr(wa, 170), LP.dp(180, 180).margins(16, 0, 0, 0));
        } else {
            buy.add(buyText, LP.of(0, LP.WRAP, 1f));
        }

        // Appends the device as a query parameter, using & when payUrl already has a query. A
        // payUrl of x?a=1 becomes x?a=1&device=ID; a plain x becomes x?device=ID.
        if (!payUrl.isEmpty()) {
            buyText.add(Btn.secondary(Tr.t("Pagar con tarjeta"),
                    () -> open(payUrl + (payUrl.contains("?") ? "&" : "?") + "device=" + app.licensing.device())),
                    LP.of(LP.WRAP, LP.WRAP).margins(0, 8, 0, 0));
        }
        // The fallback line appears only when contact, whatsapp, payUrl and priceYear are all
        // empty.
        if (contact.isEmpty() && whatsapp.isEmpty() && payUrl.isEmpty() && year.isEmpty()) {
            // nothing configured to buy with
            buyText.add(Pages.text(Tr.t("Pide tu código de activación a quien te dio Ramiro Visión."),
                    15f, -2365195), LP.of(LP.MATCH, LP.WRAP));
        }
        payBox.add(buy, LP.of(LP.MATCH, LP.WRAP).margins(0, 6, 0, 6));
        // The box changes after layout, from a background callback, so it must be relaid and
        // repainted to show.
        payBox.revalidate();
        payBox.repaint();
    }

    /**
     * Price card: a rounded translucent fill, then an outline inset by 1 px with width and height
     * reduced by 2, so the stroke stays inside the bounds.
     */
    private static JComponent price(String name, String amount) {
        Lin box = Lin.v().gravity(LP.CENTER_H).pad(10, 10, 10, 10);
        box.bg((g, w, h) -> {
            g.setColor(Ui.c(0x22000000));
            g.fill(Ui.round(0, 0, w, h, Ui.dpf(12)));
            g.setColor(Ui.c(0x6657F1D0));
            g.setStroke(new BasicStroke(Ui.dpf(1.2f)));
            g.draw(Ui.round(1, 1, w - 2, h - 2, Ui.dpf(12)));
        });
        box.add(Txt.of(name.toUpperCase(Tr.locale()), 12f, Ui.HELP, true).center(), LP.of(LP.MATCH, LP.WRAP));
        box.add(Txt.of(amount, 26f, -1, true).center(), LP.of(LP.MATCH, LP.WRAP));
        return box;
    }

    private void open(String url) {
        // If the browser cannot be opened, the URL is shown as a toast so the user can enter it by
        // hand.
        try { Desktop.getDesktop().browse(new URI(url)); }
        catch (Exception e) { app.toast(url); }
    }

    /**
     * Does nothing on lifetime licences. Otherwise it rejects malformed codes locally before any
     * network call.
     */
    private void activate() {
        if (codeField == null) return;
        String code = codeField.text();
        // A null from normalizeCode means the text is not a valid 8-character code; dashes and
        // case are not counted as errors, per the helper text.
        if (LicenseCore.normalizeCode(code) == null) {
            codeField.setError(Tr.t("El código tiene 8 letras o números, por ejemplo K7M2-Q9XP"));
            return;
        }
        codeField.clearMessage();
        codeField.helper(Tr.t("Comprobando…"));
        // licensing.activate returns an error message, or null on success. Thrown exceptions go to
        // the third handler, which shows their message on the field.
        Async.run(() -> app.licensing.activate(code), error -> {
            if (error != null) {
                codeField.setError(error);
                return;
            }
            codeField.setValid(Tr.t("¡Activada! Gracias."));
            app.toast(Tr.t("Ramiro Visión activada"));
            // A one-shot 900 ms delay keeps the success message visible before going home.
            Timer home = new Timer(900, ev -> app.home());
            home.setRepeats(false);
            home.start();
        }, e -> codeField.setError(String.valueOf(e.getMessage())));
    }

    /** Pill shown in the top bar during the trial or shortly before the licence expires. */
    static final class Chip extends Tap {
        private final String text;
        private final int color;

        /**
         * Registers the click action and uses the label as the accessible description. grow sets
         * the hover scale.
         */
        Chip(String text, int color, Runnable onClick) {
            this.text = text;
            this.color = color;
            onClick(onClick);
            describe(text);
            grow(1.05f);
        }

        /**
         * Width is the text width plus 30 dp of padding; height is fixed at 38 dp whatever the
         * width.
         */
        @Override public Dimension getPreferredSize() {
            Font f = Ui.font(12.5f, Ui.BLACK, 0.06f);
            return new Dimension(Ui.width(f, text) + Ui.dp(30), Ui.dp(38));
        }
        @Override public int heightForWidth(int w) { return Ui.dp(38); }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = Ui.smooth(graphics);
            int w = getWidth(), h = getHeight();
            // The pill is inset 2 px on each side, so a radius of half the height minus 2 rounds
            // the ends fully.
            float r = h / 2f - 2;
            boolean hot = hot();
            // Keeps the RGB of color and replaces its alpha with a fixed value, stronger when
            // hovered.
            g.setColor(Ui.c(hot ? 0x44000000 | (color & 0xFFFFFF) : 0x22000000 | (color & 0xFFFFFF)));
            g.fill(Ui.round(2, 2, w - 4, h - 4, r));
            g.setColor(Ui.c(hot ? -1 : color));
            g.setStroke(new BasicStroke(Ui.dpf(hot ? 2.2f : 1.4f)));
            g.draw(Ui.round(2, 2, w - 4, h - 4, r));
            Font f = Ui.font(12.5f, Ui.BLACK, 0.06f);
            g.setFont(f);
            g.setColor(Ui.c(-1));
            // Centres the text: x from the leftover width, baseline from half the spare height
            // plus the ascent.
            g.drawString(text, (w - Ui.width(f, text)) / 2f, (h - Ui.lineHeight(f)) / 2f + Ui.ascent(f));
            g.dispose();
        }
    }

    /** The chip for the current state, or null when nothing needs announcing. */
    static Chip chipFor(MainWindow window) {
        LicenseCore.State st = window.licensing.state();
        if (st.kind == LicenseCore.Kind.TRIAL) {
            return new Chip(st.daysLeft == 1 ? Tr.t("PRUEBA · 1 DÍA")
                                             : Tr.t("PRUEBA · ") + st.daysLeft + Tr.t(" DÍAS"),
                    Ui.AMBER, window::openActivation);
        }
        // A non-lifetime licence shows the expiry chip only within 15 days. daysLeft 15 shows it,
        // 16 returns null.
        if (st.kind == LicenseCore.Kind.ACTIVE && !"life".equals(st.plan) && st.daysLeft <= 15) {
            return new Chip(Tr.t("CADUCA EN ") + st.daysLeft + Tr.t(" DÍAS"),
                    Ui.AMBER, window::openActivation);
        }
        return null;
    }
}
