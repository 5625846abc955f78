/** Stand-in for the AMap 3D map SDK: converts between view pixels and map coordinates. */
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;

/**
 * Web-mercator projection of one camera: the world is 256 dp * 2^zoom wide, so a pixel covers
 * 156543.03 * cos(latitude) / 2^zoom metres (per dp), and the camera target is the view's centre.
 */
public class Projection {
    private static final double EARTH_RADIUS = 6378137;

    private final double worldSize;
    private final double originX;
    private final double originY;

    Projection(LatLng target, float zoom, int width, int height, float density) {
        worldSize = 256 * density * Math.pow(2, zoom);
        originX = worldX(target.longitude) - width / 2.0;
        originY = worldY(target.latitude) - height / 2.0;
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (originX + point.x) / worldSize;
        double y = (originY + point.y) / worldSize;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, x * 360 - 180);
    }

    public Point toScreenLocation(LatLng latLng) {
        return new Point((int) Math.round(worldX(latLng.longitude) - originX),
                (int) Math.round(worldY(latLng.latitude) - originY));
    }

    /** Pixels covered by a distance in metres at a latitude (stand-in helper for drawing). */
    public float metresToPixels(double latitude, double metres) {
        return (float) (metres * worldSize / (2 * Math.PI * EARTH_RADIUS * Math.cos(Math.toRadians(latitude))));
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
