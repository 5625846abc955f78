/*
 * Wraps an AMap map view behind BaseMapViewHolder. GPS locations are converted to map coordinates
 * on the way in and back to GPS on the way out. The map shows the drone, the return point, a line
 * between them, numbered waypoints joined by segments, and a single around point. getView creates
 * the view and calls onMapReady at once; calls made before then are kept in the should* fields and
 * the mode flags, and onMapReady applies them. The trajectory-drawing mode and the around-point
 * mode each reset the touch and click listeners before installing their own, and onDestroy drops
 * the view and map so the next getView rebuilds them.
 */
package com.velnorel.texturemapview.internal.holder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.velnorel.texturemapview.R;
import com.velnorel.texturemapview.TextureMapView;
import com.velnorel.texturemapview.internal.MapUtil;
import com.velnorel.texturemapview.internal.MyAMapView;
import com.velnorel.texturemapview.internal.UtilLatLng;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AMapViewHolder implements BaseMapViewHolder {

    /**
     * Width shared by the return-to-drone line and the waypoint segments; LINE_COLOR is used only
     * for the return-to-drone line.
     */
    private final float LINE_WIDTH = 10f;
    private final int LINE_COLOR = 0xB200FF7F;
    AMap aMap;

    Context context;
    private MyAMapView mapView;
    private Marker droneMarker;
    private Circle rangeCircle;
    private Polyline rthPolyline;
    private Marker rthMarker;
    /**
     * Each waypoint's marker paired with its GPS location, in the order added. A waypoint's index
     * here is its number minus one, and the marker click handler reports that index.
     */
    List<AbstractMap.SimpleEntry<Marker, Location>> waypointMarkerEntryList = new ArrayList<>();
    /**
     * Never null. An entry with a null key and value means no around point is set, so getKey and
     * getValue can always be called.
     */
    private AbstractMap.SimpleEntry<Marker, Location> aroundPointMarkerEntry = new AbstractMap.SimpleEntry<Marker, Location>(null, null);
    private OnInterceptAddPointCallback onInterceptAddPointCallback;
    private View.OnClickListener onClickListener;
    private OnMarkerClickListener onWayPointMarkerClickListener;
    private OnMarkerClickListener onAroundPointMarkerClickListener;
    private boolean isOpenDrawTrajectory;
    private boolean isDrawTrajectoryTouchAddPoint;
    private boolean isOpenAddAroundPointMode;
    TextureMapView.OnAddPointListener onAddPointListener;
    private CoordinateConverter converter;//GPS坐标转高德坐标
    /**
     * Latest drone marker options requested before the map existed. Only the last call is kept,
     * and onMapReady adds it.
     */
    private MarkerOptions shouldAddDroneMarkerOption;
    private Location shouldMoveToLocation;
    private MarkerOptions shouldAddRTHMarkerOption;
    /**
     * Radius, in metres, around the user's map location within which points may be added.
     * onMapReady also uses it as the drawn circle's radius.
     */
    private int addMarkerRangeLimit = 50;
    private final View parent;
    /**
     * Segments between consecutive waypoints, so with n waypoints it holds n - 1 lines.
     * clearDrawTrajectory removes them together with the markers.
     */
    private final List<Polyline> polylineList = new ArrayList<>();
    private int shouldSetMapType = AMap.MAP_TYPE_NORMAL;
    /**
     * Set from the return location's extras. When false, the return-to-drone line gets an empty
     * point list, which hides it.
     */
    private boolean isRTHConnectToDrone = true;

    public AMapViewHolder(Context context, View parent) {
        this.parent = parent;
        this.context = context;
        // A single converter is created here and reused by every toAMapLatLng call.
        converter = new CoordinateConverter(context);
    }

    @Override
    public View getView() {
        // Repeated calls return the same view until onDestroy clears it.
        if (mapView != null) return mapView;

        mapView = new MyAMapView(context);
        // No saved state is passed in, and the map is taken synchronously, so onMapReady runs
        // before getView returns.
        mapView.onCreate(null);
        onMapReady(mapView.getMap());
        return mapView;
    }

    @Override
    public CameraPosition getCameraPosition() {
        // Returns null until the map exists. The values are the camera target in map coordinates,
        // not converted to GPS, and moveToCameraPosition expects those same coordinates back.
        if (aMap == null) return null;
        CameraPosition cp = new CameraPosition();
        cp.lat = aMap.getCameraPosition().target.latitude;
        cp.lng = aMap.getCameraPosition().target.longitude;
        cp.zoom = aMap.getCameraPosition().zoom;
        return cp;
    }

    @Override
    public void moveToCameraPosition(CameraPosition position) {
        if (aMap == null) return;
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(position.lat, position.lng), position.zoom));
    }

    @Override
    public void setAroundPointGPSLocation(Location location) {
        // Unlike the drone and return markers, an around point requested before the map exists is
        // dropped, not kept for later.
        if (aMap == null) return;
        clearAroundPoint();

        LatLng latLng = toAMapLatLng(location);
        MarkerOptions options = new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_surround_point));
        Marker marker = aMap.addMarker(options);
        // Stores the passed location object itself, whereas a point placed by a map click stores a
        // location converted back from map coordinates.
        aroundPointMarkerEntry = new AbstractMap.SimpleEntry<>(marker, location);
    }

    @Override
    public void setDrawnTrajectoryGPSLocations(List<Location> locationList) {
        // An empty list returns before clearDrawTrajectory, so the existing waypoints stay on the
        // map.
        if (aMap == null || locationList.size() < 1) return;
        clearDrawTrajectory();

        addWayPointMarker(toAMapLatLng(locationList.get(0)));
        for (int i = 1; i < locationList.size(); i++) {
            // The previous marker's position is read before adding the new one, so each segment
            // joins consecutive points. For example, three locations give markers 1, 2 and 3 and
            // two segments, 2-1 and 3-2.
            LatLng lastLatLng = waypointMarkerEntryList.get(waypointMarkerEntryList.size() - 1).getKey().getPosition();
            addWayPointMarker(toAMapLatLng(locationList.get(i)));

            addPolyLine(toAMapLatLng(locationList.get(i)), lastLatLng);
        }
    }

    private void addPolyLine(LatLng latLng, LatLng lastLatLng) {
        PolylineOptions polylineOptions = new PolylineOptions()
                .width(LINE_WIDTH)
                .color(TextureMapView.WAY_POINT_LINE_COLOR)
                .add(latLng, lastLatLng);
        // Each segment is kept so clearDrawTrajectory can remove it later.
        polylineList.add(aMap.addPolyline(polylineOptions));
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
        if (aMap == null) {
            // Only the last request is kept; onMapReady moves the camera there once the map
            // exists.
            shouldMoveToLocation = location;
            return;
        }
        aMap.moveCamera(CameraUpdateFactory.newLatLng(toAMapLatLng(location)));
    }

    @Override
    public Location getGPSLocation() {
        if (aMap == null) return null;
        // The map's own location is treated as map coordinates and converted back to GPS. Accuracy
        // and both timestamps are then copied over, because toGPSLocation builds a Location with
        // coordinates only.
        Location myLocation = aMap.getMyLocation();
        if (myLocation == null) return null;
        LatLng latLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
        Location location = toGPSLocation(latLng);

        location.setAccuracy(myLocation.getAccuracy());
        location.setTime(myLocation.getTime());
        location.setElapsedRealtimeNanos(myLocation.getElapsedRealtimeNanos());
        return location;
    }

    @Override
    public void updateDroneGPSLocation(Location location) {
        // For example, a bearing of 90 gives a rotation of 270, and a bearing of 0 gives 360,
        // which is the same as no rotation.
        float angle = 360 - location.getBearing();//bearing是顺时针的,所以要用360-
        if (aMap == null) {
            shouldAddDroneMarkerOption = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_drone)).position(toAMapLatLng(location)).rotateAngle(angle);
            return;
        }
        if (droneMarker == null) {
            MarkerOptions options = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_drone)).position(toAMapLatLng(location)).rotateAngle(angle);
            droneMarker = aMap.addMarker(options);
            // Centering the anchor makes the icon rotate about its middle and sit centred on the
            // position.
            droneMarker.setAnchor(0.5f, 0.5f);
        }
        // Position and angle are set on every call, including the first, so a newly created marker
        // simply receives the same values again.
        droneMarker.setPosition(toAMapLatLng(location));
        droneMarker.setRotateAngle(angle);
        // 绘制 R-D线
        if (rthMarker != null && droneMarker != null) {
            LatLng startLatLng = rthMarker.getPosition();
            LatLng endLatLng = droneMarker.getPosition();
            if (startLatLng != null && endLatLng != null) {
                // The line is created once, without points, and later calls only replace its
                // points.
                if (rthPolyline == null) {
                    PolylineOptions polylineOptions = new PolylineOptions()
                            .width(LINE_WIDTH)
                            .color(LINE_COLOR);
                    rthPolyline = aMap.addPolyline(polylineOptions);

                }
                List<LatLng> list = new ArrayList<>();
                if (isRTHConnectToDrone) {
                    list.add(startLatLng);
                    list.add(endLatLng);
                }
                // An empty list hides the line while keeping the Polyline object for later
                // updates.
                rthPolyline.setPoints(list);
            }
        }
    }

    @Override
    public void updateRTHLocation(Location location) {
        if (location == null) {
            // A null location hides the marker with alpha 0 instead of removing it, and empties
            // the line; the next non-null location makes the marker visible again.
            if (rthMarker != null) rthMarker.setAlpha(0);
            if (rthPolyline != null) rthPolyline.setPoints(new ArrayList<LatLng>());
            return;
        } else if (rthMarker != null) {
            rthMarker.setAlpha(1);
        }
        Bundle bundle = location.getExtras();
        // When there are no extras, the previous setting is kept. When there are extras without
        // the key, the setting becomes true.
        if (bundle != null) isRTHConnectToDrone = bundle.getBoolean("connect_to_drone", true);
        if (aMap == null) {
            // Kept until onMapReady adds it, as with the drone marker.
            shouldAddRTHMarkerOption = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_flyback_point)).position(toAMapLatLng(location));
            return;
        }
        if (rthMarker == null) {
            MarkerOptions options = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_flyback_point)).position(toAMapLatLng(location));
            rthMarker = aMap.addMarker(options);
        }
        rthMarker.setPosition(toAMapLatLng(location));
        // 绘制 R-D线
        if (rthMarker != null && droneMarker != null) {
            LatLng startLatLng = rthMarker.getPosition();
            LatLng endLatLng = droneMarker.getPosition();
            if (startLatLng != null && endLatLng != null) {
                if (rthPolyline == null) {
                    PolylineOptions polylineOptions = new PolylineOptions()
                            .width(LINE_WIDTH)
                            .color(LINE_COLOR);
                    rthPolyline = aMap.addPolyline(polylineOptions);

                }
                List<LatLng> list = new ArrayList<>();
                if (isRTHConnectToDrone) {
                    list.add(startLatLng);
                    list.add(endLatLng);
                }
                rthPolyline.setPoints(list);
            }
        }
    }

    @Override
    public void openDrawTrajectoryMode(boolean isOpen, boolean enableTouchAddWayPoint) {
        // Both flags are stored before the map check, so onMapReady can apply the mode once the
        // map exists.
        isOpenDrawTrajectory = isOpen;
        isDrawTrajectoryTouchAddPoint = enableTouchAddWayPoint;
        if (aMap == null) return;
        toggleDrawTrajectory();
    }

    private void toggleDrawTrajectory() {
        // The touch listener is cleared and replaced with a plain click listener first, so
        // handlers from the around-point mode or a previous draw mode are removed before new ones
        // are installed.
        mapView.setOnTouchListener(null);
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (onClickListener != null) onClickListener.onClick(parent);
            }
        });
        if (isOpenDrawTrajectory) {
            if (rangeCircle != null) rangeCircle.setVisible(true);
            if (isDrawTrajectoryTouchAddPoint) {
                mapView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The interceptor sees every raw event first; returning true consumes it
                        // without adding a point.
                        if (onInterceptAddPointCallback != null && onInterceptAddPointCallback.onInterceptAddPointEvent(event))
                            return true;

                        // The limit is reported only on the finger-up event, and only when the
                        // count equals the maximum exactly; processing then continues below.
                        if (event.getAction() == MotionEvent.ACTION_UP && onAddPointListener != null) {
                            if (waypointMarkerEntryList.size() == TextureMapView.MAX_WAY_POINT_NUM)
                                onAddPointListener.onWayPointNumReachMax();
                        }

                        // This runs for every touch action, including down and move, so dragging a
                        // finger can add a chain of points.
                        Projection projection = aMap.getProjection();
                        LatLng latLng = projection.fromScreenLocation(new Point((int) event.getX(), (int) event.getY()));
                        Location myLocation = aMap.getMyLocation();
                        // Returning false here and on the range check leaves the event to the map,
                        // so it pans or zooms instead.
                        if (myLocation == null) return false;
                        if (AMapUtils.calculateLineDistance(latLng, new LatLng(myLocation.getLatitude(), myLocation.getLongitude())) > addMarkerRangeLimit) {
                            if (onAddPointListener != null) onAddPointListener.onAddWayPointOutOfRange();
                            return false;
                        }
                        if (waypointMarkerEntryList.size() == 0) {
                            addWayPointMarker(latLng);
                            if (onAddPointListener != null) onAddPointListener.onAddWayPoint();
                            return true;
                        }

                        // Points are compared with the last waypoint in metres. A drag therefore
                        // adds a point only after moving at least 15 m from the previous one; for
                        // example, a 40 m straight drag from the last point adds points about 15
                        // and 30 m along it.
                        LatLng lastLatLng = waypointMarkerEntryList.get(waypointMarkerEntryList.size() - 1).getKey().getPosition();
                        //15米限制
                        if (AMapUtils.calculateLineDistance(latLng, lastLatLng) < 15) {
                            return true;
                        }

                        // Touches beyond the maximum are consumed but add nothing, which also
                        // keeps the map from panning.
                        if (waypointMarkerEntryList.size() >= TextureMapView.MAX_WAY_POINT_NUM) return true;
                        addWayPointMarker(latLng);
                        addPolyLine(latLng, lastLatLng);
                        if (onAddPointListener != null) onAddPointListener.onAddWayPoint();
                        return true;
                    }
                });
            } else {
                aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // The outer click listener is notified before the interceptor, and the
                        // interceptor gets a null event here because a map click carries no
                        // MotionEvent.
                        if (onClickListener != null) onClickListener.onClick(parent);
                        if (onInterceptAddPointCallback != null && onInterceptAddPointCallback.onInterceptAddPointEvent(null))
                            return;

                        Location myLocation = aMap.getMyLocation();
                        if (myLocation == null) return;
                        if (AMapUtils.calculateLineDistance(latLng, new LatLng(myLocation.getLatitude(), myLocation.getLongitude())) > addMarkerRangeLimit) {
                            if (onAddPointListener != null) onAddPointListener.onAddWayPointOutOfRange();
                            return;
                        }

                        // The first point returns here without calling onAddWayPoint; later points
                        // notify it after their segment is drawn.
                        if (waypointMarkerEntryList.size() == 0) {
                            addWayPointMarker(latLng);
                            return;
                        }
                        LatLng lastLatLng = waypointMarkerEntryList.get(waypointMarkerEntryList.size() - 1).getKey().getPosition();
                        // Once the list holds the maximum, each further click reports the limit
                        // and adds nothing.
                        if (waypointMarkerEntryList.size() >= TextureMapView.MAX_WAY_POINT_NUM) {
                            if (onAddPointListener != null) onAddPointListener.onWayPointNumReachMax();
                            return;
                        }
                        addWayPointMarker(latLng);
                        addPolyLine(latLng, lastLatLng);
                        if (onAddPointListener != null) onAddPointListener.onAddWayPoint();
                    }
                });
            }
        } else {
            // Closing the mode hides the range circle and removes every waypoint and segment.
            if (rangeCircle != null) rangeCircle.setVisible(false);
            clearDrawTrajectory();
        }
    }

    private void addWayPointMarker(LatLng latLng) {
        // The icon number is the list size plus one, so the third point added gets icon 3. After
        // clearDrawTrajectory, numbering starts again at 1.
        MarkerOptions options = new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(WayPointMarkerTools.getIcon(context, waypointMarkerEntryList.size() + 1)));
        Marker marker = aMap.addMarker(options);
        // The stored location is converted back from the map coordinate, so it can differ slightly
        // from a GPS location that was converted in.
        Location location = toGPSLocation(latLng);
        waypointMarkerEntryList.add(new AbstractMap.SimpleEntry<Marker, Location>(marker, location));
    }

    @Override
    public List<Location> getDrawnTrajectoryGPSLocations() {
        // A new list is built on each call, in waypoint order. It is empty when there are no
        // waypoints, and it works before the map exists.
        List<Location> list = new ArrayList<>();
        for (AbstractMap.SimpleEntry<Marker, Location> entry : waypointMarkerEntryList) {
            list.add(entry.getValue());
        }
        return list;
    }

    @Override
    public void clearDrawTrajectory() {
        for (AbstractMap.SimpleEntry<Marker, Location> entry : waypointMarkerEntryList) {
            // Markers are destroyed, not just hidden, and then both lists are emptied so indices
            // and icon numbers restart.
            if (entry.getKey() != null) entry.getKey().destroy();
        }
        for (Polyline polyline : polylineList) {
            polyline.remove();
        }
        polylineList.clear();
        waypointMarkerEntryList.clear();
    }

    @Override
    public void openAddAroundPointMode(boolean isOpen) {
        // Stored before the map check so onMapReady can apply it later.
        isOpenAddAroundPointMode = isOpen;
        if (aMap == null) return;
        toggleAddAroundPointMode();
    }

    private void toggleAddAroundPointMode() {
        // This also clears the draw mode's touch listener, so opening this mode turns off
        // touch-added waypoints.
        mapView.setOnTouchListener(null);
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (onClickListener != null) onClickListener.onClick(parent);
            }
        });
        if (isOpenAddAroundPointMode) {
            if (rangeCircle != null) rangeCircle.setVisible(true);
            aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    if (onClickListener != null) onClickListener.onClick(parent);
                    if (onInterceptAddPointCallback != null && onInterceptAddPointCallback.onInterceptAddPointEvent(null))
                        return;

                    Location myLocation = aMap.getMyLocation();
                    if (myLocation == null) return;
                    // This uses the same distance rule as waypoints but reports it through the
                    // around-point callback.
                    if (AMapUtils.calculateLineDistance(latLng, new LatLng(myLocation.getLatitude(), myLocation.getLongitude())) > addMarkerRangeLimit) {
                        if (onAddPointListener != null) onAddPointListener.onAddSurroundPointOutOfRange();
                        return;
                    }

                    // Only one around point exists at a time; a valid click replaces the previous
                    // one.
                    clearAroundPoint();

                    MarkerOptions options = new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_surround_point));
                    Marker marker = aMap.addMarker(options);
                    Location location = toGPSLocation(latLng);
                    aroundPointMarkerEntry = new AbstractMap.SimpleEntry<Marker, Location>(marker, location);
                }
            });
        } else {
            if (rangeCircle != null) rangeCircle.setVisible(false);
            clearAroundPoint();
        }
    }

    @Override
    public Location getAroundPointGPSLocation() {
        // Returns null when no around point is set, because the empty entry holds null.
        return aroundPointMarkerEntry.getValue();
    }

    @Override
    public void clearAroundPoint() {
        if (aroundPointMarkerEntry.getKey() != null) aroundPointMarkerEntry.getKey().destroy();
        // The entry is reset to an empty one rather than set to null, keeping the never-null rule
        // that the click handler and getter depend on.
        aroundPointMarkerEntry = new AbstractMap.SimpleEntry<>(null, null);
    }

    @Override
    public void setOnWayPointMarkerClickListener(OnMarkerClickListener listener) {
        onWayPointMarkerClickListener = listener;
    }

    @Override
    public void setOnAroundPointMarkerClickListener(OnMarkerClickListener listener) {
        onAroundPointMarkerClickListener = listener;
    }

    @Override
    public void setMapType(int type) {
        // Any value other than the normal type becomes satellite; for example, a night type value
        // becomes satellite.
        if (type != AMap.MAP_TYPE_NORMAL) type = AMap.MAP_TYPE_SATELLITE;
        if (aMap == null) {
            shouldSetMapType = type;
            return;
        }
        aMap.setMapType(type);
    }

    /**
     * Sets up the map and then applies state requested before it existed: camera target, drone
     * marker, RTH marker and map type. The circle radius is read from addMarkerRangeLimit here,
     * and setAddMarkerRangeLimit changes it later.
     */
    public void onMapReady(AMap aMap) {
        // The map is stored first because the toggles called at the end, and the listeners set
        // below, read this field.
        this.aMap = aMap;
        // 可添加点的范围圈
        rangeCircle = aMap.addCircle(new CircleOptions()
                .radius(addMarkerRangeLimit)
                .strokeColor(Color.BLUE)
                .fillColor(Color.argb(50, 1, 1, 1))
                .strokeWidth(2));

        // Zoom 20 is applied before any buffered camera target, and moving to that target keeps
        // this zoom.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(20f));
        aMap.setMapType(shouldSetMapType);
        aMap.setMyLocationEnabled(true);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                if (rangeCircle != null)
                    rangeCircle.setCenter(new LatLng(location.getLatitude(), location.getLongitude()));
            }
        });
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The around point is checked first and is always reported with index 0.
                if (onAroundPointMarkerClickListener != null && Objects.equals(aroundPointMarkerEntry.getKey(), marker)) {
                    onAroundPointMarkerClickListener.onMarkerClick(aroundPointMarkerEntry.getValue(), 0);
                    return true;
                }
                // Returning false lets the map apply its default marker-click handling when no
                // waypoint listener is set.
                if (onWayPointMarkerClickListener == null) return false;
                int i = 0;
                // The index is the marker's position in waypoint order. A marker that is not a
                // waypoint, such as the drone marker, matches nothing and is still consumed by the
                // true below.
                for (AbstractMap.SimpleEntry<Marker, Location> entry : waypointMarkerEntryList) {
                    if (Objects.equals(marker, entry.getKey())) {
                        onWayPointMarkerClickListener.onMarkerClick(entry.getValue(), i);
                        break;
                    }
                    i++;
                }
                return true;
            }
        });
        // Buffered requests are applied after the map type and listeners are set; each keeps only
        // the last value requested before the map existed.
        if (shouldMoveToLocation != null)
            aMap.moveCamera(CameraUpdateFactory.newLatLng(toAMapLatLng(shouldMoveToLocation)));
        if (shouldAddDroneMarkerOption != null) {
            droneMarker = aMap.addMarker(shouldAddDroneMarkerOption);
            droneMarker.setAnchor(0.5f, 0.5f);
        }
        if (shouldAddRTHMarkerOption != null) {
            rthMarker = aMap.addMarker(shouldAddRTHMarkerOption);
        }
        // Both toggles reset the touch listener and the map click listener, so the around-point
        // toggle runs only when that mode is open; otherwise the draw mode's listeners stay.
        toggleDrawTrajectory();
        // When both modes are open, this runs second, so its click listener and cleared touch
        // listener replace the draw mode's.
        if (isOpenAddAroundPointMode) toggleAddAroundPointMode();
    }

    private LatLng toAMapLatLng(Location location) {
        // The shared converter holds the source type and the coordinate between calls, so these
        // three calls must stay together and in this order.
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(new LatLng(location.getLatitude(), location.getLongitude()));
        return converter.convert();
    }

    private Location toGPSLocation(LatLng latLng) {
        // The conversion result is used only when CoordinateConverter reports AMap data for the
        // point. Otherwise the map coordinates are copied unchanged, and the Location carries
        // coordinates only, with no provider name, time or accuracy.
        UtilLatLng l = MapUtil.gcj_To_Gps84(latLng.latitude, latLng.longitude);
        Location location = new Location("");
        if (CoordinateConverter.isAMapDataAvailable(latLng.latitude, latLng.longitude)) {
            location.setLatitude(l.getWgLat());
            location.setLongitude(l.getWgLon());
        } else {
            location.setLatitude(latLng.latitude);
            location.setLongitude(latLng.longitude);
        }
        return location;
    }

    @Override
    public void onDestroy() {
        // Nulling mapView makes the next getView build a new map view. Nulling the map and its
        // drone and RTH overlays buffers later updates, so onMapReady adds them to the new map.
        if (mapView != null) {
            // rangeCircle is not reset here; onMapReady replaces it when a new map is set up. The
            // waypoint and around-point lists are also not cleared here.
            mapView.onDestroy();
            mapView = null;
            aMap = null;
            droneMarker = null;
            rthMarker = null;
            rthPolyline = null;
        }
    }

    @Override
    public void setAddMarkerRangeLimit(int limit) {
        // This changes the distance used by later checks and the radius of the drawn circle.
        addMarkerRangeLimit = limit;
        // Before the map exists only the field changes, and onMapReady later uses it as the
        // circle's radius.
        if (rangeCircle != null) rangeCircle.setRadius(limit);

    }
}
