/*
 * Runs the media jobs a user does on the control screen, with a FakeDrone on loopback sending JPEG
 * frames and taking commands. Covered are the video view, photos and recordings saved to the
 * phone's media store, the MV bar's effects, and the media selection lists. MediaBase supplies the
 * shared fixture: a fake content provider under the "media" authority stands in for the media
 * store, and one ActivityController holds the control screen. It also supplies helpers that press
 * views, poll with a timeout and read private fields. Native graphics mode is needed so bitmaps
 * and views really draw and pixels can be checked.
 */
package com.velnorel.drone.media;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.guanxukeji.videobackgroundmusicpicker.MusicChooseActivity;
import com.velnorel.drone.DevicesUtil;
import com.velnorel.drone.FakeDrone;
import com.velnorel.drone.R;
import com.velnorel.drone.activitys.MediaSelectActivity;
import com.velnorel.drone.control_activity.ControlActivity;
import com.velnorel.drone.media_file_list_activity.MediaUriListActivity;
import com.velnorel.drone.photo_activity.PhotoActivity;
import com.velnorel.ijkvideoview.widget.media.IjkVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The media jobs as a user runs them, the drone on loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaJobsTest extends MediaBase {

    /**
     * Frames are red on top and blue below, so sampling at a quarter and three quarters of the
     * drawn view's height proves frames reach the view the right way up.
     */
    @Test public void videoFramesShowAndFadeIn() throws Exception {
        try (FakeDrone drone = new FakeDrone()) {
            IjkVideoView v = playing(drone, DRONE).findViewById(R.id.ijk_video_view);
            assertTrue(v.isPlaying());
            Bitmap shown = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(shown));
            assertTrue(red(shown, v.getHeight() / 4) && !red(shown, v.getHeight() * 3 / 4));
        }
    }

    /**
     * Sampling 10 px from the top and bottom shows the preview keeps the frame's layout.
     */
    @Test public void takePictureSavesFrameToMediaStoreWithPreview() throws Exception {
        try (FakeDrone drone = new FakeDrone()) {
            ControlActivity a = playing(drone, DRONE);
            press(a.findViewById(R.id.control_bar_mv_take_picture));
            until(() -> a.findViewById(R.id.receive_img_container).getVisibility() == View.VISIBLE);
            Bitmap preview = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.receive_img)).getDrawable()).getBitmap();
            assertTrue(red(preview, 10) && !red(preview, preview.getHeight() - 10));
            // The main looper is idled two seconds ahead before the saved row is awaited.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            // Only a finished row counts, one whose is_pending is the Integer 0.
            until(() -> store.done("image/jpeg") != null);
            ContentValues row = store.done("image/jpeg");
            assertEquals("DCIM/VTI_Photo", row.get("relative_path"));
            assertTrue(row.getAsString("_display_name").matches("pic_\\d{8}_\\d{6}_\\d{1,4}\\.jpg"));
            Bitmap saved = BitmapFactory.decodeFile(store.file(row).getPath());
            // The 64x36 frame is saved 1920 wide, so it is 1080 high; y = 100 lies in the red half
            // and y = 1000 in the blue half.
            assertEquals(1920, saved.getWidth());
            assertTrue(red(saved, 100) && !red(saved, 1000));
            // When the media store accepts the photo, the app's own Pictures folder stays empty.
            assertEquals(0, app.getExternalFilesDir("Pictures").list().length);
            // with the phone's storage full the photo stays in the app's folder
            store.full = true;
            press(a.findViewById(R.id.control_bar_mv_take_picture));
            // Every write to the store then throws, and the photo lands in the app's Pictures
            // folder instead.
            until(() -> app.getExternalFilesDir("Pictures").list().length == 1);
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            // The store keeps one row, the first photo's, while the refused count shows the write
            // failed; the second photo's row is no longer there.
            until(() -> store.refused > 0 && store.rows.size() == 1);
            // After a short wait the fallback file is still the only one in the folder.
            Thread.sleep(200);
            assertEquals(1, app.getExternalFilesDir("Pictures").list().length);
        }
    }

    @Test public void recordTogglesWriteMp4IntoMediaStore() throws Exception {
        try (FakeDrone drone = new FakeDrone()) {
            ControlActivity a = playing(drone, DRONE);
            View rec = a.findViewById(R.id.control_bar_record_video), mvRec = a.findViewById(R.id.control_bar_mv_record_video);
            TextView time = a.findViewById(R.id.control_bar_record_time_text), mvTime = a.findViewById(R.id.control_bar_mv_record_time_text);
            // The main bar's record button and the MV bar's record button share one state, and
            // starting a recording sends the RECORD_START text on the command channel.
            press(rec);
            drone.video.send(jpeg());
            assertTrue(checked(rec) && checked(mvRec));
            until(() -> drone.cmd.texts().contains("RECORD_START 0 5"));
            until(() -> "00:01".equals(time.getText().toString()) && "00:01".equals(mvTime.getText().toString()));
            press(rec);
            assertFalse(checked(rec) || checked(mvRec));
            assertEquals(View.INVISIBLE, mvTime.getVisibility());
            until(() -> drone.cmd.texts().contains("RECORD_STOP 0 5"));
            until(() -> store.done("video/mp4") != null);
            ContentValues row = store.done("video/mp4");
            assertEquals("DCIM/VTI_Video", row.get("relative_path"));
            assertTrue(row.getAsString("_display_name").matches("video_\\d{8}_\\d{6}_\\d{1,4}\\.mp4"));
            // Bytes 4 to 7 of an MP4 file hold the "ftyp" box type, so the saved file is a real
            // MP4.
            assertEquals("ftyp", new String(Files.readAllBytes(store.file(row).toPath()), 4, 4, "US-ASCII"));
            // leaving the screen for a moment ends the recording; the next press starts a new one
            press(rec);
            controller.pause().resume();
            assertFalse(checked(rec) || checked(mvRec));
            IjkVideoView v = a.findViewById(R.id.ijk_video_view);
            // Frames are resent on each poll until the video plays again after the resume.
            until(() -> { drone.video.send(jpeg()); return v.isPlaying(); });
            press(rec);
            // The third press is the third RECORD_START sent in this test.
            until(() -> java.util.Collections.frequency(drone.cmd.texts(), "RECORD_START 0 5") == 3);
        }
    }

    @Test public void mvBarEffectsZoomVrMusicAndClose() throws Exception {
        ControlActivity a = control(null);
        IjkVideoView video = a.findViewById(R.id.ijk_video_view);
        press(a.findViewById(R.id.control_bar_mv));
        View group = a.findViewById(R.id.control_bar_mv_group);
        assertEquals(View.VISIBLE, group.getVisibility());
        press(a.findViewById(R.id.control_bar_mv_filter));
        PopupWindow filters = shadowOf(a.getApplication()).getLatestPopupWindow();
        assertTrue(filters.isShowing());
        ((ViewGroup) filters.getContentView()).getChildAt(1).performClick();
        // The second entry of the filter popup sets a grayscale filter on the video view.
        assertTrue(field(video, "gpuFilter") instanceof GPUImageGrayscaleFilter);
        press(a.findViewById(R.id.control_bar_cool_video));
        PopupWindow effects = shadowOf(a.getApplication()).getLatestPopupWindow();
        // Opening the effects popup closes the filter popup and unchecks its button, so only one
        // of them is open at a time.
        assertTrue(effects.isShowing() && !filters.isShowing() && !checked(a.findViewById(R.id.control_bar_mv_filter)));
        View stars = ((ViewGroup) effects.getContentView()).getChildAt(0);
        // Clicking the first effect twice switches its particle file on and then off again.
        stars.performClick();
        assertEquals("stars.plist", field(video, "particlePlistFile"));
        stars.performClick();
        assertNull(field(video, "particlePlistFile"));
        press(a.findViewById(R.id.control_bar_mv_scale));
        View seek = a.findViewById(R.id.magnify_seekbar);
        assertTrue(checked(a.findViewById(R.id.control_bar_scale)) && seek.getVisibility() == View.VISIBLE);
        // A touch at the top of the magnify bar gives 2x, and dragging to its bottom edge gives
        // 1x.
        seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
        assertEquals(2f, field(video, "magnification"));
        seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, seek.getHeight(), 0));
        assertEquals(1f, field(video, "magnification"));
        press(a.findViewById(R.id.control_bar_vr_mode));
        assertEquals(true, field(video, "vrMode"));
        // add returns the row the store keeps, so the title put here is what the music picker's
        // query sees.
        store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "x", "").put("title", "Tune");
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_AUDIO");
        press(a.findViewById(R.id.control_bar_music_list));
        MusicChooseActivity picker = next(a, MusicChooseActivity.class);
        ListView tunes = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Picking the first tune finishes the picker; the screen shows its name after it resumes.
        tunes.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        controller.pause().resume();
        assertEquals("Tune", ((TextView) a.findViewById(R.id.control_bar_music_name)).getText().toString());
        // Close hides the MV group and also shuts the effects popup and unchecks its button.
        press(a.findViewById(R.id.control_bar_close));
        assertEquals(View.INVISIBLE, group.getVisibility());
        assertTrue(!effects.isShowing() && !checked(a.findViewById(R.id.control_bar_cool_video)));
    }

    @Test public void albumOpensMediaSelection() {
        ControlActivity a = control(null);
        press(a.findViewById(R.id.control_bar_album));
        next(a, MediaSelectActivity.class);
    }

    @Test public void mediaStoreListsOpenAndDeleteChosen() throws Exception {
        // Ids run across all tables in insert order: a.jpg 1, b.jpg 2, c.jpg 3 and v.mp4 4.
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.jpg", "DCIM/VTI_Photo");
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "b.jpg", "DCIM/VTI_Photo");
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "c.jpg", "DCIM/Camera");
        store.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "v.mp4", "DCIM/VTI_Video");
        MediaSelectActivity select = Robolectric.buildActivity(MediaSelectActivity.class).setup().get();
        press(select.findViewById(R.id.video_btn));
        // The video list shows only v.mp4, and tapping it hands the file to another app with
        // ACTION_VIEW and its content URI.
        MediaUriListActivity videos = next(select, MediaUriListActivity.class);
        RecyclerView list = videos.findViewById(R.id.file_list_view);
        until(() -> list.getAdapter().getItemCount() == 1);
        tap(list, 0);
        Intent view = shadowOf(videos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://media/external/video/media/4", view.getDataString());
        assertEquals("video/*", view.getType());

        press(select.findViewById(R.id.photo_btn));
        MediaUriListActivity photos = next(select, MediaUriListActivity.class);
        RecyclerView grid = photos.findViewById(R.id.file_list_view);
        // c.jpg lies in DCIM/Camera, so the photo grid holds two items, newest first: b.jpg, then
        // a.jpg.
        until(() -> grid.getAdapter().getItemCount() == 2);
        tap(grid, 1);
        // The photo viewer opens on the page of the tapped item.
        PhotoActivity photo = next(photos, PhotoActivity.class);
        assertEquals(1, ((ViewPager2) photo.findViewById(R.id.photo_pager)).getCurrentItem());
        // In edit mode item 0, b.jpg with id 2, is chosen; deleting it and pressing the dialog's
        // positive button removes it from the grid and the store.
        press(photos.findViewById(R.id.btn_edit));
        tap(grid, 0);
        press(photos.findViewById(R.id.btn_delete));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(3, store.rows.size());
        assertNull(store.row(Uri.parse("content://media/external/images/media/2")));
        press(photos.findViewById(R.id.btn_back));
        assertTrue(photos.isFinishing());
        // a media query that fails (no read permission) leaves the grid empty, the app running
        store.refusal = new SecurityException("no read permission");
        List<Throwable> crashes = new ArrayList<>();
        // RxJava's global error handler is replaced so that errors it would otherwise rethrow are
        // collected and must stay empty; the finally block restores the default for later tests.
        RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            press(select.findViewById(R.id.photo_btn));
            MediaUriListActivity refused = next(select, MediaUriListActivity.class);
            // The list screen's discovery task must end disposed with an empty grid.
            until(() -> ((Disposable) field(refused, "discoverFileTask")).isDisposed());
            assertEquals(0, ((RecyclerView) refused.findViewById(R.id.file_list_view)).getAdapter().getItemCount());
            assertTrue(crashes.isEmpty());
        } finally {
            RxJavaPlugins.reset();
        }
    }
}

