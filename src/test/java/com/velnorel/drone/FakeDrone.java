package com.velnorel.drone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The drone on loopback for tests: listens at the device stand-in's address (drone.host, default
 * 127.0.0.1) on its three UDP ports (RX/TX 50000, command 50001, video 50002), keeps what the app
 * sends and answers to the app's last address.
 * Frames follow the layout at the top of stubs/.../rxtxprotocol/base/RxTxProtocol.java.
 */
public class FakeDrone implements AutoCloseable {
    public final Port rxTx = new Port(50000), cmd = new Port(50001), video = new Port(50002);

    /** Puts the phone on the drone's WiFi (name ssid, WiFi the active network). */
    public static void joinWifi(Context context, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    /** A frame from the drone: header, protocol id 1, type, length, payload, checksum. */
    public static byte[] frame(int type, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(payload.length + 7).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0xA5).put((byte) 0x5A).put((byte) 1).put((byte) type).putShort((short) payload.length).put(payload);
        int sum = 0;
        for (int i = 2; i < b.position(); i++) sum += b.get(i);
        return b.put((byte) sum).array();
    }

    /** The fields of a status frame (0x81), in the app's units; flyMode/flyState are enum indexes. */
    public static class Status {
        public double lat, lng, altitude, homeDistance, speedH, speedV, roll, pitch, yaw, batteryVoltage;
        public int batteryLevel, satellites, gpsMode, lowPowerWarning, flyBackStatus, compassX, compassY,
                flyMode, flyState = 0xFF;

        public byte[] frame() {
            ByteBuffer b = ByteBuffer.allocate(33).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt((int) Math.round(lat * 1e7)).putInt((int) Math.round(lng * 1e7))
                    .putShort((short) Math.round(altitude * 10)).putShort((short) Math.round(homeDistance * 10))
                    .putShort((short) Math.round(speedH * 100)).putShort((short) Math.round(speedV * 100))
                    .putShort((short) Math.round(roll * 10)).putShort((short) Math.round(pitch * 10))
                    .putShort((short) Math.round(yaw * 10)).putShort((short) Math.round(batteryVoltage * 100));
            for (int v : new int[]{batteryLevel, satellites, gpsMode, lowPowerWarning, flyBackStatus, compassX,
                    compassY, flyMode, flyState}) {
                b.put((byte) v);
            }
            return FakeDrone.frame(0x81, b.array());
        }
    }

    /** Payload of the newest control frame (type 0x01) the app sent, or null. */
    public byte[] lastControl() {
        return rxTx.last(0x01);
    }

    /** One UDP port of the drone. */
    public static class Port extends Thread {
        private final DatagramSocket socket;
        private final List<byte[]> received = new ArrayList<>();
        private volatile SocketAddress peer;

        Port(int port) {
            try {
                socket = new DatagramSocket(port, InetAddress.getByName(System.getProperty("drone.host", "127.0.0.1")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            byte[] buffer = new byte[65536];
            while (!socket.isClosed()) {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(p);
                } catch (Exception e) {
                    return;
                }
                peer = p.getSocketAddress();
                synchronized (received) {
                    received.add(java.util.Arrays.copyOf(buffer, p.getLength()));
                }
            }
        }

        public List<byte[]> received() {
            synchronized (received) {
                return new ArrayList<>(received);
            }
        }

        /** The received datagrams as ASCII text (command link). */
        public List<String> texts() {
            List<String> texts = new ArrayList<>();
            for (byte[] d : received()) texts.add(new String(d, java.nio.charset.StandardCharsets.US_ASCII));
            return texts;
        }

        /** Payload of the newest received frame of this type, or null. */
        public byte[] last(int type) {
            List<byte[]> all = received();
            for (int i = all.size() - 1; i >= 0; i--) {
                byte[] d = all.get(i);
                if (d.length > 6 && (d[3] & 0xFF) == type) return java.util.Arrays.copyOfRange(d, 6, d.length - 1);
            }
            return null;
        }

        /** Sends to the address the app last sent from; waits up to 5 s for the app to appear. */
        public void send(byte[] data) throws Exception {
            for (int i = 0; peer == null && i < 500; i++) Thread.sleep(10);
            socket.send(new DatagramPacket(data, data.length, peer));
        }
    }

    @Override
    public void close() {
        rxTx.socket.close();
        cmd.socket.close();
        video.socket.close();
    }
}
