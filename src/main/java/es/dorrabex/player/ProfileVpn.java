package es.dorrabex.player;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-profile VPN requirement, stored in the profile JSON.
 */
final class ProfileVpn {
    static final String UNKNOWN = "unknown";
    static final String REQUIRED = "required";
    static final String NOT_REQUIRED = "not_required";

    private ProfileVpn() {
    }

    /** Reads the tri-state mode, falling back to the legacy boolean field.
     *  A false legacy value maps to unknown, not to not-required. */
    static String mode(JSONObject profile) {
        // A null profile or an unrecognised stored value is treated as unknown rather than not
        // required.
        if (profile == null) return UNKNOWN;
        String stored = profile.optString("vpn_mode", "");
        if (REQUIRED.equals(stored) || NOT_REQUIRED.equals(stored) || UNKNOWN.equals(stored)) {
            return stored;
        }
        return profile.optBoolean("vpn_required", false) ? REQUIRED : UNKNOWN;
    }

    static boolean required(String mode) {
        return REQUIRED.equals(mode);
    }

    /** Stores the tri-state mode plus the legacy boolean field. */
    static JSONObject apply(JSONObject profile, String mode) throws JSONException {
        // An unrecognised mode is normalised to unknown before being stored.
        String safe = REQUIRED.equals(mode) ? REQUIRED
                : (NOT_REQUIRED.equals(mode) ? NOT_REQUIRED : UNKNOWN);
        profile.put("vpn_mode", safe);
        // The legacy boolean is written as well, so code that reads only vpn_required agrees with
        // the new mode.
        profile.put("vpn_required", REQUIRED.equals(safe));
        return profile;
    }

    static String label(String mode, boolean active) {
        if (REQUIRED.equals(mode)) {
            return active ? Tr.t("VPN necesaria · activada") : Tr.t("VPN necesaria · desactivada");
        }
        if (NOT_REQUIRED.equals(mode)) return Tr.t("VPN no necesaria para este usuario");
        return Tr.t("VPN sin configurar");
    }

    /** Extra hint for connection messages when the profile's VPN requirement is unknown. */
    static String connectionHint(String mode) {
        // Empty for a known mode, so callers can always append the result.
        return UNKNOWN.equals(mode) ? Tr.t(
                "\n\nSi tu distribuidor te recomendó utilizar VPN, comprueba que esté activada o configura este perfil como «Necesita VPN».") : "";
    }
}
