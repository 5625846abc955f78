package com.guanxukeji.videobackgroundmusicpicker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Small working replacement for the background-music picker: the choice made in
 * {@link MusicChooseActivity} (uri and title) is kept in SharedPreferences; a saved choice turns
 * BGM mode on. The music is played looping with MediaPlayer.
 */
public class BGMPicker {

    static final String PREFS = "bgm_picker";
    static final String KEY_URI = "uri";
    static final String KEY_TITLE = "title";

    private static MediaPlayer player;

    /** Result of {@link #coverVideoBGM}. */
    public interface CoverBGMCallback {
        void onResult(boolean isSuccessful, String videoOutputPath);

        void onCancel();
    }

    /** Opens the music list; a tap there saves the choice. */
    public static void launchMusicChooseActivity(Context context) {
        context.startActivity(new Intent(context, MusicChooseActivity.class));
    }

    /** Whether a music has been chosen. */
    public static boolean isOpenBGMMode(Context context) {
        return prefs(context).contains(KEY_URI);
    }

    /** The chosen music's title, or null when none is chosen. */
    public static String getBGMName(Context context) {
        return prefs(context).getString(KEY_TITLE, null);
    }

    /** Starts the chosen music, looping, from the beginning; false when none is chosen or it cannot play. */
    public static synchronized boolean playBGM(Context context) {
        stopBGMPlaying(context);
        String uri = prefs(context).getString(KEY_URI, null);
        if (uri == null) {
            return false;
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(context.getApplicationContext(), Uri.parse(uri));
            player.setLooping(true);
            player.prepare();
            player.start();
            return true;
        } catch (IOException | RuntimeException e) {
            stopBGMPlaying(context);
            return false;
        }
    }

    /** Stops and releases the music, if playing. */
    public static synchronized void stopBGMPlaying(Context context) {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Plain stand-in: mixing music into a video needs an audio muxer, which is not available
     * here. Nothing is written; the callback answers at once onResult(false, inPath), so the
     * caller keeps the original video.
     */
    public static void coverVideoBGM(Context context, String inPath, String outPath, CoverBGMCallback callback) {
        callback.onResult(false, inPath);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
