/*
 * Builds waypoint marker bitmaps in code: a square ARGB bitmap, a white disc, a smaller blue disc
 * inset by the border, and the number centred in bold white text.
 */
package com.velnorel.texturemapview.internal.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Draws the numbered waypoint markers.
 */
public class WayPointMarkerTools {
    private static final float SIZE_DP = 28;
    private static final float BORDER_DP = 2;
    private static final int FILL_COLOR = 0xFF1E88E5;

    /** A white-rimmed filled circle with the 1-based number in white, sized for the display. */
    public static Bitmap getIcon(Context context, int number) {
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp and scaled by density. At density 2 the bitmap is 56 px square with its
        // centre at 28, and the inner radius is 28 - 4 = 24, leaving a 4 px white rim.
        int size = Math.round(SIZE_DP * density);
        float centre = size / 2f;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(centre, centre, centre, paint);
        paint.setColor(FILL_COLOR);
        canvas.drawCircle(centre, centre, centre - BORDER_DP * density, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        // Ascent is negative and descent positive, so subtracting half their sum puts the glyphs'
        // vertical middle on the centre rather than on the baseline.
        float baseline = centre - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(String.valueOf(number), centre, baseline, paint);
        return bitmap;
    }
}
