package com.velnorel.rxtxprotocol.dfs_gps_protocol;

import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.rxtxprotocol.base.RxTxProtocol;

/**
 * Small working replacement for the flight protocol library: protocol id 4, no extra bytes. The
 * app shows its battery as voltage and refuses on-screen sticks for it.
 */
public class DFSGPSProtocol extends RxTxProtocol {
    public DFSGPSProtocol(RxTxCommunicator communicator) {
        super(communicator, 4);
    }
}
