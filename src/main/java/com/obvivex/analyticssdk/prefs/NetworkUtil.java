package com.obvivex.analyticssdk.prefs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    /** Whether the active network is a connected Wi-Fi network; false on any failure. */
    public static boolean isWifi(Context context) {
        try {
            NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            // ni is null when no network is active; isConnected also rules out Wi-Fi that is still
            // connecting.
            return ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isConnected();
        } catch (Exception e) {
            // A null service or a refused permission lands here too.
            return false;
        }
    }
}
