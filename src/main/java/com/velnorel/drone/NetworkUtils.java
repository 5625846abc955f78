package com.velnorel.drone;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

/**
 * Checks whether the phone's traffic goes over WiFi, which the drone links need.
 */
public class NetworkUtils {

    /**
     * @return true when there is no active network or the active one is not WiFi (e.g. mobile
     * data took over because the drone WiFi has no internet)
     */
    public static boolean ifNotWiFi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Shows a dialog asking the user to join the drone's WiFi and turn mobile data off when WiFi
     * is not the active network.
     */
    public static void checkIfNeedShowDialog(Activity activity) {
        if (!ifNotWiFi(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.network_dialog_message)
                .setPositiveButton(R.string.network_dialog_ok, null)
                .show();
    }
}
