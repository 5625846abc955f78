/*
 * Drives the app's screens under Robolectric against FakeDrone's loopback UDP ports and checks
 * both what the UI shows and what bytes reach the drone. Most tests open the control screen
 * through open(), which fakes the drone WiFi, picks the device and runs the activity lifecycle.
 * until() then polls while idling the main looper, because the drone's sockets run on their own
 * threads. Frames the app sent are read by position: byte 3 of a datagram is its type and the
 * payload starts at byte 6. The static app field serves all helpers, and close() shuts any opened
 * screen after each test.
 */
package com.velnorel.drone;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.guanxukeji.drone_rocker.ControlListener;
import com.velnorel.drone.activitys.IntroductionActivity;
import com.velnorel.drone.activitys.LauncherActivity;
import com.velnorel.drone.control_activity.fly_record.FlyRecordBean;
import com.velnorel.jrdevices.JRDevices;
import com.velnorel.mr100devices.MR100Devices;

import com.velnorel.drone.control_activity.ControlActivity;
import com.velnorel.drone.widget.NotificationBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

/** The flying jobs run through the real control screen against the loopback drone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class FlyJobsTest {
    /**
     * Static so the static helpers below can reach it; reset from Robolectric's application before
     * every test.
     */
    static Application app;
    /**
     * Set by tests that open the control screen, so close() can shut it even when an assertion
     * failed.
     */
    ActivityController<ControlActivity> screen;

    @Before
    public void app() {
        app = RuntimeEnvironment.getApplication();
        DevicesUtil.initDevices(app); // the device is static: start with none, off WiFi in this test's app
    }

    /** Puts the phone on the drone's WiFi, finds the device and opens the control screen. */
    static ActivityController<ControlActivity> open(String ssid) {
        FakeDrone.joinWifi(app, ssid);
        // Runs after joinWifi so device detection sees the fake drone SSID; setup() then takes the
        // activity through create, start and resume.
        DevicesUtil.initDevices(app);
        return Robolectric.buildActivity(ControlActivity.class).setup();
    }

    /** Polls cond (idling the main looper) for up to 5 s. */
    static void until(BooleanSupplier cond) throws InterruptedException {
        until(cond, 5000);
    }

    static void until(BooleanSupplier cond, int ms) throws InterruptedException {
        // The condition is checked before the first sleep, so a true condition returns without
        // idling. With ms = 5000 the loop allows 500 polls of about 10 ms each, and the assertion
        // fails once i reaches 500 with the condition still false. Idling runs main-thread work
        // posted from other threads, so the UI catches up between polls.
        for (int i = 0; !cond.getAsBoolean(); i++) {
            assertTrue("timed out", i < ms / 10);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String notice(View root) {
        // Reads the text of the notification bar's currently shown child, which must be a
        // TextView.
        return ((TextView) ((NotificationBar) root.findViewById(R.id.notification_bar)).getCurrentView()).getText().toString();
    }

    static String[] notices() {
        // Notices are compared by index into this string array, so the tests depend on its order.
        return app.getResources().getStringArray(R.array.notification);
    }

    /** A user's tap: pressed while clicked. */
    static void tap(View root, int id) {
        View v = root.findViewById(id);
        v.setPressed(true);
        v.performClick();
        v.setPressed(false);
        // Idled afterwards so work the click posts runs before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    static View popup() {
        // Returns the most recently shown popup, so callers must have just opened the one they
        // want.
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /** Slides the confirm popup's bar to the end and lets go. */
    static void slide() {
        SeekBar bar = popup().findViewById(R.id.confirm_seek_bar);
        // setProgress() alone reports no release, so the listener's onStopTrackingTouch() is
        // called as if the finger lifted; 100 is taken as the bar's end.
        bar.setProgress(100);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** Whether a control frame received so far carries any bit of mask in byte i of its payload. */
    static boolean sent(FakeDrone drone, int i, int mask) {
        for (byte[] d : drone.rxTx.received()) {
            // For i = 6 the check reads d[12], and a length above 13 keeps that byte ahead of the
            // trailing checksum. Every frame received so far is scanned, so a bit that was sent
            // once and cleared since still counts.
            if (d.length > 13 && d[3] == 1 && (d[6 + i] & mask) != 0) return true;
        }
        return false;
    }

    static void touch(View v, int action, float x, float y) {
        // Dispatched straight to v, so x and y are in v's own coordinates; the down time and event
        // time are both 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Leaves the screen as back does: finish() closes the device, then the lifecycle ends. */
    static void shut(ActivityController<ControlActivity> screen) {
        screen.get().finish();
        // The controller then walks the remaining lifecycle steps in their required order.
        screen.pause().stop().destroy();
    }

    @After
    public void close() {
        // Runs after the test body, by which time the test's try-with-resources block has already
        // closed the FakeDrone sockets.
        if (screen != null) shut(screen);
        screen = null;
    }

    @Test
    public void flyEntryRecognizesThenIntroductionAndOffWifiNoDevice() throws Exception {
        // Clears the static flag so the launcher shows the introduction again in this run.
        Field shown = IntroductionActivity.class.getDeclaredField("alreadyShowIntroduction");
        shown.setAccessible(true);
        shown.set(null, false);
        // Saved before the probe, so the check further down shows that the failed probes leave the
        // saved protocol name unchanged.
        Constants.setRxTxProtocolName(app, "F200GPSProtocol");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        try (FakeDrone drone = new FakeDrone()) {
            // WifiInfo SSIDs carry their quotes, hence the escaped quotes around the name.
            FakeDrone.joinWifi(app, "\"MR100-5G\"");
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            launcher.findViewById(R.id.launcher_fly_btn).performClick();
            Intent[] next = new Intent[1];
            // The probes take a while, so this waits up to 10 s for the next activity.
            until(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null, 10000);
            assertEquals(IntroductionActivity.class.getName(), next[0].getComponent().getClassName());
            assertTrue(DevicesUtil.getCurrentConnectDevices() instanceof MR100Devices);
            // The first datagram on the RX/TX port starts with 0x68, and the count below includes
            // only datagrams that start that way.
            assertEquals(0x68, drone.rxTx.received().get(0)[0]);
            // no answer: the first probe stops after 50 sends, then the second probe and the failure
            assertEquals(50, drone.rxTx.received().stream().filter(d -> d[0] == 0x68).count());
            assertEquals("F200GPSProtocol", Constants.getRxTxProtocolName(app));
        } finally {
            // Closed in finally so the static device is closed even when an assertion fails.
            DevicesUtil.getCurrentConnectDevices().close();
        }
        // An empty WifiInfo takes the phone off the drone WiFi, so opening the control screen must
        // toast that no device is connected.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
        Robolectric.buildActivity(ControlActivity.class).setup();
        assertEquals(app.getString(R.string.devices_not_connect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reconnectsSavedDroneWifiInFrontOnly() throws Exception {
        // Drops the singleton so this test starts with no earlier request registered.
        Field instance = WIFIConnectionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FakeDrone.joinWifi(app, "\"HOME\"");
        // The saved drone SSID differs from the current HOME network, so the launcher asks for
        // DRONE-1 and registers one network callback.
        Constants.setDevicesSSID(app, "\"DRONE-1\"");
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        until(() -> cm.getNetworkCallbacks().size() == 1, 5000);
        launcher.pause().stop();
        // While the launcher is stopped, the request fails as if the user declined.
        cm.getNetworkCallbacks().iterator().next().onUnavailable(); // the user declined
        // Waits 3.5 s and runs posted work; the count staying at 1 shows no new request was made
        // in the background.
        Thread.sleep(3500);
        ShadowLooper.idleMainLooper();
        assertEquals(1, cm.getNetworkCallbacks().size());
        launcher.start().resume();
        // Back in front, a second callback appears, showing the request is made again.
        until(() -> cm.getNetworkCallbacks().size() == 2, 5000);
        launcher.pause().stop().destroy();
    }

    @Test
    public void linksConnectControlEvery70msBackClosesAndNoticeFollowsNetwork() throws Exception {
        try (FakeDrone drone = new FakeDrone()) {
            screen = open("\"DRONE-1\"");
            View root = screen.get().getWindow().getDecorView();
            assertTrue(DevicesUtil.getCurrentConnectDevices() instanceof JRDevices);
            // The link is ready once the video port has received "VIDEO 2" and a control frame has
            // arrived.
            until(() -> drone.video.texts().contains("VIDEO 2") && drone.lastControl() != null);
            // Counts every datagram on the RX/TX port over about 1.4 s, and the mean gap must be
            // within 30 ms of 70 ms: 20 frames in 1400 ms gives exactly 70. With no frames the
            // quotient is infinite and the check fails.
            int n0 = drone.rxTx.received().size();
            long t0 = System.nanoTime();
            Thread.sleep(1400);
            int frames = drone.rxTx.received().size() - n0;
            long ms = (System.nanoTime() - t0) / 1000000;
            assertTrue(frames + " frames in " + ms + " ms", Math.abs(ms / (double) frames - 70) < 30);
            assertEquals(notices()[1], notice(root));
            // A connectivity broadcast while still on the drone WiFi moves the bar to notice 27;
            // after switching to HOME, the same broadcast gives notice 0.
            app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            ShadowLooper.idleMainLooper();
            assertEquals(notices()[27], notice(root));
            FakeDrone.joinWifi(app, "\"HOME\"");
            app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            ShadowLooper.idleMainLooper();
            assertEquals(notices()[0], notice(root));

            // Back finishes the screen and clears the saved SSID.
            root.findViewById(R.id.control_bar_back_button).performClick();
            assertTrue(screen.get().isFinishing());
            assertEquals("", Constants.getDevicesSSID(app));
            // The 200 ms lets in-flight frames land; no new datagram in the next 300 ms shows that
            // sending stopped.
            Thread.sleep(200);
            int after = drone.rxTx.received().size();
            Thread.sleep(300);
            assertEquals(after, drone.rxTx.received().size());
        }
    }

    @Test
    public void statusFrameUpdatesTelemetryIconsSwapAndNotices() throws Exception {
        try (FakeDrone drone = new FakeDrone()) {
            screen = open("\"DRONE-1\"");
            View root = screen.get().getWindow().getDecorView();
            // Read by the WiFi signal icon; the expected level is the platform's own 6-level
            // mapping of -50 dBm.
            shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setRssi(-50);
            // Status.frame() scales these values: altitude 12.3 becomes 123 and lat 22.5 becomes
            // 225000000. The screen must show them back in the app's units.
            FakeDrone.Status s = new FakeDrone.Status();
            s.altitude = 12.3;
            s.homeDistance = 45.6;
            s.speedH = 1.5;
            s.speedV = -0.5;
            s.lat = 22.5;
            s.lng = 113.9;
            s.roll = 10;
            s.pitch = -5;
            s.yaw = 90;
            s.batteryLevel = 77;
            s.satellites = 11;
            s.lowPowerWarning = 1;
            // flyState 2 must show the landing button and hide unlock; gpsMode stays 0, which must
            // show altitude hold.
            s.flyState = 2;
            // Waiting for a control frame first gives the drone the app's address to answer to.
            until(() -> drone.lastControl() != null);
            drone.rxTx.send(s.frame());
            until(() -> text(root, R.id.altitude_text).equals("12.3m"));
            assertEquals("45.6m", text(root, R.id.distance_text));
            assertEquals("1.5m/s", text(root, R.id.horizontal_speed_text));
            assertEquals("-0.5m/s", text(root, R.id.vertical_speed_text));
            assertEquals("N:22.50000", text(root, R.id.tools_bar_lat));
            assertEquals("E:113.90000", text(root, R.id.tools_bar_lng));
            assertEquals("10", text(root, R.id.tools_bar_roll));
            assertEquals("-5", text(root, R.id.tools_bar_pitch));
            assertEquals("90", text(root, R.id.tools_bar_yaw));
            assertEquals(app.getString(R.string.altitude_hold_mode), text(root, R.id.tools_bar_gps_mode));
            assertEquals("11/s", text(root, R.id.control_bar_gps_text));
            assertEquals("77%", text(root, R.id.control_bar_electric_quantity_text));
            // The battery level and satellite count become the icons' drawable levels unchanged.
            assertEquals(77, level(root, R.id.control_bar_electric_quantity_img));
            assertEquals(11, level(root, R.id.control_bar_gps_signal));
            assertEquals(WifiManager.calculateSignalLevel(-50, 6), level(root, R.id.control_bar_wifi_signal));
            assertEquals(View.VISIBLE, root.findViewById(R.id.control_bar_landing).getVisibility());
            assertEquals(View.INVISIBLE, root.findViewById(R.id.control_bar_unlock).getVisibility());
            until(() -> notice(root).equals(notices()[10]), 3000);

            // A second frame with flyState 1 and gpsMode 1 must bring back the unlock button and
            // show the fixed-point GPS text.
            s.flyState = 1;
            s.gpsMode = 1;
            drone.rxTx.send(s.frame());
            until(() -> root.findViewById(R.id.control_bar_unlock).getVisibility() == View.VISIBLE);
            assertEquals(app.getString(R.string.gps_fixed_point), text(root, R.id.tools_bar_gps_mode));
            until(() -> notice(root).equals(notices()[3]), 4000);
        }
    }

    static int level(View root, int id) {
        return ((ImageView) root.findViewById(id)).getDrawable().getLevel();
    }

    @Test
    public void slideToEndSendsUnlockLandingFlybackCancelSendsNothing() throws Exception {
        try (FakeDrone drone = new FakeDrone()) {
            screen = open("\"DRONE-1\"");
            View root = screen.get().getWindow().getDecorView();
            until(() -> drone.lastControl() != null);
            root.findViewById(R.id.control_bar_unlock).performClick();
            // Cancelling closes the popup, and 300 ms later no control frame carries any bit in
            // payload byte 6.
            popup().findViewById(R.id.confirm_cancel).performClick();
            assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
            Thread.sleep(300);
            assertFalse(sent(drone, 6, 0xFF));
            root.findViewById(R.id.control_bar_unlock).performClick();
            // Sliding to the end sends bit 1 of payload byte 6 for unlock; the landing and flyback
            // slides below send bits 2 and 4.
            slide();
            until(() -> sent(drone, 6, 1));
            FakeDrone.Status s = new FakeDrone.Status();
            // flyState 2 makes the landing button visible before it is clicked.
            s.flyState = 2;
            drone.rxTx.send(s.frame());
            until(() -> root.findViewById(R.id.control_bar_landing).getVisibility() == View.VISIBLE);
            root.findViewById(R.id.control_bar_landing).performClick();
            slide();
            until(() -> sent(drone, 6, 2));
            root.findViewById(R.id.control_bar_flyback).performClick();
            slide();
            until(() -> sent(drone, 6, 4));
        }
    }

    @Test
    public void sticksRightHandGravityAndPtzReachControlFrames() throws Exception {
        try (FakeDrone drone = new FakeDrone()) {
            screen = open("\"DRONE-1\"");
            View root = screen.get().getWindow().getDecorView();
            until(() -> drone.lastControl() != null);
            tap(root, R.id.control_bar_rocker_btn);
            View panel = root.findViewById(R.id.rocker_control_panel);
            assertEquals(View.VISIBLE, panel.getVisibility());
            // Showing the sticks sets bit 16 in payload byte 5.
            until(() -> (drone.lastControl()[5] & 16) != 0);
            // Dragging up 200 px on the panel drives payload byte 1 to 100 while byte 3 stays at
            // 0.
            touch(panel, MotionEvent.ACTION_DOWN, 100, 200);
            touch(panel, MotionEvent.ACTION_MOVE, 100, 0);
            until(() -> drone.lastControl()[1] == 100 && drone.lastControl()[3] == 0);
            touch(panel, MotionEvent.ACTION_UP, 100, 0);

            tap(root, R.id.control_bar_setting);
            View settings = popup();
            // In this mode the same drag drives byte 3 instead of byte 1, and releasing returns it
            // to 0.
            settings.findViewById(R.id.japanese_rocker_mode).performClick();
            touch(panel, MotionEvent.ACTION_DOWN, 100, 200);
            touch(panel, MotionEvent.ACTION_MOVE, 100, 0);
            until(() -> drone.lastControl()[3] == 100 && drone.lastControl()[1] == 0);
            touch(panel, MotionEvent.ACTION_UP, 100, 0);
            until(() -> drone.lastControl()[3] == 0);
            // The private listener is called directly to replay a track action, after which bytes
            // 2 and 3 read 0 and -75.
            Field replay = ControlActivity.class.getDeclaredField("controlListener");
            replay.setAccessible(true);
            ((ControlListener) replay.get(screen.get())).onReplayTrackAction(1, new float[]{0, 1}, 0, 0, 0, 0);
            until(() -> drone.lastControl()[2] == 0 && drone.lastControl()[3] == -75);

            SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
            // A fake accelerometer lets the test feed an event once gravity control is on; x =
            // -6.93 with z = 6.93 drives byte 3 to 100.
            Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
            shadowOf(sm).addSensor(accel);
            settings.findViewById(R.id.rocker_sensor_control_open).performClick();
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{-6.93f, 0, 6.93f}).build());
            until(() -> drone.lastControl()[3] == 100);

            View ptz = root.findViewById(R.id.ptz_control_slider);
            touch(ptz, MotionEvent.ACTION_DOWN, 5, 0);
            // A touch at x = 5 on the slider sets byte 4 to 180. The byte is masked with 0xFF
            // because Java bytes are signed and 180 would read as -76.
            until(() -> (drone.lastControl()[4] & 0xFF) == 180);

            // Reopened on the same drone with DFSGPSProtocol, the stick button refuses: it toasts,
            // stays unchecked and leaves the panel hidden.
            shut(screen);
            Constants.setRxTxProtocolName(app, "DFSGPSProtocol");
            screen = open("\"DRONE-1\"");
            View dfs = screen.get().getWindow().getDecorView();
            tap(dfs, R.id.control_bar_rocker_btn);
            assertEquals(app.getString(R.string.please_use_the_remote_control_to_control_the_aircraft), ShadowToast.getTextOfLatestToast());
            assertFalse(((ToggleButton) dfs.findViewById(R.id.control_bar_rocker_btn)).isChecked());
            assertEquals(View.INVISIBLE, dfs.findViewById(R.id.rocker_control_panel).getVisibility());
        }
    }

    @Test
    public void settingsSaveApplyAndReachTheDrone() throws Exception {
        try (FakeDrone drone = new FakeDrone()) {
            screen = open("\"DRONE-1\"");
            View root = screen.get().getWindow().getDecorView();
            until(() -> drone.lastControl() != null);
            tap(root, R.id.control_bar_setting);
            View p = popup();
            // The three options are saved, and byte 5 of the control frame gains bit 32.
            p.findViewById(R.id.japanese_rocker_mode).performClick();
            p.findViewById(R.id.rocker_sensor_control_open).performClick();
            p.findViewById(R.id.rocker_high_speed).performClick();
            assertTrue(Constants.getIsRightHandMode(app) && Constants.getIsGravitySensorControlMode(app) && Constants.getIsHighSpeedMode(app));
            until(() -> (drone.lastControl()[5] & 32) != 0);

            // Starting from the defaults 5, 1 and 1: height +2 gives 7, speed +1 gives 2, and stay
            // time +1 -2 gives 0. Reset restores 5, 1 and 1.
            for (int id : new int[]{R.id.waypoint_default_height_add, R.id.waypoint_default_height_add,
                    R.id.waypoint_speed_add, R.id.waypoint_stay_time_add, R.id.waypoint_stay_time_reduce,
                    R.id.waypoint_stay_time_reduce}) {
                p.findViewById(id).performClick();
            }
            assertEquals(7, Constants.getWayPointDefaultAltitude(app));
            assertEquals(2, Constants.getWayPointSpeed(app));
            assertEquals(0, Constants.getWayPointStayTime(app));
            p.findViewById(R.id.reset_waypoint_params).performClick();
            assertEquals(5, Constants.getWayPointDefaultAltitude(app));
            assertEquals(1, Constants.getWayPointSpeed(app));
            assertEquals(1, Constants.getWayPointStayTime(app));

            p.findViewById(R.id.high_definition).performClick();
            assertTrue(Constants.getIsHighResolutionPreview(app));
            p.findViewById(R.id.video_rotate).performClick();
            // Preview quality and rotation reach the drone as text commands on the command port.
            until(() -> drone.cmd.texts().contains("QUALITY 0 5 1") && drone.cmd.texts().contains("ROTATE 0 5 1"));

            // A frame with flyState 0 and altitude 1 reaches the screen first; until calibration
            // is tapped, bit 8 has not been sent.
            FakeDrone.Status s = new FakeDrone.Status();
            s.flyState = 0;
            s.altitude = 1;
            drone.rxTx.send(s.frame());
            until(() -> text(root, R.id.altitude_text).equals("1.0m"));
            assertFalse(sent(drone, 6, 8));
            // Calibration toasts success and sends bit 8 of payload byte 6.
            p.findViewById(R.id.calibrated_acceleration).performClick();
            assertEquals(app.getString(R.string.calibration_successful), ShadowToast.getTextOfLatestToast());
            until(() -> sent(drone, 6, 8));
        }
    }

    @Test
    public void surroundAndNormalModes() throws Exception {
        try (FakeDrone drone = new FakeDrone()) {
            screen = open("\"DRONE-1\"");
            View root = screen.get().getWindow().getDecorView();
            until(() -> drone.lastControl() != null);
            ToggleButton normal = root.findViewById(R.id.fly_mode_normal), surround = root.findViewById(R.id.fly_mode_surround);
            assertTrue(normal.isChecked());
            tap(root, R.id.control_bar_fly_mode);
            tap(root, R.id.fly_mode_surround);
            // Masking with 5 reads bits 0 and 2 of byte 5: surround gives 4 and normal gives 1.
            until(() -> (drone.lastControl()[5] & 5) == 4);
            assertFalse(normal.isChecked());
            // Surround mode also shows the sticks.
            assertEquals(View.VISIBLE, root.findViewById(R.id.rocker_control_panel).getVisibility());
            tap(root, R.id.control_bar_fly_mode);
            tap(root, R.id.fly_mode_normal);
            assertTrue(normal.isChecked());
            assertFalse(surround.isChecked());
            until(() -> (drone.lastControl()[5] & 5) == 1);

            FakeDrone.Status s = new FakeDrone.Status();
            // flyMode 7 from the drone checks surround on screen.
            s.flyMode = 7;
            drone.rxTx.send(s.frame());
            until(surround::isChecked);
            assertFalse(normal.isChecked());
            Thread.sleep(200);
            assertEquals(1, drone.lastControl()[5] & 5); // mirrored, not sent back
        }
    }

    @Test
    public void switchCameraSendsItsCommand() throws Exception {
        try (FakeDrone drone = new FakeDrone()) {
            screen = open("\"DRONE-1\"");
            View root = screen.get().getWindow().getDecorView();
            until(() -> drone.lastControl() != null);
            root.findViewById(R.id.control_bar_switch_camera).performClick();
            root.findViewById(R.id.control_bar_switch_camera).performClick();
            // The two taps send these two texts in order; comparing the whole list also shows that
            // no other command text arrived on that port.
            until(() -> drone.cmd.texts().equals(Arrays.asList("CAMERA 1 5 0", "CAMERA 1 5 1")));
        }
    }

    @Test
    public void recordEvery5sListedNewestFirst() throws Exception {
        // Saved before the flight so its id is lower than that of any record the flight writes.
        FlyRecordBean old = new FlyRecordBean();
        ((MyApplication) app).getLiteOrm().save(old);
        try (FakeDrone drone = new FakeDrone()) {
            screen = open("\"DRONE-1\"");
            View root = screen.get().getWindow().getDecorView();
            FakeDrone.Status s = new FakeDrone.Status();
            s.altitude = 12.3;
            drone.rxTx.send(s.frame());
            until(() -> text(root, R.id.altitude_text).equals("12.3m"));
            // The 4.5 s wait plus up to 2 s of polling spans a 5 s recording interval. Each poll
            // reopens the record popup and checks whether the newest item is newer than old.
            Thread.sleep(4500);
            until(() -> {
                root.findViewById(R.id.fly_record).performClick();
                return ((FlyRecordBean) ((ListView) popup().findViewById(R.id.fly_record_list)).getAdapter().getItem(0)).getId() > old.getId();
            }, 2000);
            ListAdapter list = ((ListView) popup().findViewById(R.id.fly_record_list)).getAdapter();
            // The newest record holds the 12.3 m altitude, and old follows it.
            assertEquals(12.3, ((FlyRecordBean) list.getItem(0)).getFly_altitude(), 1e-9);
            assertEquals(old.getId(), ((FlyRecordBean) list.getItem(1)).getId());
        }
    }
}
