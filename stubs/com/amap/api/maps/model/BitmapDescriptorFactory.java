/** Stand-in for the AMap 3D map SDK: makes marker icons. */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

/**
 * Marker icons from a drawable resource or a bitmap.
 */
public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(resId);
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
