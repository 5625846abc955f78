package com.velnorel.ijkvideoview.encoder;

import android.graphics.Bitmap;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Small working replacement for the video library's MP4 recorder: encodes the bitmaps handed to
 * it into an H.264 MP4 with JCodec, on its own thread. Each frame is scaled to the asked size
 * (rounded down to even numbers) and written at the asked frame rate. At most two frames wait
 * for the encoder (pure Java H.264 is slow at large sizes, so stopping stays quick); frames
 * beyond that are dropped. The callbacks come on the encoder thread.
 */
public class EncodeBitmapAndMux2Mp4 {

    public interface EncodeStatusCallback {
        /** The file is complete. */
        void onFinish();

        /** Stopped before any frame was encoded; no file was written. */
        void onEncodingProcessNotFinishErro();

        /** Encoding failed; the partial file is deleted. */
        void onEncoderErro(String errMsg);
    }

    private final int width;
    private final int height;
    private final int fps;
    private final File outFile;
    private final EncodeStatusCallback callback;
    private final BlockingQueue<Bitmap> queue;
    private volatile boolean stopping;

    private SeekableByteChannel channel;
    private SequenceEncoder sequenceEncoder;
    private Picture picture;
    private int[] pixels;

    /** Starts the encoder thread; the file is created with the first frame. */
    public EncodeBitmapAndMux2Mp4(int width, int height, int fps, String outPath,
                                  EncodeStatusCallback callback) {
        this.width = width & ~1;
        this.height = height & ~1;
        this.fps = fps;
        this.outFile = new File(outPath);
        this.callback = callback;
        this.queue = new ArrayBlockingQueue<>(2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                encodeLoop();
            }
        }, "EncodeBitmapAndMux2Mp4").start();
    }

    /** Queues a frame, or drops it when two are already waiting. */
    public void addFrame(Bitmap frame) {
        if (!stopping) {
            queue.offer(frame);
        }
    }

    /** Encodes what is queued, then finishes the file and reports. */
    public void stop() {
        stopping = true;
    }

    private void encodeLoop() {
        try {
            while (!stopping || !queue.isEmpty()) {
                Bitmap frame = queue.poll(100, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    encode(frame);
                }
            }
            if (sequenceEncoder == null) {
                callback.onEncodingProcessNotFinishErro();
                return;
            }
            sequenceEncoder.finish();
            channel.close();
            callback.onFinish();
        } catch (Exception e) {
            stopping = true;
            NIOUtils.closeQuietly(channel);
            outFile.delete();
            callback.onEncoderErro(String.valueOf(e.getMessage()));
        }
    }

    /** Scales the frame, converts its ARGB pixels to JCodec's RGB (values - 128) and encodes it. */
    private void encode(Bitmap frame) throws IOException {
        if (sequenceEncoder == null) {
            outFile.getParentFile().mkdirs();
            channel = NIOUtils.writableChannel(outFile);
            sequenceEncoder = SequenceEncoder.createWithFps(channel, Rational.R(fps, 1));
            picture = Picture.create(width, height, ColorSpace.RGB);
            pixels = new int[width * height];
        }
        Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgb = picture.getPlaneData(0);
        for (int i = 0, j = 0; i < pixels.length; i++) {
            int c = pixels[i];
            rgb[j++] = (byte) (((c >> 16) & 0xff) - 128);
            rgb[j++] = (byte) (((c >> 8) & 0xff) - 128);
            rgb[j++] = (byte) ((c & 0xff) - 128);
        }
        sequenceEncoder.encodeNativeFrame(picture);
    }
}
