/** Stand-in for the AMap 3D map SDK: what a new marker looks like. */
package com.amap.api.maps.model;

/**
 * Builder for AMap.addMarker.
 */
public class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    float rotateAngle;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** Counter-clockwise, in degrees. */
    public MarkerOptions rotateAngle(float rotateAngle) {
        this.rotateAngle = rotateAngle;
        return this;
    }
}
