/*
 * Smoke-tests the app's screens under Robolectric. Each test builds one activity, clicks its views
 * and checks which activity starts next, what becomes visible or which toast appears. The click
 * helper idles the main looper after the click and pops the next started intent, so tests compare
 * class names. startedBy returns the whole intent for tests that read extras. The notification bar
 * test swaps RxJava's computation scheduler for a TestScheduler to step time by hand, and tearDown
 * resets the RxJava hooks so that swap cannot reach later tests.
 */
package com.velnorel.drone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.velnorel.drone.activitys.FAQsActivity;
import com.velnorel.drone.activitys.IntroductionActivity;
import com.velnorel.drone.activitys.LauncherActivity;
import com.velnorel.drone.activitys.MediaSelectActivity;
import com.velnorel.drone.control_activity.ControlActivity;
import com.velnorel.drone.media_file_list_activity.MediaFileListActivity;
import com.velnorel.drone.media_file_list_activity.MediaUriListActivity;
import com.velnorel.drone.photo_activity.PhotoActivity;
import com.velnorel.drone.widget.NotificationBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts, and each screen opens and does its own job. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class ScreensTest {

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    /** Clicks a view and returns the component of the next activity it started. */
    private static String click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main thread before the started intent is
        // read.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Null when the click started nothing or the intent names no explicit component.
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void launcherStartsTheAppAndOpensMediaAndHelp() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(launcher.getApplication() instanceof MyApplication);
        // The application built for the activity must be MyApplication, with its LiteOrm instance
        // already made at startup.
        assertNotNull(((MyApplication) launcher.getApplication()).getLiteOrm());
        // getNextStartedActivity removes the intent it returns, so this clears the queue before
        // the clicks below.
        shadowOf(launcher).getNextStartedActivity(); // the permission request
        assertEquals(MediaSelectActivity.class.getName(), click(launcher, R.id.launcher_media_btn));
        assertEquals(FAQsActivity.class.getName(), click(launcher, R.id.launcher_help_btn));
    }

    @Test
    public void introductionGoesFromNextToGoAndIsShownOnce() throws Exception {
        Field shown = IntroductionActivity.class.getDeclaredField("alreadyShowIntroduction");
        shown.setAccessible(true);
        shown.set(null, false); // static: a test before may have pressed Go
        // A bare Activity is the caller whose started intents are checked.
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        IntroductionActivity.launchIntroductionOrControlActivity(app);
        Intent first = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroductionActivity.class.getName(), first.getComponent().getClassName());

        // The intro is built from the very intent the call started.
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class, first).setup().get();
        View go = intro.findViewById(R.id.go_btn);
        // Go stays hidden until Next is pressed; after that, Next hides and Go shows.
        assertEquals(View.INVISIBLE, go.getVisibility());
        click(intro, R.id.next_btn);
        assertEquals(View.VISIBLE, go.getVisibility());
        assertEquals(View.INVISIBLE, intro.findViewById(R.id.next_btn).getVisibility());
        assertEquals(ControlActivity.class.getName(), click(intro, R.id.go_btn));
        // Go must also finish the intro after starting the control screen.
        assertTrue(intro.isFinishing());

        // With the flag set by Go, the same call now opens the control screen directly.
        IntroductionActivity.launchIntroductionOrControlActivity(app);
        assertEquals(ControlActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Back on a fresh intro finishes it without starting anything.
        IntroductionActivity again = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        click(again, R.id.back_btn);
        assertTrue(again.isFinishing());
    }

    @Test
    public void faqSlidesAnAnswerInAndBackHidesItBeforeLeaving() {
        FAQsActivity faq = Robolectric.buildActivity(FAQsActivity.class).setup().get();
        View answer = faq.findViewById(R.id.help_content_container);
        // The answer panel starts either invisible or gone.
        assertTrue(answer.getVisibility() != View.VISIBLE);
        click(faq, R.id.question_04);
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertEquals("Do the compass calibration before every flight.",
                ((TextView) faq.findViewById(R.id.help_content_text)).getText().toString());

        faq.onBackPressed();
        // Back while an answer is shown hides the answer and keeps the screen. Idling one second
        // lets the slide-out finish before visibility is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(answer.getVisibility() != View.VISIBLE);
        assertFalse(faq.isFinishing());

        click(faq, R.id.question_01);
        // The on-screen back button acts like system back while an answer is open.
        click(faq, R.id.back_btn);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(faq.isFinishing());
        // With no answer shown, back now finishes the activity.
        faq.onBackPressed();
        assertTrue(faq.isFinishing());
    }

    @Test
    public void notificationBarShowsTemporaryMessagesInTurnThenThePermanentOne() {
        TestScheduler clock = new TestScheduler();
        // Every computation-scheduler lookup now returns this clock, so the bar's delays advance
        // only through advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationBar bar = new NotificationBar(activity);
        activity.setContentView(bar);
        // Lets the bar finish attaching before any text is set.
        ShadowLooper.idleMainLooper();

        bar.setPermanentNotificationInformation("connected", 0);
        assertEquals("connected", shown(bar));
        assertEquals(0, bar.getBackground().getLevel());
        bar.addTemporaryInformation("low power", 2);
        // Both temporary messages queue up and show in the order they were added.
        bar.addTemporaryInformation("unlocked", 1);

        // One entry per simulated second: "low power" for two ticks, "unlocked" for five, then the
        // permanent text returns.
        String[] expected = {"low power", "low power", "unlocked", "unlocked", "unlocked", "unlocked",
                "unlocked", "connected"};
        for (String text : expected) {
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
            assertEquals(text, shown(bar));
        }
        // The background level is back at 0 once the permanent message shows again.
        assertEquals(0, bar.getBackground().getLevel());
    }

    private static String shown(NotificationBar bar) {
        return ((TextView) bar.getCurrentView()).getText().toString();
    }

    @Test
    public void controlScreenWithoutDeviceSaysSoAndShowsTheFlyRecords() {
        DevicesUtil.initDevices(RuntimeEnvironment.getApplication()); // off WiFi: no device
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class).setup().get();
        // The screen reports the missing device by toast as soon as it opens.
        assertEquals(control.getString(R.string.devices_not_connect), ShadowToast.getTextOfLatestToast());

        control.findViewById(R.id.fly_record).performClick();
        ShadowLooper.idleMainLooper();
        // The records list is a PopupWindow, found through the application's shadow.
        PopupWindow records = shadowOf(control.getApplication()).getLatestPopupWindow();
        assertTrue(records.isShowing());
        records.getContentView().findViewById(R.id.back_btn).performClick();
        assertFalse(records.isShowing());
        // Finishes the screen so it does not outlive the test.
        control.finish();
    }

    @Test
    public void mediaScreensOpenTheListsForTheStorageInUseAndThePhotoViewer() {
        MediaSelectActivity select = Robolectric.buildActivity(MediaSelectActivity.class).setup().get();
        // Without legacy storage, both buttons lead to the Uri-based list, and the video button
        // adds is_video true.
        Intent photos = startedBy(select, R.id.photo_btn);
        assertEquals(MediaUriListActivity.class.getName(), photos.getComponent().getClassName());
        assertTrue(startedBy(select, R.id.video_btn).getBooleanExtra("is_video", false));
        // The list activity must build from the intent the photo button produced.
        Robolectric.buildActivity(MediaUriListActivity.class, photos).setup();

        // With legacy external storage, the video button switches to the file-based list.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        Intent legacy = startedBy(select, R.id.video_btn);
        assertEquals(MediaFileListActivity.class.getName(), legacy.getComponent().getClassName());
        Robolectric.buildActivity(MediaFileListActivity.class, legacy).setup();

        Uri a = Uri.parse("file:///sdcard/a.jpg"), b = Uri.parse("file:///sdcard/b.jpg");
        // Index 1 of two Uris must be the page shown first, so the pager starts at item 1.
        PhotoActivity.launch(select, Arrays.asList(a, b), 1);
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class,
                shadowOf(select).getNextStartedActivity()).setup().get();
        assertEquals(1, ((ViewPager2) photo.findViewById(R.id.photo_pager)).getCurrentItem());
        // Back on the select screen finishes it.
        click(select, R.id.back_btn);
        assertTrue(select.isFinishing());
    }

    /**
     * Unlike click, this does not idle the looper and it returns the whole intent, so extras can
     * be read.
     */
    private static Intent startedBy(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }
}
