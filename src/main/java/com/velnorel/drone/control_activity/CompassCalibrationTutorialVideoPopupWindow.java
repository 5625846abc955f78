package com.velnorel.drone.control_activity;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.velnorel.drone.R;

/**
 * Popup over the control screen that explains how to calibrate the compass, with a Skip button.
 */
public class CompassCalibrationTutorialVideoPopupWindow extends PopupWindow {

    public interface SkipCallback {
        void skip(CompassCalibrationTutorialVideoPopupWindow window);
    }

    private final View anchor;
    private SkipCallback skipCallback;

    public CompassCalibrationTutorialVideoPopupWindow(View anchor) {
        super(anchor.getContext());
        this.anchor = anchor;
        View view = LayoutInflater.from(anchor.getContext()).inflate(R.layout.popup_windows_compass_calibration_tutorial, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        view.findViewById(R.id.compass_calibration_tutorial_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (skipCallback != null) {
                    skipCallback.skip(CompassCalibrationTutorialVideoPopupWindow.this);
                }
            }
        });
    }

    public void setSkipCallback(SkipCallback skipCallback) {
        this.skipCallback = skipCallback;
    }

    public void show() {
        showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
