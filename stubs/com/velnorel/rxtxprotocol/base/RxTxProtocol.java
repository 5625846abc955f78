package com.velnorel.rxtxprotocol.base;

import android.location.Location;

import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneMsgCallback;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneStatusModel;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Small working replacement for the flight protocol library: keeps the stick, camera, mode and
 * command state, sends it as control frames through an RxTxCommunicator and decodes the drone's
 * frames into DroneMsgCallback calls.
 *
 * <pre>
 * Frame (both directions; multi-byte values little-endian):
 *   0xA5 0x5A | id u8 | type u8 | payload length u16 | payload | checksum u8
 *   id: protocol sending the frame (1 BlueLightGPSProtocol, 2 HYBlueLightGPSProtocol,
 *       3 F200GPSProtocol, 4 DFSGPSProtocol); ignored in received frames.
 *   checksum: sum of the bytes from id to the end of the payload, modulo 256.
 *   Received bytes are buffered; the parser scans for the header, so frames may be split over
 *   datagrams or several may share one. Payloads over 1024 bytes or bad checksums are skipped.
 *
 * App to drone:
 *   0x01 control, every period of startAutomaticTimingSend:
 *        yaw, throttle, roll, pitch  4 x s8, -100..100 (0 = centre)
 *        camera                      u8, degrees 0..180
 *        modes   u8 bits: 0 normal, 1 waypoint, 2 around, 3 follow-me, 4 sticks open, 5 high speed
 *                (kept until their setter changes them; normal starts on, the rest off, and
 *                setWayPointLocations also turns waypoint on)
 *        command u8 bits: 0 unlock, 1 landing, 2 fly back, 3 acceleration calibration,
 *                         4 compass calibration; each set by its setter(true) and carried for
 *                         COMMAND_MS (1 s) of frames, then cleared; setter(false) clears it at once
 *        extra bytes of the protocol class (BlueLight: 1, HYBlueLight: 3, others: none)
 *   0x02 waypoints: count u8, then per point: lat s32, lng s32 (degrees x 1e7),
 *        altitude s16 (decimetres), speed u16 (cm/s), stay u16 (seconds); null entries are left
 *        out (the count the app gives; the app keeps to 28)
 *   0x03 around point: lat s32, lng s32, altitude s16 dm, radius u16 m (extra "circleR", else 0)
 *   0x04 follow-me position: lat s32, lng s32, altitude s16 dm
 *   Frames 0x02..0x04 are queued at once and sent by the timed-send thread before its next
 *   control frame (so never on the caller's UI thread); while timed sending is stopped up to 64
 *   wait in the queue, further ones are dropped.
 *
 * Drone to app:
 *   0x81 status -> droneStatusUpdate; 0x82 test info (same payload) -> droneTestInfoUpdate:
 *        lat s32, lng s32 (x 1e7), altitude s16 dm, home distance u16 dm, speedH s16 cm/s,
 *        speedV s16 cm/s, roll s16, pitch s16, yaw s16 (0.1 degree), battery voltage u16
 *        (0.01 V), battery level u8 %, satellites u8, gpsMode u8, lowPowerWarning u8,
 *        flyBackStatus u8, compassCalibrationX u8, compassCalibrationY u8,
 *        fly mode u8, fly state u8 (index in the enum declaration order, 0xFF = null)
 *   0x83 command: code u8: 1 take photo, 2 record start, 3 record stop, 4 follow-me start,
 *        5 follow-me stop, 6 wheel left, 7 wheel right, 8 circle, 9 follow-me, 10 waypoint
 *   0x84 firmware message: text u8 length + UTF-8, text u8 length + UTF-8, value s32
 * </pre>
 * Setters may be called from any thread; the state is guarded by this object's lock. Callbacks
 * run on the communicator's receive thread.
 */
public abstract class RxTxProtocol {
    public static final int FRAME_CONTROL = 0x01;
    public static final int FRAME_WAYPOINTS = 0x02;
    public static final int FRAME_AROUND_POINT = 0x03;
    public static final int FRAME_FOLLOW_ME = 0x04;
    public static final int FRAME_STATUS = 0x81;
    public static final int FRAME_TEST_INFO = 0x82;
    public static final int FRAME_COMMAND = 0x83;
    public static final int FRAME_FIRMWARE = 0x84;
    /** How long a one-shot command stays in the control frames. */
    public static final long COMMAND_MS = 1000;

    private static final int MAX_PAYLOAD = 1024;
    private static final int CMD_UNLOCK = 0, CMD_LANDING = 1, CMD_FLYBACK = 2, CMD_CALIBRATION = 3,
            CMD_COMPASS_CALIBRATION = 4;

    private final RxTxCommunicator communicator;
    private final int protocolId;
    private final BlockingQueue<byte[]> pendingFrames = new LinkedBlockingQueue<>(64);
    private volatile DroneMsgCallback droneMsgCallback;
    private Thread sender;
    /** Guards received: bytes not yet part of a complete frame. */
    private final Object receiveLock = new Object();
    private byte[] received = new byte[0];

    private float yaw, accelerator, roll, pitch, cameraPosition;
    private boolean normalFlyMode = true, wayPointMode, aroundMode, followedMeMode, rockerOpen,
            highSpeed;
    /** System.nanoTime until which each one-shot command is carried; 0 = not set. */
    private final long[] commandUntil = new long[5];

    protected RxTxProtocol(RxTxCommunicator communicator, int protocolId) {
        this.communicator = communicator;
        this.protocolId = protocolId;
        communicator.setOnReceiveCallback(new RxTxCommunicator.OnReceiveCallback() {
            @Override
            public void onReceive(byte[] bytes) {
                receive(bytes);
            }
        });
    }

    /** Bytes appended to every control frame; subclasses add their own settings. */
    protected byte[] extraControlBytes() {
        return new byte[0];
    }

    public void setDroneMsgCallback(DroneMsgCallback callback) {
        droneMsgCallback = callback;
    }

    public synchronized void setYaw(float value) {
        yaw = value;
    }

    public synchronized void setAccelerator(float value) {
        accelerator = value;
    }

    public synchronized void setRoll(float value) {
        roll = value;
    }

    public synchronized void setPitch(float value) {
        pitch = value;
    }

    /** Camera angle in degrees, 0..180. */
    public synchronized void setCameraPositionValue(float degrees) {
        cameraPosition = degrees;
    }

    public synchronized void setNormalFlyMode(boolean on) {
        normalFlyMode = on;
    }

    public synchronized void setWayPointMode(boolean on) {
        wayPointMode = on;
    }

    public synchronized void setAroundMode(boolean on) {
        aroundMode = on;
    }

    public synchronized void setFollowedMeMode(boolean on) {
        followedMeMode = on;
    }

    public synchronized void setRockerOpen(boolean open) {
        rockerOpen = open;
    }

    public synchronized void setHighSpeed(boolean on) {
        highSpeed = on;
    }

    public void setUnlocked(boolean on) {
        setCommand(CMD_UNLOCK, on);
    }

    public void setLanding(boolean on) {
        setCommand(CMD_LANDING, on);
    }

    public void setFlyback(boolean on) {
        setCommand(CMD_FLYBACK, on);
    }

    /** Acceleration calibration. */
    public void setCalibration(boolean on) {
        setCommand(CMD_CALIBRATION, on);
    }

    public void setCompassCalibration(boolean on) {
        setCommand(CMD_COMPASS_CALIBRATION, on);
    }

    private synchronized void setCommand(int index, boolean on) {
        commandUntil[index] = on ? System.nanoTime() + COMMAND_MS * 1000000L : 0;
    }

    /**
     * Sends the route (time = stay in ms, speed in m/s) and turns waypoint mode on.
     * Null entries are skipped; all others are sent.
     */
    public void setWayPointLocations(Location[] locations) {
        ByteBuffer p = payload(1 + locations.length * 14);
        p.put((byte) 0);
        int count = 0;
        for (Location l : locations) {
            if (l == null) {
                continue;
            }
            putPosition(p, l);
            p.putShort((short) Math.round(l.getSpeed() * 100));
            p.putShort((short) Math.round(l.getTime() / 1000.0));
            count++;
        }
        p.put(0, (byte) count);
        setWayPointMode(true);
        queue(FRAME_WAYPOINTS, p);
    }

    /** Sends the point to circle around; the radius comes from the "circleR" extra (metres). */
    public void setAroundPointLocation(Location location) {
        ByteBuffer p = payload(12);
        putPosition(p, location);
        p.putShort((short) (location.getExtras() != null ? location.getExtras().getInt("circleR", 0) : 0));
        queue(FRAME_AROUND_POINT, p);
    }

    /** Sends the phone's position for follow-me. */
    public void setFollowMeLocation(Location location) {
        ByteBuffer p = payload(10);
        putPosition(p, location);
        queue(FRAME_FOLLOW_ME, p);
    }

    /**
     * Starts (or restarts with the new period) a thread that sends one control frame every
     * periodMs, and the queued one-off frames as soon as they come.
     */
    public synchronized void startAutomaticTimingSend(final int periodMs) {
        stopAutomaticTimingSend();
        sender = new Thread("RxTxProtocol-send") {
            @Override
            public void run() {
                long next = System.nanoTime();
                try {
                    while (!isInterrupted()) {
                        long wait = next - System.nanoTime();
                        byte[] frame = wait > 0 ? pendingFrames.poll(wait, TimeUnit.NANOSECONDS) : null;
                        if (frame == null) {
                            frame = buildControlFrame();
                            next = System.nanoTime() + periodMs * 1000000L;
                        }
                        communicator.send(frame);
                    }
                } catch (InterruptedException e) {
                    // stopped
                }
            }
        };
        sender.setDaemon(true);
        sender.start();
    }

    public synchronized void stopAutomaticTimingSend() {
        if (sender != null) {
            sender.interrupt();
            sender = null;
        }
    }

    private synchronized byte[] buildControlFrame() {
        byte[] extra = extraControlBytes();
        ByteBuffer p = payload(7 + extra.length);
        p.put(stick(yaw)).put(stick(accelerator)).put(stick(roll)).put(stick(pitch));
        p.put((byte) Math.max(0, Math.min(180, Math.round(cameraPosition))));
        p.put((byte) ((normalFlyMode ? 1 : 0) | (wayPointMode ? 2 : 0) | (aroundMode ? 4 : 0)
                | (followedMeMode ? 8 : 0) | (rockerOpen ? 16 : 0) | (highSpeed ? 32 : 0)));
        long now = System.nanoTime();
        int commands = 0;
        for (int i = 0; i < commandUntil.length; i++) {
            if (commandUntil[i] != 0 && now - commandUntil[i] < 0) {
                commands |= 1 << i;
            } else {
                commandUntil[i] = 0;
            }
        }
        p.put((byte) commands);
        p.put(extra);
        return frame(FRAME_CONTROL, p);
    }

    private static byte stick(float value) {
        return (byte) Math.max(-100, Math.min(100, Math.round(value)));
    }

    private static ByteBuffer payload(int capacity) {
        return ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void putPosition(ByteBuffer p, Location l) {
        p.putInt((int) Math.round(l.getLatitude() * 1e7));
        p.putInt((int) Math.round(l.getLongitude() * 1e7));
        p.putShort((short) Math.round(l.getAltitude() * 10));
    }

    private void queue(int type, ByteBuffer payload) {
        pendingFrames.offer(frame(type, payload));
    }

    /** Wraps the payload written so far (position bytes) in header and checksum. */
    private byte[] frame(int type, ByteBuffer payload) {
        int n = payload.position();
        byte[] f = new byte[n + 7];
        f[0] = (byte) 0xA5;
        f[1] = 0x5A;
        f[2] = (byte) protocolId;
        f[3] = (byte) type;
        f[4] = (byte) n;
        f[5] = (byte) (n >> 8);
        System.arraycopy(payload.array(), 0, f, 6, n);
        f[n + 6] = checksum(f, 2, n + 6);
        return f;
    }

    private static byte checksum(byte[] b, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += b[i];
        }
        return (byte) sum;
    }

    /** Appends received bytes and handles every complete frame found. */
    private void receive(byte[] bytes) {
        synchronized (receiveLock) {
            byte[] buf = Arrays.copyOf(received, received.length + bytes.length);
            System.arraycopy(bytes, 0, buf, received.length, bytes.length);
            int i = 0;
            while (buf.length - i >= 7) {
                int n = (buf[i + 4] & 0xFF) | (buf[i + 5] & 0xFF) << 8;
                if (buf[i] != (byte) 0xA5 || buf[i + 1] != 0x5A || n > MAX_PAYLOAD) {
                    i++;
                    continue;
                }
                if (buf.length - i < n + 7) {
                    break;
                }
                if (checksum(buf, i + 2, i + 6 + n) != buf[i + 6 + n]) {
                    i++;
                    continue;
                }
                handle(buf[i + 3] & 0xFF, ByteBuffer.wrap(buf, i + 6, n).slice().order(ByteOrder.LITTLE_ENDIAN));
                i += n + 7;
            }
            received = Arrays.copyOfRange(buf, i, buf.length);
        }
    }

    private void handle(int type, ByteBuffer p) {
        DroneMsgCallback cb = droneMsgCallback;
        if (cb == null) {
            return;
        }
        try {
            switch (type) {
                case FRAME_STATUS:
                    cb.droneStatusUpdate(readStatus(p));
                    break;
                case FRAME_TEST_INFO:
                    cb.droneTestInfoUpdate(readStatus(p));
                    break;
                case FRAME_COMMAND:
                    handleCommand(cb, p.get());
                    break;
                case FRAME_FIRMWARE:
                    String s = readText(p);
                    String s1 = readText(p);
                    cb.droneFirmwareMsg(s, s1, p.getInt());
                    break;
                default:
                    break;
            }
        } catch (BufferUnderflowException e) {
            // payload too short for its type: ignored
        }
    }

    private static void handleCommand(DroneMsgCallback cb, int code) {
        switch (code) {
            case 1: cb.didRecvTakePhotoCmd(); break;
            case 2: cb.didRecvRecordStartCmd(); break;
            case 3: cb.didRecvRecordStopCmd(); break;
            case 4: cb.didRecvFollowmeStartCmd(); break;
            case 5: cb.didRecvFollowmeStopCmd(); break;
            case 6: cb.didWheelLeftCmd(); break;
            case 7: cb.didWheelRightCmd(); break;
            case 8: cb.recvCircleCommand(); break;
            case 9: cb.recvFollowmeCommand(); break;
            case 10: cb.recvWaypointCommand(); break;
            default: break;
        }
    }

    private static String readText(ByteBuffer p) {
        byte[] b = new byte[p.get() & 0xFF];
        p.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static DroneStatusModel readStatus(ByteBuffer p) {
        DroneStatusModel m = new DroneStatusModel();
        m.droneLat = p.getInt() / 1e7;
        m.droneLng = p.getInt() / 1e7;
        m.altitude = p.getShort() / 10.0;
        m.homeDistance = (p.getShort() & 0xFFFF) / 10.0;
        m.speedH = p.getShort() / 100.0;
        m.speedV = p.getShort() / 100.0;
        m.rollAngle = p.getShort() / 10.0;
        m.pitchAngle = p.getShort() / 10.0;
        m.yawAngle = p.getShort() / 10.0;
        m.batteryVoltage = (p.getShort() & 0xFFFF) / 100f;
        m.batteryLevel = p.get() & 0xFF;
        m.satelliteNum = p.get() & 0xFF;
        m.gpsMode = p.get() & 0xFF;
        m.lowPowerWarning = p.get() & 0xFF;
        m.flyBackStatus = p.get() & 0xFF;
        m.compassCalibrationX = p.get() & 0xFF;
        m.compassCalibrationY = p.get() & 0xFF;
        int mode = p.get() & 0xFF;
        int state = p.get() & 0xFF;
        DroneStatusModel.FlyModeType[] modes = DroneStatusModel.FlyModeType.values();
        DroneStatusModel.FlyStateType[] states = DroneStatusModel.FlyStateType.values();
        m.flyMode = mode < modes.length ? modes[mode] : null;
        m.flyState = state < states.length ? states[state] : null;
        return m;
    }
}
