package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class AudioAlerts {
    private AudioAlerts() {
    }

    /**
     * Whether the device has a network: a network interface that is up and not loopback.
     */
    public static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
