package com.velnorel.deviceshub.base;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the drone link library's command link (UDP port 50001): each command is one ASCII
 * datagram, and a remote photo comes back as a "PHOTO size" header followed by the JPEG's bytes
 * (formats in Devices). In each command, flag and arg are sent to the drone as given.
 */
public class CMDCommunicator {
    private static final String TAG = "CMDCommunicator";

    private volatile boolean autoReconnect;
    private volatile int reconnectMs = 3000;
    private volatile int reconnectTimes = -1;
    private volatile OnReceiveRemotePhotoCallback photoCallback;
    // the photo being received; link thread only
    private FileOutputStream photoOut;
    private String photoName;
    private int photoSize, photoReceived;

    private final Devices.UdpLink link = new Devices.UdpLink(Devices.CMD_PORT) {
        @Override
        void onOpen() {
            closePhoto();
        }

        @Override
        void onDatagram(byte[] data) {
            onPhotoData(data);
        }
    };

    CMDCommunicator() {
    }

    public void setAutoReconnect(boolean autoReconnect, int ms) {
        this.autoReconnect = autoReconnect;
        this.reconnectMs = ms;
    }

    /** How many reconnects in a row are tried; -1 = forever. */
    public void setShouldReconnectTimes(int times) {
        this.reconnectTimes = times;
    }

    public void connect() {
        link.open(autoReconnect, reconnectMs, reconnectTimes);
    }

    public void disconnect() {
        link.close();
    }

    public void rotateVideo(boolean flag, int arg, boolean reversal, OnCommandSentCallback cb) {
        command(cb, "ROTATE", flag, arg, reversal ? " 1" : " 0");
    }

    /** @param quality 1 = high, 2 = normal */
    public void setVideoQuality(boolean flag, int arg, int quality, OnCommandSentCallback cb) {
        command(cb, "QUALITY", flag, arg, " " + quality);
    }

    public void switchCamera(boolean flag, int arg, boolean mainCamera, OnCommandSentCallback cb) {
        command(cb, "CAMERA", flag, arg, mainCamera ? " 1" : " 0");
    }

    public void remoteStartRecord(boolean flag, int arg, OnCommandSentCallback cb) {
        command(cb, "RECORD_START", flag, arg, "");
    }

    public void remoteStopRecord(boolean flag, int arg, OnCommandSentCallback cb) {
        command(cb, "RECORD_STOP", flag, arg, "");
    }

    public void setReceiveRemotePhotoCallback(OnReceiveRemotePhotoCallback cb) {
        this.photoCallback = cb;
    }

    /** Asks the drone for a photo; it arrives through the OnReceiveRemotePhotoCallback. */
    public void sendReceiveRemotePhotoCMD() {
        link.send("PHOTO".getBytes(StandardCharsets.US_ASCII));
    }

    private void command(OnCommandSentCallback cb, String name, boolean flag, int arg, String value) {
        String text = name + (flag ? " 1 " : " 0 ") + arg + value;
        int sent = link.send(text.getBytes(StandardCharsets.US_ASCII));
        if (cb != null) cb.onSent(sent > 0);
    }

    /** A "PHOTO size" header starts a file; the datagrams after it fill it, with progress. */
    private void onPhotoData(byte[] data) {
        OnReceiveRemotePhotoCallback cb = photoCallback;
        if (cb == null) return;
        try {
            if (photoOut == null) {
                String text = new String(data, StandardCharsets.US_ASCII);
                if (!text.startsWith("PHOTO ")) return;
                photoSize = Integer.parseInt(text.substring(6).trim());
                photoReceived = 0;
                photoName = cb.generatePhotoFileName();
                photoOut = new FileOutputStream(photoName);
            } else {
                photoOut.write(data);
                photoReceived += data.length;
            }
        } catch (IOException e) {
            Log.w(TAG, "photo not saved: " + e);
            closePhoto();
            return;
        }
        boolean finished = photoReceived >= photoSize;
        if (finished) closePhoto();
        cb.onReceive(finished ? 100 : (int) (photoReceived * 100L / photoSize), finished, photoName);
    }

    private void closePhoto() {
        try {
            if (photoOut != null) photoOut.close();
        } catch (IOException e) {
            Log.w(TAG, "photo not saved: " + e);
        }
        photoOut = null;
    }

    public interface OnReceiveRemotePhotoCallback {
        /** @return the path the photo is written to */
        String generatePhotoFileName();

        /** Called on the link's thread after each part; finished once the whole photo is written. */
        void onReceive(int percent, boolean finished, String filename);
    }

    /** Told whether a command's datagram went out. */
    public interface OnCommandSentCallback {
        void onSent(boolean sent);
    }
}
