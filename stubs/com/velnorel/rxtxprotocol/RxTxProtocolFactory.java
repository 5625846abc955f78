package com.velnorel.rxtxprotocol;

import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.rxtxprotocol.base.RxTxProtocol;
import com.velnorel.rxtxprotocol.blue_light_gps_protocol.BlueLightGPSProtocol;
import com.velnorel.rxtxprotocol.dfs_gps_protocol.DFSGPSProtocol;
import com.velnorel.rxtxprotocol.f200_gps_protocol.F200GPSProtocol;
import com.velnorel.rxtxprotocol.hy_blue_light_gps_protocol.HYBlueLightGPSProtocol;

/** Small working replacement for the flight protocol library: creates a protocol by name. */
public class RxTxProtocolFactory {
    /**
     * Creates the protocol whose class simple name is name ("BlueLightGPSProtocol",
     * "HYBlueLightGPSProtocol", "F200GPSProtocol", "DFSGPSProtocol"). Any other name, null or
     * empty included, gives BlueLightGPSProtocol, the app's default.
     */
    public static RxTxProtocol createByName(String name, RxTxCommunicator comm) {
        if ("HYBlueLightGPSProtocol".equals(name)) {
            return new HYBlueLightGPSProtocol(comm);
        }
        if ("F200GPSProtocol".equals(name)) {
            return new F200GPSProtocol(comm);
        }
        if ("DFSGPSProtocol".equals(name)) {
            return new DFSGPSProtocol(comm);
        }
        return new BlueLightGPSProtocol(comm);
    }
}
