/*
 * Adapts a Google Maps view to the holder interface by creating the view lazily and buffering
 * camera moves, map type and drone or return marker updates until the map arrives asynchronously,
 * when onMapReady applies them. Once the map is ready, it shows a drone marker rotated by bearing
 * and a return-point marker, with a line joining the two. It also runs two editing modes that turn
 * taps or touches within a range in metres of the user's location into numbered waypoints joined
 * by segments, or into one around-point. The user's location comes from a custom location source
 * fed by fused location updates, with heading taken from the magnetometer and accelerometer. Both
 * modes share the map's single click listener and the view's touch listener, so the last toggle
 * run decides how taps are handled.
 */
package com.velnorel.texturemapview.internal.holder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velnorel.texturemapview.R;
import com.velnorel.texturemapview.TextureMapView;
import com.velnorel.texturemapview.internal.MyGoogleMapView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * googleMap is null from construction until onMapReady and again after onDestroy; the public
 * methods that use it check it first and either skip their work or buffer their input for
 * onMapReady.
 */
public class GoogleMapViewHolder implements BaseMapViewHolder, OnMapReadyCallback {
    /**
     * Stroke width shared by the return line and every waypoint segment.
     */
    private final float LINE_WIDTH = 10F;
    /**
     * Colour of the return line only; waypoint segments take TextureMapView.WAY_POINT_LINE_COLOR
     * instead.
     */
    private final int LINE_COLOR = 0xb200ff7f;
    private final Context context;
    private final View parent;
    private View.OnClickListener onClickListener;
    GoogleMap googleMap;
    private MyGoogleMapView mapView;
    private Marker droneMarker;
    private Marker rthMarker;
    /**
     * Whether the return line is drawn; starts false and is changed only by the connect_to_drone
     * extra of a return location, so a location without extras keeps the last value.
     */
    private boolean isRTHConnectToDrone;
    private Polyline rthPolyline;
    /**
     * One entry per waypoint in the order added, pairing its marker with a Location holding only
     * latitude and longitude; the position in this list is the index reported on marker clicks
     * and, plus one, the number passed to the icon builder.
     */
    List<AbstractMap.SimpleEntry<Marker, Location>> waypointMarkerEntryList = new ArrayList<>();
    /**
     * Never null: with no around-point both key and value are null, which
     * getAroundPointGPSLocation passes on as a null location.
     */
    private AbstractMap.SimpleEntry<Marker, Location> aroundPointMarkerEntry = new AbstractMap.SimpleEntry(null, null);
    private OnInterceptAddPointCallback onInterceptAddPointCallback;
    /**
     * Latest drone and return marker options received before the map was ready; onMapReady adds
     * them, and only the last call made before that survives.
     */
    private MarkerOptions shouldAddDroneMarkerOption;
    private MarkerOptions shouldAddRTHMarkerOption;
    /**
     * Latest camera target requested before the map was ready, applied by onMapReady.
     */
    private Location shouldMoveToLocation;
    private boolean isOpenDrawTrajectory;
    private boolean isDrawTrajectoryTouchAddPoint;
    private boolean isOpenAddAroundPointMode;
    private Circle rangeCircle;
    /**
     * Maximum distance in metres from the user's location at which a tap may place a point, and
     * the radius of rangeCircle.
     */
    private int addMarkerRangeLimit = 50;
    /**
     * Segments between consecutive waypoints, kept so clearDrawTrajectory can remove them from the
     * map.
     */
    private final List<Polyline> polylineList = new ArrayList<>();
    private OnMarkerClickListener onWayPointMarkerClickListener;
    private OnMarkerClickListener onAroundPointMarkerClickListener;
    /**
     * Map type applied by onMapReady when setMapType was called before the map was ready.
     */
    private int shouldSetMapType = GoogleMap.MAP_TYPE_NORMAL;
    TextureMapView.OnAddPointListener onAddPointListener;

    public GoogleMapViewHolder(Context context, View parent) {
        this.parent = parent;
        this.context = context;
    }

