package com.velnorel.deviceshub.base;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Stand-in for the drone link library: a device is three UDP links to the drone.
 * <p>
 * The drone's address is the system property {@code drone.host} (default 127.0.0.1). Each link
 * binds an ephemeral local port and is connected to one fixed drone port:
 * <ul>
 * <li>50000 RX/TX link: each datagram sent is one protocol frame; each datagram received is handed
 * to the OnReceiveCallback as it is (JR links may XOR them, see JRRxTxCommunicator).</li>
 * <li>50001 command link, ASCII commands {@code NAME flag arg [value]} (flag 0/1 and arg are the
 * caller's first two parameters, value as below): {@code ROTATE f a 0|1} (1 = reversed),
 * {@code QUALITY f a q} (1 = high, 2 = normal), {@code CAMERA f a 0|1} (1 = main camera),
 * {@code RECORD_START f a}, {@code RECORD_STOP f a}, and {@code PHOTO} (remote photo request).
 * The drone answers PHOTO with the ASCII header {@code PHOTO <size in bytes>} and then the JPEG's
 * bytes in order, in datagrams of any size.</li>
 * <li>50002 video link: the phone sends {@code VIDEO <quality>} on connect, every second until
 * frames arrive and again after the read-frame timeout without one; each datagram from the drone
 * is one whole JPEG frame.</li>
 * </ul>
 * No network activity happens before a link's connect().
 */
public abstract class Devices {
    public static final int RX_TX_PORT = 50000;
    public static final int CMD_PORT = 50001;
    public static final int VIDEO_PORT = 50002;
    private static final String TAG = "Devices";

    private RxTxCommunicator rxTxCommunicator;
    private final CMDCommunicator cmdCommunicator = new CMDCommunicator();
    private final VideoCommunicator videoCommunicator = new VideoCommunicator();

    /** Makes this device's RX/TX link; called once, by the first getRxTxCommunicator(). */
    protected abstract RxTxCommunicator createRxTxCommunicator();

    public synchronized RxTxCommunicator getRxTxCommunicator() {
        if (rxTxCommunicator == null) rxTxCommunicator = createRxTxCommunicator();
        return rxTxCommunicator;
    }

    public CMDCommunicator getCMDCommunicator() {
        return cmdCommunicator;
    }

    public VideoCommunicator getVideoCommunicator() {
        return videoCommunicator;
    }

    /** Disconnects all three links (they may be connected again later). */
    public void close() {
        getRxTxCommunicator().disconnect();
        cmdCommunicator.disconnect();
        videoCommunicator.disconnect();
    }

    /**
     * One UDP link to a drone port. open() starts a thread that opens a socket connected to
     * drone.host:port and hands each datagram to onDatagram; when the socket fails it is opened
     * again every reconnectMs, at most reconnectTimes times in a row (-1 = forever), if auto
     * reconnect is on. A RuntimeException from onDatagram is logged and receiving goes on.
     */
    abstract static class UdpLink {
        private final int port;
        private volatile Thread thread;
        private volatile DatagramSocket socket;
        private volatile boolean autoReconnect;
        private volatile int reconnectMs, reconnectTimes;

        UdpLink(int port) {
            this.port = port;
        }

        /** Called on the link's thread for each datagram received. */
        abstract void onDatagram(byte[] data);

        /** Called on the link's thread each time the socket has been opened. */
        void onOpen() {
        }

        /** Called on the link's thread when the timeout set by setTimeout passes without data. */
        void onTimeout() {
        }

        /** Starts the link; on a running link it only takes the new reconnect settings. */
        synchronized void open(boolean autoReconnect, int reconnectMs, int reconnectTimes) {
            this.autoReconnect = autoReconnect;
            this.reconnectMs = reconnectMs;
            this.reconnectTimes = reconnectTimes;
            if (thread != null) return;
            thread = new Thread("udp-link-" + port) {
                @Override
                public void run() {
                    loop(this);
                }
            };
            thread.setDaemon(true);
            thread.start();
        }

        synchronized void close() {
            if (thread != null) thread.interrupt();
            thread = null;
            if (socket != null) socket.close();
            socket = null;
        }

        boolean isOpen() {
            return socket != null;
        }

        /** @return the bytes sent, or -1 when the link is not open or the send failed */
        int send(byte[] data) {
            DatagramSocket s = socket;
            if (s == null) return -1;
            try {
                s.send(new DatagramPacket(data, data.length));
                return data.length;
            } catch (IOException e) { // e.g. nothing listening on the drone's port yet
                return -1;
            }
        }

        /** Sets the receive timeout of the open socket (0 = none). */
        void setTimeout(int ms) {
            DatagramSocket s = socket;
            try {
                if (s != null) s.setSoTimeout(ms);
            } catch (SocketException ignored) {
            }
        }

        private void loop(Thread me) {
            byte[] buffer = new byte[65536];
            int failures = 0;
            while (thread == me) {
                DatagramSocket s = null;
                try {
                    s = new DatagramSocket();
                    s.connect(InetAddress.getByName(System.getProperty("drone.host", "127.0.0.1")), port);
                    synchronized (this) {
                        if (thread != me) return;
                        socket = s;
                    }
                    failures = 0;
                    onOpen();
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        try {
                            s.receive(packet);
                        } catch (SocketTimeoutException e) {
                            onTimeout();
                            continue;
                        } catch (PortUnreachableException e) { // a send found no listener
                            continue;
                        }
                        try {
                            onDatagram(Arrays.copyOf(buffer, packet.getLength()));
                        } catch (RuntimeException e) {
                            Log.w(TAG, "receive callback failed: " + e);
                        }
                    }
                } catch (IOException e) {
                    if (thread == me) Log.w(TAG, "link to port " + port + " failed: " + e);
                } finally {
                    if (s != null) s.close();
                    synchronized (this) {
                        if (socket == s) socket = null;
                    }
                }
                failures++;
                if (!autoReconnect || (reconnectTimes >= 0 && failures > reconnectTimes)) break;
                try {
                    Thread.sleep(reconnectMs);
                } catch (InterruptedException e) {
                    return;
                }
            }
            synchronized (this) {
                if (thread == me) thread = null;
            }
        }
    }
}