/**
 * What the media tests share: the phone's media store, the control screen with the loopback drone,
 * JPEG frames and user actions. Each drawn frame moves Robolectric's clock, so a test that watches
 * a timed step waits for the video's fade-in to end first.
 */
abstract class MediaBase {
    /**
     * The drone's SSID, in the quoted form Android reports WiFi names.
     */
    static final String DRONE = "\"DRONE-1\"";

    /** The phone's media store: the inserted rows; their bytes go to files in a temp folder. */
    public static class Store extends ContentProvider {
        public final List<ContentValues> rows = new ArrayList<>();
        File dir;
        volatile boolean full; // the phone's storage is full: writing an item fails
        /**
         * Counts the writes refused while the storage is full.
         */
        volatile int refused;
        RuntimeException refusal; // thrown by queries when set

        @Override public boolean onCreate() {
            // A new folder named by nanoTime keeps each test's files apart from earlier runs.
            dir = new File(System.getProperty("java.io.tmpdir"), "store" + System.nanoTime());
            return dir.mkdirs();
        }

        @Override public String getType(Uri uri) { return null; }

        @Override public Uri insert(Uri uri, ContentValues v) {
            // The caller's values are copied before the id and table are added.
            v = new ContentValues(v);
            v.put("_id", rows.size() + 1);
            v.put("table", uri.toString());
            rows.add(v);
            Uri item = ContentUris.withAppendedId(uri, rows.size());
            // The supplier is asked each time the app opens the item for writing, so setting full
            // later still affects items inserted before it.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
                if (full) return new OutputStream() {
                    @Override public void write(int b) throws IOException {
                        refused++;
                        throw new IOException("No space left on device");
                    }
                };
                try {
                    return new FileOutputStream(file(item));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            return item;
        }

        ContentValues row(Uri uri) {
            // An item URI matches when it is the row's table URI followed by "/" and its id.
            for (ContentValues v : rows) if (uri.toString().equals(v.get("table") + "/" + v.get("_id"))) return v;
            return null;
        }

        /**
         * Updates merge into the stored row, which is how is_pending is cleared.
         */
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { row(uri).putAll(v); return 1; }
        @Override public int delete(Uri uri, String s, String[] a) { return rows.remove(row(uri)) ? 1 : 0; }

        /** Rows of the table whose values contain the first argument (without %), newest first. */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String order) {
            if (refusal != null) throw refusal;
            MatrixCursor c = new MatrixCursor(p);
            for (int i = rows.size() - 1; i >= 0; i--) {
                ContentValues v = rows.get(i);
                // The first argument is treated as a LIKE pattern by removing its % signs and
                // looking for the rest anywhere in the row's values, so "%DCIM/VTI_Photo%" matches
                // rows in that folder.
                if (!uri.toString().equals(v.get("table")) || a != null && !v.toString().contains(a[0].replace("%", ""))) continue;
                Object[] r = new Object[p.length];
                // A column the row lacks comes back as null.
                for (int j = 0; j < p.length; j++) r[j] = v.get(p[j]);
                c.addRow(r);
            }
            return c;
        }

