/*
 * Reports whether the device has any active non-loopback network interface, without needing a
 * Context.
 */
package dorlevo.ibn.elqayem.jannah;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network state without a Context.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Whether a network interface other than loopback is up.
     */
    public static boolean isOnline() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when there are no interfaces, which counts as
            // offline.
            while (interfaces != null && interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ignored) {
        }
        // Offline is also the answer when the interfaces cannot be queried and a SocketException
        // is thrown.
        return false;
    }
}
