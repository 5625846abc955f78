/** Stand-in for the AMap 3D map SDK: the map's state behind a MapView (camera, overlays, listeners, my-location). */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps markers, polylines and circles as plain objects, a camera (target and zoom), the click
 * listeners and the phone's location; its MapView draws this state and reports taps.
 */
public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    /** A tap this close to a marker's icon (in dp) clicks the marker. */
    private static final float MARKER_TOUCH_DP = 24;

    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    int mapType = MAP_TYPE_NORMAL;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LatLng target = new LatLng(39.90865, 116.39751);
    private float zoom = 10;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private LocationListener locationListener;
    private Location myLocation;

    AMap(MapView view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = update.zoom;
        view.postInvalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, view);
        polylines.add(polyline);
        view.postInvalidate();
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, view);
        circles.add(circle);
        view.postInvalidate();
        return circle;
    }

    /** The phone's latest fix in map (GCJ-02) coordinates, or null while unknown. */
    public Location getMyLocation() {
        return myLocation;
    }

    /** A snapshot of the current camera over the view's current size. */
    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight(),
                view.getResources().getDisplayMetrics().density);
    }

    public void setMapType(int type) {
        mapType = type;
        view.postInvalidate();
    }

    public int getMapType() {
        return mapType;
    }

    /** The markers on the map (the real map lists those in view). */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /**
     * Follows Android's LocationManager (GPS and network) while enabled. The newest last known
     * fix is posted to the main thread first, so a listener set right after this call hears it.
     * Without the location permission the location just stays unknown.
     */
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationListener != null) {
            manager.removeUpdates(locationListener);
            locationListener = null;
        }
        if (!enabled) return;
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                updateMyLocation(location);
            }

            // Abstract before API 30, so implemented for older phones.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        locationListener = listener;
        Location last = null;
        for (String provider : PROVIDERS) {
            if (!manager.getAllProviders().contains(provider)) continue;
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) last = location;
                manager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
            } catch (SecurityException e) {
                // No location permission: my-location stays unknown.
            }
        }
        if (last == null) return;
        final Location lastKnown = last;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (locationListener == listener && myLocation == null) updateMyLocation(lastKnown);
            }
        });
    }

    /**
     * Keeps a GCJ-02 copy of the GPS fix, as the real map reports its location, and moves the
     * camera target there (the zoom stays), as the real map's default my-location mode does.
     */
    private void updateMyLocation(Location fix) {
        LatLng latLng = new CoordinateConverter(view.getContext()).from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(fix.getLatitude(), fix.getLongitude())).convert();
        Location location = new Location(fix);
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        myLocation = location;
        target = latLng;
        if (myLocationChangeListener != null) myLocationChangeListener.onMyLocationChange(location);
        view.postInvalidate();
    }

    /**
     * A tap at view pixel (x, y): the nearest marker whose icon lies within 24 dp gets the marker
     * click; when its listener returns false (or none is set) the camera centres on it, as the
     * real map's default does. A tap away from markers is a map click.
     */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        float touchRange = MARKER_TOUCH_DP * view.getResources().getDisplayMetrics().density;
        Marker nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Marker marker : markers) {
            RectF bounds = marker.getScreenBounds(projection);
            float dx = Math.max(0, Math.max(bounds.left - x, x - bounds.right));
            float dy = Math.max(0, Math.max(bounds.top - y, y - bounds.bottom));
            double distance = Math.hypot(x - bounds.centerX(), y - bounds.centerY());
            if (Math.hypot(dx, dy) <= touchRange && distance < nearestDistance) {
                nearest = marker;
                nearestDistance = distance;
            }
        }
        if (nearest != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(nearest)) {
                moveCamera(CameraUpdateFactory.newLatLng(nearest.getPosition()));
            }
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        /** True when the click is handled; false lets the map centre on the marker. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }
}
