/*
 * Shows a fullscreen help screen of nine question rows, each paired with a fixed answer string
 * held in the click handler. Tapping a row fills the answer panel's text, makes the panel visible
 * and slides the text in. The back button and the system back key share one rule: if the panel is
 * visible, slide it out; otherwise close the screen. The panel's visibility is the only state, and
 * it changes to hidden only when the slide-out animation finishes.
 */
package com.velnorel.drone.activitys;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velnorel.drone.R;

/**
 * Acts as the single click listener for every view it registers, dispatching on the view id in
 * onClick.
 */
public class FAQsActivity extends AppCompatActivity implements View.OnClickListener {

    private Button mBackBtn;

    private FrameLayout mQuestion01;
    private FrameLayout mQuestion02;
    private FrameLayout mQuestion03;
    private FrameLayout mQuestion04;
    private FrameLayout mQuestion05;
    private FrameLayout mQuestion06;
    private FrameLayout mQuestion07;
    private FrameLayout mQuestion08;
    private FrameLayout mQuestion09;

    /**
     * Answer text view; receives the string passed to showContent and carries the slide-in
     * animation.
     */
    private TextView mHelpContentText;
    /**
     * Panel wrapping the answer text; its visibility is what the back handling checks to decide
     * between hiding the panel and finishing.
     */
    private ScrollView mHelpContentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //remove notification bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //set content view AFTER ABOVE sequence (to avoid crash)
        setContentView(R.layout.activity_faqs);
        this.initView();
    }

    private void initView(){

        //back button
        mBackBtn = findViewById(R.id.back_btn);
        // Each registered view routes to the same onClick, so every id wired here needs a matching
        // case there or it falls into default.
        mBackBtn.setOnClickListener(this);

        mQuestion01 = findViewById(R.id.question_01);
        mQuestion01.setOnClickListener(this);

        mQuestion02 = findViewById(R.id.question_02);
        mQuestion02.setOnClickListener(this);

        mQuestion03 = findViewById(R.id.question_03);
        mQuestion03.setOnClickListener(this);

        mQuestion04 = findViewById(R.id.question_04);
        mQuestion04.setOnClickListener(this);

        mQuestion05 = findViewById(R.id.question_05);
        mQuestion05.setOnClickListener(this);

        mQuestion06 = findViewById(R.id.question_06);
        mQuestion06.setOnClickListener(this);

        mQuestion07 = findViewById(R.id.question_07);
        mQuestion07.setOnClickListener(this);

        mQuestion08 = findViewById(R.id.question_08);
        mQuestion08.setOnClickListener(this);

        mQuestion09 = findViewById(R.id.question_09);
        mQuestion09.setOnClickListener(this);

        mHelpContentText = findViewById(R.id.help_content_text);
        // The answer text and its container have no case in onClick, so a tap on them lands in
        // default and does nothing. Registering them also makes both views clickable.
        mHelpContentText.setOnClickListener(this);

        mHelpContentContainer = findViewById(R.id.help_content_container);
        mHelpContentContainer.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
            {
                // This is the same decision as onBackPressed: with the panel open, back only hides
                // it and the screen stays; a second press, once the panel is invisible, finishes.
                if (mHelpContentContainer.getVisibility() == View.VISIBLE) {
                    // The text argument is ignored when hiding, so an empty string is passed.
                    showContent(false, "");
                }else {
                    finish();
                }
            }
            break;

            case R.id.question_01:
            {
                // Each question case builds its answer as a literal and hands it to showContent;
                // changing an answer means editing the matching case here.
                String helpContent = "Make sure to pair the drone and remote controller after both have been powered on.";

                showContent(true, helpContent);
            }
            break;

            case R.id.question_02:
            {
                String helpContent = "The drone's default setting is GPS mode.\nPlease change the drone's setting to Normal Mode. ";

                showContent(true, helpContent);
            }
            break;

            case R.id.question_03:
            {
                // Multi-line answers are joined with "\n" so the text view shows one numbered step
                // per line.
                String helpContent = "1. Recalibrate the Gyroscope, and then restart the drone.\n" +
                                     "2. Check if the rotors is are out of shape.If so, then please change the misshaped rotor to a new rotor.\n" +
                                     "3. Check if the A/B rotors' positions are correct or not.\n" +
                                     "4. Make sure the rotors are locked tightly with screws.";

                showContent(true, helpContent);
            }
                break;

            case R.id.question_04:
            {
                String helpContent = "Do the compass calibration before every flight.";

                showContent(true, helpContent);
            }
                break;

            case R.id.question_05:
            {
                String helpContent = "When the aircraft enters the geomagnetic correction process, all lights of the aircraft will flash together.\n" +
                                     "When the X axis (horizontal direction) correction is completed, the front light will stop flashing and beep.\n" +
                                     "When the Y axis (vertical direction) correction is completed, the tail light will turn solid green, and the aircraft will also emit a beep sound synchronously.";

                showContent(true, helpContent);
            }
                break;

            case R.id.question_06:
            {
                String helpContent = "When the surrounding environmental interference is relatively large, such as many surrounding high-voltage lines or signal base stations or mines, it will cause great interference to the aircraft. At this time, the number and quality of the satellite of the aircraft will be affected. You need to fly the aircraft in an open place without interference.";

                showContent(true, helpContent);
            }
                break;

            case R.id.question_07:
            {
                String helpContent = "In the outdoor mode, the aircraft normally needs seven satellites to unlock and take off, but when there is interference in the surrounding environment, it needs more satellites to take off. When the number of satellites of the aircraft meets the outdoor flying conditions, the rear light will turn green. You can fly in the open without interference.";

                showContent(true, helpContent);
            }
                break;

            case R.id.question_08:
            {
                String helpContent = "When the aircraft loses its control signal, you need to wait at the take-off point of the aircraft, and the aircraft will automatically return to the take-off point after a few seconds.";

                showContent(true, helpContent);
            }
                break;

            case R.id.question_09:
            {
                String helpContent = "When the aircraft is not in use for a long time, remove the battery from the aircraft. Make sure that the battery is not 100% full before storing. It is recommended that the battery have 50%-60% battery level before storing it. ";

                showContent(true, helpContent);
            }
                break;

            // Ids without a case, including the answer text and container registered in initView,
            // are ignored.
            default:
                break;
        }
    }

    /**
     * Overrides the default back behaviour so the hardware or gesture back first closes an open
     * answer panel instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (mHelpContentContainer.getVisibility() == View.VISIBLE) {
            showContent(false, "");
        }else {
            finish();
        }
    }

    /**
     * With showContent true, sets the text, shows the container at once and slides the text in.
     * With false, slides the whole container out and hides it only when that animation ends, so
     * until then getVisibility still reports VISIBLE.
     */
    private void showContent(boolean showContent, final String text){
        // Stops any animation still running on the text before a new transition starts on it.
        mHelpContentText.clearAnimation();

        if (showContent) {
            mHelpContentText.setText(text);
            // The container must be visible before the slide-in starts, or the animated text would
            // not be drawn.
            mHelpContentContainer.setVisibility(View.VISIBLE);

            Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in);
            mHelpContentText.startAnimation(slideIn);
        }else {
            Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // INVISIBLE keeps the panel's layout space. It also flips the visibility check
                    // in onClick and onBackPressed, so the next back press finishes the screen.
                    mHelpContentContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // The slide-out runs on the container, not the text, so the whole panel moves out
            // together.
            mHelpContentContainer.startAnimation(slideOut);
        }

    }
}
