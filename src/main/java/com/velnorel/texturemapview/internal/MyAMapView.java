package com.velnorel.texturemapview.internal;

import android.content.Context;
import android.view.MotionEvent;

import com.amap.api.maps.MapView;

/**
 * AMap view whose touch listener sees every touch before the map does, even the ones the map
 * would consume; a listener returning true keeps the event from the map.
 */
public class MyAMapView extends MapView {
    private OnTouchListener touchListener;

    public MyAMapView(Context context) {
        super(context);
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        touchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchListener != null && touchListener.onTouch(this, event)) return true;
        return super.dispatchTouchEvent(event);
    }
}
