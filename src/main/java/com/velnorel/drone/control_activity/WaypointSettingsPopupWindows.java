/*
 * Shows a small popup with a waypoint label and an altitude seek bar. The seek bar listener turns
 * each progress value into an altitude 5 m higher, writes it to the text view and hands it to the
 * callback if one is set. The owner sets the label and starting progress after construction.
 * Setting the progress to a new value also runs the listener, and fromUser is not checked, so the
 * callback fires for programmatic changes as well.
 */
package com.velnorel.drone.control_activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnorel.drone.R;

public class WaypointSettingsPopupWindows extends PopupWindow {

    private final Context context;

    private TextView mWaypointAltitudeContent;
    private SeekBar mWaypointAltitudeSeekbar;
    private TextView mWaypointAltitudeId;

    public WaypointSettingsPopupWindows(Context context) {
        super(context);
        this.context = context;

        View view = LayoutInflater.from(context).inflate(R.layout.popup_windows_waypoint_settings, null);

        setContentView(view);

        // init must run here, before any setter, because the setters use the views it looks up.
        init(view);

        // The layout is inflated with no parent, so these wrap-content values decide how large the
        // popup is.
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        setBackgroundDrawable(null);
        setOutsideTouchable(true);
    }

    private void init(View view) {
        mWaypointAltitudeId = view.findViewById(R.id.waypoint_altitude_id);
        mWaypointAltitudeContent = view.findViewById(R.id.waypoint_altitude_content);
        mWaypointAltitudeSeekbar = view.findViewById(R.id.waypoint_altitude_seekbar);
        mWaypointAltitudeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Altitude is offset by 5 m from the seek bar progress
                mWaypointAltitudeContent.setText(context.getString(R.string.height) + (5 + progress) + "m");
                if(settingCallback != null){
                    // The callback receives the offset altitude: progress 0
                    // reports 5, and progress 20 reports 25.
                    settingCallback.onAltitude(5 + progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    public void setWaypointAltitudeId(String id){
        mWaypointAltitudeId.setText(id);
    }

    public void setWaypointAltitudeValue(int progress){
        mWaypointAltitudeSeekbar.setProgress(progress);
    }

    /**
     * Null until setWaypointSettingCallback is called; the listener checks for null, so altitude
     * changes before then only update the text.
     */
    private SettingCallback settingCallback;

    public void setWaypointSettingCallback(SettingCallback settingCallback){
        this.settingCallback = settingCallback;
    }

    public interface SettingCallback {
        void onAltitude(int altitude);
    }
}
