package com.velnorel.texturemapview.internal.holder;

import android.location.Location;
import android.view.MotionEvent;
import android.view.View;

import com.velnorel.texturemapview.TextureMapView;

import java.util.List;

/**
 * One map engine behind TextureMapView. Locations passed in and out are GPS (WGS-84) positions;
 * each holder converts to and from its engine's own coordinates.
 */
public interface BaseMapViewHolder {

    /** The engine's map view, created on the first call and reused afterwards. */
    View getView();

    /** Null until the map exists. */
    CameraPosition getCameraPosition();

    void moveToCameraPosition(CameraPosition position);

    void setAroundPointGPSLocation(Location location);

    void setDrawnTrajectoryGPSLocations(List<Location> locationList);

    void setOnClickListener(View.OnClickListener onClickListener);

    void setOnInterceptAddPointCallback(OnInterceptAddPointCallback onInterceptAddPointCallback);

    void setOnAddPointListener(TextureMapView.OnAddPointListener onAddPointListener);

    void cameraMoveToGPSLocation(Location location);

    /** The phone's position, or null while unknown. */
    Location getGPSLocation();

    void updateDroneGPSLocation(Location location);

    /** A null location hides the return-to-home marker and line. */
    void updateRTHLocation(Location location);

    /**
     * @param open          shows the range circle and lets the map add waypoints
     * @param touchAddPoint adds points along the finger path instead of one per tap
     */
    void openDrawTrajectoryMode(boolean open, boolean touchAddPoint);

    List<Location> getDrawnTrajectoryGPSLocations();

    void clearDrawTrajectory();

    void openAddAroundPointMode(boolean open);

    Location getAroundPointGPSLocation();

    void clearAroundPoint();

    void setOnWayPointMarkerClickListener(OnMarkerClickListener listener);

    void setOnAroundPointMarkerClickListener(OnMarkerClickListener listener);

    /** TextureMapView.MAP_TYPE_NORMAL, _SATELLITE or _HYBRID. */
    void setMapType(int type);

    void onDestroy();

    /** Largest distance in metres from the phone at which a point may be added. */
    void setAddMarkerRangeLimit(int limit);

    /** Engine-neutral camera: target latitude, longitude and zoom. */
    class CameraPosition {
        public double lat;
        public double lng;
        public float zoom;
    }

    interface OnInterceptAddPointCallback {
        /**
         * Asked before a point is added; true drops it. The event is null for a plain map tap.
         */
        boolean onInterceptAddPointEvent(MotionEvent event);
    }

    interface OnMarkerClickListener {
        /**
         * @param location the marker's GPS position
         * @param position the waypoint's 0-based index (0 for the around point)
         */
        boolean onMarkerClick(Location location, int position);
    }
}
