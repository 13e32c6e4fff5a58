package com.lanviza.network.api;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * The device's network state, from the system services given to init at session start.
 */
public class NetworkUtils {

    private static ConnectivityManager connectivityManager;
    private static WifiManager wifiManager;

    public static void init(ConnectivityManager connectivity, WifiManager wifi) {
        connectivityManager = connectivity;
        wifiManager = wifi;
    }

    public static WifiManager getWifiManager() {
        return wifiManager;
    }

    /**
     * True while the active network is a connected Wi-Fi network.
     */
    public static boolean isWifiOn() {
        // Reports false until init has been called.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Only an active, connected network of TYPE_WIFI counts. No active network, mobile data or
        // Ethernet all give false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
