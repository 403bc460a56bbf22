/*
 * Reports, through ConnectivityManager, whether the device has a connected active network and
 * whether the active network is Wi-Fi.
 */
package com.naver.glink.android.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {
        if (context == null) { return false; }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() == null) { return false; }

        // Only the CONNECTED state counts; a network that is still CONNECTING reports false.
        return cm.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks only the active network's type, not its state, and needs a non-null context.
        return connectivity != null && connectivity.getActiveNetworkInfo() != null
                && connectivity.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
    }

}
