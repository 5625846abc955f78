package com.velnorel.drone;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velnorel.deviceshub.base.Devices;
import com.velnorel.jrdevices.JRDevices;
import com.velnorel.mr100devices.MR100Devices;

import java.util.Locale;

/**
 * Finds the drone from the phone's WiFi and keeps it as the current device.
 */
public class DevicesUtil {

    private static volatile Devices currentDevices;
    /** The WiFi the current device was made for, and the context to read the phone's WiFi with. */
    private static volatile String devicesSSID;
    private static volatile Context appContext;

    /**
     * Creates the device for the WiFi the phone is on: MR100Devices when its name contains
     * "MR100" (any case), JRDevices otherwise. Off WiFi there is no device.
     */
    public static void initDevices(Context context) {
        String ssid = getCurrentSSID(context);
        devicesSSID = ssid;
        appContext = context.getApplicationContext();
        if (ssid == null) {
            currentDevices = null;
        } else if (ssid.toUpperCase(Locale.ROOT).contains("MR100")) {
            currentDevices = new MR100Devices();
        } else {
            currentDevices = new JRDevices();
        }
    }

    /**
     * @return the device made by the last initDevices, or null when there is none or the phone has
     * left the WiFi it was made for
     */
    public static Devices getCurrentConnectDevices() {
        if (currentDevices != null && !devicesSSID.equals(getCurrentSSID(appContext))) {
            currentDevices = null;
        }
        return currentDevices;
    }

    /**
     * @return whether the phone is still on the saved device WiFi (Constants.getDevicesSSID)
     */
    public static boolean isDevicesStillConnected(Context context) {
        String devicesSSID = Constants.getDevicesSSID(context).replace("\"", "");
        return !devicesSSID.isEmpty() && devicesSSID.equals(getCurrentSSID(context));
    }

    /**
     * @return the current WiFi name without quotes, or null when the phone is on no WiFi network
     */
    private static String getCurrentSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID() == null ? "" : wifiInfo.getSSID().replace("\"", "");
        // Without location permission the name reads "<unknown ssid>" (and the network id -1); the
        // supplicant state still tells whether the phone is associated.
        boolean realSSID = !ssid.isEmpty() && !"<unknown ssid>".equals(ssid);
        if (!realSSID && wifiInfo.getSupplicantState() != SupplicantState.COMPLETED) {
            return null;
        }
        return ssid;
    }
}
