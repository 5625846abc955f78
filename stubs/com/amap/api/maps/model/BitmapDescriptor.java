/** Stand-in for the AMap 3D map SDK: a marker icon. */
package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * A bitmap, or a drawable resource rendered on first use.
 */
public final class BitmapDescriptor {
    private static final float DEFAULT_SIZE_DP = 32;

    private final int resId;
    private Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.resId = 0;
        this.bitmap = bitmap;
    }

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }

    /** The icon; a drawable without an intrinsic size is drawn 32 dp square. */
    public Bitmap getBitmap(Context context) {
        if (bitmap == null) {
            Drawable drawable = context.getDrawable(resId);
            int defaultSize = Math.round(DEFAULT_SIZE_DP * context.getResources().getDisplayMetrics().density);
            int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : defaultSize;
            int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : defaultSize;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(new Canvas(bitmap));
        }
        return bitmap;
    }
}
