/** Stand-in for the AMap 3D map SDK: a map coordinate. */
package com.amap.api.maps.model;

/**
 * Latitude and longitude in degrees.
 */
public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
