/*
 * Gathers static helpers for the app's storage locations, media file names and saved settings. The
 * path helpers pick either an app-specific external folder or a fixed folder tree under the shared
 * external storage root, depending on whether scoped storage applies. The name generators build
 * timestamped file names under such a path, creating the folder first. Every setting is a typed
 * get/set pair over one private SharedPreferences file named "table", and each read supplies a
 * fixed default when the key was never written.
 */
package com.velnorel.drone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class Constants {
    /**
     * 用于判断Android 10及以上是否开启 Legacy模式
     * @return 是否使用Legacy模式
     */
    public static boolean isUseExternalStorageLegacy() {
        // Below Android 10 there is no scoped storage, so the legacy layout always applies.
        if (Build.VERSION.SDK_INT <
                Build.VERSION_CODES.Q) {
            return true;
        }
        // On Android 10 and later the answer is whether the platform runs this app with legacy
        // external storage access.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Environment.isExternalStorageLegacy());
    }

    /**
     * 拍照路径
     * @return DCIM目录下的VTI_Photo文件夹
     */
    public static String getPhotoRelativePath() {
        // Joined with File.separator, this gives a relative path such as DCIM/VTI_Photo with no
        // trailing separator, unlike the absolute path helpers below.
        return Environment.DIRECTORY_DCIM + File.separator + "VTI_Photo";
    }

    /**
     * 视频路径
     * @return DCIM目录下的VTI_Video文件夹
     */
    public static String getVideoRelativePath() {
        return Environment.DIRECTORY_DCIM + File.separator + "VTI_Video";
    }

    /**
     * Returns an absolute directory that ends in a separator, so callers can append a file name
     * directly, as generatePicName does. Under scoped storage it uses the app-specific Pictures
     * folder; otherwise it uses a fixed folder tree under the external storage root.
     */
    public static String getPhotoPath(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !Environment.isExternalStorageLegacy()) {
            // The app-specific directory needs no storage permission, but it is removed together
            // with the app.
            return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() +
                    File.separator;
        } else {
            // Concatenating the File from getExternalStorageDirectory uses its toString, which is
            // its path.
            return Environment.getExternalStorageDirectory() +
                    File.separator +
                    "WiFiUFO" +
                    File.separator +
                    "UFO_Photo" +
                    File.separator;
        }
    }

    /**
     * Mirrors getPhotoPath, using the Movies folder and a video subfolder.
     */
    public static String getVideoPath(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !Environment.isExternalStorageLegacy()) {
            return context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath() +
                    File.separator;
        } else {
            return Environment.getExternalStorageDirectory() +
                    File.separator +
                    "WiFiUFO" +
                    File.separator +
                    "UFO_Video" +
                    File.separator;
        }
    }

    /**
     * path must already end with a separator because the name is appended without one; the output
     * of getPhotoPath meets this.
     */
    public static String generatePicName(String path) {
        File file = new File(path);
        if (!file.exists()) {
            // The mkdirs result is ignored, so a folder that cannot be created only shows up when
            // the caller writes the file.
            file.mkdirs();
        }

        Date date = new Date();
        // A random number in 0..9999 makes it unlikely that two pictures taken in the same second
        // get the same name. It is not zero-padded, so 42 ends the name in _42.jpg, not _0042.jpg.
        int randomNum = new Random().nextInt(10000);
        // Example: path "/p/" with random 42 gives "/p/pic_" followed by the local time as
        // yyyyMMdd_HHmmss, then "_42.jpg".
        return path + "pic_" +
                (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(date) +
                "_" +
                randomNum +
                ".jpg";
    }

    /**
     * Same naming scheme as generatePicName, with a video_ prefix and an .mp4 extension.
     */
    public static String generateVideoName(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }

        final Date date = new Date();
        int randomNum = new Random().nextInt(10000);
        return path + "video_" +
                (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(date) +
                "_" +
                randomNum+
                ".mp4";
    }

    public static boolean getIsHighResolutionPreview(Context context) {
        // All settings share the "table" preferences file in private mode, so every key used here
        // must be distinct from the others.
        SharedPreferences preferences = context.getSharedPreferences("table", Context.MODE_PRIVATE);
        return preferences.getBoolean("is_high_resolution", false);
    }

    public static void setIsHighResolutionPreview(Context context, boolean enable) {
        SharedPreferences preferences = context.getSharedPreferences("table", Context.MODE_PRIVATE);
        // commit writes synchronously on the calling thread, so the value is stored before this
        // method returns.
        preferences.edit().putBoolean("is_high_resolution", enable).commit();
    }

    public static boolean getIsRightHandMode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("table", Context.MODE_PRIVATE);
        return preferences.getBoolean("is_right_hand_mode", false);
    }

    public static void setIsRightHandMode(Context context, boolean enable) {
        SharedPreferences preferences = context.getSharedPreferences("table", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("is_right_hand_mode", enable).commit();
    }

    public static boolean getIsGravitySensorControlMode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("table", Context.MODE_PRIVATE);
        return preferences.getBoolean("is_gravity_sensor_control_mode", false);
    }

    public static void setIsGravitySensorControlMode(Context context, boolean enable) {
        SharedPreferences preferences = context.getSharedPreferences("table", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("is_gravity_sensor_control_mode", enable).commit();
    }

    public static boolean getIsHighSpeedMode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("table", Context.MODE_PRIVATE);
        return preferences.getBoolean("is_high_speed_mode", false);
    }

    public static void setIsHighSpeedMode(Context context, boolean enable) {
        SharedPreferences preferences = context.getSharedPreferences("table", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("is_high_speed_mode", enable).commit();
    }


    public static int getWayPointDefaultAltitude(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("table", Context.MODE_PRIVATE);
        // Until a value is stored, the altitude reads as 5; callers decide what unit it is in.
        return preferences.getInt("waypoint_default_altitude", 5);
    }

    public static void setWayPointDefaultAltitude(Context context, int value) {
        SharedPreferences preferences = context.getSharedPreferences("table", Context.MODE_PRIVATE);
        preferences.edit().putInt("waypoint_default_altitude", value).commit();
    }

    public static int getWayPointSpeed(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("table", Context.MODE_PRIVATE);
        // Speed and the stay time below both default to 1 when unset.
        return preferences.getInt("waypoint_speed", 1);
    }

    public static void setWayPointSpeed(Context context, int value) {
        SharedPreferences preferences = context.getSharedPreferences("table", Context.MODE_PRIVATE);
        preferences.edit().putInt("waypoint_speed", value).commit();
    }

    public static int getWayPointStayTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("table", Context.MODE_PRIVATE);
        return preferences.getInt("waypoint_stay_time", 1);
    }

    public static void setWayPointStayTime(Context context, int value) {
        SharedPreferences preferences = context.getSharedPreferences("table", Context.MODE_PRIVATE);
        preferences.edit().putInt("waypoint_stay_time", value).commit();
    }

    public static String getDevicesSSID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("table", Context.MODE_PRIVATE);
        // MyApplication's reconnect loop treats this empty default as having no saved device, so
        // it makes no connection attempt.
        return preferences.getString("devices_ssid", "");
    }

    public static void setDevicesSSID(Context context, String value) {
        SharedPreferences preferences = context.getSharedPreferences("table", Context.MODE_PRIVATE);
        preferences.edit().putString("devices_ssid", value).commit();
    }

    public static String getRxTxProtocolName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("table", Context.MODE_PRIVATE);
        // When no protocol name has been saved, the named default is returned, so callers get a
        // non-empty name unless an empty one was stored.
        return preferences.getString("rxtx_protocol_name", "BlueLightGPSProtocol");
    }

    public static void setRxTxProtocolName(Context context, String value) {
        SharedPreferences preferences = context.getSharedPreferences("table", Context.MODE_PRIVATE);
        preferences.edit().putString("rxtx_protocol_name", value).commit();
    }
}
