package com.velnorel.rxtxprotocol.base.gps_receiver;

/**
 * Small working replacement for the flight protocol library: one decoded status frame (see the
 * frame layout in RxTxProtocol). Units: metres, m/s, degrees, volts, percent.
 */
public class DroneStatusModel {
    /** Fly state; the status frame carries its index in this declaration order. */
    public enum FlyStateType {
        Locked, UnlockedNotTakeOff, Flying, locked_rotor
    }

    /** Fly mode; the status frame carries its index in this declaration order. */
    public enum FlyModeType {
        Stabilize, HighLimit, Hovering, HeadLess, FlyBack, RouteFlight, FollowMe, Surround
    }

    public double droneLat;
    public double droneLng;
    /** Altitude above the take-off point. */
    public double altitude;
    public double homeDistance;
    public double speedH;
    public double speedV;
    public double rollAngle;
    public double pitchAngle;
    /** Heading, 0..360. */
    public double yawAngle;
    /** Float, so that 7.9 V compares equal to the app's 7.9f thresholds. */
    public float batteryVoltage;
    public int batteryLevel;
    public int satelliteNum;
    /** 1 = GPS position hold, 0 = no GPS hold. */
    public int gpsMode;
    /** 0 = none, 1 = first level, 2 = second level. */
    public int lowPowerWarning;
    /** Return-home status code (2 and 5 have notices on DFS links). */
    public int flyBackStatus;
    /** 0 = that compass axis is not calibrated. */
    public int compassCalibrationX;
    public int compassCalibrationY;
    /** Null when the drone reports no mode. */
    public FlyModeType flyMode;
    /** Null when the drone reports no state. */
    public FlyStateType flyState;
}
