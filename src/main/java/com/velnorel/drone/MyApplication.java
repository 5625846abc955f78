/*
 * Sets up the application process: a foreground-only loop that reconnects the phone to the saved
 * device Wi-Fi, and the shared database handle. The front/back helper's callbacks start and stop
 * the loop. Every three seconds, on the main thread, it asks the Wi-Fi connection manager to join
 * the SSID stored through Constants when all of these hold: the device is not connected, a
 * location permission is granted, no handshake is under way, and a different network is current.
 * The database handle lives in a static field created in onCreate.
 */
package com.velnorel.drone;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.litesuits.orm.LiteOrm;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class MyApplication extends Application {
    private static final String TAG = "MyApplication";
    /**
     * Static, so it lasts for the whole process; it is set at the end of onCreate and stays null
     * if read before then.
     */
    private static LiteOrm liteOrm;

    /**
     * Holds the current polling subscription so that a later onFront or onBack can stop it.
     */
    private Disposable wifiReconnectTask;

    @Override
    public void onCreate() {
        super.onCreate();

        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        new AppFrontBackHelper().register(this, new AppFrontBackHelper.OnAppStatusListener() {
            @Override
            public void onFront() {
                // Disposing the old loop first keeps only one poller alive if onFront is reported
                // twice without an onBack between them.
                if (wifiReconnectTask != null) {
                    wifiReconnectTask.dispose();
                }

                // 前台时每3秒检查一次，设备断开后自动重连保存的设备WiFi
                wifiReconnectTask = Observable.interval(3, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                if (DevicesUtil.isDevicesStillConnected(getApplicationContext())) {
                                    return;
                                }

                                // Reading the current SSID requires a location permission on
                                // recent Android versions. Without either fine or coarse location,
                                // this tick is skipped.
                                if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                        ActivityCompat.checkSelfPermission(getApplicationContext(),
                                                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }

                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                String devicesSSID = Constants.getDevicesSSID(getApplicationContext()).replace("\"", "");
                                // Quotes are stripped from both names because getSSID wraps UTF-8
                                // SSIDs in double quotes, so "MyNet" with quotes becomes MyNet and
                                // compares equal to the stored name.
                                String currWifiSSID = wifiInfo.getSSID().replace("\"", "");

                                boolean bHandshakeState = false;
                                // These are the states in which the supplicant is still joining a
                                // network, and reconnecting then would cut into the attempt in
                                // progress. Any state not listed leaves the flag false.
                                switch (wifiInfo.getSupplicantState()) {
                                    case AUTHENTICATING:
                                    case ASSOCIATING:
                                    case ASSOCIATED:
                                    case FOUR_WAY_HANDSHAKE:
                                    case GROUP_HANDSHAKE:
                                        bHandshakeState = true;
                                        break;
                                }

                                if (!bHandshakeState) {
                                    if (!TextUtils.isEmpty(devicesSSID)) {
                                        if (!devicesSSID.equals(currWifiSSID)) {
                                            // The connect call is only made when a device SSID is
                                            // saved and differs from the current one. It repeats
                                            // every three seconds until the phone joins that
                                            // network or the device check above reports it
                                            // connected.
                                            WIFIConnectionManager.getInstance(getApplicationContext()).connect(devicesSSID);
                                        }
                                    }
                                }
                            }
                        });
            }

            @Override
            public void onBack() {
                // Going to the background stops polling; the field keeps the disposed subscription
                // until the next onFront replaces it.
                if (wifiReconnectTask != null) {
                    wifiReconnectTask.dispose();
                }
            }
        });

        liteOrm = LiteOrm.newSingleInstance(this, "fly_record.db");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Returns the handle created in onCreate; every caller gets the same static instance.
     */
    public LiteOrm getLiteOrm() {
        return liteOrm;
    }
}
