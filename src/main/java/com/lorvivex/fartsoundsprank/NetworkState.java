package com.lorvivex.fartsoundsprank;

import android.app.AppGlobals;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's network state, read from the platform for the app. */
public class NetworkState {
    private static NetworkInfo activeNetwork() {
        // Read fresh on each call; null when no network is active, which counts as not connected.
        ConnectivityManager cm = (ConnectivityManager) AppGlobals.getInitialApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** Connected through wifi, where cached copies are kept. */
    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Queued downloads may start: the device is connected. */
    public static boolean isDownloadAllowed() {
        // Any connection will do, not only wifi.
        return isConnected();
    }
}
