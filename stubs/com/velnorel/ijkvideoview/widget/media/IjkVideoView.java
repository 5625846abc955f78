package com.velnorel.ijkvideoview.widget.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.velnorel.deviceshub.base.VideoCommunicator;
import com.velnorel.ijkvideoview.encoder.EncodeBitmapAndMux2Mp4;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import tv.danmaku.ijk.media.player_gx.IMediaPlayer;

/**
 * Stand-in for the video library's native player view: shows the JPEG frames of the drone's
 * video link, scaled to the view, with the magnification as a centre zoom and, in VR mode, the
 * frame twice side by side. It captures the current frame as a JPEG and records the arriving
 * frames into an MP4 ({@link EncodeBitmapAndMux2Mp4}). The render type, GPU filter and particle
 * effect are only kept (no renderer is rebuilt). onPrepared gets a null player.
 */
public class IjkVideoView extends View {

    /** Receives the captured frame, on a background thread. */
    public interface OnCaptureBitmapCallback {
        void onCapture(Bitmap bitmap);
    }

    private static final String TAG = "IjkVideoView";

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect src = new Rect();
    private final RectF dst = new RectF();

    private VideoCommunicator videoCommunicator;
    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private volatile boolean started;
    private volatile boolean playing;
    private volatile Bitmap frame;
    private volatile EncodeBitmapAndMux2Mp4 encoder;
    private volatile float magnification = 1f;
    private volatile boolean vrMode;
    private int render;
    private GPUImageFilter gpuFilter;
    private String particlePlistFile;
    private int particleTextureResourceID;

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoCommunicator(VideoCommunicator videoCommunicator) {
        this.videoCommunicator = videoCommunicator;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setRender(int render) {
        this.render = render;
    }

    public void setGPUFilter(GPUImageFilter filter) {
        gpuFilter = filter;
    }

    public void setParticleSystem(Context context, String plistFile, int textureResourceID) {
        particlePlistFile = plistFile;
        particleTextureResourceID = textureResourceID;
    }

    public void setNoneParticleSystem() {
        particlePlistFile = null;
        particleTextureResourceID = 0;
    }

    /** Zoom into the frame's centre, 1 = whole frame. */
    public void setMagnification(float magnification) {
        this.magnification = magnification;
        invalidate();
    }

    public void setVRMode(boolean vrMode) {
        this.vrMode = vrMode;
        invalidate();
    }

    /** Connects the video link; frames are shown from then on, the first one calls onPrepared. */
    public void start() {
        started = true;
        videoCommunicator.setOnFrameCallback(new VideoCommunicator.OnFrameCallback() {
            @Override
            public void onFrame(byte[] jpeg) {
                showFrame(jpeg);
            }
        });
        videoCommunicator.connect();
    }

    /**
     * Disconnects the video link, if one was set (the screen also calls this without a device),
     * and clears the picture.
     */
    public void stopPlayback() {
        started = false;
        playing = false;
        frame = null;
        if (videoCommunicator != null) {
            videoCommunicator.disconnect();
        }
        invalidate();
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getmVideoWidth() {
        Bitmap f = frame;
        return f == null ? 0 : f.getWidth();
    }

    public int getmVideoHeight() {
        Bitmap f = frame;
        return f == null ? 0 : f.getHeight();
    }

    /** Runs on the link's receive thread. Undecodable data is skipped. */
    private void showFrame(byte[] jpeg) {
        if (!started) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            return;
        }
        frame = bitmap;
        EncodeBitmapAndMux2Mp4 e = encoder;
        if (e != null) {
            e.addFrame(bitmap);
        }
        if (!playing) {
            playing = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (onPreparedListener != null) {
                        onPreparedListener.onPrepared(null);
                    }
                }
            });
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap f = frame;
        if (f == null) {
            return;
        }
        if (vrMode) {
            int half = getWidth() / 2;
            drawFrame(canvas, f, 0, half);
            drawFrame(canvas, f, half, getWidth());
        } else {
            drawFrame(canvas, f, 0, getWidth());
        }
    }

    /** Draws the centre 1/magnification of the frame into the columns left..right. */
    private void drawFrame(Canvas canvas, Bitmap f, int left, int right) {
        int w = (int) (f.getWidth() / magnification);
        int h = (int) (f.getHeight() / magnification);
        int x = (f.getWidth() - w) / 2;
        int y = (f.getHeight() - h) / 2;
        src.set(x, y, x + w, y + h);
        dst.set(left, 0, right, getHeight());
        canvas.drawBitmap(f, src, dst, paint);
    }

    /**
     * On a background thread: scales the current frame to w x h, writes it as JPEG to path and
     * hands the scaled bitmap to the callback bottom-up, as the GL renderer reads it back (the
     * app flips it for its preview). Does nothing when playback has stopped meanwhile.
     */
    public void capture(final String path, final int w, final int h,
                        final OnCaptureBitmapCallback callback) {
        final Bitmap f = frame;
        if (f == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap scaled = Bitmap.createScaledBitmap(f, w, h, true);
                File file = new File(path);
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    Log.e(TAG, "capture failed: " + path, e);
                    return;
                }
                Matrix bottomUp = new Matrix();
                bottomUp.postScale(1, -1);
                callback.onCapture(Bitmap.createBitmap(scaled, 0, 0, w, h, bottomUp, false));
            }
        }, "IjkVideoView-capture").start();
    }

    /**
     * Records the frames that arrive from now on into an MP4 at outPath. bitRate is not used:
     * JCodec's encoder picks its own rate.
     */
    public void startRecord(int w, int h, int bitRate, int fps, String outPath,
                            EncodeBitmapAndMux2Mp4.EncodeStatusCallback callback) {
        encoder = new EncodeBitmapAndMux2Mp4(w, h, fps, outPath, callback);
    }

    /** Finishes the recording, if any; the callback reports the result. */
    public void stopRecord() {
        EncodeBitmapAndMux2Mp4 e = encoder;
        encoder = null;
        if (e != null) {
            e.stop();
        }
    }
}
