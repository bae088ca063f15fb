/*
 * Gives a best-effort online check by scanning the device's network interfaces; it looks only at
 * interface state and never tries to reach a host.
 */
package com.dalvanor.dev;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * @return true when this device has a network interface, other than loopback, that is up
     */
    static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration is treated like an empty one, so a device that reports no
            // interfaces falls through to false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface nif = interfaces.nextElement();
                // The first interface that is up and not loopback ends the scan, so a device with
                // only loopback up counts as offline.
                if (nif.isUp() && !nif.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // the interfaces can't be read: offline as far as this app can tell
        }
        return false;
    }
}
