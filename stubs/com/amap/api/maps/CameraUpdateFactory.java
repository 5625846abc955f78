/** Stand-in for the AMap 3D map SDK: builds camera changes. */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

/**
 * The camera changes the app asks for.
 */
public final class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, Float.NaN);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }
}
