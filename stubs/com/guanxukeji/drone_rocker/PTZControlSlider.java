package com.guanxukeji.drone_rocker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Small working replacement for the gimbal slider: a vertical track with a thumb. Touching or
 * dragging moves the thumb and reports its position 0..1 (bottom 0, top 1, starting at 0 like the
 * camera angle the protocol sends); the thumb stays where it is released. An optional mark shows
 * the midpoint.
 */
public class PTZControlSlider extends View {

    /** Receives the thumb position 0..1. */
    public interface SliderChangeListener {
        void onTouchMidpointChange(float progress);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;
    private int midpointVisibility = VISIBLE;
    private SliderChangeListener listener;

    public PTZControlSlider(Context context) {
        this(context, null);
    }

    public PTZControlSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(200, 255, 255, 255));
        paint.setStrokeWidth(4);
    }

    public void setListener(SliderChangeListener listener) {
        this.listener = listener;
    }

    /** Shows or hides the midpoint mark. */
    public void setVirtualMidpointVisibility(int visibility) {
        midpointVisibility = visibility;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float pad = thumbRadius();
            float y = Math.max(pad, Math.min(getHeight() - pad, event.getY()));
            progress = 1 - (y - pad) / (getHeight() - 2 * pad);
            invalidate();
            if (listener != null) {
                listener.onTouchMidpointChange(progress);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float pad = thumbRadius();
        float x = getWidth() / 2f;
        canvas.drawLine(x, pad, x, getHeight() - pad, paint);
        if (midpointVisibility == VISIBLE) {
            canvas.drawLine(x - pad, getHeight() / 2f, x + pad, getHeight() / 2f, paint);
        }
        canvas.drawCircle(x, pad + (1 - progress) * (getHeight() - 2 * pad), pad, paint);
    }

    private float thumbRadius() {
        return getWidth() / 3f;
    }
}
