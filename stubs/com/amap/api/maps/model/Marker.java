/** Stand-in for the AMap 3D map SDK: a marker kept by the map and drawn by its view. */
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.amap.api.maps.Projection;

import java.util.List;

/**
 * An icon at a position, anchored by default at its bottom centre, rotated counter-clockwise
 * about the anchor.
 */
public class Marker {
    private final List<Marker> owner;
    private final View view;
    private final BitmapDescriptor icon;
    private LatLng position;
    private float rotateAngle;
    private float anchorU = 0.5f;
    private float anchorV = 1f;
    private float alpha = 1f;

    /** Made by AMap.addMarker; owner is the map's marker list, view redraws on changes. */
    public Marker(MarkerOptions options, List<Marker> owner, View view) {
        this.owner = owner;
        this.view = view;
        icon = options.icon;
        position = options.position;
        rotateAngle = options.rotateAngle;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        view.postInvalidate();
    }

    /** The icon point (0..1 of its width and height) that sits on the position. */
    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        view.postInvalidate();
    }

    public void setRotateAngle(float rotateAngle) {
        this.rotateAngle = rotateAngle;
        view.postInvalidate();
    }

    public float getRotateAngle() {
        return rotateAngle;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        view.postInvalidate();
    }

    /** Removes the marker from its map. */
    public void destroy() {
        owner.remove(this);
        view.postInvalidate();
    }

    /** Where the unrotated icon lies in view pixels (stand-in helper for drawing and taps). */
    public RectF getScreenBounds(Projection projection) {
        Bitmap bitmap = icon.getBitmap(view.getContext());
        Point p = projection.toScreenLocation(position);
        float left = p.x - anchorU * bitmap.getWidth();
        float top = p.y - anchorV * bitmap.getHeight();
        return new RectF(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
    }

    /** Stand-in helper: draws the icon for the view. */
    public void draw(Canvas canvas, Projection projection, Paint paint) {
        RectF bounds = getScreenBounds(projection);
        Point p = projection.toScreenLocation(position);
        canvas.save();
        canvas.rotate(-rotateAngle, p.x, p.y);
        paint.setAlpha(Math.round(alpha * 255));
        canvas.drawBitmap(icon.getBitmap(view.getContext()), bounds.left, bounds.top, paint);
        canvas.restore();
    }
}
