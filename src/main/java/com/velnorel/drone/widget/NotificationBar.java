/*
 * Runs a two-page sliding banner that shows one lasting message and a queue of short-lived
 * messages. Callers queue temporary messages or replace the lasting one. While the view is
 * attached, a once-per-second tick on the main thread drains the queue and later restores the
 * lasting message. All of these paths share the flag, counter, queue and lasting entry, and all of
 * them draw through showNextInformation.
 */
package com.velnorel.drone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velnorel.drone.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.AbstractMap.SimpleEntry;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * information看板组件，封装了临时消息和常驻消息的显示等待
 * <p>
 * 常驻消息，一直显示且永不消失，直至新的常驻消息被设置
 * 临时消息，仅显示一次并超时消失，在临时消息显示时，则不显示常驻消息
 */
public class NotificationBar extends ViewFlipper {
    private TextView mInformation01;
    private TextView mInformation02;
    private Disposable presentTask;

    /**
     * True from the tick that shows a queued message until the tick that restores the lasting
     * message.
     */
    private volatile boolean isShowingTemporaryInformations = false;
    /**
     * Counts ticks since the last message switch and is reset to 0 whenever a message is shown.
     */
    private volatile long alreadyShowTime = 0;

    /**
     * First-in, first-out (text, level) pairs that any thread may add to; only the tick removes
     * them, right after showing the head.
     */
    private ConcurrentLinkedQueue<SimpleEntry<String, Integer>> temporaryInformations =
            new ConcurrentLinkedQueue<>();
    private volatile SimpleEntry<String, Integer> permanentInformation =
            new SimpleEntry<>("未连接设备！", 0);

    public NotificationBar(Context context) {
        super(context);
        init();
    }

    public NotificationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.notification_bar, this);
        mInformation01 = findViewById(R.id.information_01);
        mInformation02 = findViewById(R.id.information_02);
        mInformation01.setSelected(true);
        mInformation02.setSelected(true);

        // Pages change only through showNext in showNextInformation, never on the flipper's own
        // timer.
        setAutoStart(false);
        setInAnimation(getContext(), R.anim.slide_in_from_bottom);
        setOutAnimation(getContext(), R.anim.slide_out_to_top);

        setBackgroundResource(R.drawable.notification_background);
    }

    /**
     * Nothing is drawn here; the message appears on a later tick.
     */
    public void addTemporaryInformation(String info, int infoLevel) {
        temporaryInformations.add(new SimpleEntry<>(info, infoLevel));
    }

    /**
     * 设置常驻消息，会清空原有的常驻消息并覆盖但不影响临时消息的显示
     */
    public void setPermanentNotificationInformation(String information, int infoLevel) {
        permanentInformation = new SimpleEntry<>(information, infoLevel);

        // While a temporary message is up, the new lasting text is only stored and is shown once
        // the queue empties and five quiet ticks pass.
        if (!isShowingTemporaryInformations) {
            showNextInformation(permanentInformation.getKey(), permanentInformation.getValue());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The subscription exists only while attached, so queued messages wait until the view is
        // in a window.
        presentTask = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        alreadyShowTime++;

                        SimpleEntry<String, Integer> temporaryInfo = temporaryInformations.peek();
                        if (temporaryInfo == null) {
                            // For example, the last temporary message is shown at count 0, ticks 1
                            // to 4 return, and at 5 the lasting message returns.
                            if ((!isShowingTemporaryInformations) || (alreadyShowTime < 5))
                                return;

                            showNextInformation(permanentInformation.getKey(),
                                    permanentInformation.getValue());
                            isShowingTemporaryInformations = false;
                            alreadyShowTime = 0;
                        } else {
                            if (!isShowingTemporaryInformations) {
                                showNextInformation(temporaryInfo.getKey(), temporaryInfo.getValue());
                                isShowingTemporaryInformations = true;
                                alreadyShowTime = 0;
                                // Removes the entry just peeked, since additions only append at
                                // the tail.
                                temporaryInformations.poll();
                            } else {
                                // Another message is waiting, so the current one stays until the
                                // count reaches 2, about two seconds.
                                if (alreadyShowTime < 2)
                                    return;

                                showNextInformation(temporaryInfo.getKey(), temporaryInfo.getValue());
                                isShowingTemporaryInformations = true;
                                alreadyShowTime = 0;
                                temporaryInformations.poll();
                            }
                        }
                    }
                });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The flag and counter survive detaching, so a reattached view resumes from the same
        // state.
        if (presentTask != null) {
            presentTask.dispose();
        }
    }

    private void showNextInformation(String message, int infoLevel) {
        // The flipper shows one of its two pages, so the hidden page takes the text and showNext
        // slides it in.
        if (mInformation01.getVisibility() != VISIBLE) {
            mInformation01.setText(message);
        } else
            mInformation02.setText(message);

        // The level selects how the background drawable is drawn for this message.
        getBackground().setLevel(infoLevel);
        showNext();
    }
}
