package com.velnorel.deviceshub.base;

/**
 * Stand-in for the drone link library's RX/TX link: the protocol's frames go out with send() and
 * the drone's datagrams come back through the OnReceiveCallback. {@link Udp} is the plain UDP
 * link to the drone's port 50000 (see Devices).
 */
public abstract class RxTxCommunicator {
    protected volatile boolean autoReconnect;
    protected volatile int reconnectMs = 3000;
    protected volatile int reconnectTimes = -1;

    /** @param devices the device that owns this link */
    public RxTxCommunicator(Devices devices) {
    }

    /** @return the bytes sent, or -1 when nothing was sent */
    public abstract int send(byte[] bytes);

    public abstract int connectInternal();

    public abstract int disconnectInternal();

    /** Stops a send under way. */
    public abstract int interruptSend();

    public abstract void setOnReceiveCallback(OnReceiveCallback cb);

    public abstract boolean isConnected();

    public int connect() {
        return connectInternal();
    }

    public int disconnect() {
        return disconnectInternal();
    }

    /** When on, a failed link is opened again every ms milliseconds (takes effect at connect). */
    public void setAutoReconnect(boolean autoReconnect, int ms) {
        this.autoReconnect = autoReconnect;
        this.reconnectMs = ms;
    }

    /** How many reconnects in a row are tried; -1 = forever (takes effect at connect). */
    public void setShouldReconnectTimes(int times) {
        this.reconnectTimes = times;
    }

    public interface OnReceiveCallback {
        void onReceive(byte[] bytes);
    }

    /** The plain UDP RX/TX link: one datagram per send, each received datagram to the callback. */
    public static class Udp extends RxTxCommunicator {
        private volatile OnReceiveCallback callback;
        private final Devices.UdpLink link = new Devices.UdpLink(Devices.RX_TX_PORT) {
            @Override
            void onDatagram(byte[] data) {
                OnReceiveCallback cb = callback;
                if (cb != null) cb.onReceive(received(data));
            }
        };

        public Udp(Devices devices) {
            super(devices);
        }

        /** Turns a received datagram into the bytes handed to the callback; here unchanged. */
        protected byte[] received(byte[] data) {
            return data;
        }

        @Override
        public int send(byte[] bytes) {
            return link.send(bytes);
        }

        /** Opens the link in the background; isConnected() tells when it is open. */
        @Override
        public int connectInternal() {
            link.open(autoReconnect, reconnectMs, reconnectTimes);
            return 0;
        }

        @Override
        public int disconnectInternal() {
            link.close();
            return 0;
        }

        /** Sends go out at once, so there is nothing to interrupt. */
        @Override
        public int interruptSend() {
            return 0;
        }

        @Override
        public void setOnReceiveCallback(OnReceiveCallback cb) {
            callback = cb;
        }

        @Override
        public boolean isConnected() {
            return link.isOpen();
        }
    }
}
