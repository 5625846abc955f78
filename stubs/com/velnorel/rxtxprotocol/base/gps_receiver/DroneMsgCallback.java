package com.velnorel.rxtxprotocol.base.gps_receiver;

/**
 * Small working replacement for the flight protocol library: receives what the drone reports.
 * RxTxProtocol calls these on the RX/TX link's receive thread, one call per received frame.
 */
public interface DroneMsgCallback {
    void didRecvTakePhotoCmd();

    void didRecvRecordStartCmd();

    void didRecvRecordStopCmd();

    void didRecvFollowmeStartCmd();

    void didRecvFollowmeStopCmd();

    void didWheelLeftCmd();

    void didWheelRightCmd();

    void recvCircleCommand();

    void recvFollowmeCommand();

    void recvWaypointCommand();

    /** A firmware message frame: two texts and a number, as the drone sends them. */
    void droneFirmwareMsg(String s, String s1, int i);

    void droneStatusUpdate(DroneStatusModel droneStatusModel);

    void droneTestInfoUpdate(DroneStatusModel droneStatusModel);
}
