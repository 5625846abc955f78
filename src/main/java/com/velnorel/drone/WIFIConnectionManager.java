package com.velnorel.drone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

/**
 * Joins an open WiFi network by name: through a network request on Android 10 and later (the
 * process is bound to it once available), through the WiFi configuration list before.
 */
public class WIFIConnectionManager {

    private static WIFIConnectionManager instance;

    private final Context context;
    /** The pending or granted network request (Android 10+); one at a time. */
    private ConnectivityManager.NetworkCallback networkCallback;

    private WIFIConnectionManager(Context context) {
        this.context = context;
    }

    public static synchronized WIFIConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new WIFIConnectionManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @return whether a connection request was made; on Android 10+ none is made while an
     * earlier request is still pending or granted, so the system dialog is not raised again
     */
    public synchronized boolean connect(String ssid) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (networkCallback != null) {
                return false;
            }
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(new WifiNetworkSpecifier.Builder().setSsid(ssid).build())
                    .build();
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    connectivityManager.bindProcessToNetwork(network);
                }

                @Override
                public void onUnavailable() {
                    // The system has already dropped a request that ends this way.
                    release(this);
                }

                @Override
                public void onLost(Network network) {
                    if (release(this)) {
                        connectivityManager.bindProcessToNetwork(null);
                        connectivityManager.unregisterNetworkCallback(this);
                    }
                }
            };
            connectivityManager.requestNetwork(request, networkCallback);
            return true;
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + ssid + "\"";
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int networkId = wifiManager.addNetwork(configuration);
        return networkId != -1 && wifiManager.enableNetwork(networkId, true);
    }

    /** Forgets the request so the next connect may ask again; false when it was not current. */
    private synchronized boolean release(ConnectivityManager.NetworkCallback callback) {
        if (networkCallback != callback) {
            return false;
        }
        networkCallback = null;
        return true;
    }
}
