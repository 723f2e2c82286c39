/*
 * Answers whether any network interface reports itself up, by walking every interface the platform
 * lists; a SocketException while listing them counts as no network.
 */
package com.meldalix.songs.amardig;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when any network interface is up. The loopback counts: the songs host may be this
     * machine.
     */
    static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration is treated like an empty one, giving false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                if (interfaces.nextElement().isUp()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface can be read: no network
        }
        return false;
    }
}
