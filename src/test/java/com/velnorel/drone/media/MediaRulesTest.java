/*
 * Robolectric tests that run the media screens against a FakeDrone, feeding it frames and bytes
 * and then waiting with until for the resulting view state, the command texts the app sends back,
 * or a row in the store. Each test opens the drone in try-with-resources, so its fake link closes
 * before the next test. The recording test swaps RxJava's computation scheduler for a virtual
 * clock and restores it in finally.
 */
package com.velnorel.drone.media;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.drone.FakeDrone;
import com.velnorel.drone.R;
import com.velnorel.drone.activitys.MediaSelectActivity;
import com.velnorel.drone.control_activity.ControlActivity;
import com.velnorel.drone.media_file_list_activity.MediaFileListActivity;
import com.velnorel.drone.photo_activity.PhotoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the media jobs rest on: photo sources, record toggles and timer, BGM files, legacy folders. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaRulesTest extends MediaBase {

    /** A photo taken from the screen: its preview shows, and 2 s later it goes to the media store. */
    void photoSaved(ControlActivity a) throws Exception {
        until(() -> a.findViewById(R.id.receive_img_container).getVisibility() == View.VISIBLE);
        // Runs main-looper work due within the next 2 s, so the save queued after the preview can
        // reach the store or folder before callers check it.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test public void dronePhotoCommandTakesPicture() throws Exception {
        try (FakeDrone drone = new FakeDrone()) {
            ControlActivity a = playing(drone, DRONE);
            // No button is pressed here: the frame arriving on rxTx alone must lead to a saved
            // JPEG.
            drone.rxTx.send(FakeDrone.frame(0x83, new byte[]{1}));
            photoSaved(a);
            until(() -> store.done("image/jpeg") != null);
        }
    }

    @Test public void mr100MainCameraPhotoArrivesFromDroneWithProgress() throws Exception {
        try (FakeDrone drone = new FakeDrone()) {
            ControlActivity a = control("\"MR100-1\"");
            press(a.findViewById(R.id.control_bar_take_picture));
            // The reply is sent only after the app has asked with PHOTO: first a header carrying
            // the byte count, then the body in two halves.
            until(() -> drone.cmd.texts().contains("PHOTO"));
            byte[] jpg = jpeg();
            drone.cmd.send(("PHOTO " + jpg.length).getBytes());
            int half = jpg.length / 2;
            drone.cmd.send(Arrays.copyOf(jpg, half));
            ProgressBar progress = a.findViewById(R.id.receive_img_progress);
            // The expected percentage uses integer division, e.g. a 10001-byte JPEG gives half =
            // 5000 and 500000 / 10001 = 49.
            until(() -> progress.getProgress() == half * 100 / jpg.length && progress.getVisibility() == View.VISIBLE);
            drone.cmd.send(Arrays.copyOfRange(jpg, half, jpg.length));
            until(() -> store.done("image/jpeg") != null);
            // Once the last byte arrives and the photo is stored, the bar hides again but keeps
            // its space.
            assertEquals(View.INVISIBLE, progress.getVisibility());
            Bitmap saved = BitmapFactory.decodeFile(store.file(store.done("image/jpeg")).getPath());
            assertEquals(4096, saved.getWidth());
            assertTrue(red(saved, 100) && !red(saved, 2000));
        }
    }

    @Test public void recordNeedsVideoDroneCommandsToggleItAndTimerCounts() throws Exception {
        TestScheduler clock = new TestScheduler();
        try (FakeDrone drone = new FakeDrone()) {
            ControlActivity a = control(DRONE);
            View rec = a.findViewById(R.id.control_bar_record_video), mvRec = a.findViewById(R.id.control_bar_mv_record_video);
            TextView time = a.findViewById(R.id.control_bar_record_time_text), mvTime = a.findViewById(R.id.control_bar_mv_record_time_text);
            press(rec);
            // Before any video frame has arrived, pressing either record toggle leaves both
            // unchecked.
            assertFalse(checked(rec) || checked(mvRec));
            press(mvRec);
            assertFalse(checked(rec) || checked(mvRec));
            // Waits for the app's video request, then sends one frame so the player can start;
            // recording depends on this.
            until(() -> drone.video.texts().size() > 0);
            drone.video.send(jpeg());
            until(() -> ((com.velnorel.ijkvideoview.widget.media.IjkVideoView) a.findViewById(R.id.ijk_video_view)).isPlaying());
            // Installed only after playback is confirmed, so the record timer started next runs on
            // this virtual clock and advances in whole seconds.
            RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
            drone.rxTx.send(FakeDrone.frame(0x83, new byte[]{2}));
            until(() -> checked(rec) && checked(mvRec) && drone.cmd.texts().contains("RECORD_START 0 5"));
            // 125 s is 2 min 5 s, shown as "02:05".
            clock.advanceTimeBy(125, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
            assertEquals("02:05", time.getText().toString());
            // The total becomes 6000 s, which is 100 minutes; the minutes field grows to three
            // digits instead of rolling over.
            clock.advanceTimeBy(6000 - 125, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
            assertEquals("100:00", mvTime.getText().toString());
            drone.rxTx.send(FakeDrone.frame(0x83, new byte[]{3}));
            until(() -> !checked(rec) && !checked(mvRec) && drone.cmd.texts().contains("RECORD_STOP 0 5"));
            // Stopping hides the elapsed-time text.
            assertEquals(View.INVISIBLE, time.getVisibility());
        } finally {
            // Restores the default schedulers so later tests do not run on the stopped virtual
            // clock.
            RxJavaPlugins.reset();
        }
    }

    @Test public void bgmModePlaysMusicAndKeepsTheOriginalVideo() throws Exception {
        Uri tune = Uri.parse("content://media/external/audio/media/7");
        // Stores the chosen background track where the BGM mode reads it.
        app.getSharedPreferences("bgm_picker", 0).edit().putString("uri", tune.toString()).putString("title", "Tune").commit();
        // Registers a 60 s track for this URI so the shadow player can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tune), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        try (FakeDrone drone = new FakeDrone()) {
            ControlActivity a = playing(drone, DRONE);
            press(a.findViewById(R.id.control_bar_mv));
            View mvRec = a.findViewById(R.id.control_bar_mv_record_video);
            press(mvRec);
            drone.video.send(jpeg());
            assertTrue(players.get(0).isPlaying());
            // No scheduler is replaced here, so this waits for the timer to tick in real time.
            until(() -> "00:01".equals(((TextView) a.findViewById(R.id.control_bar_mv_record_time_text)).getText().toString()));
            press(mvRec);
            // Stopping the recording also ends the music player.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
            until(() -> store.done("video/mp4") != null);
            assertTrue(store.done("video/mp4").getAsString("_display_name").matches("video_[\\d_]+\\.mp4"));
            // Nothing is left in the app's own Movies folder once the mp4 is in the store.
            assertEquals(0, app.getExternalFilesDir("Movies").list().length);
        }
    }

    @Test public void legacyStorageUsesAppFoldersAndDeletesChosenFiles() throws Exception {
        // Legacy external storage makes the app save into its folder under the shared storage
        // root.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        File photos = new File(Environment.getExternalStorageDirectory(), "WiFiUFO/UFO_Photo");
        File old = new File(photos, "old.jpg");
        try (FakeDrone drone = new FakeDrone()) {
            ControlActivity a = playing(drone, DRONE);
            press(a.findViewById(R.id.control_bar_take_picture));
            photoSaved(a);
            String[] names = photos.list();
            assertEquals(1, names.length);
            assertTrue(names[0].matches("pic_\\d{8}_\\d{6}_\\d{1,4}\\.jpg"));
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(photos, names[0]).getPath()));
            // The old modification time places old.jpg at position 1 of the list, which the tap
            // and delete steps below rely on.
            assertTrue(old.createNewFile() && old.setLastModified(1000));
        }
        // Opens the browser after the drone link has closed.
        MediaSelectActivity select = Robolectric.buildActivity(MediaSelectActivity.class).setup().get();
        press(select.findViewById(R.id.photo_btn));
        MediaFileListActivity list = next(select, MediaFileListActivity.class);
        RecyclerView grid = list.findViewById(R.id.file_list_view);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Outside edit mode a tap opens the photo viewer at that position.
        tap(grid, 1);
        Intent photo = shadowOf(list).getNextStartedActivity();
        assertEquals(1, photo.getIntExtra("position", -1));
        press(list.findViewById(R.id.btn_edit));
        // In edit mode the same tap selects the item instead.
        tap(grid, 1);
        press(list.findViewById(R.id.btn_delete));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        // Button -1 is DialogInterface.BUTTON_POSITIVE; idling the looper lets the delete and the
        // list refresh finish before the checks.
        ShadowLooper.idleMainLooper();
        assertFalse(old.exists());
        assertEquals(1, photos.list().length);
        assertEquals(1, grid.getAdapter().getItemCount());
    }
}
