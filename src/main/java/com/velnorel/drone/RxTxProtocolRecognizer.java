/*
 * Works out which serial protocol the connected device speaks by sending probe packets and
 * matching the reply bytes against fixed signatures. process waits for a connected device, rejects
 * non-WiFi networks, connects the communicator and installs a MyOnReceiveCallback. It then sends
 * the HY request and a second packet in timed bursts. Each received byte moves through
 * per-protocol BytesIdentify windows, and the first match reports a protocol name through Callback
 * and completes the emitter. A 7-second Rx timeout bounds the whole run, and disposal, completion
 * or timeout all detach the receive callback.
 */
package com.velnorel.drone;

import android.content.Context;
import android.util.Log;

import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.base.RxTxCommunicator;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RxTxProtocolRecognizer {
    private static final String TAG = "ProtocolRecognizer";

    /**
     * Built once at class load from getHYRequestDroneInfoCMD, including its checksum.
     */
    private static final byte[] HY_SEND_PACKET = getHYRequestDroneInfoCMD();
    private static final byte[] F200_SEND_PACKET = new byte[]{};

    /**
     * onFail codes: -1 when the 7-second timeout fires, -2 when all probe packets were sent with
     * no match, and -3 when the network is not WiFi.
     */
    public interface Callback {
        void onSuccess(String protocolName);

        void onFail(int errCode, String errMsg);
    }

    /**
     * Runs detection on a new thread and returns the subscription. Disposing it stops each loop at
     * its next isDisposed check and removes the receive callback.
     */
    public Disposable process(Context context, Callback callback) {
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                Devices selectDevices;
                // Polls once a second until a connected device exists, initializing devices
                // whenever none is found; only disposal ends the wait early.
                do {
                    selectDevices = DevicesUtil.getCurrentConnectDevices();
                    if (selectDevices == null) {
                        DevicesUtil.initDevices(context);
                        selectDevices = DevicesUtil.getCurrentConnectDevices();
                    }
                    if (selectDevices != null) break;
                    sleep(1000);
                    if (emitter.isDisposed()) return;
                } while (true);
                if (emitter.isDisposed()) return;
                if (NetworkUtils.ifNotWiFi(context)) {
                    if (callback != null) callback.onFail(-3, "");
                    emitter.onComplete();
                    return;
                }
                RxTxCommunicator comm = selectDevices.getRxTxCommunicator();
                comm.setOnReceiveCallback(null);//取消监听
                // Retries connect every 1.5 s until connected or disposed.
                while (!comm.isConnected()) {
                    comm.connect();
                    sleep(1500);
                    if (emitter.isDisposed()) break;
                }
                if (emitter.isDisposed()) return;
                MyOnReceiveCallback receiveCallback = new MyOnReceiveCallback(emitter, callback);
                comm.setOnReceiveCallback(receiveCallback);
                emitter.setCancellable(() -> comm.setOnReceiveCallback(null));// stops listening once completed, timed out or disposed
                int sendTimes = 0;
                // The HY frame goes out 50 times at 20 ms spacing, about one second, then the
                // other packet 10 times at 200 ms, about two seconds. A match in
                // MyOnReceiveCallback completes the emitter, which ends both loops.
                do {//先发送高易协议
                    comm.send(HY_SEND_PACKET);
                    sleep(20);
                } while (!emitter.isDisposed() && ++sendTimes < 50);
                sendTimes = 0;
                do {
                    comm.send(F200_SEND_PACKET);
                    sleep(200);
                } while (!emitter.isDisposed() && ++sendTimes < 10);
                // Reaching this point undisposed means no signature matched during about three
                // seconds of probing.
                if (emitter.isDisposed()) return;
                callback.onFail(-2, "");
                emitter.onComplete();
                Log.e(TAG, "");
            }

            private void sleep(int mills) {
                try {
                    Thread.sleep(mills);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        })
                .subscribeOn(Schedulers.newThread())
                .timeout(7, TimeUnit.SECONDS)
                .observeOn(Schedulers.newThread())
                .subscribeWith(new DisposableObserver<Object>() {
                    @Override
                    public void onNext(Object o) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Nothing is ever emitted through onNext, so the 7-second timeout runs
                        // from subscription to completion. When it fires, the upstream is
                        // disposed, which runs the cancellable and lets the loops return at their
                        // isDisposed checks.
                        if (e instanceof TimeoutException) {
                            callback.onFail(-1, "");
                            dispose();
                            Log.e(TAG, "");
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Checks every received byte against four signature matchers. After a match calls onComplete
     * the emitter is disposed, so the rest of that buffer is skipped.
     */
    private static class MyOnReceiveCallback implements RxTxCommunicator.OnReceiveCallback {
        private final ObservableEmitter<Object> emitter;
        private final Callback callback;
        private final BytesIdentify hyBytesIdentify, blueLightBytesIdentify, f200BytesIdentify, dfsBytesIdentify;

        MyOnReceiveCallback(ObservableEmitter<Object> emitter, Callback callback) {
            this.emitter = emitter;
            this.callback = callback;
            this.hyBytesIdentify = new BytesIdentify(new byte[]{}, null);
            this.blueLightBytesIdentify = new BytesIdentify(new byte[]{}, null);
            this.f200BytesIdentify = new BytesIdentify(new byte[]{}, null);
            this.dfsBytesIdentify = new BytesIdentify(new byte[]{}, null);
        }

        @Override
        public void onReceive(byte[] bytes) {
            for (int ix = 0; ix < bytes.length; ix++) {
                if (emitter.isDisposed()) break;

                if (hyBytesIdentify.hasIdentifyBytes(bytes[ix])) {
                    callback.onSuccess("HYBlueLightGPSProtocol");
                    emitter.onComplete();
                }
                if (blueLightBytesIdentify.hasIdentifyBytes(bytes[ix])) {
                    callback.onSuccess("BlueLightGPSProtocol");
                    emitter.onComplete();
                }
                if (f200BytesIdentify.hasIdentifyBytes(bytes[ix])) {
                    callback.onSuccess("F200GPSProtocol");
                    emitter.onComplete();
                }
                if (dfsBytesIdentify.hasIdentifyBytes(bytes[ix])) {
                    callback.onSuccess("");
                    emitter.onComplete();
                }
            }
        }

    }

    /**
     * Keeps a sliding window of the last N received bytes, N being the length of identifyBytes,
     * and reports a match when the window equals either pattern.
     */
    private static class BytesIdentify {//顺序判断
        private final byte[] identifyBytes;
        private final byte[] identifyBytes2;//或
        private final byte[] receiveBytes;

        BytesIdentify(byte[] identifyBytes, byte[] identifyBytes2) {
            this.identifyBytes = identifyBytes;
            this.identifyBytes2 = identifyBytes2;
            receiveBytes = new byte[identifyBytes.length];
        }

        /**
         * Shifts the window left by one and appends ch. For a pattern {x,y,z} and a zeroed window,
         * feeding x, y, z gives {0,0,x}, {0,x,y}, {x,y,z}, and the third call returns true.
         * Because the window starts zero-filled, a pattern that begins with zero bytes can match
         * before that many bytes have arrived.
         */
        boolean hasIdentifyBytes(byte ch) {
            System.arraycopy(receiveBytes, 1, receiveBytes, 0, receiveBytes.length - 1);
            receiveBytes[receiveBytes.length - 1] = ch;
            return Arrays.equals(receiveBytes, identifyBytes) || Arrays.equals(receiveBytes, identifyBytes2);
        }
    }

    /**
     * 高易蓝光命令
     */
    private static byte[] getHYRequestDroneInfoCMD() {
        // 17-byte frame: header at 0, fields at 1 to 6, zeros through 15, and at 16 a checksum
        // over indexes 1 to 15, which leaves the header out of it.
        byte[] bytesSend = new byte[17];
        bytesSend[0] = 0x68;// header
        bytesSend[1] = 0x01;// rc address;
        bytesSend[2] = 0x0d;// com address
        bytesSend[3] = -128;// CH4 -128~127
        bytesSend[4] = -128;// CH3 -128~127
        bytesSend[5] = -128;// CH1 -128~127
        bytesSend[6] = -128;// CH2 -128~127
        fillCheckSum(bytesSend, 1, 15, 16);
        return bytesSend;
    }

    /**
     * XORs cmdBuffer[startIndex..endIndex] inclusive into sumIndex. For the HY frame, 0x01 ^ 0x0d
     * = 0x0c, the four -128 (0x80) bytes cancel in pairs, and the zero bytes change nothing, so
     * index 16 gets 0x0c.
     */
    private static void fillCheckSum(byte[] cmdBuffer, int startIndex, int endIndex, int sumIndex) {
        byte sum = 0;
        for (int i = startIndex; i <= endIndex; i++) {
            if (i == startIndex) {
                sum = cmdBuffer[startIndex];// initVal,avoid 0 init warning
            } else {
                sum = (byte) (sum ^ cmdBuffer[i]);// 高易校验
            }
        }
        cmdBuffer[sumIndex] = sum;
    }

}
