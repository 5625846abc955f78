package com.velnorel.mr100devices;

import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.base.RxTxCommunicator;

/** Stand-in for the MR100 drone device: the base links (its remote photo is on the command link). */
public class MR100Devices extends Devices {
    public MR100Devices() {
    }

    @Override
    protected RxTxCommunicator createRxTxCommunicator() {
        return new RxTxCommunicator.Udp(this);
    }
}
