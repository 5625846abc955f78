/** Stand-in for the AMap 3D map SDK: the map view, drawn plainly on a Canvas from its AMap's state. */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

/**
 * Draws a background for the map type, then the circles, polylines, markers and the phone's
 * position at their projected pixels; a tap (down and up without moving past the touch slop)
 * goes to the AMap.
 */
public class MapView extends View {
    private static final int NORMAL_COLOR = 0xFFF2EFE9;
    private static final int SATELLITE_COLOR = 0xFF3B4A36;
    private static final int MY_LOCATION_COLOR = 0xFF2196F3;

    private final AMap map = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean tapping;

    public MapView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The stand-in keeps no saved state, so there is nothing to restore. */
    public void onCreate(Bundle savedInstanceState) {
    }

    public AMap getMap() {
        return map;
    }

    /** Stops following the phone's location. */
    public void onDestroy() {
        map.setMyLocationEnabled(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.mapType == AMap.MAP_TYPE_SATELLITE ? SATELLITE_COLOR : NORMAL_COLOR);
        Projection projection = map.getProjection();
        for (Circle circle : map.circles) circle.draw(canvas, projection, paint);
        for (Polyline polyline : map.polylines) polyline.draw(canvas, projection, paint);
        for (Marker marker : map.markers) marker.draw(canvas, projection, paint);
        Location me = map.getMyLocation();
        if (me != null) {
            float density = getResources().getDisplayMetrics().density;
            Point p = projection.toScreenLocation(new LatLng(me.getLatitude(), me.getLongitude()));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p.x, p.y, 8 * density, paint);
            paint.setColor(MY_LOCATION_COLOR);
            canvas.drawCircle(p.x, p.y, 6 * density, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        boolean moved = Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop;
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            tapping = true;
        } else if (action == MotionEvent.ACTION_UP && tapping && !moved) {
            tapping = false;
            map.onTap(event.getX(), event.getY());
        } else if (action != MotionEvent.ACTION_MOVE || moved) {
            tapping = false;
        }
        return true;
    }
}
