/*
 * Tries a connection at the base URL and, on any I/O failure except access denial, runs cycleVpn
 * and retries once at the alternate URL. Denials pass straight through on either try; a second I/O
 * failure becomes the generic help message, and non-I/O exceptions propagate unretried.
 */
package es.dorrabex.player;

import java.io.IOException;

final class ConnectionRetry {
    interface Attempt<T> { T run(String url) throws Exception; }

    static class AccessDenied extends IOException {
        AccessDenied(String message) { super(message); }
    }

    static final String HELP = Tr.t("No hemos podido conectar. Comprueba tu conexión a Internet "
            + "y los datos de acceso. Si el problema continúa, contacta con tu distribuidor.");

    static <T> T connect(String baseUrl, Attempt<T> attempt, Runnable cycleVpn) throws Exception {
        try {
            return attempt.run(baseUrl);
        } catch (AccessDenied e) {
            throw e;
        } catch (IOException first) {
            cycleVpn.run();
            try {
                return attempt.run(XtreamAccess.alternateUrl(baseUrl));
            } catch (AccessDenied e) {
                throw e;
            } catch (IOException again) {
                throw new IOException(HELP);
            }
        }
    }
}
