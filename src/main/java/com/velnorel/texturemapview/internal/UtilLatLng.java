/*
 * Immutable holder for one converted position: both fields are set once in the constructor and
 * only read afterwards.
 */
package com.velnorel.texturemapview.internal;

/**
 * A WGS-84 (GPS) latitude and longitude.
 */
public class UtilLatLng {
    private final double wgLat;
    private final double wgLon;

    public UtilLatLng(double wgLat, double wgLon) {
        this.wgLat = wgLat;
        this.wgLon = wgLon;
    }

    public double getWgLat() {
        return wgLat;
    }

    public double getWgLon() {
        return wgLon;
    }
}
