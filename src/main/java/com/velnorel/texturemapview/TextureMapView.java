/*
 * A FrameLayout that waits for a location fix, then picks one of two map backends (an
 * AMapViewHolder or a GoogleMapViewHolder), adds its view and forwards map calls to it. Until that
 * holder exists, most setters keep their arguments in the should* fields, and the location
 * callback in init replays them onto the new holder in a fixed order. If GPS is off when the view
 * is built, no LocationProvider is created and the overlay text opens the location settings screen
 * instead, so this view never creates a map. Getters return null and clear calls do nothing while
 * no holder exists.
 */
package com.velnorel.texturemapview;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.CoordinateConverter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velnorel.texturemapview.internal.LocationProvider;
import com.velnorel.texturemapview.internal.holder.AMapViewHolder;
import com.velnorel.texturemapview.internal.holder.BaseMapViewHolder;
import com.velnorel.texturemapview.internal.holder.GoogleMapViewHolder;

import java.util.List;

/**
 * The getLocationInfo override near the end is empty; map selection runs in the anonymous listener
 * passed to getBestLocation in init.
 */
public class TextureMapView extends FrameLayout implements LocationProvider.LocationGetListener {
    /**
     * Created only when GPS is enabled during init, and unregistered once a holder has been chosen
     * or when the view is detached.
     */
    private LocationProvider locationProvider;
    /**
     * Null until the location callback selects a backend; that callback returns early once it is
     * set, so the holder is never replaced.
     */
    private BaseMapViewHolder mapViewHolder;

    private TextView mOpenGpsText;
    private ImageView mPlaceHolderImage;
    /**
     * Both callbacks are kept here so they can be handed to a holder created later, as well as
     * forwarded to an existing one.
     */
    private BaseMapViewHolder.OnInterceptAddPointCallback onInterceptAddPointCallback;
    private OnClickListener onClickListener;

    // 地图尚未创建时暂存的设置，地图创建后再应用
    private boolean shouldOpenDrawTrajectoryMode = false;
    private boolean shouldOpenDrawTrajectoryModeInTouchAddPointMode = false;
    private boolean shouldOpenAroundPointMode = false;
    private BaseMapViewHolder.OnMarkerClickListener shouldSetOnWayPointMarkerClickListener;
    private BaseMapViewHolder.OnMarkerClickListener shouldSetOnAroundPointMarkerClickListener;
    private Location shouldMoveCameraToLocation;
    private Location shouldUpdateDroneGPSLocation;
    private Location shouldUpdateRTHLocation;
    /**
     * Unlike the other pending fields, setOnAddPointListener writes this on every call, even after
     * the holder exists.
     */
    OnAddPointListener shouldSetOnAddPointListener;
    /**
     * Default limit of 50 handed to the holder when the caller never calls setAddMarkerRangeLimit.
     */
    private int shouldSetAddMarkerRangeLimit = 50;
    private int shouldSetMapType = MAP_TYPE_NORMAL;

    /**
     * These values are passed unchanged to the holder's setMapType.
     */
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    /**
     * 0 forces the AMap holder, 1 forces the Google holder, and any other value, the default -1
     * included, lets the location callback choose. The (Context, int) constructor assigns it after
     * init, so it only counts if the callback reads it after that assignment.
     */
    int mapFlag = -1;

    /**
     * Public, static and mutable, so one value is shared by every TextureMapView; the static
     * setters at the end change it for all instances.
     */
    public static int WAY_POINT_LINE_COLOR = 0xB200FF7F;
    public static int MAX_WAY_POINT_NUM = 32;

    public TextureMapView(Context context) {
        super(context);
        init(null);
    }

