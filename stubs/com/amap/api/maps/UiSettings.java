/** Stand-in for the AMap 3D map SDK: the map's UI settings. */
package com.amap.api.maps;

/**
 * The stand-in map draws no zoom controls; the setting is only kept.
 */
public class UiSettings {
    private boolean zoomControlsEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
