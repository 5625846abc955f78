/** Stand-in for the AMap 3D map SDK: a camera change (new target and/or zoom). */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

/**
 * Made by CameraUpdateFactory and applied by AMap.moveCamera.
 */
public final class CameraUpdate {
    /** Null keeps the current target. */
    final LatLng target;
    /** NaN keeps the current zoom. */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
