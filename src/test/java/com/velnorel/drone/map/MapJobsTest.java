/*
 * Runs the control screen against a FakeDrone with simulated phone GPS and checks the map jobs:
 * map display and layout, waypoint entry and upload, follow-me position streaming and the drone
 * marker. Positions are given as metres north and east of LAT/LNG. at() turns them into GPS
 * degrees, and CoordinateConverter turns those into AMap's map coordinates wherever the map is
 * touched or read. Each test builds the screen with start(), which stores it in the static current
 * so finishScreen can tear it down even after a failure. Link traffic is awaited with waitFor, and
 * frames the drone received are picked out by type byte and read little-endian.
 */
package com.velnorel.drone.map;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.velnorel.drone.Constants;
import com.velnorel.drone.DevicesUtil;
import com.velnorel.drone.FakeDrone;
import com.velnorel.drone.R;
import com.velnorel.drone.control_activity.ControlActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Waypoint flight, follow-me, the map view and the drone marker, run on the control screen with the drone on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    /**
     * M is degrees of latitude per metre: 1/111195, so 20 m north adds about 0.00018 degrees.
     */
    static final double LAT = 22.5431, LNG = 114.0579, M = 1 / 111195.0;
    static Application app;
    static ActivityController<ControlActivity> current;

    @Before
    public void gpsOn() {
        app = RuntimeEnvironment.getApplication();
        // Set before each test so the screen starts with this protocol, with location permissions
        // and with the GPS provider enabled.
        Constants.setRxTxProtocolName(app, "BlueLightGPSProtocol");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Leaves the control screen as back does (closing its drone links), also after a failure. */
    @After
    public void finishScreen() {
        if (current != null) {
            // finish is skipped when the test already called it, as followMe does.
            if (!current.get().isFinishing()) current.get().finish();
            // Takes the screen through pause, stop and destroy in lifecycle order.
            current.pause().stop().destroy();
        }
        current = null;
    }

    static LocationManager lm() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS point north/east metres from LAT/LNG. */
    static Location at(double north, double east) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT + north * M);
        // A degree of longitude shrinks by cos(latitude), so east metres are divided by it to keep
        // the offset true in metres.
        l.setLongitude(LNG + east * M / Math.cos(Math.toRadians(LAT)));
        return l;
    }

    /** Gives the phone a fix (time rising, so every listener takes it). */
    static void phoneAt(double north, double east, float accuracy) {
        Location l = at(north, east);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm()).simulateLocation(l);
        // Idling delivers the fix to main-looper listeners before this returns.
        ShadowLooper.idleMainLooper();
    }

    /** The control screen with the device on the drone WiFi. */
    static ControlActivity start() {
        // The drone WiFi must be joined before initDevices, which is where the device is found.
        FakeDrone.joinWifi(app, "\"DRONE-1\"");
        DevicesUtil.initDevices(app);
        current = Robolectric.buildActivity(ControlActivity.class).setup();
        // setup drives the screen to resumed; idling then runs the work it posted.
        ShadowLooper.idleMainLooper();
        return current.get();
    }

    static MapView mapView(ControlActivity a) {
        ViewGroup map = a.findViewById(R.id.texture_map);
        // The MapView is expected as the last child of texture_map, if it is there at all;
        // otherwise this returns null.
        View v = map.getChildAt(map.getChildCount() - 1);
        return v instanceof MapView ? (MapView) v : null;
    }

    static void click(ControlActivity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A finger tap on the map at a GPS point north/east metres from LAT/LNG; the view pixel tapped. */
    static android.graphics.Point tap(ControlActivity a, double north, double east) {
        return tap(mapView(a), north, east);
    }

    static android.graphics.Point tap(MapView v, double north, double east) {
        Location l = at(north, east);
        // The map works in AMap coordinates, so the GPS point is converted first and then
        // projected to a view pixel.
        LatLng gcj = new CoordinateConverter(app).from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(l.getLatitude(), l.getLongitude())).convert();
        android.graphics.Point p = v.getMap().getProjection().toScreenLocation(gcj);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        // A down and an up at the same pixel, 50 ms apart, make a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        ShadowLooper.idleMainLooper();
        return p;
    }

    static List<Location> points(ControlActivity a) {
        return ((com.velnorel.texturemapview.TextureMapView) a.findViewById(R.id.texture_map)).getDrawnTrajectoryGPSLocations();
    }

    static int lines(AMap map) throws Exception {
        // AMap keeps its polylines in a private field, which is read by reflection to count the
        // drawn route lines.
        java.lang.reflect.Field f = AMap.class.getDeclaredField("polylines");
        f.setAccessible(true);
        return ((List<?>) f.get(map)).size();
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 150 rounds of a 20 ms sleep plus 20 ms of looper time, about 3 s, before the
        // final assert fails. The sleep gives other threads real time, and the idle runs what they
        // post to the main thread.
        for (int i = 0; i < 150 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertTrue(done.call());
    }

    /** Sends a status frame and waits until the screen shows it (altitude text). */
    static void status(FakeDrone drone, final ControlActivity a, FakeDrone.Status s) throws Exception {
        drone.rxTx.send(s.frame());
        // Matches the screen's one-decimal form, for example 12.3 gives "12.3m". Callers change
        // the altitude between frames, since a repeated value would pass the wait before the new
        // frame lands.
        final String shown = new java.text.DecimalFormat("0.0").format(s.altitude) + "m";
        waitFor(() -> shown.equals(((TextView) a.findViewById(R.id.altitude_text)).getText().toString()));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The modes byte of the newest control frame. */
    static int modes(FakeDrone drone) {
        // Byte 5 holds the mode bits that the follow-me checks mask with 9.
        return drone.lastControl()[5];
    }

    @Test
    public void mapView() throws Exception {
        try (FakeDrone drone = new FakeDrone()) {
            ControlActivity a = start();
            // GPS on, no fix yet: the AMap holder is made at once; the first fix moves the camera
            // onto the phone (in map coordinates)
            AMap map = mapView(a).getMap();
            phoneAt(0, 0, 3);
            // The camera sits in map coordinates, which differ from GPS, so it is only within
            // 0.01° of LAT but matches the map's own location exactly.
            assertEquals(LAT, map.getCameraPosition().target.latitude, 0.01);
            assertEquals(map.getMyLocation().getLatitude(), map.getCameraPosition().target.latitude, 1e-9);
            View container = a.findViewById(R.id.map_container), video = a.findViewById(R.id.video_view_container);
            click(a, R.id.control_bar_map_btn);
            assertEquals(View.VISIBLE, container.getVisibility());
            // Showing the map shrinks the video to half scale; hiding it again brings it back to
            // 1.
            assertEquals(0.5f, scaleAtEnd(video), 1e-3);
            click(a, R.id.control_bar_scale_map_to_full_screen_btn);
            View space = a.findViewById(R.id.map_left_space);
            // Full screen takes the left spacer's weight to 0 and swaps which scale button is
            // shown; half screen sets the weight back to 1.
            assertEquals(0f, ((LinearLayout.LayoutParams) space.getLayoutParams()).weight, 0);
            assertEquals(View.VISIBLE, a.findViewById(R.id.control_bar_scale_map_to_half_screen_btn).getVisibility());
            assertEquals(View.INVISIBLE, a.findViewById(R.id.control_bar_scale_map_to_full_screen_btn).getVisibility());
            click(a, R.id.control_bar_scale_map_to_half_screen_btn);
            assertEquals(1f, ((LinearLayout.LayoutParams) space.getLayoutParams()).weight, 0);
            assertEquals(View.VISIBLE, a.findViewById(R.id.control_bar_scale_map_to_full_screen_btn).getVisibility());
            click(a, R.id.control_bar_map_btn);
            assertEquals(View.INVISIBLE, container.getVisibility());
            assertEquals(1f, scaleAtEnd(video), 1e-3);
            // map type from the settings popup
            click(a, R.id.control_bar_setting);
            View settings = shadowOf(app).getLatestPopupWindow().getContentView();
            settings.findViewById(R.id.popup_windows_settings_map).performClick();
            settings.findViewById(R.id.map_type_satellite).performClick();
            // The map type follows the radio choice in the settings popup.
            assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
            settings.findViewById(R.id.map_type_standard).performClick();
            assertEquals(AMap.MAP_TYPE_NORMAL, map.getMapType());
            click(a, R.id.control_bar_fly_mode);
            click(a, R.id.fly_mode_waypoint);
            android.graphics.Point p = tap(a, 20, 0);
            View v = mapView(a);
            // A waypoint tap 20 m north must land inside the view and add exactly one trajectory
            // point.
            assertTrue("tap off the map: " + p, p.x >= 0 && p.y >= 0 && p.x < v.getWidth() && p.y < v.getHeight());
            assertEquals(1, points(a).size());
        }
    }

    /** The x scale the video's running animation ends at. */
    static float scaleAtEnd(View v) {
        android.view.animation.Transformation t = new android.view.animation.Transformation();
        // The animation gets fixed 100x100 sizes and is sampled 10 s after its start, well past
        // its end, so the transformation holds the final scale.
        v.getAnimation().initialize(100, 100, 200, 200);
        v.getAnimation().getTransformation(v.getAnimation().getStartTime() + 10_000, t);
        float[] m = new float[9];
        t.getMatrix().getValues(m);
        // Index 0 of the matrix values is the x scale.
        return m[0];
    }

    @Test
    public void waypointFlight() throws Exception {
        // Stored before start() so the screen reads them when it opens: default altitude 30 m,
        // speed 3, stay time 4.
        Constants.setWayPointDefaultAltitude(app, 30);
        Constants.setWayPointSpeed(app, 3);
        Constants.setWayPointStayTime(app, 4);
        phoneAt(0, 0, 3);
        try (FakeDrone drone = new FakeDrone()) {
            ControlActivity a = start();
            click(a, R.id.control_bar_fly_mode);
            click(a, R.id.fly_mode_waypoint);
            assertEquals(View.VISIBLE, a.findViewById(R.id.waypoint_mode_tool_bar).getVisibility());
            assertEquals(View.VISIBLE, a.findViewById(R.id.map_container).getVisibility());
            click(a, R.id.way_point_send);
            // Sending with no points is refused with a prompt to pick points on the map.
            assertEquals(app.getString(R.string.click_on_the_map_to_select_a_waypoint), toast());
            double[][] taps = {{20, 5}, {0, -5}, {-20, 5}};
            for (double[] t : taps) tap(a, t[0], t[1]);
            AMap map = mapView(a).getMap();
            assertEquals(3, points(a).size());
            // Three taps give three points joined by two lines.
            assertEquals(2, lines(map));
            // point 2's altitude popup: the bar's progress is the altitude less 5 m
            tap(a, 0, -5);
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            assertTrue(((TextView) popup.getContentView().findViewById(R.id.waypoint_altitude_id)).getText().toString().endsWith("2"));
            ((SeekBar) popup.getContentView().findViewById(R.id.waypoint_altitude_seekbar)).setProgress(20);
            popup.dismiss();
            // Progress 20 gives 20 + 5 = 25 m for point 2 once the popup closes.
            assertEquals(25, points(a).get(1).getAltitude(), 0);
            click(a, R.id.way_point_send);
            waitFor(() -> drone.rxTx.last(0x02) != null);
            ByteBuffer w = le(drone.rxTx.last(0x02));
            // The upload reads as a point count, then for each point the latitude and longitude as
            // int degrees x 1e7 and three shorts. Coordinates must match the tapped points within
            // 3 m. The first short is the altitude in tenths of a metre (300 for the 30 m default,
            // 250 for point 2's 25 m); the other two must be 300 and 4.
            assertEquals(3, w.get());
            for (int i = 0; i < 3; i++) {
                Location tapped = at(taps[i][0], taps[i][1]);
                assertEquals(tapped.getLatitude(), w.getInt() / 1e7, 3 * M);
                assertEquals(tapped.getLongitude(), w.getInt() / 1e7, 3 * M);
                assertEquals(i == 1 ? 250 : 300, w.getShort());
                assertEquals(300, w.getShort());
                assertEquals(4, w.getShort());
            }
            // while the drone flies the route, sending and adding are refused
            FakeDrone.Status s = new FakeDrone.Status();
            // Fly mode 5 marks the route as running; the altitude of 12.3 lets status() see this
            // frame arrive.
            s.flyMode = 5;
            s.altitude = 12.3;
            status(drone, a, s);
            // No new route frame may go out while sends and taps are refused; the 150 ms pause
            // gives a stray send time to arrive before the recount.
            int sent = count(drone, 0x02);
            click(a, R.id.way_point_send);
            assertEquals(app.getString(R.string.in_waypoint_mode), toast());
            ShadowToast.reset();
            tap(a, 10, 0);
            assertEquals(app.getString(R.string.in_waypoint_mode), toast());
            assertEquals(3, points(a).size());
            Thread.sleep(150);
            assertEquals(sent, count(drone, 0x02));
            click(a, R.id.waypoint_clear);
            // Clearing removes the points, the lines and every screen marker.
            assertEquals(0, points(a).size());
            assertEquals(0, lines(map));
            assertTrue(map.getMapScreenMarkers().isEmpty());
        }
    }

    static int count(FakeDrone drone, int type) {
        int n = 0;
        // Byte 3 is the frame type; masking with 0xFF keeps types above 0x7F from turning negative
        // in the comparison.
        for (byte[] d : drone.rxTx.received()) if ((d[3] & 0xFF) == type) n++;
        return n;
    }

    @Test
    public void followMe() throws Exception {
        try (FakeDrone drone = new FakeDrone()) {
            ControlActivity a = start();
            final ToggleButton follow = a.findViewById(R.id.fly_mode_follow_me);
            FakeDrone.Status s = new FakeDrone.Status();
            // The drone is 3 m north at first and 40 m north later, and each frame gets a new
            // altitude so status() can tell them apart.
            s.lat = LAT + 3 * M;
            s.lng = LNG;
            s.altitude = 7.5;
            status(drone, a, s);
            click(a, R.id.fly_mode_follow_me);
            assertEquals(app.getString(R.string.make_sure_you_are_currently_outdoors_and_waiting_for_the_location), toast());
            // With no phone fix yet, the toggle is refused and stays off.
            assertTrue(!follow.isChecked());
            phoneAt(0, 0, 10);
            s.lat = LAT + 40 * M;
            s.altitude = 8.5;
            status(drone, a, s);
            click(a, R.id.fly_mode_follow_me);
            // An accuracy of 10 still turns follow-me on, but with a low-accuracy warning.
            assertEquals(app.getString(R.string.the_current_positioning_accuracy_is_low_please_pay_attention_to_flight_safety), toast());
            assertTrue(follow.isChecked());
            // Following must show in control frames as mode bits masked with 9 equal to 8, with at
            // least three 0x04 position frames sent.
            waitFor(() -> (modes(drone) & 9) == 8 && count(drone, 0x04) >= 3);
            ByteBuffer f = le(drone.rxTx.last(0x04));
            assertEquals(LAT, f.getInt() / 1e7, 3 * M);
            assertEquals(LNG, f.getInt() / 1e7, 3 * M);
            // The newest position frame carries the phone's fix at LAT/LNG within 3 m and a short
            // of 85, ten times the 8.5 m altitude of the last status.
            assertEquals(85, f.getShort());
            click(a, R.id.fly_mode_follow_me);
            assertTrue(!follow.isChecked());
            // Turning follow-me off sets the masked bits to 1. After 300 ms, no further 0x04
            // frames may have appeared.
            waitFor(() -> (modes(drone) & 9) == 1);
            int sent = count(drone, 0x04);
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            assertEquals(sent, count(drone, 0x04));
            // the drone's follow-me start and stop commands
            drone.rxTx.send(FakeDrone.frame(0x83, new byte[]{4}));
            waitFor(follow::isChecked);
            waitFor(() -> (modes(drone) & 9) == 8);
            drone.rxTx.send(FakeDrone.frame(0x83, new byte[]{5}));
            waitFor(() -> !follow.isChecked());
            waitFor(() -> (modes(drone) & 9) == 1);
            // leaving the screen while following stops sending the phone's position
            drone.rxTx.send(FakeDrone.frame(0x83, new byte[]{4}));
            waitFor(() -> (modes(drone) & 9) == 8);
            a.finish();
            // After finish, the private sendMyLocationTask, read by reflection, must already be
            // disposed.
            java.lang.reflect.Field task = ControlActivity.class.getDeclaredField("sendMyLocationTask");
            task.setAccessible(true);
            assertTrue(((io.reactivex.disposables.Disposable) task.get(a)).isDisposed());
        }
    }

    @Test
    public void droneMarkerFollowsTelemetry() throws Exception {
        phoneAt(0, 0, 3);
        try (FakeDrone drone = new FakeDrone()) {
            ControlActivity a = start();
            AMap map = mapView(a).getMap();
            // No drone marker exists before the first telemetry frame.
            assertTrue(map.getMapScreenMarkers().isEmpty());
            FakeDrone.Status s = new FakeDrone.Status();
            s.lat = LAT + 30 * M;
            s.lng = LNG;
            s.yaw = 90;
            s.altitude = 1.5;
            status(drone, a, s);
            Marker drone1 = map.getMapScreenMarkers().get(0);
            LatLng gcj = new CoordinateConverter(app).from(CoordinateConverter.CoordType.GPS).coord(new LatLng(s.lat, s.lng)).convert();
            assertEquals(gcj.latitude, drone1.getPosition().latitude, 1e-7);
            assertEquals(gcj.longitude, drone1.getPosition().longitude, 1e-7);
            // The marker must sit at the drone's GPS fix converted to map coordinates, and yaw 90
            // must give a rotate angle of 270.
            assertEquals(270, drone1.getRotateAngle(), 0.01);
        }
    }
}
