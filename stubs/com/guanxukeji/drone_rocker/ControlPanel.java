package com.guanxukeji.drone_rocker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

/**
 * Small working replacement for the on-screen stick panel: two plain sticks, one on each half of
 * the view, each moved by its own pointer (multi-touch). By default the left stick gives yaw (x)
 * and throttle (y) and the right stick roll (x) and pitch (y); right-hand mode swaps the sides.
 * Values are -100..100 with right and up positive (throttle up, pitch forward). On release a knob
 * returns to the centre, the throttle too: 0 is the hover/hold throttle of the protocol.
 * Movable sticks (setRocketMovable(true)) put the stick's centre where the finger comes down, so
 * a touch starts at 0; fixed sticks keep their centre and the first touch sets the value at once.
 * In accelerometer mode roll and pitch come from the phone's tilt (lying flat = 0, 45 degrees =
 * 100) and the roll/pitch stick ignores touches.
 */
public class ControlPanel extends View {

    /** Receives the tilt-derived roll and pitch in accelerometer mode. */
    public interface TiltListener {
        void onTilt(float roll, float pitch);
    }

    private static final int LEFT = 0;
    private static final int RIGHT = 1;

    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] centreX = new float[2];
    private final float[] centreY = new float[2];
    private final float[] stickX = new float[2];
    private final float[] stickY = new float[2];
    private final int[] pointerId = {-1, -1};
    private float radius;
    private boolean rocketMovable;
    private boolean rightHandMode;
    private int sliderVisibility = VISIBLE;
    private boolean tiltOn;
    private float tiltRoll;
    private float tiltPitch;
    private TiltListener tiltListener;
    private ControlListener controlListener;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float ax = event.values[0];
            float ay = event.values[1];
            float sx;
            float sy;
            // Device axes to screen axes for the current display rotation.
            int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_90) {
                sx = -ay;
                sy = ax;
            } else if (rotation == Surface.ROTATION_180) {
                sx = -ax;
                sy = -ay;
            } else if (rotation == Surface.ROTATION_270) {
                sx = ay;
                sy = -ax;
            } else {
                sx = ax;
                sy = ay;
            }
            // Right edge down reads negative x, top edge down negative y.
            tiltRoll = tiltToValue(Math.atan2(-sx, event.values[2]));
            tiltPitch = tiltToValue(Math.atan2(-sy, event.values[2]));
            if (tiltListener != null) {
                tiltListener.onTilt(tiltRoll, tiltPitch);
            }
            invalidate();
            report(1, -1);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public ControlPanel(Context context) {
        this(context, null);
    }

    public ControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint.setStyle(Paint.Style.STROKE);
        basePaint.setStrokeWidth(4);
        basePaint.setColor(Color.argb(140, 255, 255, 255));
        knobPaint.setColor(Color.argb(200, 255, 255, 255));
    }

    public void setControlListener(ControlListener controlListener) {
        this.controlListener = controlListener;
    }

    /** Shows or hides the throttle level bar beside the throttle stick. */
    public void setSliderVisibility(int visibility) {
        sliderVisibility = visibility;
        invalidate();
    }

    /** true: a stick's centre moves to where its finger comes down; false: centres stay fixed. */
    public void setRocketMovable(boolean movable) {
        rocketMovable = movable;
    }

    /** true puts yaw/throttle on the right stick and roll/pitch on the left one. */
    public void setRightHandMode(boolean rightHandMode) {
        releaseAll();
        this.rightHandMode = rightHandMode;
        invalidate();
    }

    /**
     * Turns the tilt control of roll and pitch on (accelerometer listened to) or off (listener
     * removed, roll and pitch back to 0 and reported).
     */
    public void turnOnTheAccelerometerController(boolean on, TiltListener tiltListener) {
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(sensorListener);
        release(rollPitchSide());
        tiltOn = on;
        this.tiltListener = tiltListener;
        tiltRoll = 0;
        tiltPitch = 0;
        if (on) {
            sensorManager.registerListener(sensorListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        } else {
            report(0, -1);
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(sensorListener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        radius = Math.min(w / 4f, h / 2f) * 0.7f;
        releaseAll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int side = event.getX(index) < getWidth() / 2f ? LEFT : RIGHT;
                if (pointerId[side] != -1 || (tiltOn && side == rollPitchSide())) {
                    break;
                }
                pointerId[side] = event.getPointerId(index);
                if (rocketMovable) {
                    centreX[side] = event.getX(index);
                    centreY[side] = event.getY(index);
                }
                moveStick(side, event.getX(index), event.getY(index));
                break;
            }
            case MotionEvent.ACTION_MOVE:
                for (int side = LEFT; side <= RIGHT; side++) {
                    int i = pointerId[side] == -1 ? -1 : event.findPointerIndex(pointerId[side]);
                    if (i >= 0) {
                        moveStick(side, event.getX(i), event.getY(i));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                for (int side = LEFT; side <= RIGHT; side++) {
                    if (pointerId[side] == event.getPointerId(index)) {
                        release(side);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                releaseAll();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int yawSide = yawThrottleSide();
        int rollSide = rollPitchSide();
        drawStick(canvas, yawSide, yaw(), throttle());
        drawStick(canvas, rollSide, roll(), pitch());
        if (sliderVisibility == VISIBLE) {
            // Throttle level bar on the outer side of the throttle stick.
            float x = centreX[yawSide] + (yawSide == LEFT ? -1.3f : 1.3f) * radius;
            float cy = centreY[yawSide];
            canvas.drawLine(x, cy + radius, x, cy - radius, basePaint);
            canvas.drawCircle(x, cy - throttle() / 100f * radius, radius / 8, knobPaint);
        }
    }

    private void drawStick(Canvas canvas, int side, float x, float y) {
        canvas.drawCircle(centreX[side], centreY[side], radius, basePaint);
        canvas.drawCircle(centreX[side] + x / 100f * radius, centreY[side] - y / 100f * radius, radius / 3, knobPaint);
    }

    /** Moves a stick's knob towards the pointer (clamped to the stick's circle) and reports it. */
    private void moveStick(int side, float x, float y) {
        float dx = x - centreX[side];
        float dy = centreY[side] - y;
        float scale = Math.max((float) Math.hypot(dx, dy), radius);
        stickX[side] = dx / scale * 100;
        stickY[side] = dy / scale * 100;
        invalidate();
        report(1, pointerId[side]);
    }

    private void release(int side) {
        int id = pointerId[side];
        pointerId[side] = -1;
        stickX[side] = 0;
        stickY[side] = 0;
        centreX[side] = getWidth() * (side == LEFT ? 0.25f : 0.75f);
        centreY[side] = getHeight() / 2f;
        invalidate();
        if (id != -1) {
            report(0, id);
        }
    }

    private void releaseAll() {
        release(LEFT);
        release(RIGHT);
    }

    private void report(int isMoving, int movingPointerId) {
        if (controlListener == null) {
            return;
        }
        float yaw = yaw();
        float throttle = throttle();
        float roll = roll();
        float pitch = pitch();
        controlListener.onRockerAction(yaw, throttle, progress(yaw), progress(throttle),
                roll, pitch, progress(roll), progress(pitch), isMoving, movingPointerId);
    }

    private int yawThrottleSide() {
        return rightHandMode ? RIGHT : LEFT;
    }

    private int rollPitchSide() {
        return rightHandMode ? LEFT : RIGHT;
    }

    private float yaw() {
        return stickX[yawThrottleSide()];
    }

    private float throttle() {
        return stickY[yawThrottleSide()];
    }

    private float roll() {
        return tiltOn ? tiltRoll : stickX[rollPitchSide()];
    }

    private float pitch() {
        return tiltOn ? tiltPitch : stickY[rollPitchSide()];
    }

    /** -100..100 as 0..100. */
    private static int progress(float value) {
        return Math.round((value + 100) / 2);
    }

    /** A tilt angle in radians as -100..100, 45 degrees giving full scale. */
    private static float tiltToValue(double angle) {
        return (float) Math.max(-100, Math.min(100, Math.toDegrees(angle) / 45 * 100));
    }
}