        /**
         * The last path segment of an item URI is its id, so this and file(ContentValues) name the
         * same file.
         */
        public File file(Uri uri) { return new File(dir, uri.getLastPathSegment()); }

        /** The finished (not pending) row of this mime type, or null. */
        ContentValues done(String mime) {
            // Rows are read oldest first, so the first finished row of the mime type is returned.
            for (ContentValues v : rows) if (mime.equals(v.get("mime_type")) && Integer.valueOf(0).equals(v.get("is_pending"))) return v;
            return null;
        }

        File file(ContentValues v) { return new File(dir, v.getAsString("_id")); }

        ContentValues add(Uri table, String name, String path) {
            ContentValues v = new ContentValues();
            v.put("_display_name", name);
            v.put("relative_path", path);
            insert(table, v);
            return rows.get(rows.size() - 1);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    Store store;
    ActivityController<ControlActivity> controller;

    @Before public void setUp() {
        store = Robolectric.setupContentProvider(Store.class, "media");
    }

    @After public void tearDown() {
        // The screen is finished and driven through pause, stop and destroy so nothing of it
        // outlives the test.
        if (controller != null) {
            controller.get().finish();
            controller.pause().stop().destroy();
        }
        ShadowLooper.idleMainLooper();
    }

    /** The control screen, on the drone's WiFi with its device, or with no device when ssid is null. */
    ControlActivity control(String ssid) {
        // Joining the WiFi before the devices are read lets the screen find the drone.
        if (ssid != null) FakeDrone.joinWifi(app, ssid);
        DevicesUtil.initDevices(app);
        controller = Robolectric.buildActivity(ControlActivity.class).setup();
        return controller.get();
    }

    /** The control screen with the drone's video playing, faded in. */
    ControlActivity playing(FakeDrone drone, String ssid) throws Exception {
        ControlActivity a = control(ssid);
        // Waits until the app has asked for video, then sends one frame and waits for the view's
        // fade-in to end.
        until(() -> drone.video.texts().size() > 0);
        drone.video.send(jpeg());
        View v = a.findViewById(R.id.ijk_video_view);
        until(() -> v.getAnimation() instanceof AlphaAnimation && v.getAnimation().hasEnded());
        return a;
    }

    /** A 64x36 JPEG frame: top half red, bottom half blue. */
    static byte[] jpeg() {
        Bitmap b = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        // Filling the first 64 × 18 pixels in row order paints rows 0 to 17 red.
        for (int i = 0; i < 64 * 18; i++) b.setPixel(i % 64, i / 64, Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    static boolean red(Bitmap b, int y) {
        // Only the middle column is sampled, and the loose limits allow for JPEG loss.
        int p = b.getPixel(b.getWidth() / 2, y);
        return Color.red(p) > 200 && Color.blue(p) < 60;
    }

    static void until(Callable<Boolean> c) throws Exception {
        // Polls up to 400 times, 25 ms apart with the main looper idled, about ten seconds in all,
        // then asserts the condition one last time.
        for (int i = 0; i < 400 && !c.call(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(c.call());
    }

    static void press(View v) {
        v.setPressed(true);
        v.performClick();
        v.setPressed(false);
        // Idling the looper runs whatever the click posted before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    static boolean checked(View v) {
        return ((CompoundButton) v).isChecked();
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField reads only fields declared on the object's own class, not those of its
        // superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        // The next started intent must name the expected class; that activity is then built and
        // set up with the same intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void tap(RecyclerView list, int position) {
        // An exact 1000 x 1000 layout makes the list create holders for its visible items; without
        // it the holder lookup could return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }
}
