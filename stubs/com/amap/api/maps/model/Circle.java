/** Stand-in for the AMap 3D map SDK: a circle kept by the map and drawn by its view. */
package com.amap.api.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.amap.api.maps.Projection;

/**
 * A filled, outlined circle of a radius in metres; not drawn until it has a centre.
 */
public class Circle {
    private final View view;
    private double radius;
    private final int strokeColor;
    private final int fillColor;
    private final float strokeWidth;
    private LatLng center;
    private boolean visible = true;

    /** Made by AMap.addCircle; view redraws on changes. */
    public Circle(CircleOptions options, View view) {
        this.view = view;
        radius = options.radius;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        strokeWidth = options.strokeWidth;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        view.postInvalidate();
    }

    /** Radius in metres. */
    public void setRadius(double radius) {
        this.radius = radius;
        view.postInvalidate();
    }

    public void setCenter(LatLng center) {
        this.center = center;
        view.postInvalidate();
    }

    /** Stand-in helper: draws the circle for the view. */
    public void draw(Canvas canvas, Projection projection, Paint paint) {
        if (!visible || center == null) return;
        Point p = projection.toScreenLocation(center);
        float r = projection.metresToPixels(center.latitude, radius);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawCircle(p.x, p.y, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);
        canvas.drawCircle(p.x, p.y, r, paint);
    }
}
