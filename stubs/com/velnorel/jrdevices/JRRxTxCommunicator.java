package com.velnorel.jrdevices;

import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.base.RxTxCommunicator;

/**
 * Stand-in for the JR drones' RX/TX link: the plain UDP link plus a light scrambling. With
 * setEncryptData(true) and a MAC set ("aa:bb:cc:dd:ee:ff", the drone WiFi's BSSID), byte i of
 * every datagram sent and received is XORed with MAC octet i % 6; without a well-formed MAC the
 * bytes pass unchanged.
 */
public class JRRxTxCommunicator extends RxTxCommunicator.Udp {
    private volatile byte[] key;
    private volatile boolean encrypt;

    public JRRxTxCommunicator(Devices devices) {
        super(devices);
    }

    public void setMac(String mac) {
        if (mac == null || !mac.matches("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}")) {
            key = null;
            return;
        }
        byte[] octets = new byte[6];
        for (int i = 0; i < 6; i++) {
            octets[i] = (byte) Integer.parseInt(mac.substring(i * 3, i * 3 + 2), 16);
        }
        key = octets;
    }

    public void setEncryptData(boolean encrypt) {
        this.encrypt = encrypt;
    }

    @Override
    public int send(byte[] bytes) {
        return super.send(scramble(bytes));
    }

    @Override
    protected byte[] received(byte[] data) {
        return scramble(data);
    }

    private byte[] scramble(byte[] data) {
        byte[] k = key;
        if (!encrypt || k == null) return data;
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ k[i % k.length]);
        }
        return out;
    }
}
