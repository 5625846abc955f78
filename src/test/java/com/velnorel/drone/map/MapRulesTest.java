/*
 * Checks the map rules behind the map jobs against the control screen and the map holder under
 * Robolectric. Covered are the waypoint range and caps, the per-point altitude popup, the
 * follow-me minimum distance, the drone marker's bearing, map rebuilds and the GCJ-02 round trip.
 * Screen helpers such as phoneAt, start, click, tap and points come from MapJobsTest by static
 * import. The GPS setup and screen teardown of a MapJobsTest instance run around every test here.
 */
package com.velnorel.drone.map;

import android.location.Location;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.velnorel.drone.Constants;
import com.velnorel.drone.FakeDrone;
import com.velnorel.drone.R;
import com.velnorel.drone.control_activity.ControlActivity;
import com.velnorel.texturemapview.TextureMapView;
import com.velnorel.texturemapview.internal.holder.AMapViewHolder;
import com.velnorel.texturemapview.internal.MapUtil;
import com.velnorel.texturemapview.internal.UtilLatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;

import static com.velnorel.drone.map.MapJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the map jobs rest on: add range, point caps, altitude popup offset, 8 m, GCJ-02. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
    /**
     * The map job tests' own fixture is reused: every test here starts with the GPS on and ends by
     * finishing whatever screen it opened, through the two delegating methods below.
     */
    private final MapJobsTest jobs = new MapJobsTest();

    @Before
    public void gpsOn() {
        jobs.gpsOn();
    }

    @After
    public void finishScreen() {
        jobs.finishScreen();
    }

    /**
     * Puts the phone at the starting point, opens the control screen and picks waypoint mode from
     * the fly-mode bar, returning the screen for further taps.
     */
    static ControlActivity waypointMode() {
        phoneAt(0, 0, 3);
        ControlActivity a = start();
        click(a, R.id.control_bar_fly_mode);
        click(a, R.id.fly_mode_waypoint);
        return a;
    }

    @Test
    public void waypointsWithin50mAtMost32OnTheMapAnd28Sent() throws Exception {
        try (FakeDrone drone = new FakeDrone()) {
            ControlActivity a = waypointMode();
            phoneAt(-20, 0, 3); // the phone walks 20 m south, the camera follows
            // Distance is taken from the phone, now 20 m south, so the 31 m tap is 51 m north of
            // it: sqrt(51² + 8²) ≈ 51.6 m is past 50 m and rejected, while 27 + 20 = 47 m is kept.
            tap(a, 31, 8);      // 51.6 m away
            assertEquals(0, points(a).size());
            tap(a, 27, 0);      // 47 m away
            assertEquals(1, points(a).size());
            click(a, R.id.waypoint_clear);
            phoneAt(0, 0, 3);
            // Nine rows of four taps make 36 points, all within about 30 m of the phone (the
            // farthest is 29 m north and 8.3 m west), so only the 32-point cap stops the last
            // four.
            for (int row = 0; row < 9; row++) {
                for (int col = 0; col < 4; col++) tap(a, 29 - 5.6 * row, -8.3 + 5.5 * col);
            }
            assertEquals(32, points(a).size());
            // The waypoint frame is the last one with command 0x02: its first byte is the count,
            // and only 28 of the 32 map points are in it.
            click(a, R.id.way_point_send);
            waitFor(() -> drone.rxTx.last(0x02) != null);
            ByteBuffer w = le(drone.rxTx.last(0x02));
            assertEquals(28, w.get());
            // Records are 14 bytes each, so record 27, the last one sent, starts at 1 + 27 × 14 =
            // 379; its first two ints are latitude and longitude scaled by 1e7 and must match map
            // point 27.
            w.position(1 + 27 * 14);
            assertEquals(points(a).get(27).getLatitude(), w.getInt() / 1e7, 1e-7);
            assertEquals(points(a).get(27).getLongitude(), w.getInt() / 1e7, 1e-7);
        }
    }

    @Test
    public void altitudePopupShowsAltitudeLess5AndChangesOnlyItsPoint() throws Exception {
        try (FakeDrone drone = new FakeDrone()) {
            ControlActivity a = waypointMode();
            // Two points, 15 m north and south; the third tap lands on the first point again and
            // opens its altitude popup.
            tap(a, 15, 0);
            tap(a, -15, 0);
            tap(a, 15, 0);
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            SeekBar bar = popup.getContentView().findViewById(R.id.waypoint_altitude_seekbar);
            TextView text = popup.getContentView().findViewById(R.id.waypoint_altitude_content);
            // The label shows the bar's progress plus 5, so progress 20 reads 25 m, and 25 is the
            // altitude the first point keeps.
            bar.setProgress(20);
            assertTrue(text.getText().toString().endsWith("25m"));
            // Opening the second point's popup sets the bar to 0 and the label to 5 m, yet that
            // point's stored altitude stays 0; back on the first point the bar returns to 20.
            tap(a, -15, 0);
            assertEquals(0, bar.getProgress());
            assertTrue(text.getText().toString().endsWith(" 5m"));
            tap(a, 15, 0);
            assertEquals(20, bar.getProgress());
            assertEquals(25, points(a).get(0).getAltitude(), 0);
            assertEquals(0, points(a).get(1).getAltitude(), 0);
        }
    }

    @Test
    public void followMeNeedsEightMetres() throws Exception {
        try (FakeDrone drone = new FakeDrone()) {
            phoneAt(0, 0, 3);
            ControlActivity a = start();
            ToggleButton follow = a.findViewById(R.id.fly_mode_follow_me);
            FakeDrone.Status s = new FakeDrone.Status();
            s.lat = LAT;
            // Dividing by the cosine of the latitude turns the eastward offset into longitude at
            // this latitude, putting the drone 7 m from the phone, under the 8 m minimum.
            s.lng = LNG + 7 * M / Math.cos(Math.toRadians(LAT));
            s.altitude = 2.5;
            status(drone, a, s);
            click(a, R.id.fly_mode_follow_me);
            assertTrue(!follow.isChecked());
            assertEquals(app.getString(R.string.the_distance_from_the_aircraft_is_less_than_8_meters_this_function_cannot_be_used), toast());
            ShadowToast.reset();
            // At 9 m the same toggle is accepted and no toast appears.
            s.lng = LNG + 9 * M / Math.cos(Math.toRadians(LAT));
            s.altitude = 3.5;
            status(drone, a, s);
            click(a, R.id.fly_mode_follow_me);
            assertTrue(follow.isChecked());
            assertNull(toast());
            // A last click turns follow-me off again.
            click(a, R.id.fly_mode_follow_me);
        }
    }

    @Test
    public void droneBearingMirroredForHY() throws Exception {
        // The protocol name is stored before the drone and control screen are made.
        Constants.setRxTxProtocolName(app, "HYBlueLightGPSProtocol");
        try (FakeDrone drone = new FakeDrone()) {
            phoneAt(0, 0, 3);
            ControlActivity a = start();
            FakeDrone.Status s = new FakeDrone.Status();
            s.lat = LAT;
            s.lng = LNG;
            s.yaw = 30;
            s.altitude = 4.5;
            status(drone, a, s);
            // Under that protocol a drone yaw of 30 shows as a rotate angle of 30 on the first
            // screen marker.
            assertEquals(30, mapView(a).getMap().getMapScreenMarkers().get(0).getRotateAngle(), 0.01);
        }
    }

    @Test
    public void clickOnTheMapFrameReachesItsListener() {
        final int[] clicks = {0};
        TextureMapView map = new TextureMapView(app);
        map.setOnClickListener(v -> clicks[0]++);
        map.performClick();
        assertEquals(1, clicks[0]);
    }

    @Test
    public void waypointModeSetBeforeTheMapIsMadeTakesTaps() {
        phoneAt(0, 0, 3);
        // The holder is built on a bare view, and draw-trajectory mode is switched on before
        // getView creates the map.
        AMapViewHolder holder = new AMapViewHolder(app, new View(app));
        holder.openDrawTrajectoryMode(true, false);
        MapView map = (MapView) holder.getView();
        // Idling the main looper runs the map's posted work; the 800x480 layout gives the view a
        // size so a tap can become a location.
        ShadowLooper.idleMainLooper();
        map.layout(0, 0, 800, 480);
        tap(map, 20, 0);
        assertEquals(1, holder.getDrawnTrajectoryGPSLocations().size());
    }

    @Test
    public void mapRebuiltAfterDestroyShowsDroneAndHome() {
        AMapViewHolder holder = new AMapViewHolder(app, new View(app));
        holder.getView();
        holder.updateDroneGPSLocation(at(30, 0));
        holder.updateRTHLocation(at(0, 0));
        // The map getView builds after onDestroy must show two markers, so the drone and home
        // updates sent in between have to reach it.
        holder.onDestroy();
        holder.updateDroneGPSLocation(at(31, 0));
        holder.updateRTHLocation(at(0, 0));
        assertEquals(2, ((MapView) holder.getView()).getMap().getMapScreenMarkers().size());
    }

    @Test
    public void gcj02RoundTrip() {
        double[][] wgs = {{LAT, LNG}, {39.9, 116.4}, {31.2, 121.5}, {45.7, 126.6}, {30.6, 104.06}};
        for (double[] p : wgs) {
            // Each WGS-84 point converted to GCJ-02 must move by more than 100 M in summed
            // degrees; converting back with MapUtil must land within 3 m of the start.
            LatLng gcj = new CoordinateConverter(app).from(CoordinateConverter.CoordType.GPS).coord(new LatLng(p[0], p[1])).convert();
            assertTrue(Math.abs(gcj.latitude - p[0]) + Math.abs(gcj.longitude - p[1]) > 100 * M);
            UtilLatLng back = MapUtil.gcj_To_Gps84(gcj.latitude, gcj.longitude);
            float[] d = new float[1];
            Location.distanceBetween(p[0], p[1], back.getWgLat(), back.getWgLon(), d);
            assertEquals(0, d[0], 3);
        }
    }
}