    public TextureMapView(Context context, int mapFlag) {
        super(context);
        init(null);
        this.mapFlag = mapFlag;
    }

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TextureMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }


    public TextureMapView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Passed through to the holder, which reports the outcome of adding way points and surround
     * points through it.
     */
    public interface OnAddPointListener {
        /**
         * 当地图上航点数量达到上限时将会回调该方法
         */
        void onWayPointNumReachMax();

        /**
         * 当超出可设置范围时回调
         */
        void onAddWayPointOutOfRange();

        /**
         * 添加航点成功
         */
        void onAddWayPoint();

        /**
         * 当超出可设置环绕点范围时回调
         */
        void onAddSurroundPointOutOfRange();
    }

    private void init(AttributeSet attrs) {

        if (attrs != null) {
            // A missing MapFlag attribute yields -1, which means automatic backend selection; the
            // TypedArray is recycled right after reading.
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TextureMapView);
            mapFlag = typedArray.getInt(R.styleable.TextureMapView_MapFlag, -1);
            typedArray.recycle();
        }

        inflate(getContext(), R.layout.texture_map_view, this);
        mOpenGpsText = findViewById(R.id.open_gps_text);
        mPlaceHolderImage = findViewById(R.id.place_holder_image);
        // In the layout editor only the placeholder is shown, and no system services or location
        // are touched.
        if (isInEditMode()) {
            mPlaceHolderImage.setVisibility(VISIBLE);
            return;
        }
        // GPS is checked once here; if the user enables it later, this view does not start
        // locating, and the text only opens the settings screen.
        if (!isOpenGPS()) {
            mOpenGpsText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getContext().startActivity(intent);
                }
            });
        } else {
            // The placeholder stays visible; the map view added later covers it because
            // FrameLayout draws later children above earlier ones.
            mPlaceHolderImage.setVisibility(VISIBLE);
            locationProvider = new LocationProvider(getContext());
            locationProvider.getBestLocation(new LocationProvider.LocationGetListener() {
                @Override
                public void getLocationInfo(Location location) {
                    // Guard so that repeated location reports never create a second holder.
                    if (mapViewHolder != null) {
                        return;
                    }
                    // Selection order: an explicit flag, then AMap when Play Services is
                    // unavailable, then by location. Example: flag -1, Play Services available,
                    // and isInChina true for the fix gives AMap; false gives Google.
                    if (mapFlag == 0) {
                        mapViewHolder = new AMapViewHolder(getContext(), TextureMapView.this);
                    } else if (mapFlag == 1) {
                        mapViewHolder = new GoogleMapViewHolder(getContext(), TextureMapView.this);
                    }

                    if (mapViewHolder == null && !isGoogleServiceAvailable()) {
                        mapViewHolder = new AMapViewHolder(getContext(), TextureMapView.this);
                    }

                    if (mapViewHolder == null && location != null) {
                        if (isInChina(location.getLatitude(), location.getLongitude())) {
                            mapViewHolder = new AMapViewHolder(getContext(), TextureMapView.this);
                        } else {
                            mapViewHolder = new GoogleMapViewHolder(getContext(), TextureMapView.this);
                        }
                    }

                    // With flag -1, Play Services available and a null location, no holder is
                    // chosen; the method returns without unregistering, so a later report can
                    // still create the map.
                    if (mapViewHolder == null) {
                        return;
                    }

                    // Updates are stopped only after a holder exists, so null fixes keep the
                    // listener alive.
                    locationProvider.unregisterLocationUpdaterListener();

                    addView(mapViewHolder.getView(), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    mapViewHolder.setOnClickListener(onClickListener);
                    mapViewHolder.setOnInterceptAddPointCallback(onInterceptAddPointCallback);
                    // The fix centres the camera first; a pending shouldMoveCameraToLocation
                    // applied below overrides it.
                    if (location != null) {
                        mapViewHolder.cameraMoveToGPSLocation(location);
                    }
                    // Replays every setting stored while the map did not exist, including defaults
                    // such as MAP_TYPE_NORMAL and the limit of 50.
                    mapViewHolder.setMapType(shouldSetMapType);
                    mapViewHolder.setOnAddPointListener(shouldSetOnAddPointListener);
                    mapViewHolder.setAddMarkerRangeLimit(shouldSetAddMarkerRangeLimit);
                    mapViewHolder.openAddAroundPointMode(shouldOpenAroundPointMode);
                    mapViewHolder.openDrawTrajectoryMode(shouldOpenDrawTrajectoryMode, shouldOpenDrawTrajectoryModeInTouchAddPointMode);
                    mapViewHolder.setOnAroundPointMarkerClickListener(shouldSetOnAroundPointMarkerClickListener);
                    mapViewHolder.setOnWayPointMarkerClickListener(shouldSetOnWayPointMarkerClickListener);

                    // Pending locations are applied only when non-null, so a location that was
                    // never set is not pushed as null.
                    if (shouldMoveCameraToLocation != null) {
                        mapViewHolder.cameraMoveToGPSLocation(shouldMoveCameraToLocation);
                    }

                    if (shouldUpdateDroneGPSLocation != null) {
                        mapViewHolder.updateDroneGPSLocation(shouldUpdateDroneGPSLocation);
                    }

                    if (shouldUpdateRTHLocation != null) {
                        mapViewHolder.updateRTHLocation(shouldUpdateRTHLocation);
                    }
                }
            });

        }
    }

    /**
     * Checks only the GPS provider; network-based location alone counts as off and leads to the
     * settings prompt.
     */
    private boolean isOpenGPS() {
        LocationManager locationManager
                = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * True only for ConnectionResult.SUCCESS; every other status, even one the user could resolve,
     * counts as unavailable and favours AMap.
     */
    private boolean isGoogleServiceAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getContext());
        if (result != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    /**
     * 设置地图中心为定位点
     */
    public void cameraMoveToGPSLocation(final Location location) {
        // Before the map exists only the last requested location is kept and applied after the fix
        // move in init.
        if (mapViewHolder == null) {
            shouldMoveCameraToLocation = location;
            return;
        }
        mapViewHolder.cameraMoveToGPSLocation(location);
    }

    public Location getGPSLocation() {
        if (mapViewHolder == null) {
            return null;
        }
        return mapViewHolder.getGPSLocation();
    }

    /**
     * 改变无人机图标的定位
     */
    public void updateDroneGPSLocation(Location location) {
        // Deferred like the camera move: the most recent drone location before creation is applied
        // once the holder appears.
        if (mapViewHolder == null) {
            shouldUpdateDroneGPSLocation = location;
            return;
        }
        mapViewHolder.updateDroneGPSLocation(location);
    }

    public void setOnAddPointListener(OnAddPointListener listener) {
        shouldSetOnAddPointListener = listener;
        if (mapViewHolder != null) {
            mapViewHolder.setOnAddPointListener(listener);
        }
    }

    /**
     * 设置返航点位置
     */
    public void updateRTHLocation(Location location) {
        if (mapViewHolder == null) {
            shouldUpdateRTHLocation = location;
            return;
        }
        mapViewHolder.updateRTHLocation(location);
    }

    /**
     * 开启或关闭绘制轨迹模式
     */
    public void openDrawTrajectoryMode(boolean isOpenDrawTrajectoryMode, boolean isOpenDrawTrajectoryModeInTouchAddPointMode) {
        // Both flags are stored together and replayed in a single openDrawTrajectoryMode call on
        // the new holder.
        if (mapViewHolder == null) {
            shouldOpenDrawTrajectoryMode = isOpenDrawTrajectoryMode;
            shouldOpenDrawTrajectoryModeInTouchAddPointMode = isOpenDrawTrajectoryModeInTouchAddPointMode;
            return;
        }
        mapViewHolder.openDrawTrajectoryMode(isOpenDrawTrajectoryMode, isOpenDrawTrajectoryModeInTouchAddPointMode);
    }

    /**
     * 获取已绘制轨迹的点
     */
    public List<Location> getDrawnTrajectoryGPSLocations() {
        // Callers must handle null, which means no map exists yet, apart from whatever the holder
        // itself returns.
        if (mapViewHolder == null) {
            return null;
        }
        return mapViewHolder.getDrawnTrajectoryGPSLocations();
    }

    /**
     * 清除绘制的路线
     */
    public void clearDrawTrajectory() {
        // No-op before the map exists; nothing is stored, so there is nothing to clear then.
        if (mapViewHolder == null) {
            return;
        }
        mapViewHolder.clearDrawTrajectory();
    }

    /**
     * 开启或关闭添加环绕点模式
     */
    public void openAddAroundPointMode(boolean isOpenAroundPointMode) {
        if (mapViewHolder == null) {
            shouldOpenAroundPointMode = isOpenAroundPointMode;
            return;
        }
        mapViewHolder.openAddAroundPointMode(isOpenAroundPointMode);
    }

    public Location getAroundPointGPSLocation() {
        if (mapViewHolder == null) {
            return null;
        }
        return mapViewHolder.getAroundPointGPSLocation();
    }

    public void clearAroundPoint() {
        if (mapViewHolder == null) {
            return;
        }
        mapViewHolder.clearAroundPoint();
    }

    public void setOnWayPointMarkerClickListener(BaseMapViewHolder.OnMarkerClickListener onWayPointMarkerClickListener) {
        if (mapViewHolder == null) {
            shouldSetOnWayPointMarkerClickListener = onWayPointMarkerClickListener;
            return;
        }
        mapViewHolder.setOnWayPointMarkerClickListener(onWayPointMarkerClickListener);
    }

    /**
     * Last value before creation wins; afterwards it goes straight to the holder.
     */
    public void setAddMarkerRangeLimit(int limit) {
        if (mapViewHolder == null) {
            shouldSetAddMarkerRangeLimit = limit;
            return;
        }
        mapViewHolder.setAddMarkerRangeLimit(limit);
    }

    public void setOnAroundPointMarkerClickListener(BaseMapViewHolder.OnMarkerClickListener onAroundPointMarkerClickListener) {
        if (mapViewHolder == null) {
            shouldSetOnAroundPointMarkerClickListener = onAroundPointMarkerClickListener;
            return;
        }
        mapViewHolder.setOnAroundPointMarkerClickListener(onAroundPointMarkerClickListener);
    }

    /**
     * Clears this map's around point and trajectory, then copies them from the other view. If the
     * other view has no holder, its getters return null and this map simply stays cleared. Does
     * nothing if this view has no holder.
     */
    public void copyMarkerAndPolyline(TextureMapView mapview) {
        if (mapViewHolder == null) return;
        mapViewHolder.clearAroundPoint();
        mapViewHolder.clearDrawTrajectory();
        if (mapview.getAroundPointGPSLocation() != null) {
            mapViewHolder.setAroundPointGPSLocation(mapview.getAroundPointGPSLocation());
        }
        if (mapview.getDrawnTrajectoryGPSLocations() != null) {
            mapViewHolder.setDrawnTrajectoryGPSLocations(mapview.getDrawnTrajectoryGPSLocations());
        }
    }

    /**
     * Copies latitude and longitude and shifts zoom by offset, e.g. zoom 15 with offset -2 gives
     * 13. Nothing happens if either view lacks a holder.
     */
    public void syncCameraPosition(TextureMapView mapview, float offset) {
        if (mapViewHolder == null) return;
        if (mapview.getCameraPosition() != null) {
            BaseMapViewHolder.CameraPosition position = new BaseMapViewHolder.CameraPosition();
            position.lat = mapview.getCameraPosition().lat;
            position.lng = mapview.getCameraPosition().lng;
            position.zoom = mapview.getCameraPosition().zoom + offset;
            mapViewHolder.moveToCameraPosition(position);
        }
    }

    public BaseMapViewHolder.CameraPosition getCameraPosition() {
        if (mapViewHolder == null) {
            return null;
        }
        return mapViewHolder.getCameraPosition();
    }

    public void setMapType(int mapType) {
        if (mapViewHolder == null) {
            shouldSetMapType = mapType;
            return;
        }
        mapViewHolder.setMapType(mapType);
    }

    /**
     * Only forwards to the holder; location updates are stopped separately in
     * onDetachedFromWindow.
     */
    public void onDestroy() {
        if (mapViewHolder == null) return;
        mapViewHolder.onDestroy();
    }

    /**
     * Delegates to CoordinateConverter.isAMapDataAvailable; a true result selects the AMap holder
     * in init.
     */
    private boolean isInChina(double locationLat, double locationLog) {
        return CoordinateConverter.isAMapDataAvailable(locationLat, locationLog);
    }

    @Override
    public void getLocationInfo(Location location) {

    }

    /**
     * Stops the provider's updates when the view leaves the window; onAttachedToWindow is not
     * overridden, so nothing here restarts them.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (locationProvider != null) {
            locationProvider.unregisterLocationUpdaterListener();
        }
    }

    /**
     * The listener is set on this frame, kept for a holder created later, and forwarded to an
     * existing holder.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        onClickListener = l;
        if (mapViewHolder != null) {
            mapViewHolder.setOnClickListener(l);
        }
    }

    public void setOnInterceptAddPointCallback(BaseMapViewHolder.OnInterceptAddPointCallback onInterceptAddPointCallback) {
        this.onInterceptAddPointCallback = onInterceptAddPointCallback;
        if (mapViewHolder != null) {
            mapViewHolder.setOnInterceptAddPointCallback(onInterceptAddPointCallback);
        }
    }

    /**
     * Static, so the new colour applies to every instance, not just one view.
     */
    public static void setWayPointLineColor(int waypointColor) {
        WAY_POINT_LINE_COLOR = waypointColor;
    }

    /**
     * Static like the colour, so the new limit is shared by all instances.
     */
    public static void setMaxWayPointNum(int num) {
        MAX_WAY_POINT_NUM = num;
    }
}
