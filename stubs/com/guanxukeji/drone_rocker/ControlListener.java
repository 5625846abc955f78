package com.guanxukeji.drone_rocker;

/** Stand-in for the stick library's listener: receives the values of {@link ControlPanel}. */
public interface ControlListener {

    /**
     * Stick values: yaw, accelerator (throttle), roll and pitch in -100..100 with 0 at the centre
     * (right and up are positive: throttle up, pitch forward); each progress is the same value as
     * 0..100 (50 at the centre). isMoving is 1 while a pointer moves, 0 when it is released;
     * movingPointerID is that pointer's id (-1 for accelerometer updates).
     */
    void onRockerAction(float yaw, float accelerator, int yawProgress, int acceleratorProgress,
                        float roll, float pitch, int rollProgress, int pitchProgress,
                        int isMoving, int movingPointerID);

    /** A replayed track: direction ratio (x, y in screen axes) of the roll/pitch stick. */
    void onReplayTrackAction(float value, float[] ratio, int startRockerMoveX, int startRockerMoveY,
                             int endRockerMoveX, int endRockerMoveY);

    /** The replayed track was cancelled. */
    void onReplayTrackActionCancel();
}
