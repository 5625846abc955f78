package com.velnorel.rxtxprotocol.hy_blue_light_gps_protocol;

import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.rxtxprotocol.base.RxTxProtocol;

/**
 * Small working replacement for the flight protocol library: protocol id 2. Its control frames
 * carry three extra bytes: battery read mode, record mode, and 1 when the drone's recording has
 * been started by the app, else 0.
 */
public class HYBlueLightGPSProtocol extends RxTxProtocol {
    private volatile int readBatteryMode;
    private volatile int recordMode;
    private volatile boolean droneAlreadyStartRecord;

    public HYBlueLightGPSProtocol(RxTxCommunicator communicator) {
        super(communicator, 2);
    }

    public void setReadBatteryMode(int mode) {
        readBatteryMode = mode;
    }

    public void setRecordMode(int mode) {
        recordMode = mode;
    }

    public void setFLYDroneAlreadyStartRecord(boolean started) {
        droneAlreadyStartRecord = started;
    }

    @Override
    protected byte[] extraControlBytes() {
        return new byte[]{(byte) readBatteryMode, (byte) recordMode, (byte) (droneAlreadyStartRecord ? 1 : 0)};
    }
}
