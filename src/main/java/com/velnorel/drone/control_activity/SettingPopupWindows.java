/*
 * A settings popup with four tabs (controller, waypoint parameters, map, others), switched by
 * navbar radio buttons that show one content panel and hide the rest. init binds the views and
 * restores saved toggle states and slider values from Constants. It registers listeners only after
 * restoring, so restoring does not fire change events. Toggle and radio changes go through
 * onCheckedChanged, and button presses go through onClick. Both forward events to an optional
 * SettingCallback, while Constants persists toggles and waypoint values.
 */
package com.velnorel.drone.control_activity;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.velnorel.drone.Constants;
import com.velnorel.drone.R;
import com.velnorel.texturemapview.TextureMapView;

/**
 * @brief 带左右切换导航条的弹窗
 * 1、地图类型切换 MapType
 * 2、发出校准加速度命令 CalibratedAcceleration
 * 3、发出校准罗盘命令 CalibratedMagnetometer
 * 4、设置摇杆模式（美国手、日本手） SettingCallback
 */

public class SettingPopupWindows extends PopupWindow implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    //控制器设置
    private RadioButton mAmericanRockerMode;
    /**
     * Only this button of the hand-mode pair gets a listener, so the mode is read and saved solely
     * from its checked state.
     */
    private RadioButton mJapaneseRockerMode;
    /**
     * As with hand mode, only the "open" button is restored and listened to; its checked state is
     * the saved value.
     */
    private RadioButton mRockerSensorControlOpen;
    private RadioButton mRockerSensorControlClose;
    //航点参数设置
    private ImageView mWaypointDefaultHeightReduce;
    private TextView mWaypointDefaultHeightText;
    private ImageView mWaypointDefaultHeightAdd;
    /**
     * The bar's progress plus 5 is the height shown and saved, so progress 0 means 5.
     */
    private SeekBar mWaypointDefaultHeightSeekbar;
    private ImageView mWaypointSpeedReduce;
    private TextView mWaypointSpeedText;
    private ImageView mWaypointSpeedAdd;
    /**
     * The bar's progress plus 1 is the speed shown and saved, so progress 0 means 1.
     */
    private SeekBar mWaypointSpeedSeekbar;
    private ImageView mWaypointStayTimeReduce;
    private TextView mWaypointStayTimeText;
    private ImageView mWaypointStayTimeAdd;
    /**
     * The bar's progress is the stay time itself, with no offset.
     */
    private SeekBar mWaypointStayTimeSeekbar;
    private TextView mResetWaypointParams;
    //地图类型
    private RadioButton mMapTypeStandard;
    private RadioButton mMapTypeSatellite;
    private RadioButton mMapTypeHybrid;
    //分辨率设置
    private RadioButton mStandardDefinition;
    private RadioButton mHighDefinition;
    /**
     * Exposed through getResolutionSettingContainer so the caller can act on the whole resolution
     * row.
     */
    private TableRow mResolutionSettingContainer;
    //校准项
    private TextView mCalibratedAcceleration;
    private TextView mCalibratedMagnetometer;
    private ImageView mPopupWindowsClose;
    //地图显示设置
    private RadioButton mDroneAlwaysInTheCenterOpen;//无人机始终在中心
    private RadioButton mDroneAlwaysInTheCenterClose;
    //手动校准地图位置
    private RadioButton mManuallyCalibrateMapLocationsOpen;
    private RadioButton mManuallyCalibrateMapLocationsClose;
    //视频旋转
    private TextView mVideoRotate;
    //高低速设置
    private RadioButton mRockerHighSpeed;
    /**
     * Gets no listener; high or low speed is recorded through the high-speed button alone.
     */
    private RadioButton mRockerLowSpeed;
    //Navbar
    private RadioButton mPopupWindowsSettingsController;
    private RadioButton mPopupWindowsSettingsWaypoint;
    private RadioButton mPopupWindowsSettingsMap;
    private RadioButton mPopupWindowsSettingsOthers;
    /**
     * The four tab panels; hideAllContent makes all of them invisible before one is shown.
     */
    private View mContentController;
    private View mContentWaypointParams;
    private View mContentMap;
    private View mContentOthers;
    /**
     * Null until setSettingCallback is called; every call site checks it, so events before that
     * are only persisted, not forwarded.
     */
    private SettingCallback settingCallback;
    /**
     * Used for every Constants read and write.
     */
    private final Context context;
    public SettingPopupWindows(Context context) {
        super(context);
        this.context = context;
        // Inflated with a null parent, so the popup's width and height come from the setters
        // below.
        View mContentView = LayoutInflater.from(context).inflate(R.layout.popup_windows_setting, null);
        setContentView(mContentView);
        init(mContentView);
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);


        // The width is four fifths of the screen width, truncated by the int cast; for example,
        // 1920 px gives 1536 px.
        setWidth((int) (metrics.widthPixels * 4.0f / 5));
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(null);
    }

    private void init(View mContentView) {
        //Navbar
        mPopupWindowsSettingsController = mContentView.findViewById(R.id.popup_windows_settings_controller);
        // Checked before the listener is attached, so this default selection does not run
        // hideAllContent.
        mPopupWindowsSettingsController.setChecked(true);
        mPopupWindowsSettingsController.setOnCheckedChangeListener(this);

        mPopupWindowsSettingsWaypoint = mContentView.findViewById(R.id.popup_windows_settings_waypoint);
        mPopupWindowsSettingsWaypoint.setOnCheckedChangeListener(this);

        mPopupWindowsSettingsMap = mContentView.findViewById(R.id.popup_windows_settings_map);
        mPopupWindowsSettingsMap.setOnCheckedChangeListener(this);
        mPopupWindowsSettingsOthers = mContentView.findViewById(R.id.popup_windows_settings_others);
        mPopupWindowsSettingsOthers.setOnCheckedChangeListener(this);

        mAmericanRockerMode = mContentView.findViewById(R.id.american_rocker_mode);
        mJapaneseRockerMode = mContentView.findViewById(R.id.japanese_rocker_mode);
        // Saved states are applied before each listener is attached, so restoring neither writes
        // back to Constants nor calls the callback.
        if(Constants.getIsRightHandMode(context)){
            mJapaneseRockerMode.setChecked(true);
        }
        mJapaneseRockerMode.setOnCheckedChangeListener(this);

        mRockerSensorControlOpen = mContentView.findViewById(R.id.rocker_sensor_control_open);
        if (Constants.getIsGravitySensorControlMode(context)) {
            mRockerSensorControlOpen.setChecked(true);
        }
        mRockerSensorControlOpen.setOnCheckedChangeListener(this);

        mRockerHighSpeed = mContentView.findViewById(R.id.rocker_high_speed);
        if(Constants.getIsHighSpeedMode(context)){
            mRockerHighSpeed.setChecked(true);
        }
        mRockerHighSpeed.setOnCheckedChangeListener(this);

        mRockerLowSpeed = mContentView.findViewById(R.id.rocker_low_speed);

        mWaypointDefaultHeightText = mContentView.findViewById(R.id.waypoint_default_height_text);
        mWaypointDefaultHeightReduce = mContentView.findViewById(R.id.waypoint_default_height_reduce);
        mWaypointDefaultHeightReduce.setOnClickListener(this);
        mWaypointDefaultHeightSeekbar = mContentView.findViewById(R.id.waypoint_default_height_seekbar);
        // Each progress change, whether from dragging, the +/- buttons, the reset or setProgress,
        // both updates the text and saves the value.
        mWaypointDefaultHeightSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mWaypointDefaultHeightText.setText(String.valueOf(progress+5));//默认高度从5m起
                Constants.setWayPointDefaultAltitude(context,progress+5);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The listener is attached first, so this call also fills the text. For example, a saved
        // height of 20 gives progress 15, which shows "20" and saves 20 again.
        mWaypointDefaultHeightSeekbar.setProgress(Constants.getWayPointDefaultAltitude(context)-5);
        mWaypointDefaultHeightAdd = mContentView.findViewById(R.id.waypoint_default_height_add);
        mWaypointDefaultHeightAdd.setOnClickListener(this);

        mWaypointSpeedText = mContentView.findViewById(R.id.waypoint_speed_text);
        mWaypointSpeedReduce = mContentView.findViewById(R.id.waypoint_speed_reduce);
        mWaypointSpeedReduce.setOnClickListener(this);
        mWaypointSpeedSeekbar = mContentView.findViewById(R.id.waypoint_speed_seekbar);

        mWaypointSpeedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mWaypointSpeedText.setText(String.valueOf(progress+1));//航点飞行速度（m/s）
                Constants.setWayPointSpeed(context,progress+1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // A saved speed of 3 gives progress 2; the listener then shows and saves 3.
        mWaypointSpeedSeekbar.setProgress(Constants.getWayPointSpeed(context)-1);
        mWaypointSpeedAdd = mContentView.findViewById(R.id.waypoint_speed_add);
        mWaypointSpeedAdd.setOnClickListener(this);
        mWaypointStayTimeText = mContentView.findViewById(R.id.waypoint_stay_time_text);
        mWaypointStayTimeReduce = mContentView.findViewById(R.id.waypoint_stay_time_reduce);
        mWaypointStayTimeReduce.setOnClickListener(this);

        mWaypointStayTimeSeekbar = mContentView.findViewById(R.id.waypoint_stay_time_seekbar);

        mWaypointStayTimeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mWaypointStayTimeText.setText(String.valueOf(progress));//航点停留时间（s）
                Constants.setWayPointStayTime(context,progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // No offset here: the saved stay time is used directly as progress.
        mWaypointStayTimeSeekbar.setProgress(Constants.getWayPointStayTime(context));
        mWaypointStayTimeAdd = mContentView.findViewById(R.id.waypoint_stay_time_add);
        mWaypointStayTimeAdd.setOnClickListener(this);
        mResetWaypointParams = mContentView.findViewById(R.id.reset_waypoint_params);
        mResetWaypointParams.setOnClickListener(this);

        mDroneAlwaysInTheCenterOpen = mContentView.findViewById(R.id.drone_always_in_the_center_open);
        mDroneAlwaysInTheCenterClose = mContentView.findViewById(R.id.drone_always_in_the_center_close);
        mManuallyCalibrateMapLocationsOpen = mContentView.findViewById(R.id.manually_calibrate_map_locations_open);
        mManuallyCalibrateMapLocationsClose = mContentView.findViewById(R.id.manually_calibrate_map_locations_close);
        mMapTypeStandard = mContentView.findViewById(R.id.map_type_standard);
        mMapTypeStandard.setOnCheckedChangeListener(this);
        mMapTypeSatellite = mContentView.findViewById(R.id.map_type_satellite);
        mMapTypeSatellite.setOnCheckedChangeListener(this);
        mMapTypeHybrid = mContentView.findViewById(R.id.map_type_hybrid);
        mMapTypeHybrid.setOnCheckedChangeListener(this);
        mStandardDefinition = mContentView.findViewById(R.id.standard_definition);
        mHighDefinition = mContentView.findViewById(R.id.high_definition);
        // Restored before the listener is attached, the same as the other toggles.
        if (Constants.getIsHighResolutionPreview(context)) {
            mHighDefinition.setChecked(true);
        }
        mHighDefinition.setOnCheckedChangeListener(this);
        mCalibratedAcceleration = mContentView.findViewById(R.id.calibrated_acceleration);
        mCalibratedAcceleration.setOnClickListener(this);
        mCalibratedMagnetometer = mContentView.findViewById(R.id.calibrated_magnetometer);
        mCalibratedMagnetometer.setOnClickListener(this);
        mPopupWindowsClose = mContentView.findViewById(R.id.popup_windows_close);
        mPopupWindowsClose.setOnClickListener(this);

        mContentController = mContentView.findViewById(R.id.content_controller);
        mContentMap = mContentView.findViewById(R.id.content_map);
        mContentWaypointParams = mContentView.findViewById(R.id.content_waypoint_parameters);
        mContentOthers = mContentView.findViewById(R.id.content_others);

        mVideoRotate = mContentView.findViewById(R.id.video_rotate);
        mVideoRotate.setOnClickListener(this);

        mResolutionSettingContainer = mContentView.findViewById(R.id.resolution_setting_container);
    }

    /**
     * Each method is called from onCheckedChanged or onClick; for toggles, the call comes before
     * the new value is written to Constants.
     */
    public interface SettingCallback {
        void onHighResolution(boolean highResolution);

        void rotateVideo();

        void onAccelerationCalibration();

        void onCompassCalibration();

        void onMapType(int type);


        void onRightHandMode(boolean rightHandMode);

        void onSensorControlMode(boolean sensorControlMode);

        void onHighSpeedMode(boolean highSpeedMode);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //处理开关控件的选择事件
        switch (buttonView.getId()){
            case R.id.rocker_sensor_control_open:
                if (null != settingCallback) {
                    settingCallback.onSensorControlMode(isChecked);
                }
                // The callback sees the new value before it is persisted.
                Constants.setIsGravitySensorControlMode(context, isChecked);
                break;
            case R.id.rocker_high_speed:
                if (null != settingCallback) {
                    settingCallback.onHighSpeedMode(isChecked);
                }
                Constants.setIsHighSpeedMode(context,isChecked);
                break;
            case R.id.japanese_rocker_mode:
                if (null != settingCallback) {
                    settingCallback.onRightHandMode(isChecked);
                }
                Constants.setIsRightHandMode(context,isChecked);
                break;
            case R.id.high_definition:
                if (null != settingCallback) {
                    settingCallback.onHighResolution(isChecked);
                }
                Constants.setIsHighResolutionPreview(context, isChecked);
                break;
        }
        if(!isChecked){//只关注打开的开关,不关注关闭的开关
            return;
        }
        //处理RadioButton控件的选择事件
        switch (buttonView.getId()) {
            case R.id.popup_windows_settings_controller:
                hideAllContent();
                mContentController.setVisibility(View.VISIBLE);
                break;
            case R.id.popup_windows_settings_waypoint:
                hideAllContent();
                mContentWaypointParams.setVisibility(View.VISIBLE);
                break;
            case R.id.popup_windows_settings_map:
                hideAllContent();
                mContentMap.setVisibility(View.VISIBLE);
                break;
            case R.id.popup_windows_settings_others:
                hideAllContent();
                mContentOthers.setVisibility(View.VISIBLE);
                break;
            //地图类型：1 标准，2 卫星，4 混合
            case R.id.map_type_standard:
                if (null != settingCallback) {
                    settingCallback.onMapType(TextureMapView.MAP_TYPE_NORMAL);
                }
                break;
            case R.id.map_type_satellite:
                if (null != settingCallback) {
                    settingCallback.onMapType(TextureMapView.MAP_TYPE_SATELLITE);
                }
                break;
            case R.id.map_type_hybrid:
                if (null != settingCallback) {
                    settingCallback.onMapType(TextureMapView.MAP_TYPE_HYBRID);
                }
                break;
        }
    }

    /**
     * INVISIBLE keeps each panel's layout space, so switching tabs does not resize the popup.
     */
    private void hideAllContent() {
        mContentController.setVisibility(View.INVISIBLE);
        mContentWaypointParams.setVisibility(View.INVISIBLE);
        mContentMap.setVisibility(View.INVISIBLE);
        mContentOthers.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.calibrated_acceleration:
                if (null != settingCallback) {
                    settingCallback.onAccelerationCalibration();
                }
                break;
            case R.id.calibrated_magnetometer:
                if (null != settingCallback) {
                    settingCallback.onCompassCalibration();
                }
                break;
            case R.id.popup_windows_close:
                dismiss();
                break;
            case R.id.video_rotate:
                if (null != settingCallback) {
                    settingCallback.rotateVideo();
                }
                break;
            case R.id.waypoint_default_height_reduce:
                // SeekBar clamps setProgress to 0..max, so pressing reduce at 0 or add at max
                // changes nothing. Any change goes through the bar's listener, which updates the
                // text and Constants.
                mWaypointDefaultHeightSeekbar.setProgress(mWaypointDefaultHeightSeekbar.getProgress()-1);
                break;
            case R.id.waypoint_default_height_add:
                mWaypointDefaultHeightSeekbar.setProgress(mWaypointDefaultHeightSeekbar.getProgress()+1);
                break;
            case R.id.waypoint_speed_reduce:
                mWaypointSpeedSeekbar.setProgress(mWaypointSpeedSeekbar.getProgress()-1);
                break;
            case R.id.waypoint_speed_add:
                mWaypointSpeedSeekbar.setProgress(mWaypointSpeedSeekbar.getProgress()+1);
                break;
            case R.id.waypoint_stay_time_reduce:
                mWaypointStayTimeSeekbar.setProgress(mWaypointStayTimeSeekbar.getProgress()-1);
                break;
            case R.id.waypoint_stay_time_add:
                mWaypointStayTimeSeekbar.setProgress(mWaypointStayTimeSeekbar.getProgress()+1);
                break;
            // Restores the defaults through the bars' listeners: height progress 0 gives 5, stay
            // time progress 1 gives 1, and speed progress 0 gives 1. Each changed bar saves its
            // value.
            case R.id.reset_waypoint_params:
                mWaypointDefaultHeightSeekbar.setProgress(0);
                mWaypointStayTimeSeekbar.setProgress(1);
                mWaypointSpeedSeekbar.setProgress(0);
                break;
        }
    }

    /**
     * Can be called at any time; listeners read the field on each event, so later events reach the
     * new callback.
     */
    public void setSettingCallback(SettingCallback settingCallback) {
        this.settingCallback = settingCallback;
    }

    /**
     * Returns the row bound in init.
     */
    public TableRow getResolutionSettingContainer() {
        return mResolutionSettingContainer;
    }
}
