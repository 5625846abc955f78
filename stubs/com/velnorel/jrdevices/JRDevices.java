package com.velnorel.jrdevices;

import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.base.RxTxCommunicator;

/** Stand-in for the JR drone device: the base links, with a JRRxTxCommunicator for RX/TX. */
public class JRDevices extends Devices {
    public JRDevices() {
    }

    @Override
    protected RxTxCommunicator createRxTxCommunicator() {
        return new JRRxTxCommunicator(this);
    }
}
