package com.velnorel.rxtxprotocol.blue_light_gps_protocol;

import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.rxtxprotocol.base.RxTxProtocol;

/**
 * Small working replacement for the flight protocol library: protocol id 1. Its control frames
 * carry one extra byte: 1 when the app is already in follow-me mode, else 0.
 */
public class BlueLightGPSProtocol extends RxTxProtocol {
    private volatile boolean alreadyInFollowMode;

    public BlueLightGPSProtocol(RxTxCommunicator communicator) {
        super(communicator, 1);
    }

    public void setAlreadyInFollowMode(boolean inFollowMode) {
        alreadyInFollowMode = inFollowMode;
    }

    @Override
    protected byte[] extraControlBytes() {
        return new byte[]{(byte) (alreadyInFollowMode ? 1 : 0)};
    }
}
