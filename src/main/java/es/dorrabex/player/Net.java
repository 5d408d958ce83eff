package es.dorrabex.player;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acceso tolerante a las interfaces de red del sistema: si la consulta falla se devuelve una
 * lista vacía en vez de propagar el fallo.
 */
final class Net {

    private Net() { }

    /**
     * Las interfaces de red, o lista vacía si no se pueden obtener.
     * {@code rv.noNetIf} las desactiva.
     */
    static List<NetworkInterface> interfaces() {
        // Setting the system property `rv.noNetIf` to true skips the lookup and always returns an
        // empty list.
        if (Boolean.getBoolean("rv.noNetIf")) return new ArrayList<>();
        try {
            // The enumeration is copied into a list.
            return Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (Throwable e) {
            // Cualquier fallo, incluidos los Error, da lista vacía.
            return new ArrayList<>();
        }
    }
}
