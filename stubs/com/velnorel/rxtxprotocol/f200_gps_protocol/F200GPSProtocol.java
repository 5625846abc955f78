package com.velnorel.rxtxprotocol.f200_gps_protocol;

import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.rxtxprotocol.base.RxTxProtocol;

/** Small working replacement for the flight protocol library: protocol id 3, no extra bytes. */
public class F200GPSProtocol extends RxTxProtocol {
    public F200GPSProtocol(RxTxCommunicator communicator) {
        super(communicator, 3);
    }
}
