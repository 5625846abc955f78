package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Small working replacement for the range seek bar library, reduced to what the app uses: one
 * thumb on a vertical bar, range 0..10 (bottom 0, top 10). Dragging reports start, every change
 * (isFromUser true) and stop; setProgress reports the change with isFromUser false. With a single
 * thumb, leftValue and rightValue are both the thumb's value and isLeft is always true.
 */
public class RangeSeekBar extends View {

    private static final float MAX = 10;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float value;
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(200, 255, 255, 255));
        paint.setStrokeWidth(4);
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    /** Moves the thumb to value (clamped to 0..10) and reports it as not from the user. */
    public void setProgress(float value) {
        setValue(value, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this, true);
                }
                setValue(valueAt(event.getY()), true);
                break;
            case MotionEvent.ACTION_MOVE:
                setValue(valueAt(event.getY()), true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this, true);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float pad = thumbRadius();
        float x = getWidth() / 2f;
        canvas.drawLine(x, pad, x, getHeight() - pad, paint);
        canvas.drawCircle(x, getHeight() - pad - value / MAX * (getHeight() - 2 * pad), pad, paint);
    }

    private void setValue(float newValue, boolean fromUser) {
        value = Math.max(0, Math.min(MAX, newValue));
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, value, value, fromUser);
        }
    }

    /** The value at a touch's y: bottom of the track 0, top 10. */
    private float valueAt(float y) {
        float pad = thumbRadius();
        return (getHeight() - pad - y) / (getHeight() - 2 * pad) * MAX;
    }

    private float thumbRadius() {
        return getWidth() / 3f;
    }
}
