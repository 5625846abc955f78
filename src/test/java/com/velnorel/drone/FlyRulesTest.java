/*
 * Drives the control screen against a FakeDrone and checks how status frames become notices,
 * battery readouts, distances and calibration refusals. Each test picks a protocol and SSID
 * through open, then pushes frames with send. send stamps every frame with a rising altitude and
 * blocks until that altitude is on screen, so each assertion reads the state left by that exact
 * frame. Table rows index notices() by the expected notice number. The waits and view helpers come
 * from FlyJobsTest by static import and read FlyJobsTest.app, so app must be set before any of
 * them runs.
 */
package com.velnorel.drone;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;

import com.velnorel.drone.control_activity.ControlActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import static com.velnorel.drone.FlyJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The rules the flying jobs rest on: notice precedence, distance remap, DFS battery, calibration. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class FlyRulesTest {
    ActivityController<ControlActivity> screen;
    View root;
    FakeDrone drone;
    /**
     * Altitude of the last frame sent. JUnit builds a fresh instance per test, so this starts at 0
     * and the first frame carries altitude 1.
     */
    int marker;

    @Before
    public void app() {
        // The static helpers imported from FlyJobsTest read this field, so it is set anew before
        // each test.
        FlyJobsTest.app = RuntimeEnvironment.getApplication();
        drone = new FakeDrone();
    }

    @After
    public void close() {
        // screen is still null when a test fails before open returns, so only a built screen is
        // shut; the drone is closed in either case.
        if (screen != null) shut(screen);
        drone.close();
    }

    void open(String protocol, String ssid) throws Exception {
        // The protocol is stored before the screen is built so that the screen starts with it.
        Constants.setRxTxProtocolName(app, protocol);
        screen = FlyJobsTest.open(ssid);
        root = screen.get().getWindow().getDecorView();
        // Waits for the first control frame to reach the drone, so the link is up before any
        // status is sent.
        until(() -> drone.lastControl() != null);
    }

    /** Sends the status and waits until the screen has shown it (the altitude is a marker). */
    void send(FakeDrone.Status s) throws Exception {
        // Example: the third send in a test sets altitude 3 and waits for "3.0m". A repeated
        // altitude would let the wait pass on the old screen.
        s.altitude = ++marker;
        drone.rxTx.send(s.frame());
        until(() -> text(root, R.id.altitude_text).equals(marker + ".0m"));
    }

    static FakeDrone.Status status(int mode, int state, int gps) {
        FakeDrone.Status s = new FakeDrone.Status();
        s.flyMode = mode;
        s.flyState = state;
        s.gpsMode = gps;
        return s;
    }

    @Test
    public void otherLinksNoticeByModeStateAndGps() throws Exception {
        open("BlueLightGPSProtocol", "\"DRONE-1\"");
        // mode (Stabilize 0, HighLimit 1, Hovering 2, HeadLess 3, FlyBack 4, RouteFlight 5,
        // FollowMe 6), state (Locked 0, Flying 2, locked_rotor 3), gpsMode -> notice
        int[][] rows = {{0, 0, 1, 28}, {0, 0, 0, 2}, {2, 2, 1, 19}, {1, 2, 0, 27}, {4, 2, 0, 4},
                {5, 2, 0, 16}, {6, 2, 0, 17}, {3, 2, 0, 17}, {3, 3, 0, 14}};
        for (int[] r : rows) {
            send(status(r[0], r[1], r[2]));
            // r[3] indexes notices(); rows run in order, so each notice must replace the one
            // before.
            assertEquals(notices()[r[3]], notice(root));
        }
    }

    @Test
    public void dfsNoticePrecedenceBatteryVoltsAndCompassTips() throws Exception {
        open("DFSGPSProtocol", "\"DRONE-1\"");
        // mode, flyBackStatus, satellites, gpsMode, volts x10, compass X, compass Y,
        // -> notice, battery icon level, tip (-1 hidden)
        int[][] rows = {{4, 2, 0, 0, 80, 0, 0, 4, 100, 23}, {3, 5, 0, 0, 79, 1, 0, 20, 80, 24},
                {0, 2, 0, 0, 78, 1, 1, 21, 60, -1}, {0, 5, 0, 0, 75, 1, 1, 22, 40, -1},
                {0, 0, 10, 1, 74, 1, 1, 19, 10, -1}, {2, 0, 9, 1, 74, 1, 1, 2, 10, -1}};
        for (int[] r : rows) {
            FakeDrone.Status s = status(r[0], 0, r[3]);
            s.flyBackStatus = r[1];
            s.satellites = r[2];
            // Volts are kept in the table as tenths so the table stays int: 79 becomes 7.9.
            s.batteryVoltage = r[4] / 10.0;
            s.compassX = r[5];
            s.compassY = r[6];
            send(s);
            assertEquals(notices()[r[7]], notice(root));
            // Expected icon levels fall with voltage: 8.0 V gives 100, 7.9 V gives 80, 7.8 V gives
            // 60, 7.5 V gives 40 and 7.4 V gives 10.
            assertEquals(r[8], level(root, R.id.control_bar_electric_quantity_img));
            // Rebuilds the text from tenths: 79 gives 79 / 10 = 7 and 79 % 10 = 9, so "7.9V".
            assertEquals(r[4] / 10 + "." + r[4] % 10 + "V", text(root, R.id.control_bar_electric_quantity_text));
            View tips = root.findViewById(R.id.control_tips);
            // A negative tip column means the tips view must be invisible; otherwise its text must
            // match that notice.
            assertEquals(r[9] < 0 ? View.INVISIBLE : View.VISIBLE, tips.getVisibility());
            if (r[9] >= 0) assertEquals(notices()[r[9]], text(root, R.id.control_tips));
        }
        FakeDrone.Status s = status(2, 0, 1);
        s.lowPowerWarning = 2;
        send(s);
        // The low-power notice is polled for up to 3000 ms rather than checked right after send.
        until(() -> notice(root).equals(notices()[26]), 3000);
    }

    @Test
    public void f200DistanceRemapUnlessRfd() throws Exception {
        open("F200GPSProtocol", "\"DRONE-F200\"");
        double[] raw = {29, 30, 100, 115};
        // Raw 29 is shown as it is, while 30, 100 and 115 must appear as 32.5, 864.4 and 1275.0 m.
        String[] shown = {"29.0m", "32.5m", "864.4m", "1275.0m"};
        for (int i = 0; i < raw.length; i++) {
            FakeDrone.Status s = new FakeDrone.Status();
            s.homeDistance = raw[i];
            send(s);
            assertEquals(shown[i], text(root, R.id.distance_text));
        }
        shut(screen);
        // Same protocol, but an SSID starting with RFD-: the raw 100 m must be shown unchanged.
        open("F200GPSProtocol", "\"RFD-F200\"");
        FakeDrone.Status s = new FakeDrone.Status();
        s.homeDistance = 100;
        send(s);
        assertEquals("100.0m", text(root, R.id.distance_text));
    }

    @Test
    public void calibrationRefusedUnlessLockedAndWithoutDevice() throws Exception {
        open("BlueLightGPSProtocol", "\"DRONE-1\"");
        tap(root, R.id.control_bar_setting);
        View p = popup();
        String inFlight = app.getString(R.string.this_function_cannot_be_used_in_flight);
        p.findViewById(R.id.calibrated_magnetometer).performClick(); // no state yet
        assertEquals(inFlight, ShadowToast.getTextOfLatestToast());
        // State 1 is not the locked 0, so both calibrations must still be refused.
        send(status(0, 1, 0));
        p.findViewById(R.id.calibrated_acceleration).performClick();
        assertEquals(inFlight, ShadowToast.getTextOfLatestToast());
        p.findViewById(R.id.calibrated_magnetometer).performClick();
        // Neither refused click may have put a calibration command on the link.
        assertFalse(sent(drone, 6, 8 | 16));
        send(status(0, 0, 0));
        p.findViewById(R.id.calibrated_magnetometer).performClick();
        // With state 0 the magnetometer click must reach the drone; until polls until it arrives.
        until(() -> sent(drone, 6, 16));
        shut(screen);

        // A blank WifiInfo leaves the phone off any drone network, so initDevices finds no device
        // for the new screen.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
        DevicesUtil.initDevices(app);
        screen = Robolectric.buildActivity(ControlActivity.class).setup();
        tap(screen.get().getWindow().getDecorView(), R.id.control_bar_setting);
        String none = app.getString(R.string.devices_not_connect);
        for (int id : new int[]{R.id.calibrated_acceleration, R.id.calibrated_magnetometer}) {
            // Cleared for each button so the assertion reads this click's toast and not the one
            // before.
            ShadowToast.reset();
            popup().findViewById(id).performClick();
            assertEquals(none, ShadowToast.getTextOfLatestToast());
        }
    }
}
