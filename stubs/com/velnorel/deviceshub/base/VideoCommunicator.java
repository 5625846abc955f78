package com.velnorel.deviceshub.base;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the drone link library's video link (UDP port 50002, see Devices): asks the drone
 * for the stream with "VIDEO quality" and hands each datagram, one whole JPEG, to the callback on
 * the receive thread.
 */
public class VideoCommunicator {
    private volatile OnFrameCallback callback;
    private volatile int quality = 1;
    private volatile int readFrameTimeOut = 3000;
    private volatile int reconnectTimes = -1;
    private boolean receiving; // link thread only
    private final Devices.UdpLink link = new Devices.UdpLink(Devices.VIDEO_PORT) {
        @Override
        void onOpen() {
            requestStream();
        }

        @Override
        void onTimeout() {
            requestStream();
        }

        @Override
        void onDatagram(byte[] data) {
            if (!receiving) {
                receiving = true;
                setTimeout(readFrameTimeOut);
            }
            OnFrameCallback cb = callback;
            if (cb != null) cb.onFrame(data);
        }
    };

    VideoCommunicator() {
    }

    /** Sends the start request; it is sent again each second until a frame arrives. */
    private void requestStream() {
        receiving = false;
        link.setTimeout(1000);
        link.send(("VIDEO " + quality).getBytes(StandardCharsets.US_ASCII));
    }

    /** Quality sent with the start request (1 = high, 2 = normal). */
    public void setVideoDefaultQuality(int quality) {
        this.quality = quality;
    }

    /**
     * After this long without a frame the start request is sent again (taken when frames start to
     * arrive).
     */
    public void setReadFrameTimeOut(int ms) {
        this.readFrameTimeOut = ms;
    }

    /** How many times in a row a failed socket is opened again (each second); -1 = forever. */
    public void setShouldReconnectTimes(int times) {
        this.reconnectTimes = times;
    }

    public void setOnFrameCallback(OnFrameCallback cb) {
        this.callback = cb;
    }

    public void connect() {
        link.open(true, 1000, reconnectTimes);
    }

    public void disconnect() {
        link.close();
    }

    public interface OnFrameCallback {
        void onFrame(byte[] jpeg);
    }
}
