/** Stand-in for the AMap 3D map SDK: a polyline kept by the map and drawn by its view. */
package com.amap.api.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

import com.amap.api.maps.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * A line through its points.
 */
public class Polyline {
    private final List<Polyline> owner;
    private final View view;
    private final float width;
    private final int color;
    private List<LatLng> points;

    /** Made by AMap.addPolyline; owner is the map's polyline list, view redraws on changes. */
    public Polyline(PolylineOptions options, List<Polyline> owner, View view) {
        this.owner = owner;
        this.view = view;
        width = options.width;
        color = options.color;
        points = new ArrayList<>(options.points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        view.postInvalidate();
    }

    /** Removes the polyline from its map. */
    public void remove() {
        owner.remove(this);
        view.postInvalidate();
    }

    /** Stand-in helper: draws the line for the view. */
    public void draw(Canvas canvas, Projection projection, Paint paint) {
        if (points.size() < 2) return;
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point p = projection.toScreenLocation(points.get(i));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }
}
