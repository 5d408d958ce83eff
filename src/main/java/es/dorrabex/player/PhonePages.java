/*
 * Builds the two complete HTML pages that the phone's browser receives: a pairing form that sends
 * a user's access data to the PC, and a page that points the phone app at this PC to send a
 * backup. Both bodies are wrapped by page, which adds the document language, a mobile viewport and
 * one shared stylesheet. Translated strings pass through t, and the other inserted values (session
 * token, device name, deep link) are escaped where they are used. The pairing form's script posts
 * its fields as JSON to the form's action address, which carries the session token as the query
 * parameter t.
 */
package es.dorrabex.player;

/**
 * Páginas que LanServer sirve al navegador del móvil. Todo texto insertado pasa por
 * {@link LanServer#escape}; el código de sesión viaja en la dirección del formulario.
 */
final class PhonePages {

    /**
     * Only static builders; no instances.
     */
    private PhonePages() {}

    /** Alta de un usuario desde el móvil: manda a /submit el JSON que lee PhonePairingScreen. */
    static String pairing(String token) {
        // The form never submits on its own: the script cancels submission, copies every named
        // field into one flat object and posts it as JSON. Radio groups yield their checked value,
        // so type is xtream or m3u and vpn is required, not_required or unknown. The hidden block
        // and the collapsed details still belong to the form, so all fields are sent whatever the
        // type. The reply text goes into the status line with class ok on a 2xx response and err
        // otherwise; a network failure shows the data-fail text instead. Any change in the form
        // recomputes which of the two blocks is visible.
        return page(t("Configurar desde el móvil"),
                "<h1>" + t("Configurar desde el móvil") + "</h1>"
                + "<p>" + t("Pega el mensaje de tu distribuidor y pulsa «Enviar a la TV».") + "</p>"
                + "<form id=\"f\" action=\"/submit?t=" + LanServer.escape(token) + "\">"
                + "<div class=\"tabs\"><label><input type=\"radio\" name=\"type\" value=\"xtream\" checked> "
                + t("Usuario y contraseña") + "</label><label><input type=\"radio\" name=\"type\" value=\"m3u\"> "
                + t("Enlace M3U") + "</label></div>"
                + "<div id=\"xtream\"><textarea name=\"message\" rows=\"6\" placeholder=\""
                + t("Mensaje del distribuidor con servidor, usuario y contraseña") + "\"></textarea>"
                + "<details><summary>" + t("O escribe los datos") + "</summary>"
                + "<input name=\"server\" inputmode=\"url\" autocapitalize=\"off\" placeholder=\"" + t("Servidor (http://…)") + "\">"
                + "<input name=\"user\" autocapitalize=\"off\" placeholder=\"" + t("Usuario") + "\">"
                + "<input name=\"pass\" type=\"password\" placeholder=\"" + t("Contraseña") + "\"></details></div>"
                + "<div id=\"m3u\" hidden><input name=\"url\" type=\"url\" autocapitalize=\"off\" placeholder=\""
                + t("Enlace de la lista (http://…)") + "\"></div>"
                + "<input name=\"name\" placeholder=\"" + t("Nombre del usuario (opcional)") + "\">"
                + "<fieldset><legend>" + t("¿Tu distribuidor te ha recomendado utilizar VPN?") + "</legend>"
                + "<label><input type=\"radio\" name=\"vpn\" value=\"required\"> " + t("Sí, necesita VPN") + "</label>"
                + "<label><input type=\"radio\" name=\"vpn\" value=\"not_required\"> " + t("No necesita VPN") + "</label>"
                + "<label><input type=\"radio\" name=\"vpn\" value=\"unknown\" checked> " + t("No lo sé") + "</label></fieldset>"
                + "<button>" + t("Enviar a la TV") + "</button>"
                + "<p id=\"r\" role=\"status\" data-busy=\"" + t("Enviando…") + "\" data-fail=\""
                + t("No se pudo conectar con el PC. Comprueba que la pantalla sigue abierta.") + "\"></p></form>"
                + "<script>var f=document.getElementById('f'),r=document.getElementById('r');"
                + "f.onchange=function(){var m=f.querySelector('[name=type]:checked').value=='m3u';"
                + "document.getElementById('xtream').hidden=m;document.getElementById('m3u').hidden=!m;};"
                + "f.onsubmit=function(e){e.preventDefault();var d={};new FormData(f).forEach(function(v,k){d[k]=v;});"
                + "r.className='';r.textContent=r.dataset.busy;"
                + "fetch(f.getAttribute('action'),{method:'POST',headers:{'Content-Type':'application/json'},body:JSON.stringify(d)})"
                + ".then(function(x){return x.text().then(function(s){r.className=x.ok?'ok':'err';r.textContent=s;});})"
                + ".catch(function(){r.className='err';r.textContent=r.dataset.fail;});};</script>");
    }

    /** Página del QR de «Recibir copia»: el nombre del PC y el enlace que abre la app del móvil. */
    static String receiveBackup(String deviceName, String deepLink) {
        // The deep link is only reached by tapping the button; the page has no script, and the
        // note text covers the case where the link does not open the app.
        return page(t("Enviar copia"),
                "<h1>" + t("Enviar una copia a") + "</h1><p class=\"dev\">" + LanServer.escape(deviceName) + "</p>"
                + "<p>" + t("La app Ramiro Visión del móvil envía tus usuarios y favoritos a este equipo.") + "</p>"
                + "<a class=\"btn\" href=\"" + LanServer.escape(deepLink) + "\">" + t("Abrir en la app") + "</a>"
                + "<p class=\"note\">" + t("Si no se abre, instala o actualiza Ramiro Visión en el móvil, o envía la copia desde la app: Ajustes › Copia de seguridad › Enviar a otro dispositivo.") + "</p>");
    }

    /**
     * Translation comes first and escaping second, so every translated string reaches text and
     * attribute values already escaped.
     */
    private static String t(String text) { return LanServer.escape(Tr.t(text)); }

    /**
     * title and body are inserted as given, so callers pass markup that is already escaped, as
     * pairing and receiveBackup do through t and LanServer.escape.
     */
    private static String page(String title, String body) {
        // The viewport meta tag makes the page lay out at the phone's width. The lang attribute
        // takes the current translation language.
        return "<!doctype html><html lang=\"" + LanServer.escape(Tr.lang()) + "\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + title + "</title><style>"
                + "body{margin:0;padding:20px;font:16px system-ui,sans-serif;background:#020714;color:#e8f2fb}"
                + "h1{font-size:22px;color:#35d6ff}input,textarea,button,.btn{box-sizing:border-box;display:block;width:100%;"
                + "margin:8px 0;padding:12px;border-radius:10px;border:1px solid #2f5580;background:#0b1a2e;color:#e8f2fb;font:inherit}"
                + "input[type=radio]{display:inline;width:auto;margin:0 6px 0 0}label{display:block;margin:8px 0}"
                + ".tabs{display:flex;gap:16px}fieldset{border:1px solid #2f5580;border-radius:10px}"
                + "button,.btn{background:#35d6ff;color:#020714;font-weight:bold;text-align:center;text-decoration:none}"
                + ".dev{font-size:20px;font-weight:bold}.note{color:#8fa3bd;font-size:14px}.ok{color:#62efb2}.err{color:#ffc45e}"
                + "</style></head><body>" + body + "</body></html>";
    }
}