    @Override
    public View getView() {
        // Returns the same view on each call until onDestroy clears it; the first call creates it,
        // runs its lifecycle up to onStart and asks for the map, which arrives later through
        // onMapReady.
        if (mapView != null) {
            return mapView;
        }
        mapView = new MyGoogleMapView(context);
        mapView.onCreate(null);
        mapView.getMapAsync(this);
        mapView.onStart();
        return mapView;
    }

    @Override
    public CameraPosition getCameraPosition() {
        // Null until the map is ready; otherwise copies the target latitude, longitude and zoom
        // into the holder's own camera type.
        if (googleMap == null) {
            return null;
        }
        CameraPosition cameraPosition = new CameraPosition();
        cameraPosition.lat = googleMap.getCameraPosition().target.latitude;
        cameraPosition.lng = googleMap.getCameraPosition().target.longitude;
        cameraPosition.zoom = googleMap.getCameraPosition().zoom;
        return cameraPosition;
    }

    @Override
    public void moveToCameraPosition(CameraPosition cameraPosition) {
        // Unlike cameraMoveToGPSLocation, a request made before the map is ready is dropped rather
        // than buffered.
        if (googleMap == null) {
            return;
        }
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(cameraPosition.lat, cameraPosition.lng), cameraPosition.zoom));
    }

    @Override
    public void setAroundPointGPSLocation(Location location) {
        // Does nothing before the map is ready; otherwise replaces any existing around-point
        // marker and stores the given Location object itself as the point.
        if (googleMap != null) {
            clearAroundPoint();
            MarkerOptions m = new MarkerOptions()
                    .position(toGoogleMapLatLng(location))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_surround_point));
            Marker marker = googleMap.addMarker(m);
            aroundPointMarkerEntry = new AbstractMap.SimpleEntry<>(marker, location);
        }
    }

    public void setDrawnTrajectoryGPSLocations(List<Location> locationList) {
        // An empty list leaves the current trajectory untouched, and nothing is buffered before
        // the map is ready; otherwise the old trajectory is removed and rebuilt, giving n markers
        // numbered from 1 and n − 1 segments, without the tap handlers' count, spacing or range
        // checks.
        if (googleMap != null && locationList.size() >= 1) {
            clearDrawTrajectory();
            addWayPointMarker(toGoogleMapLatLng(locationList.get(0)));
            for (int i = 1; i < locationList.size(); i++) {
                // Read before the new marker is added, so each segment joins point i to point i −
                // 1; three locations give the segments 1–0 and 2–1.
                LatLng lastLatLng = waypointMarkerEntryList.get(waypointMarkerEntryList.size() - 1).getKey().getPosition();
                // add way point
                addWayPointMarker(toGoogleMapLatLng(locationList.get(i)));
                // add polyline
                addPolyLine(toGoogleMapLatLng(locationList.get(i)), lastLatLng);
            }
        }
    }

    private void addPolyLine(LatLng latLng1, LatLng latLng2) {
        PolylineOptions pl = new PolylineOptions()
                .width(LINE_WIDTH)
                .color(TextureMapView.WAY_POINT_LINE_COLOR)
                .add(latLng1, latLng2);
        // Tracked in polylineList so clearDrawTrajectory can remove the segment later.
        polylineList.add(googleMap.addPolyline(pl));
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void setOnInterceptAddPointCallback(OnInterceptAddPointCallback onInterceptAddPointCallback) {
        this.onInterceptAddPointCallback = onInterceptAddPointCallback;
    }

    @Override
    public void setOnAddPointListener(TextureMapView.OnAddPointListener onAddPointListener) {
        this.onAddPointListener = onAddPointListener;
    }

    @Override
    public void cameraMoveToGPSLocation(Location location) {
        // Before the map is ready only the latest target is kept; onMapReady moves the camera to
        // it.
        if (googleMap == null) {
            shouldMoveToLocation = location;
            return;
        }
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(toGoogleMapLatLng(location)));
    }

    @Override
    public Location getGPSLocation() {
        if (googleMap == null) {
            return null;
        }
        // Reports a location only while the my-location layer is on, which onMapReady turns on;
        // the value comes from the location source installed there.
        if (googleMap.isMyLocationEnabled()) {
            return googleMap.getMyLocation();
        }
        return null;
    }

    @Override
    public void updateDroneGPSLocation(Location l) {
        // Marker rotation is 360 minus the bearing, so a bearing of 90 gives 270 and a bearing of
        // 0 gives 360.
        float rotateDrone = 360 - l.getBearing();
        // Before the map is ready only options are kept; onMapReady creates the marker from the
        // latest ones.
        if (googleMap == null) {
            shouldAddDroneMarkerOption = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_drone))
                    .position(toGoogleMapLatLng(l))
                    .rotation(rotateDrone);
            return;
        }
        if (droneMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_drone))
                    .position(toGoogleMapLatLng(l))
                    .rotation(rotateDrone);
            droneMarker = googleMap.addMarker(markerOptions);
            // Centres the icon on the position so that rotation turns it in place.
            droneMarker.setAnchor(0.5f, 0.5f);
        }
        // Position and rotation are set on every call, including the call that created the marker.
        droneMarker.setPosition(toGoogleMapLatLng(l));
        droneMarker.setRotation(rotateDrone);

        // The return line needs both markers, so it is first drawn once a return location has also
        // arrived.
        if (rthMarker == null || droneMarker == null) {
            return;
        }
        LatLng rthLatLng = rthMarker.getPosition();
        LatLng droneLatLng = droneMarker.getPosition();
        if (rthLatLng != null && droneLatLng != null) {
            // The line is created once, with no points, and afterwards only its points change.
            if (rthPolyline == null) {
                PolylineOptions pl = new PolylineOptions()
                        .width(LINE_WIDTH)
                        .color(LINE_COLOR);
                rthPolyline = googleMap.addPolyline(pl);
            }
            List<LatLng> points = new ArrayList<>();
            // When the flag is false an empty point list is set, which hides the line while
            // keeping the polyline object.
            if (isRTHConnectToDrone) {
                points.add(rthLatLng);
                points.add(droneLatLng);
            }
            rthPolyline.setPoints(points);
        }
    }

    @Override
    public void updateRTHLocation(Location l) {
        if (l == null) {
            // A null location hides the marker and clears the line but keeps both objects, so a
            // later location shows the marker again.
            if (rthMarker != null) {
                rthMarker.setAlpha(0F);
            }
            if (rthPolyline != null) {
                rthPolyline.setPoints(new ArrayList<>());
            }
            return;
        } else if (rthMarker != null) {
            // Any non-null location makes an existing marker visible again, before the map check
            // below.
            rthMarker.setAlpha(1F);
        }
        Bundle bundle = l.getExtras();
        // The flag keeps its last value when there are no extras; with extras but no
        // connect_to_drone key it becomes true.
        if (bundle != null) {
            isRTHConnectToDrone = bundle.getBoolean("connect_to_drone", true);
        }

        // Before the map is ready only the latest options are kept for onMapReady, though the
        // connect flag above is still updated.
        if (googleMap == null) {
            shouldAddRTHMarkerOption = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_flyback_point))
                    .position(toGoogleMapLatLng(l));
            return;
        }
        if (rthMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_flyback_point))
                    .position(toGoogleMapLatLng(l));
            rthMarker = googleMap.addMarker(markerOptions);
        }
        rthMarker.setPosition(toGoogleMapLatLng(l));

        // Same line update as in updateDroneGPSLocation, so whichever of the two updates arrives
        // last redraws the line with both current positions.
        if (rthMarker == null || droneMarker == null) {
            return;
        }
        LatLng rthLatLng = rthMarker.getPosition();
        LatLng droneLatLng = droneMarker.getPosition();
        if (rthLatLng != null && droneLatLng != null) {
            if (rthPolyline == null) {
                PolylineOptions pl = new PolylineOptions()
                        .width(LINE_WIDTH)
                        .color(LINE_COLOR);
                rthPolyline = googleMap.addPolyline(pl);
            }
            List<LatLng> points = new ArrayList<>();
            if (isRTHConnectToDrone) {
                points.add(rthLatLng);
                points.add(droneLatLng);
            }
            rthPolyline.setPoints(points);
        }
    }

    @Override
    public void openDrawTrajectoryMode(boolean isOpen, boolean enableTouchToDraw) {
        // The flags are stored first so onMapReady can apply them if the map is not ready yet.
        isOpenDrawTrajectory = isOpen;
        isDrawTrajectoryTouchAddPoint = enableTouchToDraw;
        if (googleMap == null) {
            return;
        }
        toggleDrawTrajectory();
    }

    private void toggleDrawTrajectory() {
        // Clears listeners left by either mode and installs a click listener that only forwards
        // the tap to onClickListener, passing the parent view; the open branches below replace it.
        mapView.setOnTouchListener(null);
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (onClickListener != null) {
                    onClickListener.onClick(parent);
                }
            }
        });
        if (isOpenDrawTrajectory) {
            if (rangeCircle != null) {
                rangeCircle.setVisible(true);
            }
            // Touch drawing puts a listener on the view itself, so points come from raw motion
            // events rather than from map clicks.
            if (isDrawTrajectoryTouchAddPoint) {
                mapView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // The callback sees each motion event first and can claim it, which stops
                        // any point from being added.
                        if (onInterceptAddPointCallback != null && onInterceptAddPointCallback.onInterceptAddPointEvent(motionEvent)) {
                            return true;
                        }
                        // Reports the limit when the finger lifts and the list is full; the event
                        // still runs through the checks below, where the count check stops any
                        // addition.
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP && onAddPointListener != null) {
                            if(waypointMarkerEntryList.size()==TextureMapView.MAX_WAY_POINT_NUM) {
                                onAddPointListener.onWayPointNumReachMax();
                            }
                        }
                        // Every action, including each move while dragging, is converted to a map
                        // position and may add a point, so dragging lays down a path.
                        Point p = new Point((int) motionEvent.getX(), (int) motionEvent.getY());
                        LatLng latLng = googleMap.getProjection().fromScreenLocation(p);
                        Location myLocation = googleMap.getMyLocation();
                        // With no known user location no point can be placed, and the event is not
                        // consumed.
                        if (myLocation == null) {
                            return false;
                        }
                        // With the default limit of 50, a touch 60 m from the user is rejected and
                        // reported as out of range.
                        if (computeDistanceBetween(latLng, new LatLng(myLocation.getLatitude(), myLocation.getLongitude())) > addMarkerRangeLimit) {
                            if(onAddPointListener!=null) {
                                onAddPointListener.onAddWayPointOutOfRange();
                            }
                            return false;
                        }
                        if (waypointMarkerEntryList.size() == 0) {
                            // add way point
                            addWayPointMarker(latLng);
                            if (onAddPointListener != null) {
                                onAddPointListener.onAddWayPoint();
                            }
                            return true;
                        }
                        LatLng lastLatLng = waypointMarkerEntryList.get(waypointMarkerEntryList.size() - 1).getKey().getPosition();
                        // Points closer than 15 m to the previous one are swallowed, which spaces
                        // out the points a drag produces; a move 10 m from the last point adds
                        // nothing.
                        if (computeDistanceBetween(latLng, lastLatLng) < 15) {
                            return true;
                        }
                        // A full list swallows the event without adding a point.
                        if (waypointMarkerEntryList.size() >= TextureMapView.MAX_WAY_POINT_NUM) {
                            return true;
                        }
                        // add way point
                        addWayPointMarker(latLng);
                        // add polyline
                        addPolyLine(latLng, lastLatLng);
                        if (onAddPointListener != null) {
                            onAddPointListener.onAddWayPoint();
                        }
                        return true;
                    }
                });
            } else {
                // Click drawing adds at most one point per tap, with no minimum spacing; the tap
                // is forwarded to onClickListener before any check.
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        if (onClickListener != null) {
                            onClickListener.onClick(parent);
                        }
                        // The intercept callback gets a null event here, since a map click carries
                        // no motion event.
                        if (onInterceptAddPointCallback != null && onInterceptAddPointCallback.onInterceptAddPointEvent(null)) {
                            return;
                        }
                        Location myLocation = googleMap.getMyLocation();
                        if (myLocation == null) {
                            return;
                        }
                        if (computeDistanceBetween(latLng, new LatLng(myLocation.getLatitude(), myLocation.getLongitude())) > addMarkerRangeLimit) {
                            if (onAddPointListener != null) {
                                onAddPointListener.onAddWayPointOutOfRange();
                            }
                            return;
                        }
                        if (waypointMarkerEntryList.size() == 0) {
                            // add way point
                            addWayPointMarker(latLng);
                            return;
                        }
                        LatLng lastLatLng = waypointMarkerEntryList.get(waypointMarkerEntryList.size() - 1).getKey().getPosition();
                        // Unlike touch drawing, the limit is reported on the tap that would go
                        // past it.
                        if (waypointMarkerEntryList.size() >= TextureMapView.MAX_WAY_POINT_NUM) {
                            if(onAddPointListener!=null) {
                                onAddPointListener.onWayPointNumReachMax();
                            }
                            return;
                        }
                        // add way point
                        addWayPointMarker(latLng);
                        // add polyline
                        addPolyLine(latLng, lastLatLng);
                        if (onAddPointListener != null) {
                            onAddPointListener.onAddWayPoint();
                        }
                    }
                });
            }
        } else {
            // Closing the mode hides the range circle and removes every waypoint and segment.
            if (rangeCircle != null) {
                rangeCircle.setVisible(false);
            }
            clearDrawTrajectory();
        }
    }

    private void addWayPointMarker(LatLng latLng) {
        // The icon is built for the number the new point will have, the current count plus one, so
        // the first point gets 1.
        MarkerOptions m = new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromBitmap(WayPointMarkerTools.getIcon(context, waypointMarkerEntryList.size() + 1)));
        // Needs the map to be ready; the marker is added to the map before it is recorded.
        Marker wayMarker = googleMap.addMarker(m);
        // Only latitude and longitude of the tapped position are copied into the stored Location.
        Location l = new Location("");
        l.setLatitude(latLng.latitude);
        l.setLongitude(latLng.longitude);
        waypointMarkerEntryList.add(new AbstractMap.SimpleEntry<>(wayMarker, l));
    }

    public List<Location> getDrawnTrajectoryGPSLocations() {
        // Returns a new list in the order the points were added, holding the same Location objects
        // as the entries.
        List<Location> locationList = new ArrayList<>();
        for (AbstractMap.SimpleEntry<Marker, Location> wp : waypointMarkerEntryList) {
            locationList.add(wp.getValue());
        }
        return locationList;
    }

    public void clearDrawTrajectory() {
        // Removes markers and segments from the map before emptying both lists; with no points
        // this does nothing.
        for (AbstractMap.SimpleEntry<Marker, Location> wp : waypointMarkerEntryList) {
            if (wp.getKey() != null) {
                wp.getKey().remove();
            }
        }
        for (Polyline polyline : polylineList) {
            polyline.remove();
        }
        polylineList.clear();
        waypointMarkerEntryList.clear();
    }

    public void openAddAroundPointMode(boolean isOpen) {
        // Stored first so onMapReady can apply the mode if the map is not ready yet.
        isOpenAddAroundPointMode = isOpen;
        if (googleMap == null) {
            return;
        }
        toggleAddAroundPointMode();
    }

    private void toggleAddAroundPointMode() {
        // Resets the same listeners as toggleDrawTrajectory, so whichever toggle runs last decides
        // how taps are handled.
        mapView.setOnTouchListener(null);
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (onClickListener != null) {
                    onClickListener.onClick(parent);
                }
            }
        });
        if (isOpenAddAroundPointMode) {
            if (rangeCircle != null) {
                rangeCircle.setVisible(true);
            }
            // Each accepted tap replaces the single around-point; there is no count limit or
            // spacing rule here.
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    if (onClickListener != null) {
                        onClickListener.onClick(parent);
                    }
                    if (onInterceptAddPointCallback != null && onInterceptAddPointCallback.onInterceptAddPointEvent(null)) {
                        return;
                    }
                    Location myLocation = googleMap.getMyLocation();
                    if (myLocation == null) {
                        return;
                    }
                    // Out-of-range taps are reported through the surround-point callback, not the
                    // waypoint one.
                    if (computeDistanceBetween(latLng, new LatLng(myLocation.getLatitude(), myLocation.getLongitude())) > addMarkerRangeLimit) {
                        if (onAddPointListener != null) {
                            onAddPointListener.onAddSurroundPointOutOfRange();
                        }
                        return;
                    }
                    clearAroundPoint();
                    MarkerOptions m = new MarkerOptions()
                            .position(latLng)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_surround_point));
                    Marker marker = googleMap.addMarker(m);
                    Location l = new Location("");
                    l.setLatitude(latLng.latitude);
                    l.setLongitude(latLng.longitude);
                    aroundPointMarkerEntry = new AbstractMap.SimpleEntry<>(marker, l);
                }
            });
        } else {
            // Closing hides the range circle even if drawing mode still shows it, and removes the
            // around-point.
            if (rangeCircle != null) {
                rangeCircle.setVisible(false);
            }
            clearAroundPoint();
        }
    }

    public Location getAroundPointGPSLocation() {
        // Null when no around-point is set.
        return aroundPointMarkerEntry.getValue();
    }

    public void clearAroundPoint() {
        // Removes the marker from the map, then resets the entry to the empty pair rather than
        // null, so readers of the entry never meet a null.
        if (aroundPointMarkerEntry.getKey() != null) {
            aroundPointMarkerEntry.getKey().remove();
        }
        aroundPointMarkerEntry = new AbstractMap.SimpleEntry<Marker, Location>(null, null);
    }

    @Override
    public void setOnWayPointMarkerClickListener(OnMarkerClickListener onWayPointMarkerClickListener) {
        this.onWayPointMarkerClickListener = onWayPointMarkerClickListener;
    }

    @Override
    public void setOnAroundPointMarkerClickListener(OnMarkerClickListener onAroundPointMarkerClickListener) {
        this.onAroundPointMarkerClickListener = onAroundPointMarkerClickListener;
    }

    public void setMapType(int mapType) {
        // Buffered until the map is ready; onMapReady applies the latest value.
        if (googleMap == null) {
            this.shouldSetMapType = mapType;
        } else {
            googleMap.setMapType(mapType);
        }
    }

    @Override
    public void onDestroy() {
        // Nulling the map and its drone and return overlays buffers later updates, so onMapReady
        // adds them to the map the next getView builds.
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
            googleMap = null;
            droneMarker = null;
            rthMarker = null;
            rthPolyline = null;
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Runs once the map is ready. It sets up the range circle, zoom, location source and
        // listeners, then replays the buffered state and reapplies the modes.
        this.googleMap = googleMap;
        CircleOptions circleOptions = new CircleOptions()
                .radius(addMarkerRangeLimit)
                .center(new LatLng(0, 0))
                .strokeColor(Color.BLUE)
                .fillColor(Color.argb(50, 1, 1, 1))
                .strokeWidth(2);
        // The circle starts at (0, 0) and is recentred on the first my-location update. Its radius
        // is the range limit at this moment, and follows later changes of it.
        rangeCircle = googleMap.addCircle(circleOptions);
        // Zoom 20 is set before any buffered camera target below, and moving to a target keeps
        // this zoom.
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(20));
        googleMap.setLocationSource(new LocationSource() {
            private LocationCallback locationCallback;
            private FusedLocationProviderClient mFusedLocationClient;
            private SensorManager sensorManager;
            // Heading in degrees from the sensors, written by the sensor listener and read when
            // each location fix is forwarded.
            private float currentDirection = 0;

            @Override
            public void activate(OnLocationChangedListener onLocationChangedListener) {
                // Called by the map when the my-location layer needs data. It requests
                // high-accuracy fused updates every 5 s, delivered on the looper of the calling
                // thread, and starts the two sensors that give heading.
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
                LocationRequest locationRequest = new LocationRequest();
                locationRequest.setInterval(5000);
                locationRequest.setFastestInterval(5000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationCallback = new LocationCallback() {

                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        List<Location> locationList = locationResult.getLocations();
                        if (locationList.size() > 0) {
                            // Only the newest fix of a batch is forwarded, with its bearing
                            // replaced by the negated heading.
                            Location location = locationList.get(locationList.size() - 1);
                            if (onLocationChangedListener != null) {
                                location.setBearing(-currentDirection);
                                onLocationChangedListener.onLocationChanged(location);
                            }
                        }
                    }
                };
                mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                Sensor magneticSensor = null;
                Sensor accelerometer = null;
                // Each step checks for the sensor service separately; one listener receives both
                // sensors and tells them apart by type.
                if (sensorManager != null) {
                    magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                }
                if (sensorManager != null) {
                    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                }
                if (sensorManager != null) {
                    sensorManager.registerListener(sensorEventListener, magneticSensor, SensorManager.SENSOR_DELAY_GAME);
                }
                if (sensorManager != null) {
                    sensorManager.registerListener(sensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
                }
            }

            @Override
            public void deactivate() {
                // Stops both the location updates and the sensors that activate started; called
                // before activate, it does nothing.
                if (mFusedLocationClient != null && locationCallback != null) {
                    mFusedLocationClient.removeLocationUpdates(locationCallback);
                }
                if (sensorManager != null) {
                    sensorManager.unregisterListener(sensorEventListener);
                }
            }

            // Turns accelerometer and magnetometer readings into a compass heading in degrees,
            // stored in currentDirection.
            private SensorEventListener sensorEventListener = new SensorEventListener() {

                // Latest reading from each sensor; every event recomputes the heading from the
                // pair.
                float[] magneticValues = new float[3];
                float[] accelerometerValues = new float[3];
                private float lastRotateDegree;

                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        // The copies keep the stored readings independent of the event object.
                        accelerometerValues = event.values.clone();
                    } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                        magneticValues = event.values.clone();
                    }
                    float[] R = new float[9];
                    float[] values = new float[3];
                    // The rotation matrix built from gravity and magnetic field gives the
                    // orientation, whose first value is the azimuth.
                    SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticValues);
                    SensorManager.getOrientation(R, values);
                    // 经过SensorManager.getOrientation(R, values);得到的values值为弧度
                    // values[0]：azimuth方向旋转的角度，范围为-π到+π之间
                    float degrees = -(float) Math.toDegrees(values[0]);
                    // The azimuth is negated and wrapped into 0 to 360: an azimuth of 0.5 rad,
                    // about 28.6°, gives −28.6 and then 331.4.
                    if (degrees < 0) {
                        degrees += 360;
                    }

                    if (degrees < 0 || degrees > 360) {
                        return;
                    }

                    // Changes under half a degree are ignored to damp sensor jitter.
                    if (!shouldRefreshRotateDegree(degrees, lastRotateDegree)) {
                        return;
                    }

                    lastRotateDegree = degrees;
                    currentDirection = degrees;
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int i) {

                }

                // Takes the plain difference without wrap-around: 359.8 and 0.1 differ by 359.7
                // and count as a change, while 100.2 and 100.6 differ by 0.4 and do not.
                private boolean shouldRefreshRotateDegree(float a, float b) {
                    float degree = Math.abs(a - b);
                    if (degree < 0.5f) {
                        return false;
                    }
                    return true;
                }
            };
        });
        // Turning on the my-location layer activates the location source installed above.
        googleMap.setMyLocationEnabled(true);
        googleMap.setMapType(shouldSetMapType);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        // If the child view with this id sits in a RelativeLayout, it is moved to the bottom
        // centre; passing 0 to addRule removes each other edge rule so the rules do not conflict.
        View zoomControls = mapView.findViewById(0x2);
        if (zoomControls != null && zoomControls.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoomControls.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            zoomControls.setLayoutParams(params);
        }
        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location l) {
                // Keeps the range circle centred on the user, the same point the tap handlers
                // measure from.
                if (rangeCircle != null) {
                    rangeCircle.setCenter(toGoogleMapLatLng(l));
                }
            }
        });
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The around-point marker is checked first and reported with index 0.
                if (onAroundPointMarkerClickListener != null && Objects.equals(aroundPointMarkerEntry.getKey(), marker)) {
                    onAroundPointMarkerClickListener.onMarkerClick(aroundPointMarkerEntry.getValue(), 0);
                    return true;
                }
                // Reports the zero-based list position, so the third waypoint, whose icon was
                // built with 3, is index 2. Returning true consumes the click whenever a waypoint
                // listener is set, even for markers that are not waypoints, so the map's default
                // marker behaviour does not run.
                if (onWayPointMarkerClickListener != null) {
                    int i = 0;
                    for (AbstractMap.SimpleEntry<Marker, Location> wayPointMarkerEntry : waypointMarkerEntryList) {
                        if (Objects.equals(marker, wayPointMarkerEntry.getKey())) {
                            onWayPointMarkerClickListener.onMarkerClick(wayPointMarkerEntry.getValue(), i);
                            break;
                        }
                        i++;
                    }
                    return true;
                }
                // With neither listener set, the map's default marker handling runs.
                return false;
            }
        });
        // Replays the state buffered while the map was not ready.
        if (shouldMoveToLocation != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(toGoogleMapLatLng(shouldMoveToLocation)));
        }
        // The drone marker is anchored at its centre, as in updateDroneGPSLocation.
        if (shouldAddDroneMarkerOption != null) {
            droneMarker = googleMap.addMarker(shouldAddDroneMarkerOption);
            droneMarker.setAnchor(0.5f, 0.5f);
        }
        if (shouldAddRTHMarkerOption != null) {
            rthMarker = googleMap.addMarker(shouldAddRTHMarkerOption);
        }
        // Both toggles reset the touch and click listeners, so the around-point toggle runs only
        // when that mode is open; otherwise the draw mode's listeners stay.
        toggleDrawTrajectory();
        if (isOpenAddAroundPointMode) {
            toggleAddAroundPointMode();
        }
    }

    /**
     * Keeps only latitude and longitude; altitude and bearing are dropped.
     */
    private static LatLng toGoogleMapLatLng(Location l) {
        return new LatLng(l.getLatitude(), l.getLongitude());
    }

    /**
     * Spherical law of cosines on a sphere of radius 6371 km, returning metres; lat1/lat2 are the
     * latitudes and lng1/lng2 the longitudes, in radians. Two equator points 0.001° of longitude
     * apart give 6371000 × 0.001 × π/180 ≈ 111.2 m.
     */
    public static double computeDistanceBetween(LatLng latLng1, LatLng latLng2) {
        // Converts degrees to radians, so 180° becomes π.
        double lat1 = latLng1.latitude * (Math.PI / 180d);
        double lat2 = latLng2.latitude * (Math.PI / 180d);
        double lng1 = latLng1.longitude * (Math.PI / 180d);
        double lng2 = latLng2.longitude * (Math.PI / 180d);
        final double earthRadiusInMetres = 6371 * 1000;
        // Rounding can push the cosine just above 1 for identical points, where acos gives NaN.
        return Math.acos(Math.min(1d, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lng2 - lng1))) * earthRadiusInMetres;
    }

    @Override
    public void setAddMarkerRangeLimit(int metres) {
        // Read by the click and touch handlers on each event, so the new limit applies to the next
        // point; the drawn circle takes the new radius at once.
        addMarkerRangeLimit = metres;
        if (rangeCircle != null) {
            rangeCircle.setRadius(metres);
        }
    }
}
