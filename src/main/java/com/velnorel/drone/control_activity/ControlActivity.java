/*
 * Runs the drone flight screen. It plays the live video, sends stick, gimbal and flight-mode
 * commands over an RX/TX protocol, and shows the telemetry that comes back. onCreate finds the
 * connected device and wraps its RX/TX communicator in the protocol named in settings. onResume
 * connects the command and RX/TX links, starts video and timed sending, and attaches the status
 * callback, which posts telemetry, map position and notices to the UI. Mode toggles, confirmation
 * popups and map taps become protocol calls, and photos, recordings and a five-second flight log
 * come from the video view and the latest sample. onPause detaches the callback and stops video
 * and logging, and finish closes the links and the device.
 */
package com.velnorel.drone.control_activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.guanxukeji.drone_rocker.ControlListener;
import com.guanxukeji.drone_rocker.ControlPanel;
import com.guanxukeji.drone_rocker.PTZControlSlider;
import com.guanxukeji.videobackgroundmusicpicker.BGMPicker;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.jaygoo.widget.VerticalRangeSeekBar;
import com.litesuits.orm.LiteOrm;
import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.drone.Constants;
import com.velnorel.drone.DevicesUtil;
import com.velnorel.drone.MyApplication;
import com.velnorel.drone.MyMediaScannerConnection;
import com.velnorel.drone.NetworkUtils;
import com.velnorel.drone.R;
import com.velnorel.drone.activitys.MediaSelectActivity;
import com.velnorel.drone.control_activity.fly_record.FlyRecordBean;
import com.velnorel.drone.control_activity.fly_record.FlyRecordPopupWindows;
import com.velnorel.drone.widget.NotificationBar;
import com.velnorel.ijkvideoview.encoder.EncodeBitmapAndMux2Mp4;
import com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.FilterChoosePopupWindows;
import com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.FilterListAdapter;
import com.velnorel.ijkvideoview.extra.particle_effects_choose_popupwindows.ParticleEffectsBean;
import com.velnorel.ijkvideoview.extra.particle_effects_choose_popupwindows.ParticleEffectsChoosePopupWindows;
import com.velnorel.ijkvideoview.extra.particle_effects_choose_popupwindows.ParticleEffectsListAdapter;
import com.velnorel.ijkvideoview.widget.media.IjkVideoView;
import com.velnorel.jrdevices.JRDevices;
import com.velnorel.jrdevices.JRRxTxCommunicator;
import com.velnorel.mr100devices.MR100Devices;
import com.velnorel.rxtxprotocol.RxTxProtocolFactory;
import com.velnorel.rxtxprotocol.base.RxTxProtocol;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneMsgCallback;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneStatusModel;
import com.velnorel.rxtxprotocol.blue_light_gps_protocol.BlueLightGPSProtocol;
import com.velnorel.rxtxprotocol.dfs_gps_protocol.DFSGPSProtocol;
import com.velnorel.rxtxprotocol.f200_gps_protocol.F200GPSProtocol;
import com.velnorel.rxtxprotocol.hy_blue_light_gps_protocol.HYBlueLightGPSProtocol;
import com.velnorel.texturemapview.TextureMapView;
import com.velnorel.texturemapview.internal.holder.BaseMapViewHolder;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import tv.danmaku.ijk.media.player_gx.IMediaPlayer;

/**
 * The activity is the click listener and the checked-change listener for most controls that
 * initView binds, and both onClick and onCheckedChanged dispatch on view id. Many checked-change
 * cases test isPressed(). A toggle set from code then changes only its look, and a user tap also
 * sends the command.
 */
public class ControlActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "ControlActivity";
    private Button controlBarBackButton;
    private Button controlBarAlbum;
    private Button controlBarUnlock;
    private Button controlBarTakePicture;
    private ToggleButton controlBarRecordVideo;
    private ToggleButton controlBarVrMode;
    private ToggleButton controlBarCoolVideo;
    private ToggleButton controlBarMvScale;
    private ToggleButton controlBarMvFilter;
    private Button controlBarMV;
    private Button controlBarMvAlbum;
    private Button controlBarSwitchCamera;
    private Button controlBarMusicList;
    private ToggleButton controlBarClose;
    private Button controlBarMvTakePicture;
    private ToggleButton controlBarMvRecordVideo;
    /**
     * Only one of the two bars is visible at a time. The MV bar holds filters, particle effects,
     * music and its own photo and record buttons. The MV and close buttons in onClick swap the
     * bars.
     */
    private ViewGroup controlBarDefault;
    private ViewGroup controlBarMVGroup;


    private ControlPanel rockerControlPanel;
    private VerticalRangeSeekBar mMagnifySeekbar;

    private IjkVideoView ijkVideoView;
    private ControlListener controlListener;
    private ImageView receiveImg;
    private ProgressBar receiveImgProgress;
    private FrameLayout receiveImgContainer;
    private FrameLayout mVideoViewContainer;
    /**
     * Connected device, read once in onCreate. Null means no device was connected, and the
     * lifecycle methods and most command paths check it before touching a link.
     */
    private Devices devices;
    private NotificationBar mNotificationBar;
    private ImageView mControlBarElectricQuantityImg;
    private ImageView mControlBarWifiSignal;
    private ImageView mControlBarGpsSignal;
    private TextView mControlBarGpsText;
    private ToggleButton mControlBarFlyMode;
    private TextView mVerticalSpeedText;
    private TextView mHorizontalSpeedText;
    private TextView mAltitudeText;
    private TextView mDistanceText;
    private Button mControlBarSetting;
    private LinearLayout mFlyModeGroup;
    private ToggleButton mFlyModeNormal;

    private ToggleButton mFlyModeWaypoint;
    private ToggleButton mFlyModeFollowMe;
    private ToggleButton mFlyModeSurround;
    private SettingPopupWindows settingPopupWindows;
    private TextView mWaypointAltitudeId;
    private TextView mWaypointAltitudeContent;
    private SeekBar mWaypointAltitudeSeekbar;
    private Button mWayPointSend;
    private Button mWaypointClear;
    private WaypointSettingsPopupWindows waypointSettingsPopupWindows;
    private View mWaypointModeToolBar;
    private Button mControlBarFlyback;
    private Button mControlBarScaleMapToHalfScreenBtn;
    private Button mControlBarScaleMapToFullScreenBtn;
    private LinearLayout mapContainer;
    private TextureMapView textureMapView;
    private TextView mToolsBarLat;
    private TextView mToolsBarLng;
    private TextView mToolsBarGPSMode;
    private TextView mToolsBarRoll;
    private TextView mToolsBarPitch;
    private TextView mToolsBarYaw;
    private Button mControlBarLanding;
    private TextView mControlBarElectricQuantityText;
    private TextView mControlBarRecordTimeText;
    private ToggleButton mControlBarMapBtn;
    private ToggleButton mControlBarRockerBtn;
    private FlightCommandConfirmationPopupWindows confirmationPopupWindows;
    private PTZControlSlider mPtzControlSlider;
    /**
     * Set in onCreate only after a device was found, so it stays null without one; the null checks
     * on it in handlers depend on that.
     */
    private RxTxProtocol rxTxProtocol;
    private FilterChoosePopupWindows filterChoosePopupWindows;
    private ScaleAnimation halfScaleToFullScreenAnimation;
    private ScaleAnimation fullScaleToHalfScreenAnimation;
    /**
     * True when the user opened the rocker panel with its own toggle, so leaving surround mode
     * does not hide a panel the user asked for.
     */
    private boolean isOpenRockerByUser;
    private int shutterSoundID;
    private SoundPool mSoundPool;
    private ScaleAnimation noneScaleToHalfAnimation;
    private Space mMapLeftSpace;
    private ParticleEffectsChoosePopupWindows particleEffectsChoosePopupWindows;
    private View mFlyRecord;
    private TextView mControlBarMVRecordTimeText;
    private TextView controlBarMusicName;
    private ToggleButton mControlBarScale;
    private TextView mControlTips;
    private ToggleButton mControlBarGesture;

    /**
     * Set in onCreate on the telemetry text views that change on every status update.
     * sendAccessibilityEvent and sendAccessibilityEventUnchecked are empty, so those views pass no
     * events on to the accessibility framework when their text changes.
     */
    private final View.AccessibilityDelegate delegate = new View.AccessibilityDelegate() {
        @Override
        public void sendAccessibilityEvent(View host, int eventType) {

        }

        @Override
        public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {

        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            return true;
        }

        @Override
        public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {

        }

        @Override
        public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {

        }

        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {

        }

        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
            return true;
        }

        @Override
        public AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
            return null;
        }

        @Override
        public boolean performAccessibilityAction(View host, int action, Bundle args) {
            return true;
        }

        @Override
        public void addExtraDataToAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfo info, @NonNull String extraDataKey, @Nullable Bundle arguments) {

        }
    };
    /**
     * Which camera the last switch-camera command asked for. It starts true and is flipped before
     * each switch command. On MR100 devices the take-picture case reads it: true fetches the photo
     * from the camera and false grabs a frame from the stream.
     */
    private boolean isMainCamera = true;
    /**
     * Status callback fed by the RX/TX protocol. Every view update is posted to the UI thread with
     * runOnUiThread or postDelayed. Only formatting and the activity's state fields are touched on
     * the calling thread. lastFlyState and the activity's last* fields hold previous values, so
     * notices fire only on a change.
     */
    private final DroneMsgCallback droneMsgCallback = new DroneMsgCallback() {
        // Null until the first update, so the first update with a non-null state counts as a
        // change.
        private DroneStatusModel.FlyStateType lastFlyState;

        @Override
        public void didRecvTakePhotoCmd() {
            // Replays a tap on the shutter button, so the photo source choice and the shutter
            // sound all come from onClick.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    controlBarTakePicture.performClick();
                }
            });
        }

        @Override
        public void didRecvRecordStartCmd() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // setChecked from code fires onCheckedChanged, but its isPressed() test skips
                    // toggleRecord there, so the explicit call below starts the recording once.
                    // Background music is mixed in only when BGM mode is on and the MV bar is the
                    // one showing.
                    controlBarRecordVideo.setChecked(true);
                    controlBarMvRecordVideo.setChecked(true);
                    toggleRecord(true, BGMPicker.isOpenBGMMode(getApplicationContext()) && controlBarMVGroup.getVisibility() == View.VISIBLE);
                }
            });
        }

        @Override
        public void didRecvRecordStopCmd() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both toggles are cleared first. toggleRecord(false, false) then runs every
                    // stop step (remote stop, timer, encoder, music), whether or not a recording
                    // was running.
                    controlBarRecordVideo.setChecked(false);
                    controlBarMvRecordVideo.setChecked(false);
                    toggleRecord(false, false);
                }
            });
        }

        @Override
        public void didRecvFollowmeStartCmd() {
            // Posted 500 ms later on the button and clicked only when the state differs, so a
            // repeated start command does nothing. performClick toggles the button, which runs
            // onCheckedChanged and toFollowMeMode. It also runs onClick, which closes the fly-mode
            // group.
            mFlyModeFollowMe.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mFlyModeFollowMe.isChecked()) {
                        mFlyModeFollowMe.performClick();
                    }
                }
            }, 500);
        }

        @Override
        public void didRecvFollowmeStopCmd() {
            // Mirror of the start handler: the button is clicked only while follow-me is still on,
            // which sends the exit through the same checked-change path.
            mFlyModeFollowMe.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mFlyModeFollowMe.isChecked()) {
                        mFlyModeFollowMe.performClick();
                    }
                }
            }, 500);
        }

        @Override
        public void didWheelLeftCmd() {

        }

        @Override
        public void didWheelRightCmd() {

        }

        @Override
        public void recvCircleCommand() {

        }

        @Override
        public void recvFollowmeCommand() {

        }

        @Override
        public void recvWaypointCommand() {

        }

        @Override
        public void droneFirmwareMsg(String s, String s1, int i) {

        }

        // The formatters and the formatted strings live on the callback object and are rewritten
        // on each update; the posted UI runnable reads whatever they hold when it runs.
        DecimalFormat decimalFormat1Place = new DecimalFormat("0.0");
        DecimalFormat decimalFormat5Place = new DecimalFormat("0.00000");
        String distanceString = "";
        String altitudeString = "";
        String speedHString = "";
        String speedVString = "";
        String batteryVoltageString = "";
        String droneLatString = "";
        String droneLngString = "";

        @Override
        public void droneStatusUpdate(final DroneStatusModel droneStatusModel) {
            // These writes happen on the callback's own thread. droneAltitude and droneLocation
            // feed follow-me and its distance check. The current* values gate calibration, map
            // point taps and the network receiver's notice.
            droneAltitude = droneStatusModel.altitude;
            droneLocation.setLatitude(droneStatusModel.droneLat);
            droneLocation.setLongitude(droneStatusModel.droneLng);
            currentGPSMode = droneStatusModel.gpsMode;
            currentFlyMode = droneStatusModel.flyMode;
            currentFlyState = droneStatusModel.flyState;
            // Wi-Fi strength is read from the phone on every update. calculateSignalLevel with 6
            // levels gives 0 to 5, which becomes the Wi-Fi icon's image level.
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 6);
            // One decimal for metric values and five for coordinates: altitude 12.345 becomes
            // "12.3m" and latitude 22.5 becomes "N:22.50000".
            altitudeString = decimalFormat1Place.format(droneStatusModel.altitude) + "m";
            speedHString = decimalFormat1Place.format(droneStatusModel.speedH) + "m/s";
            speedVString = decimalFormat1Place.format(droneStatusModel.speedV) + "m/s";
            batteryVoltageString = decimalFormat1Place.format(droneStatusModel.batteryVoltage) + "V";
            droneLatString = "N:" + decimalFormat5Place.format(droneStatusModel.droneLat);
            droneLngString = "E:" + decimalFormat5Place.format(droneStatusModel.droneLng);


            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With the F200 protocol and an SSID without "RFD", the reported home distance
                    // is remapped in two steps. Values up to 29 pass unchanged, and above 29 the
                    // power curve applies, so 100 becomes about 864. If that exceeds 1200, the
                    // second step starts again from the raw value: raw 150 curves to about 2611,
                    // so it becomes 1200 + (150 − 110) × 15 = 1800.
                    double homeDistance = droneStatusModel.homeDistance;
                    if (rxTxProtocol instanceof F200GPSProtocol && !wifiName.contains("RFD")) {
                        if (homeDistance > 29) {
                            homeDistance = 0.00306 * Math.pow(homeDistance, 2.7255);
                        }
                        if (homeDistance > 1200) {
                            homeDistance = 1200 + (droneStatusModel.homeDistance - 110) * 15;
                        }
                    }

                    distanceString = decimalFormat1Place.format(homeDistance) + "m";

                    mDistanceText.setText(distanceString);
                    mAltitudeText.setText(altitudeString);
                    // Kept for sendSurroundPoint, which sends the surround point at this altitude.
                    currentAltitude = droneStatusModel.altitude;
                    mHorizontalSpeedText.setText(speedHString);
                    mVerticalSpeedText.setText(speedVString);
                    mToolsBarLat.setText(droneLatString);
                    mToolsBarLng.setText(droneLngString);

                    // gpsMode 1 shows the GPS hold text. Any other value shows the optical-flow
                    // text on MR100 devices and the altitude-hold text on all others.
                    if (droneStatusModel.gpsMode == 1) {
                        mToolsBarGPSMode.setText(R.string.gps_fixed_point);
                    } else {
                        if (devices instanceof MR100Devices) {
                            mToolsBarGPSMode.setText(R.string.optical_flow_fixed_point);
                        } else {
                            mToolsBarGPSMode.setText(R.string.altitude_hold_mode);
                        }
                    }

                    // The int cast truncates toward zero, so a roll of −12.7 shows "-12".
                    mToolsBarRoll.setText("" + (int) droneStatusModel.rollAngle);
                    mToolsBarPitch.setText("" + (int) droneStatusModel.pitchAngle);
                    mToolsBarYaw.setText("" + (int) droneStatusModel.yawAngle);

                    mControlBarGpsText.setText(droneStatusModel.satelliteNum + "/s");
                    // DFS reports voltage instead of a percentage, so fixed thresholds pick the
                    // icon level: 8 V or more gives 100, 7.9 gives 80, 7.8 gives 60, 7.5 gives 40,
                    // and anything lower gives 10. For example, 7.85 V shows level 60. Other
                    // protocols show batteryLevel both as text with "%" and as the image level.
                    if (rxTxProtocol instanceof DFSGPSProtocol) {
                        mControlBarElectricQuantityText.setText(batteryVoltageString);
                        if (droneStatusModel.batteryVoltage >= 8) {
                            mControlBarElectricQuantityImg.setImageLevel(100);
                        } else if (droneStatusModel.batteryVoltage >= 7.9f) {
                            mControlBarElectricQuantityImg.setImageLevel(80);
                        } else if (droneStatusModel.batteryVoltage >= 7.8f) {
                            mControlBarElectricQuantityImg.setImageLevel(60);
                        } else if (droneStatusModel.batteryVoltage >= 7.5f) {
                            mControlBarElectricQuantityImg.setImageLevel(40);
                        } else {
                            mControlBarElectricQuantityImg.setImageLevel(10);
                        }
                    } else {
                        mControlBarElectricQuantityText.setText(droneStatusModel.batteryLevel + "%");
                        mControlBarElectricQuantityImg.setImageLevel(droneStatusModel.batteryLevel);
                    }

                    // The satellite count is used directly as the GPS icon level.
                    mControlBarGpsSignal.setImageLevel(droneStatusModel.satelliteNum);
                    mControlBarWifiSignal.setImageLevel(level);

                    // A latitude of exactly 0 is taken as no fix yet, and the map keeps the
                    // previous drone marker.
                    if (droneStatusModel.droneLat != 0) {
                        Location location = new Location("");
                        location.setLatitude(droneStatusModel.droneLat);
                        location.setLongitude(droneStatusModel.droneLng);
                        location.setBearing((float) droneStatusModel.yawAngle);
                        // The HY blue-light protocol's yaw is mirrored before use as bearing: yaw
                        // 90 becomes 270.
                        if (rxTxProtocol instanceof HYBlueLightGPSProtocol) {
                            location.setBearing(360 - (float) droneStatusModel.yawAngle);
                        }
                        textureMapView.updateDroneGPSLocation(location);
                    }

                    // A null state counts as on the ground. Landing and unlock swap only when the
                    // landing button's visibility has to change, so repeated updates in the same
                    // state make no view calls.
                    if (droneStatusModel.flyState == DroneStatusModel.FlyStateType.Locked || droneStatusModel.flyState == DroneStatusModel.FlyStateType.UnlockedNotTakeOff || droneStatusModel.flyState == null) {
                        if (mControlBarLanding.getVisibility() == View.VISIBLE) {
                            mControlBarLanding.setVisibility(View.INVISIBLE);
                            controlBarUnlock.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (mControlBarLanding.getVisibility() != View.VISIBLE) {
                            mControlBarLanding.setVisibility(View.VISIBLE);
                            controlBarUnlock.setVisibility(View.INVISIBLE);
                        }
                    }

                    //低电量预警
                    if (lowPowerWarningFlag != droneStatusModel.lowPowerWarning) {
                        // Warnings fire only when the level differs from the last one seen, which
                        // starts at 0. DFS and the other protocols use different text entries for
                        // levels 1 and 2. Any other level, such as a drop back to 0, only updates
                        // the flag.
                        if (rxTxProtocol instanceof DFSGPSProtocol) {
                            if (droneStatusModel.lowPowerWarning == 1) {//第一级
                                mNotificationBar.addTemporaryInformation(notificationTexts[25], notificationLevels[25]);
                            }
                            if (droneStatusModel.lowPowerWarning == 2) {//第二级
                                mNotificationBar.addTemporaryInformation(notificationTexts[26], notificationLevels[26]);
                            }
                        } else {
                            if (droneStatusModel.lowPowerWarning == 1) {//第一级
                                mNotificationBar.addTemporaryInformation(notificationTexts[10], notificationLevels[10]);
                            }
                            if (droneStatusModel.lowPowerWarning == 2) {//第二级
                                mNotificationBar.addTemporaryInformation(notificationTexts[11], notificationLevels[11]);
                            }
                        }

                        lowPowerWarningFlag = droneStatusModel.lowPowerWarning;
                    }


                    //锁定状态切换通知栏提示
                    if (droneStatusModel.flyState != lastFlyState) {

                        // Only state transitions are announced. Entering UnlockedNotTakeOff adds a
                        // temporary notice, plus a second one when gpsMode is 0. Entering
                        // locked_rotor sets the permanent notice. Every change updates
                        // lastFlyState, including changes to states that show nothing.
                        if (droneStatusModel.flyState == DroneStatusModel.FlyStateType.UnlockedNotTakeOff) {
                            mNotificationBar.addTemporaryInformation(notificationTexts[3], notificationLevels[3]);
                            if (droneStatusModel.gpsMode == 0) {
                                mNotificationBar.addTemporaryInformation(notificationTexts[15], notificationLevels[15]);
                            }
                        }
                        if (droneStatusModel.flyState == DroneStatusModel.FlyStateType.locked_rotor) {
                            mNotificationBar.setPermanentNotificationInformation(notificationTexts[14], notificationLevels[14]);
                        }

                        lastFlyState = droneStatusModel.flyState;
                    }

                    // The shared sample is overwritten here on the UI thread and copied every 5 s
                    // by startAutoSaveFlyRecord. The distance stored is the remapped value shown
                    // on screen, not the raw one.
                    currentFlyRecordBeanSample.setFly_altitude(droneStatusModel.altitude);
                    currentFlyRecordBeanSample.setFly_distance(homeDistance);
                    currentFlyRecordBeanSample.setFly_horizontal_speed(droneStatusModel.speedH);
                    currentFlyRecordBeanSample.setFly_vertical_speed(droneStatusModel.speedV);
                    currentFlyRecordBeanSample.setFly_latitude(droneStatusModel.droneLat);
                    currentFlyRecordBeanSample.setFly_longitude(droneStatusModel.droneLng);


                    if (rxTxProtocol instanceof DFSGPSProtocol) {

                        // The compass tip is hidden when both calibration values are nonzero.
                        // Otherwise it shows the X text when X is 0, or the Y text when only Y is
                        // 0. The text is replaced only when it differs from what is already shown.
                        if (droneStatusModel.compassCalibrationX != 0 && droneStatusModel.compassCalibrationY != 0) {
                            if (mControlTips.getVisibility() == View.VISIBLE) {
                                mControlTips.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            if (mControlTips.getVisibility() != View.VISIBLE) {
                                mControlTips.setVisibility(View.VISIBLE);
                            }
                            if (droneStatusModel.compassCalibrationX == 0) {
                                if (!TextUtils.equals(notificationTexts[23], mControlTips.getText())) {
                                    mControlTips.setText(notificationTexts[23]);
                                }
                            } else {
                                if (droneStatusModel.compassCalibrationY == 0) {
                                    if (!TextUtils.equals(notificationTexts[24], mControlTips.getText())) {
                                        mControlTips.setText(notificationTexts[24]);
                                    }
                                }
                            }
                        }

                        // The DFS permanent notice is re-chosen only when flyMode or flyBackStatus
                        // changes. Priority: FlyBack, then HeadLess, then flyBackStatus 2, then
                        // flyBackStatus 5, then GPS hold with more than 9 satellites, else the
                        // default. For example, Stabilize with status 0, gpsMode 1 and 10
                        // satellites picks entry 19, and with 9 satellites it picks entry 2.
                        if (droneStatusModel.flyMode != lastFlyMode || droneStatusModel.flyBackStatus != lastFlyBackStatus) {
                            if (droneStatusModel.flyMode == DroneStatusModel.FlyModeType.FlyBack) {
                                mNotificationBar.setPermanentNotificationInformation(notificationTexts[4], notificationLevels[4]);
                            } else {
                                if (droneStatusModel.flyMode == DroneStatusModel.FlyModeType.HeadLess) {
                                    mNotificationBar.setPermanentNotificationInformation(notificationTexts[20], notificationLevels[20]);
                                } else {// other
                                    if (droneStatusModel.flyBackStatus == 2) {
                                        mNotificationBar.setPermanentNotificationInformation(notificationTexts[21], notificationLevels[21]);
                                    } else {
                                        if (droneStatusModel.flyBackStatus == 5) {
                                            mNotificationBar.setPermanentNotificationInformation(notificationTexts[22], notificationLevels[22]);
                                        } else {
                                            if (droneStatusModel.satelliteNum > 9 && droneStatusModel.gpsMode == 1) {
                                                mNotificationBar.setPermanentNotificationInformation(notificationTexts[19], notificationLevels[19]);
                                            } else {
                                                mNotificationBar.setPermanentNotificationInformation(notificationTexts[2], notificationLevels[2]);
                                            }
                                        }
                                    }
                                }
                            }
                            lastFlyMode = droneStatusModel.flyMode;
                            lastFlyBackStatus = droneStatusModel.flyBackStatus;
                        }

                    } else {
                        // For non-DFS protocols the notice is re-chosen when flyMode, the
                        // off-the-ground flag or gpsMode changes. The flag is true for every state
                        // other than Locked, null included.
                        boolean isShowTakeOffNotifications = droneStatusModel.flyState != DroneStatusModel.FlyStateType.Locked;
                        if (droneStatusModel.flyMode != lastFlyMode || isShowTakeOffNotifications != isShowingTakeOffNotifications || droneStatusModel.gpsMode != lastGPSMode) {
                            // These are separate ifs, not a chain. FlyBack, RouteFlight, FollowMe
                            // and Surround each set their own notice, and the
                            // Stabilize/HighLimit/Hovering block below picks one of four notices
                            // by lock state and gpsMode.
                            if (droneStatusModel.flyMode == DroneStatusModel.FlyModeType.FlyBack) {
                                mNotificationBar.setPermanentNotificationInformation(notificationTexts[4], notificationLevels[4]);
                            }
                            if (droneStatusModel.flyMode == DroneStatusModel.FlyModeType.RouteFlight) {
                                mNotificationBar.setPermanentNotificationInformation(notificationTexts[16], notificationLevels[16]);
                            }
                            if (droneStatusModel.flyMode == DroneStatusModel.FlyModeType.FollowMe) {
                                mNotificationBar.setPermanentNotificationInformation(notificationTexts[17], notificationLevels[17]);
                            }
                            if (droneStatusModel.flyMode == DroneStatusModel.FlyModeType.Surround) {
                                mNotificationBar.setPermanentNotificationInformation(notificationTexts[18], notificationLevels[18]);
                                // setChecked from code runs the surround case of onCheckedChanged,
                                // which shows or hides the rocker panel. It sends no mode command,
                                // because the button is not pressed.
                                mFlyModeSurround.setChecked(true);
                            } else {
                                //添加后台收到指令切换到其它模式
                                mFlyModeSurround.setChecked(false);
                            }
                            if (droneStatusModel.flyMode == DroneStatusModel.FlyModeType.Stabilize || droneStatusModel.flyMode == DroneStatusModel.FlyModeType.HighLimit || droneStatusModel.flyMode == DroneStatusModel.FlyModeType.Hovering) {
                                // The same four-way choice as the network receiver: Locked with
                                // gpsMode 1 gives entry 28 and Locked otherwise gives 2. Not
                                // Locked with gpsMode 1 gives 19, otherwise 27.
                                if (droneStatusModel.flyState == DroneStatusModel.FlyStateType.Locked) {
                                    if (droneStatusModel.gpsMode == 1) {
                                        mNotificationBar.setPermanentNotificationInformation(notificationTexts[28], notificationLevels[28]);
                                    } else {
                                        mNotificationBar.setPermanentNotificationInformation(notificationTexts[2], notificationLevels[2]);
                                    }
                                } else {
                                    if (droneStatusModel.gpsMode == 1) {
                                        mNotificationBar.setPermanentNotificationInformation(notificationTexts[19], notificationLevels[19]);
                                    } else {
                                        mNotificationBar.setPermanentNotificationInformation(notificationTexts[27], notificationLevels[27]);
                                    }
                                }
                            }
                            lastFlyMode = droneStatusModel.flyMode;
                            lastGPSMode = droneStatusModel.gpsMode;
                            isShowingTakeOffNotifications = isShowTakeOffNotifications;
                        }
                    }
                }
            });
        }

        @Override
        public void droneTestInfoUpdate(DroneStatusModel droneStatusModel) {
        }
    };
    /**
     * Previous DFS flyBackStatus. Together with lastFlyMode it decides when the DFS notice is
     * rewritten.
     */
    private int lastFlyBackStatus = 0;
    private boolean isShowFullScreenMap = false;
    /**
     * Starts at 5, so a surround point sent before the first status update carries altitude 5.
     */
    private volatile double currentAltitude = 5;
    /**
     * Latest reported altitude. Follow-me and the surround sender attach it to the phone's
     * location before sending.
     */
    private double droneAltitude;
    /**
     * One Location object updated in place by each status update. Longitude 0 means no drone
     * position yet, and follow-me refuses to start then.
     */
    private Location droneLocation = new Location("");
    private FlyRecordPopupWindows flyRecordPopupWindows;
    /**
     * Follow-me position sender. It is disposed before every follow-me change and in finish.
     */
    private Disposable sendMyLocationTask;
    private Disposable countRecordTimeTask;
    /**
     * Registered in onResume and unregistered in onPause. On a connectivity broadcast it sets the
     * disconnected notice when the device is gone, or otherwise one of four notices by lock state
     * and gpsMode. Clearing lastFlyMode makes the next status update see a mode change and choose
     * its own notice again.
     */
    private final BroadcastReceiver networkChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mNotificationBar != null) {
                if (DevicesUtil.isDevicesStillConnected(getApplicationContext()) && DevicesUtil.getCurrentConnectDevices() != null) {
                    lastFlyMode = null;
                    if (currentFlyState != DroneStatusModel.FlyStateType.Locked) {
                        if (currentGPSMode == 1) {
                            mNotificationBar.setPermanentNotificationInformation(notificationTexts[19], notificationLevels[19]);
                        } else {
                            mNotificationBar.setPermanentNotificationInformation(notificationTexts[27], notificationLevels[27]);
                        }
                    } else {
                        if (currentGPSMode == 1) {
                            mNotificationBar.setPermanentNotificationInformation(notificationTexts[28], notificationLevels[28]);
                        } else {
                            mNotificationBar.setPermanentNotificationInformation(notificationTexts[2], notificationLevels[2]);
                        }
                    }
                } else {
                    lastFlyMode = null;
                    mNotificationBar.setPermanentNotificationInformation(notificationTexts[0], notificationLevels[0]);
                }
            }
        }
    };
    /**
     * Latest mode, state and GPS mode from the status callback. currentFlyState stays null until
     * the first update, and null counts as not Locked, so calibration is refused before any update
     * arrives.
     */
    private DroneStatusModel.FlyModeType currentFlyMode;
    private DroneStatusModel.FlyStateType currentFlyState;
    private int currentGPSMode;
    private Disposable sendMyLocationForSurroundModeTask;
    private CompassCalibrationTutorialVideoPopupWindow tutorialVideoPopupWindow;
    /**
     * Null forces the next status update to treat the mode as changed, which the network receiver
     * relies on.
     */
    private DroneStatusModel.FlyModeType lastFlyMode;
    private int lastGPSMode;
    private boolean isShowingTakeOffNotifications;
    /**
     * Last low-power level seen. It starts at 0, and only levels 1 and 2 produce a notice.
     */
    private int lowPowerWarningFlag;
    /**
     * Latest telemetry, rewritten by every status update and copied into a new row by the
     * auto-save task.
     */
    private FlyRecordBean currentFlyRecordBeanSample = new FlyRecordBean();
    private Disposable saveFlyRecordTask;
    /**
     * Loaded in onCreate. notificationTexts[i] is shown with notificationLevels[i] as its drawable
     * level, so the two resource arrays must keep the same order and length.
     */
    private String[] notificationTexts;
    private int[] notificationLevels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView. The flags give a full-screen
        // window that keeps the screen on during flight.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // First of several calls: focus regain and every touch-down hide the navigation bar again.
        hideVirtualButtons();


        // initView must run before anything below uses a view field.
        setContentView(R.layout.activity_control);
        initView();
        initAnimation();

        // The telemetry views that change on every update get the delegate whose send methods are
        // empty.
        mDistanceText.setAccessibilityDelegate(delegate);
        mAltitudeText.setAccessibilityDelegate(delegate);
        mHorizontalSpeedText.setAccessibilityDelegate(delegate);
        mVerticalSpeedText.setAccessibilityDelegate(delegate);
        mControlBarGpsText.setAccessibilityDelegate(delegate);
        mControlBarElectricQuantityText.setAccessibilityDelegate(delegate);
        mToolsBarLat.setAccessibilityDelegate(delegate);
        mToolsBarLng.setAccessibilityDelegate(delegate);
        mToolsBarRoll.setAccessibilityDelegate(delegate);
        mToolsBarPitch.setAccessibilityDelegate(delegate);
        mToolsBarYaw.setAccessibilityDelegate(delegate);
        // While the drone reports RouteFlight, a tap that would add a map point is consumed by
        // returning true, and a toast explains why. In any other mode the tap goes through.
        textureMapView.setOnInterceptAddPointCallback(new BaseMapViewHolder.OnInterceptAddPointCallback() {
            @Override
            public boolean onInterceptAddPointEvent(MotionEvent event) {
                if (currentFlyMode == DroneStatusModel.FlyModeType.RouteFlight) {
                    Toast.makeText(ControlActivity.this, R.string.in_waypoint_mode, Toast.LENGTH_SHORT).show();
                    return true;
                }
                return false;
            }
        });
        // These must be loaded before onResume shows entry 1 and before any status update or
        // network broadcast indexes into them.
        notificationTexts = getResources().getStringArray(R.array.notification);
        notificationLevels = getResources().getIntArray(R.array.notification_drawable_level);

        // Handles may move. Right-hand layout and accelerometer control follow saved settings, and
        // the settings popup can change both later.
        rockerControlPanel.setSliderVisibility(View.INVISIBLE);
        rockerControlPanel.setRocketMovable(true);//手柄是否可以移动
        if (Constants.getIsRightHandMode(this)) {
            rockerControlPanel.setRightHandMode(true);//右手模式
        }
        if (Constants.getIsGravitySensorControlMode(this)) {
            rockerControlPanel.turnOnTheAccelerometerController(true, null);
        }

        // Both popups are built here because the MV toggles and the close button show and dismiss
        // them directly.
        initFilterPopupWindows();

        initParticleSystemPopupWindows();

        // Magnification is left value / 10 + 1, so progress 1 gives 1.1 and 10 gives 2.
        mMagnifySeekbar.setProgress(1);
        mMagnifySeekbar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                ijkVideoView.setMagnification(leftValue / 10 + 1);
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        // The waypoint popup is created on first use and reused. Its title carries the 1-based
        // marker index, so position 0 shows as 1.
        textureMapView.setOnWayPointMarkerClickListener(new BaseMapViewHolder.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Location location, int position) {
                if (waypointSettingsPopupWindows == null) {
                    waypointSettingsPopupWindows = new WaypointSettingsPopupWindows(ControlActivity.this);
                }
                waypointSettingsPopupWindows.setWaypointAltitudeId(getString(R.string.popup_windows_setting_waypoint) + (position + 1));
                // The old callback is cleared before the new value is set. If setting the value
                // notifies the callback, the previous marker's Location does not receive it.
                waypointSettingsPopupWindows.setWaypointSettingCallback(null);
                // The popup shows the stored altitude minus 5, so 25 m shows 20, and an unset
                // altitude of 0 shows 0. onAltitude writes the popup's value straight into the
                // marker's Location, which sendWayPoint later copies.
                if (location.getAltitude() != 0) {
                    waypointSettingsPopupWindows.setWaypointAltitudeValue((int) (location.getAltitude() - 5));
                } else {
                    waypointSettingsPopupWindows.setWaypointAltitudeValue(0);
                }
                waypointSettingsPopupWindows.setWaypointSettingCallback(new WaypointSettingsPopupWindows.SettingCallback() {
                    @Override
                    public void onAltitude(int altitude) {
                        location.setAltitude(altitude);
                    }
                });
                // Opened 100 dp from the left along the bottom, and only when not already showing,
                // so repeated marker taps only update the open popup.
                if (waypointSettingsPopupWindows.isShowing() == false)
                    waypointSettingsPopupWindows.showAtLocation(controlBarBackButton, Gravity.BOTTOM, dip2px(100), 0);
                return false;
            }
        });

        //加载快门声
        mSoundPool = new SoundPool(100, AudioManager.STREAM_MUSIC, 0);
        // load is asynchronous, so the returned ID may not play until loading finishes. The pool
        // allows up to 100 streams on the music stream.
        shutterSoundID = mSoundPool.load(this, R.raw.shutter, 0);


        // Without a device the method stops here. rxTxProtocol, the video prepared listener, the
        // rocker and PTZ listeners and wifiName are then never set, and onResume, onPause and
        // finish skip device work by checking devices.
        devices = DevicesUtil.getCurrentConnectDevices();
        if (devices == null) {
            Toast.makeText(this, getString(R.string.devices_not_connect), Toast.LENGTH_SHORT).show();
            return;
        }

        // The protocol named in settings wraps an adapter over the device's own RX/TX
        // communicator. send forwards the bytes and reports 0. connectInternal, disconnectInternal
        // and interruptSend do nothing and return 0, and isConnected reports true, because the
        // device communicator is connected in onResume and disconnected in finish.
        rxTxProtocol = RxTxProtocolFactory.createByName(Constants.getRxTxProtocolName(this), new RxTxCommunicator(devices) {
            @Override
            public int send(byte[] bytes) {
                devices.getRxTxCommunicator().send(bytes);
                return 0;
            }

            @Override
            public int connectInternal() {
                return 0;
            }

            @Override
            public int disconnectInternal() {
                return 0;
            }

            @Override
            public int interruptSend() {
                return 0;
            }

            public String bytesToHex(byte[] bytes) {
                StringBuffer hexString = new StringBuffer();
                //把数组每一字节换成16进制连成字符串
                int digital;
                for (int i = 0; i < bytes.length; i++) {
                    digital = bytes[i];
                    if (digital < 0) {
                        digital += 256;
                    }
                    if (digital < 16) {
                        hexString.append(0);
                    }
                    hexString.append(Integer.toHexString(digital));
                }
                return hexString.toString();
            }

            @Override
            public void setOnReceiveCallback(final OnReceiveCallback onReceiveCallback) {

                // Received bytes pass straight from the device communicator to the protocol's own
                // receive callback.
                devices.getRxTxCommunicator().setOnReceiveCallback(new OnReceiveCallback() {
                    @Override
                    public void onReceive(byte[] arg) {
                        onReceiveCallback.onReceive(arg);
                    }
                });
            }

            @Override
            public boolean isConnected() {
                return true;
            }
        });
        // Speed mode comes from settings; the settings popup's onHighSpeedMode changes it later.
        if (Constants.getIsHighSpeedMode(this)) {
            rxTxProtocol.setHighSpeed(true);
        } else {
            rxTxProtocol.setHighSpeed(false);
        }
        if (rxTxProtocol instanceof HYBlueLightGPSProtocol) {
            ((HYBlueLightGPSProtocol) rxTxProtocol).setReadBatteryMode(1);
            ((HYBlueLightGPSProtocol) rxTxProtocol).setRecordMode(1);
        }

        // Preview quality 1 when high-resolution preview is on, else 2. The frame read timeout is
        // 3 * 1000.
        devices.getVideoCommunicator().setVideoDefaultQuality(Constants.getIsHighResolutionPreview(this) ? 1 : 2);
        devices.getVideoCommunicator().setReadFrameTimeOut(3 * 1000);
        devices.getVideoCommunicator().setShouldReconnectTimes(-1);

        // Once playback is prepared the view is made opaque and faded in from 0 over 1500 ms.
        // fillAfter keeps it at full alpha after the fade.
        ijkVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(IMediaPlayer mp) {
                ijkVideoView.setAlpha(1f);

                AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
                alphaAnimation.setDuration(1500);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                ijkVideoView.startAnimation(alphaAnimation);
            }
        });


        // Each rocker event hands yaw, throttle, roll and pitch straight to the protocol. The
        // progress, movement and pointer arguments are not used.
        controlListener = new ControlListener() {
            @Override
            public void onRockerAction(float yaw, float accelerator, int yawProgress, int acceleratorProgress, float roll, float pitch, int rollProgress, int pitchProgress,int isMoving,int movingPointerID) {
                rxTxProtocol.setYaw(yaw);
                rxTxProtocol.setAccelerator(accelerator);


                rxTxProtocol.setRoll(roll);
                rxTxProtocol.setPitch(pitch);
            }

            // Track replay turns the direction in ratio into a roll/pitch vector of fixed length m
            // = 75. a = 75 * |r0| / sqrt(r0² + r1²) and b = sqrt(75² - a²), so a² + b² = 75².
            // Roll takes the sign of ratio[0]. Pitch takes the opposite sign of ratio[1]. Example:
            // ratio (3, 4) gives roll 45 and pitch -60.
            @Override
            public void onReplayTrackAction(float value, float[] ratio, int startRockerMoveX, int startRockerMoveY, int endRockerMoveX, int endRockerMoveY) {

                final float m = 75;//原始向量倍数

                // A ratio[0] of 0 makes the quotient infinite, so a becomes 0 and b becomes 75.
                // With ratio[1] ≥ 0 the pitch sent is −75.
                float a = (float) Math.sqrt((Math.pow(m, 2)) / (1 + Math.pow(ratio[1], 2) / Math.pow(ratio[0], 2)));
                float b = (float) Math.sqrt(m * m - a * a);

                a = a * (ratio[0] < 0 ? -1 : 1);
                b = b * (ratio[1] < 0 ? 1 : -1);
                //roll
                rxTxProtocol.setRoll(a);
                //pitch
                rxTxProtocol.setPitch(b);
            }

            @Override
            public void onReplayTrackActionCancel() {
                // Ending a replay sets roll and pitch back to 0.
                rxTxProtocol.setRoll(0);
                rxTxProtocol.setPitch(0);
            }
        };

        rockerControlPanel.setControlListener(controlListener);

        mPtzControlSlider.setListener(new PTZControlSlider.SliderChangeListener() {
            @Override
            public void onTouchMidpointChange(float progress) {
                // Slider progress times 180, so progress 0.5 sends 90.
                rxTxProtocol.setCameraPositionValue(180.0f * progress);
            }
        });


        // The SSID is saved in Constants, where finish clears it, and kept in wifiName for the
        // F200 distance test in the status callback.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        Constants.setDevicesSSID(getApplicationContext(), wifiInfo.getSSID());
        wifiName = wifiInfo.getSSID();

        // The JR communicator takes the access point's BSSID as its MAC and has encryption
        // switched on.
        if (devices.getRxTxCommunicator() instanceof JRRxTxCommunicator) {
            ((JRRxTxCommunicator) devices.getRxTxCommunicator()).setMac(wifiInfo.getBSSID());
            ((JRRxTxCommunicator) devices.getRxTxCommunicator()).setEncryptData(true);
        }

    }

    /**
     * Stays empty when no device was found, because onCreate returns before reading the SSID.
     */
    private String wifiName = "";

    /**
     * Scale animations for the video container. All three pivot on the parent's left edge and
     * vertical centre: full to half when the map opens, half to full when it closes, and 0 to half
     * when the map leaves full screen. fillAfter keeps the end scale drawn after each 500 ms run.
     * The container's layout size does not change.
     */
    private void initAnimation() {
        //半屏
        halfScaleToFullScreenAnimation = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, ScaleAnimation.RELATIVE_TO_PARENT, 0f, ScaleAnimation.RELATIVE_TO_PARENT, 0.5f);
        halfScaleToFullScreenAnimation.setDuration(500);
        halfScaleToFullScreenAnimation.setInterpolator(new AnticipateOvershootInterpolator());
        halfScaleToFullScreenAnimation.setFillAfter(true);

        //全屏
        fullScaleToHalfScreenAnimation = new ScaleAnimation(1f, 0.5f, 1f, 0.5f, ScaleAnimation.RELATIVE_TO_PARENT, 0f, ScaleAnimation.RELATIVE_TO_PARENT, 0.5f);
        fullScaleToHalfScreenAnimation.setDuration(500);
        fullScaleToHalfScreenAnimation.setInterpolator(new AnticipateOvershootInterpolator());
        fullScaleToHalfScreenAnimation.setFillAfter(true);

        noneScaleToHalfAnimation = new ScaleAnimation(0f, 0.5f, 0f, 0.5f, ScaleAnimation.RELATIVE_TO_PARENT, 0f, ScaleAnimation.RELATIVE_TO_PARENT, 0.5f);
        noneScaleToHalfAnimation.setDuration(500);
        noneScaleToHalfAnimation.setInterpolator(new AnticipateOvershootInterpolator());
        noneScaleToHalfAnimation.setFillAfter(true);
    }

    /**
     * Tapping the current effect again removes it, and lastPosition −1 means none is set. Tapping
     * 2 applies effect 2, tapping 2 again clears it, and tapping 3 then applies 3.
     */
    private void initParticleSystemPopupWindows() {
        particleEffectsChoosePopupWindows = ParticleEffectsChoosePopupWindows.getDefaultParticleEffectsPopupWindows(this);
        particleEffectsChoosePopupWindows.setOnItemClickListener(new ParticleEffectsListAdapter.OnItemClickListener() {
            int lastPosition = -1;

            @Override
            public void onItemClick(View view, List<ParticleEffectsBean> datas, int position) {
                if (position == lastPosition) {
                    lastPosition = -1;
                    ijkVideoView.setNoneParticleSystem();
                } else {
                    lastPosition = position;
                    ijkVideoView.setParticleSystem(ControlActivity.this, datas.get(position).getPlistFile(), datas.get(position).getTextureResourceID());
                }
            }
        });
    }

    /**
     * Each filter choice replaces the video view's GPU filter; no toggle-off state is kept here.
     */
    private void initFilterPopupWindows() {
        filterChoosePopupWindows = FilterChoosePopupWindows.getDefaultFilterPopupWindows(this);
        filterChoosePopupWindows.setOnItemClickListener(new FilterListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, GPUImageFilter filter, int position) {
                ijkVideoView.setGPUFilter(filter);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideVirtualButtons();

        // The music label is refreshed on every resume, which also covers coming back from the
        // music picker started in onClick.
        if (BGMPicker.isOpenBGMMode(getApplicationContext())) {
            controlBarMusicName.setText(BGMPicker.getBGMName(getApplicationContext()));
        } else {
            controlBarMusicName.setText(R.string.please_choose_bgm);
        }

        // Order: command link with auto-reconnect every 3 * 1000, video into the view, status
        // callback, connecting notice (entry 1), then the RX/TX link and timed sending with period
        // argument 70. onPause undoes the command link, video and callback, but the RX/TX link
        // stays up until finish.
        if (devices != null) {

            devices.getCMDCommunicator().setAutoReconnect(true, 3 * 1000);
            devices.getCMDCommunicator().setShouldReconnectTimes(-1);
            devices.getCMDCommunicator().connect();

            ijkVideoView.setVideoCommunicator(devices.getVideoCommunicator());
            ijkVideoView.setRender(0);
            ijkVideoView.start();
            rxTxProtocol.setDroneMsgCallback(droneMsgCallback);

            mNotificationBar.setPermanentNotificationInformation(notificationTexts[1], notificationLevels[1]);

            devices.getRxTxCommunicator().setAutoReconnect(true, 3 * 1000);
            devices.getRxTxCommunicator().setShouldReconnectTimes(-1);
            devices.getRxTxCommunicator().connect();
            rxTxProtocol.startAutomaticTimingSend(70);


        }

        // Any photo preview still showing from before the pause is hidden.
        receiveImgContainer.setVisibility(View.INVISIBLE);

        // Every register here is matched by the unregister in onPause, so a resume and pause cycle
        // never leaves the receiver registered twice.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkChangeListener, intentFilter);
        // Matched by stopAutoSaveFlyRecord in onPause, so rows are saved only while the screen is
        // resumed.
        startAutoSaveFlyRecord();
    }

    private boolean isAttach;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The network dialog check runs only when onCreate found a device.
        if (devices != null)
            NetworkUtils.checkIfNeedShowDialog(this);
        isAttach = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttach = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // JRDevices keep playback running across a pause; other devices stop it. A recording under
        // way is ended by the drone's stop-command handler. The drone callback is removed so status
        // updates stop touching views while paused. The RX/TX link and timed sending keep running
        // until finish().
        if (!(devices instanceof JRDevices))
            ijkVideoView.stopPlayback();
        if (devices != null) {
            if (isRecording) {
                droneMsgCallback.didRecvRecordStopCmd();// on the UI thread, so it runs at once
            }
            devices.getCMDCommunicator().disconnect();

            ijkVideoView.stopRecord();

            rxTxProtocol.setDroneMsgCallback(null);

        }
        // unregisterReceiver throws for a receiver that is not registered, so this depends on the
        // unconditional register in onResume.
        unregisterReceiver(networkChangeListener);
        stopAutoSaveFlyRecord();
    }

    /**
     * Every 5 s, starting 5 s after the call, copies the latest sample into a new FlyRecordBean
     * with a "yyyy-MM-dd HH:mm:ss" timestamp and saves it through LiteOrm. Observable.interval
     * runs on RxJava's computation scheduler, so saving happens off the UI thread. Any previous
     * task is disposed first, so repeated resumes do not stack savers.
     */
    private void startAutoSaveFlyRecord() {
        final LiteOrm liteOrm = ((MyApplication) getApplication()).getLiteOrm();
        if (saveFlyRecordTask != null)
            saveFlyRecordTask.dispose();
        saveFlyRecordTask = Observable.interval(5, TimeUnit.SECONDS)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // With no device the tick is skipped, but the timer keeps running until
                        // disposed.
                        if (devices == null)
                            return;
                        Date currentTime = new Date();
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String dateString = formatter.format(currentTime);
                        FlyRecordBean flyRecordBean = new FlyRecordBean();
                        flyRecordBean.setFly_data(dateString);
                        flyRecordBean.setFly_distance(currentFlyRecordBeanSample.getFly_distance());
                        flyRecordBean.setFly_altitude(currentFlyRecordBeanSample.getFly_altitude());
                        flyRecordBean.setFly_horizontal_speed(currentFlyRecordBeanSample.getFly_horizontal_speed());
                        flyRecordBean.setFly_vertical_speed(currentFlyRecordBeanSample.getFly_vertical_speed());
                        flyRecordBean.setFly_latitude(currentFlyRecordBeanSample.getFly_latitude());
                        flyRecordBean.setFly_longitude(currentFlyRecordBeanSample.getFly_longitude());
                        liteOrm.save(flyRecordBean);
                    }
                });
    }

    private void stopAutoSaveFlyRecord() {
        if (saveFlyRecordTask != null)
            saveFlyRecordTask.dispose();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Popups and dialogs take focus, so the bars are hidden again when this window gets focus
        // back.
        if (hasFocus) {
            hideVirtualButtons();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Non-sticky immersive mode shows the bars after an edge swipe and clears the flags, so
        // each touch-down restores them.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            hideVirtualButtons();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The layout flags lay content out as if the bars were hidden, so it does not shift when they
     * reappear. SYSTEM_UI_FLAG_IMMERSIVE keeps the bars hidden through ordinary touches until the
     * user swipes from an edge.
     */
    private void hideVirtualButtons() {
        View decorView = getWindow().getDecorView();
        //隐藏虚拟按键并沉浸式全屏
        int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        decorView.setSystemUiVisibility(option);

    }

    /**
     * Device teardown happens here rather than in onPause. The follow-me location sender and the
     * shutter sound are released. Timed sending is stopped before the RX/TX link is disconnected
     * and the device closed. The stored SSID is then cleared.
     */
    @Override
    public void finish() {
        // super.finish only schedules the close, so the teardown below still runs within this call
        // with every view and link in place.
        super.finish();
        ijkVideoView.stopPlayback();
        if (sendMyLocationTask != null)
            sendMyLocationTask.dispose();
        mSoundPool.release();

        textureMapView.onDestroy();
        if (devices != null) {
            rxTxProtocol.stopAutomaticTimingSend();
            devices.getRxTxCommunicator().disconnect();
            devices.close();
        }
        Constants.setDevicesSSID(getApplicationContext(), "");
    }

    /**
     * Binds every view and registers this activity as its listener. The four mode toggles get both
     * listeners: onClick only collapses the mode group, and onCheckedChanged does the mode change.
     */
    private void initView() {
        controlBarDefault = findViewById(R.id.control_bar_default);
        controlBarMVGroup = findViewById(R.id.control_bar_mv_group);

        controlBarBackButton = findViewById(R.id.control_bar_back_button);
        controlBarBackButton.setOnClickListener(this);
        controlBarSwitchCamera = findViewById(R.id.control_bar_switch_camera);
        controlBarSwitchCamera.setOnClickListener(this);
        controlBarAlbum = findViewById(R.id.control_bar_album);
        controlBarAlbum.setOnClickListener(this);
        controlBarMV = findViewById(R.id.control_bar_mv);
        controlBarMV.setOnClickListener(this);
        controlBarUnlock = findViewById(R.id.control_bar_unlock);
        controlBarUnlock.setOnClickListener(this);
        controlBarTakePicture = findViewById(R.id.control_bar_take_picture);
        controlBarTakePicture.setOnClickListener(this);
        controlBarRecordVideo = findViewById(R.id.control_bar_record_video);
        controlBarRecordVideo.setOnCheckedChangeListener(this);
        controlBarVrMode = findViewById(R.id.control_bar_vr_mode);
        controlBarVrMode.setOnCheckedChangeListener(this);
        controlBarVrMode.setOnClickListener(this);
        controlBarCoolVideo = findViewById(R.id.control_bar_cool_video);
        controlBarCoolVideo.setOnCheckedChangeListener(this);
        controlBarMvScale = findViewById(R.id.control_bar_mv_scale);
        controlBarMvScale.setOnCheckedChangeListener(this);
        controlBarMvFilter = findViewById(R.id.control_bar_mv_filter);
        controlBarMvFilter.setOnCheckedChangeListener(this);
        controlBarMvAlbum = findViewById(R.id.control_bar_mv_album);
        controlBarMvAlbum.setOnClickListener(this);
        controlBarMusicList = findViewById(R.id.control_bar_music_list);
        controlBarMusicList.setOnClickListener(this);
        controlBarClose = findViewById(R.id.control_bar_close);
        controlBarClose.setOnClickListener(this);
        controlBarMvTakePicture = findViewById(R.id.control_bar_mv_take_picture);
        controlBarMvTakePicture.setOnClickListener(this);
        controlBarMvRecordVideo = findViewById(R.id.control_bar_mv_record_video);
        controlBarMvRecordVideo.setOnCheckedChangeListener(this);
        ijkVideoView = findViewById(R.id.ijk_video_view);
        rockerControlPanel = findViewById(R.id.rocker_control_panel);
        mMagnifySeekbar = findViewById(R.id.magnify_seekbar);
        receiveImg = findViewById(R.id.receive_img);
        receiveImgProgress = findViewById(R.id.receive_img_progress);
        receiveImgContainer = findViewById(R.id.receive_img_container);
        mVideoViewContainer = findViewById(R.id.video_view_container);
        textureMapView = findViewById(R.id.texture_map);
        textureMapView.setOnClickListener(this);
        mNotificationBar = findViewById(R.id.notification_bar);
        mControlBarElectricQuantityImg = findViewById(R.id.control_bar_electric_quantity_img);
        mControlBarWifiSignal = findViewById(R.id.control_bar_wifi_signal);
        mControlBarGpsSignal = findViewById(R.id.control_bar_gps_signal);
        mControlBarGpsText = findViewById(R.id.control_bar_gps_text);
        mControlBarFlyMode = findViewById(R.id.control_bar_fly_mode);
        mControlBarFlyMode.setOnCheckedChangeListener(this);
        mDistanceText = findViewById(R.id.distance_text);
        mAltitudeText = findViewById(R.id.altitude_text);
        mHorizontalSpeedText = findViewById(R.id.horizontal_speed_text);
        mVerticalSpeedText = findViewById(R.id.vertical_speed_text);
        mControlBarSetting = findViewById(R.id.control_bar_setting);
        mControlBarSetting.setOnClickListener(this);
        mFlyModeNormal = findViewById(R.id.fly_mode_normal);
        mFlyModeNormal.setOnCheckedChangeListener(this);
        mFlyModeNormal.setOnClickListener(this);
        mFlyModeWaypoint = findViewById(R.id.fly_mode_waypoint);
        mFlyModeWaypoint.setOnCheckedChangeListener(this);
        mFlyModeWaypoint.setOnClickListener(this);
        mFlyModeFollowMe = findViewById(R.id.fly_mode_follow_me);
        mFlyModeFollowMe.setOnCheckedChangeListener(this);
        mFlyModeFollowMe.setOnClickListener(this);
        mFlyModeSurround = findViewById(R.id.fly_mode_surround);
        mFlyModeSurround.setOnCheckedChangeListener(this);
        mFlyModeSurround.setOnClickListener(this);
        mFlyModeGroup = findViewById(R.id.fly_mode_group);
        mWaypointAltitudeId = findViewById(R.id.waypoint_altitude_id);
        mWaypointAltitudeContent = findViewById(R.id.waypoint_altitude_content);
        mWaypointAltitudeSeekbar = findViewById(R.id.waypoint_altitude_seekbar);
        mWaypointClear = findViewById(R.id.waypoint_clear);
        mWaypointClear.setOnClickListener(this);
        mWayPointSend = findViewById(R.id.way_point_send);
        mWayPointSend.setOnClickListener(this);
        mWaypointModeToolBar = findViewById(R.id.waypoint_mode_tool_bar);
        mControlBarFlyback = findViewById(R.id.control_bar_flyback);
        mControlBarFlyback.setOnClickListener(this);
        mControlBarScaleMapToHalfScreenBtn = findViewById(R.id.control_bar_scale_map_to_half_screen_btn);
        mControlBarScaleMapToHalfScreenBtn.setOnClickListener(this);
        mControlBarScaleMapToFullScreenBtn = findViewById(R.id.control_bar_scale_map_to_full_screen_btn);
        mControlBarScaleMapToFullScreenBtn.setOnClickListener(this);
        mapContainer = findViewById(R.id.map_container);
        mToolsBarLat = findViewById(R.id.tools_bar_lat);
        mToolsBarLng = findViewById(R.id.tools_bar_lng);
        mToolsBarGPSMode = findViewById(R.id.tools_bar_gps_mode);
        mToolsBarRoll = findViewById(R.id.tools_bar_roll);
        mToolsBarPitch = findViewById(R.id.tools_bar_pitch);
        mToolsBarYaw = findViewById(R.id.tools_bar_yaw);
        mControlBarElectricQuantityText = findViewById(R.id.control_bar_electric_quantity_text);
        mControlBarLanding = findViewById(R.id.control_bar_landing);
        mControlBarLanding.setOnClickListener(this);
        mControlBarRecordTimeText = findViewById(R.id.control_bar_record_time_text);
        mControlBarMapBtn = findViewById(R.id.control_bar_map_btn);
        mControlBarMapBtn.setOnCheckedChangeListener(this);
        mControlBarRockerBtn = findViewById(R.id.control_bar_rocker_btn);
        mControlBarRockerBtn.setOnCheckedChangeListener(this);
        mPtzControlSlider = findViewById(R.id.ptz_control_slider);
        // The PTZ slider's virtual midpoint marker is hidden.
        mPtzControlSlider.setVirtualMidpointVisibility(View.INVISIBLE);

        mMapLeftSpace = findViewById(R.id.map_left_space);
        mFlyRecord = findViewById(R.id.fly_record);
        mFlyRecord.setOnClickListener(this);
        mControlBarMVRecordTimeText = findViewById(R.id.control_bar_mv_record_time_text);
        controlBarMusicName = findViewById(R.id.control_bar_music_name);
        controlBarMusicName.setOnClickListener(this);
        mControlBarScale = findViewById(R.id.control_bar_scale);
        mControlBarScale.setOnCheckedChangeListener(this);

        mControlBarGesture = findViewById(R.id.control_bar_gesture);
        mControlBarGesture.setOnCheckedChangeListener(this);
        mControlTips = findViewById(R.id.control_tips);
    }


    /**
     * Cases without a break fall through to share one action: album, take picture, and music.
     * Toggles that also have this click listener only collapse the fly-mode group here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.control_bar_mv:
                // The MV bar replaces the default bar; the close case does the reverse and resets
                // the effect toggles.
                controlBarMVGroup.setVisibility(View.VISIBLE);
                controlBarDefault.setVisibility(View.INVISIBLE);
                break;
            case R.id.control_bar_mv_album:
            case R.id.control_bar_album:
                startActivity(new Intent(this, MediaSelectActivity.class));
                break;
            case R.id.control_bar_mv_take_picture:
            case R.id.control_bar_take_picture:
                // On MR100 devices with the main camera the full photo is fetched from the camera.
                // Every other case grabs a frame from the video view. The shutter sound plays
                // either way, even when takePhoto captures nothing because the stream is not
                // playing.
                if (devices instanceof MR100Devices) {
                    if (!isMainCamera) {
                        takePhoto();
                    } else {
                        receivePhoto();
                    }
                } else {
                    takePhoto();
                }

                mSoundPool.play(shutterSoundID, 1, 1, 0, 0, 1);
                break;
            case R.id.control_bar_setting:
                // The popup and its callback are built on the first tap and reused; later taps
                // toggle it.
                if (settingPopupWindows == null) {
                    settingPopupWindows = new SettingPopupWindows(this);

                    // DFS drones get no resolution section in the settings popup.
                    if (rxTxProtocol instanceof DFSGPSProtocol) {
                        settingPopupWindows.getResolutionSettingContainer().setVisibility(View.GONE);
                    }

                    settingPopupWindows.setSettingCallback(new SettingPopupWindows.SettingCallback() {

                        // Starts unrotated. Each tap flips the flag and sends the new orientation.
                        boolean isReversal = false;

                        @Override
                        public void rotateVideo() {
                            if (devices != null) {
                                isReversal = !isReversal;
                                devices.getCMDCommunicator().rotateVideo(false, 5, isReversal, null);
                            }
                        }

                        @Override
                        public void onRightHandMode(boolean enabled) {
                            rockerControlPanel.setRightHandMode(enabled);
                        }

                        @Override
                        public void onSensorControlMode(boolean enabled) {
                            rockerControlPanel.turnOnTheAccelerometerController(enabled, null);
                        }

                        @Override
                        public void onHighSpeedMode(boolean isHighSpeed) {
                            if (rxTxProtocol != null) {
                                rxTxProtocol.setHighSpeed(isHighSpeed);
                            }
                        }

                        @Override
                        public void onMapType(int type) {
                            textureMapView.setMapType(type);
                        }

                        @Override
                        public void onHighResolution(boolean isHighResolution) {
                            if (devices != null) {
                                // The render is reset before the camera is asked for quality 1
                                // (high) or 2.
                                ijkVideoView.setRender(0);
                                devices.getCMDCommunicator().setVideoQuality(false, 5, isHighResolution ? 1 : 2, null);
                            }
                        }

                        @Override
                        public void onAccelerationCalibration() {
                            if (rxTxProtocol != null) {
                                // Allowed only while Locked. A null state, before any update,
                                // counts as not locked. The success toast appears as soon as the
                                // request is handed to the protocol, without waiting for a reply.
                                if (currentFlyState != DroneStatusModel.FlyStateType.Locked) {
                                    Toast.makeText(ControlActivity.this, R.string.this_function_cannot_be_used_in_flight, Toast.LENGTH_SHORT).show();
                                } else {
                                    rxTxProtocol.setCalibration(true);
                                    Toast.makeText(ControlActivity.this, R.string.calibration_successful, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(ControlActivity.this, R.string.devices_not_connect, Toast.LENGTH_SHORT).show();
                            }

                        }

                        @Override
                        public void onCompassCalibration() {
                            if (rxTxProtocol == null) {
                                Toast.makeText(ControlActivity.this, R.string.devices_not_connect, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Same lock rule as acceleration calibration, but no toast follows a
                            // successful request.
                            if (currentFlyState != DroneStatusModel.FlyStateType.Locked) {
                                Toast.makeText(ControlActivity.this, R.string.this_function_cannot_be_used_in_flight, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            rxTxProtocol.setCompassCalibration(true);
                        }
                    });
                }
                if (settingPopupWindows.isShowing()) {
                    settingPopupWindows.dismiss();
                } else {
                    settingPopupWindows.showAtLocation(mControlBarSetting, Gravity.CENTER, 0, 0);
                }
                break;
            case R.id.control_bar_close:
                controlBarMVGroup.setVisibility(View.INVISIBLE);
                controlBarDefault.setVisibility(View.VISIBLE);
                // The effect toggles are cleared from code, which their handlers ignore because
                // the toggles are not pressed, so the popups are dismissed here explicitly.
                if (controlBarCoolVideo.isChecked()) {
                    controlBarCoolVideo.setChecked(false);
                    showParticleSystemPopupWindows(false);
                }
                if (controlBarMvFilter.isChecked()) {
                    controlBarMvFilter.setChecked(false);
                    showFilterPopupWindows(false);
                }
                break;
            case R.id.control_bar_back_button:
                finish();
                break;
            case R.id.control_bar_switch_camera:
                if (devices != null) {
                    // The flag is flipped before sending, so it names the camera now requested;
                    // the take-picture case reads it.
                    isMainCamera = !isMainCamera;
                    devices.getCMDCommunicator().switchCamera(true, 5, isMainCamera, null);
                }
                break;
            case R.id.control_bar_unlock:
                showUnlockPopupWindows();
                break;
            case R.id.control_bar_landing:
                showLandingPopupWindows();
                break;
            case R.id.control_bar_flyback:
                showFlybackPopupWindows();
                break;
            case R.id.waypoint_clear:
                // Clears both the drawn route and the surround point, then returns the drone to
                // normal mode.
                textureMapView.clearDrawTrajectory();
                textureMapView.clearAroundPoint();
                if (rxTxProtocol != null)
                    rxTxProtocol.setNormalFlyMode(true);
                break;
            case R.id.way_point_send:
                // return here ends onClick just as break would.
                if (rxTxProtocol == null) {
                    Toast.makeText(this, R.string.devices_not_connect, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The send button sends the waypoint route when the waypoint toggle is on, and the
                // surround point otherwise.
                if (mFlyModeWaypoint.isChecked()) {
                    sendWayPoint();
                } else {
                    sendSurroundPoint();
                }
                break;
            // Weight 0 on the left spacer lets the map take the whole row. isShowFullScreenMap
            // then stops the map toggle from animating the hidden video.
            case R.id.control_bar_scale_map_to_full_screen_btn:
                ((LinearLayout.LayoutParams) mMapLeftSpace.getLayoutParams()).weight = 0;
                mapContainer.requestLayout();
                mControlBarScaleMapToHalfScreenBtn.setVisibility(View.VISIBLE);
                mControlBarScaleMapToFullScreenBtn.setVisibility(View.INVISIBLE);
                isShowFullScreenMap = true;
                break;
            // Weight 1 gives the spacer back its share, and the video container grows from nothing
            // to half size beside the map.
            case R.id.control_bar_scale_map_to_half_screen_btn:
                ((LinearLayout.LayoutParams) mMapLeftSpace.getLayoutParams()).weight = 1;
                mapContainer.requestLayout();
                mControlBarScaleMapToHalfScreenBtn.setVisibility(View.INVISIBLE);
                mControlBarScaleMapToFullScreenBtn.setVisibility(View.VISIBLE);

                mVideoViewContainer.startAnimation(noneScaleToHalfAnimation);
                isShowFullScreenMap = false;

                break;
            // Mode buttons close the mode group by unchecking the fly-mode toggle, whose checked
            // handler hides the group.
            case R.id.fly_mode_normal:
            case R.id.fly_mode_waypoint:
            case R.id.fly_mode_surround:
                mControlBarFlyMode.setChecked(false);
                break;
            case R.id.fly_mode_follow_me:
                mControlBarFlyMode.setChecked(false);
                break;
            case R.id.fly_record:
                showFlyRecordPopupWindows();
                break;
            case R.id.control_bar_music_name:
            case R.id.control_bar_music_list:
                BGMPicker.launchMusicChooseActivity(this);
                break;
        }
    }


    /**
     * false always dismisses. true shows the popup anchored to the MV button, unless it is already
     * showing.
     */
    private void showFilterPopupWindows(boolean show) {
        if (!show) {
            filterChoosePopupWindows.dismiss();
        } else {
            if (!filterChoosePopupWindows.isShowing()) {
                filterChoosePopupWindows.show(controlBarMV);
            }
        }
    }

    private void showParticleSystemPopupWindows(boolean show) {
        if (!show) {
            particleEffectsChoosePopupWindows.dismiss();
        } else {
            if (!particleEffectsChoosePopupWindows.isShowing()) {
                particleEffectsChoosePopupWindows.show(controlBarMV);
            }
        }
    }

    /**
     * Refused while the drone already flies a route. Each point is copied, so the map's own points
     * keep their values. An altitude of 0 gets the default, and every point gets the saved speed
     * and a time of stay seconds × 1000, so 3 gives 3000. Copying stops after index 27.
     */
    private void sendWayPoint() {
        if (currentFlyMode == DroneStatusModel.FlyModeType.RouteFlight) {
            Toast.makeText(this, R.string.in_waypoint_mode, Toast.LENGTH_SHORT).show();
            return;
        }
        List<Location> routeLocation = textureMapView.getDrawnTrajectoryGPSLocations();
        if (routeLocation == null || routeLocation.isEmpty()) {
            Toast.makeText(this, R.string.click_on_the_map_to_select_a_waypoint, Toast.LENGTH_SHORT).show();
            return;
        }
        Location[] routesLocation = new Location[routeLocation.size()];
        for (int i = 0; i < routesLocation.length; i++) {
            if (i >= 28) { //限制加点数量一次28个
                break;
            }
            routesLocation[i] = new Location(routeLocation.get(i));
            if (routesLocation[i].getAltitude() == 0) {
                routesLocation[i].setAltitude(Constants.getWayPointDefaultAltitude(this));
            }
            routesLocation[i].setSpeed(Constants.getWayPointSpeed(this));
            routesLocation[i].setTime(Constants.getWayPointStayTime(this) * 1000);
        }
        rxTxProtocol.setWayPointLocations(routesLocation);
    }

    /**
     * Sends a copy of the tapped point with the latest reported altitude, or 5 before any update.
     */
    private void sendSurroundPoint() {
        Location location = textureMapView.getAroundPointGPSLocation();
        if (location == null) {
            Toast.makeText(this, R.string.click_on_the_map_to_select_a_surroundpoint, Toast.LENGTH_SHORT).show();
            return;
        }
        Location locationSend = new Location(location);
        locationSend.setAltitude(currentAltitude);
        rxTxProtocol.setAroundPointLocation(locationSend);
    }

    /**
     * One popup serves unlock, landing and fly-back. Tapping the button whose command is showing
     * closes it. Otherwise the popup gets this command and callback, and is shown if it was
     * closed. The confirm handler checks devices, which is non-null only when onCreate went on to
     * create rxTxProtocol.
     */
    private void showUnlockPopupWindows() {
        if (confirmationPopupWindows == null) {
            confirmationPopupWindows = new FlightCommandConfirmationPopupWindows(this);
        }
        if (confirmationPopupWindows.isShowing() && confirmationPopupWindows.getCmdType() == FlightCommandConfirmationPopupWindows.CMD_UNLOCK) {
            confirmationPopupWindows.dismiss();
        } else {
            confirmationPopupWindows.setCommandType(FlightCommandConfirmationPopupWindows.CMD_UNLOCK);
            confirmationPopupWindows.setConfirmCallback(new FlightCommandConfirmationPopupWindows.OnConfirmCallback() {
                @Override
                public void onConfirm() {
                    if (devices != null) {
                        rxTxProtocol.setUnlocked(true);
                    }
                }
            });
            if (!confirmationPopupWindows.isShowing()) {
                confirmationPopupWindows.showAtLocation(controlBarUnlock, Gravity.CENTER, 0, 0);
            }
        }
    }

    private void showLandingPopupWindows() {
        if (confirmationPopupWindows == null) {
            confirmationPopupWindows = new FlightCommandConfirmationPopupWindows(this);
        }
        // Same pattern as unlock, anchored on the unlock button with centre gravity.
        if (confirmationPopupWindows.isShowing() && confirmationPopupWindows.getCmdType() == FlightCommandConfirmationPopupWindows.CMD_LANDING) {
            confirmationPopupWindows.dismiss();
        } else {
            confirmationPopupWindows.setCommandType(FlightCommandConfirmationPopupWindows.CMD_LANDING);
            confirmationPopupWindows.setConfirmCallback(new FlightCommandConfirmationPopupWindows.OnConfirmCallback() {
                @Override
                public void onConfirm() {
                    if (devices != null) {
                        rxTxProtocol.setLanding(true);
                    }
                }
            });
            if (!confirmationPopupWindows.isShowing()) {
                confirmationPopupWindows.showAtLocation(controlBarUnlock, Gravity.CENTER, 0, 0);
            }
        }
    }

    private void showFlybackPopupWindows() {
        if (confirmationPopupWindows == null) {
            confirmationPopupWindows = new FlightCommandConfirmationPopupWindows(this);
        }
        // Same pattern again; a confirm sends the fly-back request.
        if (confirmationPopupWindows.isShowing() && confirmationPopupWindows.getCmdType() == FlightCommandConfirmationPopupWindows.CMD_FLYBACK) {
            confirmationPopupWindows.dismiss();
        } else {
            confirmationPopupWindows.setCommandType(FlightCommandConfirmationPopupWindows.CMD_FLYBACK);
            confirmationPopupWindows.setConfirmCallback(new FlightCommandConfirmationPopupWindows.OnConfirmCallback() {
                @Override
                public void onConfirm() {
                    if (devices != null) {
                        rxTxProtocol.setFlyback(true);
                    }
                }
            });
            if (!confirmationPopupWindows.isShowing()) {
                confirmationPopupWindows.showAtLocation(controlBarUnlock, Gravity.CENTER, 0, 0);
            }
        }
    }

    /**
     * The mode toggles act as a radio group: checking one unchecks the others. When a mode is
     * left, the new mode command is posted 1200 ms later, after the old mode was cleared;
     * otherwise it is posted with 0 delay.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.fly_mode_normal: {

                // Checking normal unchecks the other three. The waypoint and follow-me handlers
                // respond by posting their own exit. Surround's exit is sent directly, because its
                // handler ignores changes from code.
                if (isChecked) {
                    mFlyModeWaypoint.setChecked(false);
                    mFlyModeSurround.setChecked(false);
                    toSimpleSurroundMode(false);
                    mFlyModeFollowMe.setChecked(false);
                }

                toNormalFlyMode(buttonView, isChecked);
                break;
            }
            case R.id.fly_mode_waypoint: {
                if (isChecked) {
                    mFlyModeNormal.setChecked(false);
                    // Coming from follow-me or surround: both are cleared, surround is switched
                    // off at once, and waypoint mode starts 1200 ms later.
                    if (mFlyModeFollowMe.isChecked() || mFlyModeSurround.isChecked()) {
                        mFlyModeFollowMe.setChecked(false);
                        mFlyModeSurround.setChecked(false);
                        toSimpleSurroundMode(false);
                        mFlyModeWaypoint.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                toWaypointMode(isChecked);
                            }
                        }, 1200);
                        break;
                    }
                }
                // Also runs when unchecking, which makes toWaypointMode leave waypoint mode and
                // switch the drone back to normal mode.
                mFlyModeWaypoint.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toWaypointMode(isChecked);
                    }
                }, 0);
                break;
            }
            case R.id.fly_mode_follow_me: {

                // The BlueLight protocol learns the follow state at once, before any delayed mode
                // command.
                if (rxTxProtocol instanceof BlueLightGPSProtocol) {
                    ((BlueLightGPSProtocol) rxTxProtocol).setAlreadyInFollowMode(isChecked);
                }

                if (isChecked) {
                    mFlyModeNormal.setChecked(false);
                    if (mFlyModeWaypoint.isChecked() || mFlyModeSurround.isChecked()) {
                        mFlyModeWaypoint.setChecked(false);
                        mFlyModeSurround.setChecked(false);
                        toSimpleSurroundMode(false);
                        mFlyModeFollowMe.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                toFollowMeMode(isChecked);
                            }
                        }, 1200);
                        break;
                    }
                }
                mFlyModeFollowMe.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toFollowMeMode(isChecked);
                    }
                }, 0);
                break;
            }
            case R.id.fly_mode_surround: {
                // Set when another mode had to be cleared, which delays the surround command by
                // 1200 ms.
                boolean needDelay = false;
                if (isChecked) {
                    mFlyModeNormal.setChecked(false);
                    if (mFlyModeFollowMe.isChecked() || mFlyModeWaypoint.isChecked()) {
                        mFlyModeFollowMe.setChecked(false);
                        mFlyModeWaypoint.setChecked(false);
                        needDelay = true;
                    }
                    // Surround needs the rocker panel, so checking shows it. Unchecking hides it
                    // only when the user did not open it.
                    showRockerPanel(true);
                } else {
                    if (!isOpenRockerByUser) {
                        showRockerPanel(false);
                    }
                }
                // Changes from code, such as the status callback or another mode being picked,
                // stop here. Only a user tap sends the surround command.
                if (!buttonView.isPressed()) {
                    break;
                }
                mFlyModeSurround.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toSimpleSurroundMode(isChecked);
                    }
                }, needDelay ? 1200 : 0);
                break;
            }
            case R.id.control_bar_vr_mode: {
                ijkVideoView.setVRMode(isChecked);
                break;
            }
            case R.id.control_bar_record_video: {
                // Only user taps record. The MV toggle is mirrored from code, which its own
                // handler ignores, so toggleRecord runs once per tap.
                if (!buttonView.isPressed())
                    break;
                toggleRecord(isChecked, false);
                controlBarMvRecordVideo.setChecked(controlBarRecordVideo.isChecked());
                break;
            }
            case R.id.control_bar_mv_record_video:
                if (!buttonView.isPressed())
                    break;
                // The MV record toggle adds background music whenever BGM mode is on.
                toggleRecord(isChecked, BGMPicker.isOpenBGMMode(this));
                controlBarRecordVideo.setChecked(controlBarMvRecordVideo.isChecked());
                break;
            case R.id.control_bar_map_btn:

                // The map follows the toggle. The video scales to half beside it, or back to full,
                // only when the map is not full screen. clearAnimation drops any scale still
                // running first.
                mapContainer.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);

                mVideoViewContainer.clearAnimation();
                if (!isShowFullScreenMap) {
                    if (isChecked) {
                        mVideoViewContainer.startAnimation(fullScaleToHalfScreenAnimation);
                    } else {
                        mVideoViewContainer.startAnimation(halfScaleToFullScreenAnimation);
                    }
                }

                break;
            case R.id.control_bar_rocker_btn: {
                // Only a user tap opens or closes the panel. The choice is remembered so that
                // leaving surround keeps a panel the user opened.
                if (!buttonView.isPressed())
                    break;
                showRockerPanel(isChecked);
                isOpenRockerByUser = isChecked;
                break;
            }
            case R.id.control_bar_cool_video:
                // Particle effects and filters exclude each other: turning one on unchecks the
                // other and dismisses its popup.
                if (buttonView.isPressed()) {
                    showParticleSystemPopupWindows(isChecked);
                    if (controlBarMvFilter.isChecked()) {
                        controlBarMvFilter.setChecked(false);
                        showFilterPopupWindows(false);
                    }
                }
                break;
            case R.id.control_bar_scale:
                // The two scale toggles mirror each other and show the magnify seek bar.
                if (buttonView.isPressed()) {
                    controlBarMvScale.setChecked(isChecked);
                    mMagnifySeekbar.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                }
                break;
            case R.id.control_bar_mv_scale:
                if (buttonView.isPressed()) {
                    mControlBarScale.setChecked(isChecked);
                    mMagnifySeekbar.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                }
                break;
            case R.id.control_bar_mv_filter:
                if (buttonView.isPressed()) {
                    showFilterPopupWindows(isChecked);
                    if (controlBarCoolVideo.isChecked()) {
                        controlBarCoolVideo.setChecked(false);
                        showParticleSystemPopupWindows(false);
                    }
                }
                break;
            case R.id.control_bar_fly_mode:
                // Shows or hides the mode group; mode button clicks uncheck this toggle to close
                // it.
                mFlyModeGroup.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                break;
            case R.id.control_bar_gesture:
                toggleGesture(isChecked);
                break;
        }
    }

    private void toggleGesture(boolean checked) {

    }

    /**
     * Checking shows the waypoint tool bar, turns the map toggle on (its handler shows the map)
     * and starts route drawing. Unchecking stops drawing and sends waypoint off, then normal mode.
     */
    private void toWaypointMode(boolean isChecked) {
        mWaypointModeToolBar.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
        if (isChecked) {
            mControlBarMapBtn.setChecked(true);
            textureMapView.openDrawTrajectoryMode(true, false);
        } else {
            textureMapView.openDrawTrajectoryMode(false, false);
            if (rxTxProtocol != null) {
                rxTxProtocol.setWayPointMode(false);
                rxTxProtocol.setNormalFlyMode(true);
            }
        }
    }

    private void showCompassCalibrationVideo() {
        if (tutorialVideoPopupWindow == null) {
            tutorialVideoPopupWindow = new CompassCalibrationTutorialVideoPopupWindow(controlBarBackButton);
            tutorialVideoPopupWindow.setSkipCallback(new CompassCalibrationTutorialVideoPopupWindow.SkipCallback() {
                @Override
                public void skip(CompassCalibrationTutorialVideoPopupWindow window) {
                    window.dismiss();
                }
            });
        }
        tutorialVideoPopupWindow.show();
    }

    /**
     * With a protocol and a check, normal mode is sent. Otherwise, and only for a user tap, the
     * rocker toggle is set to match. That change comes from code, so the rocker handler leaves the
     * panel as it is.
     */
    private void toNormalFlyMode(CompoundButton buttonView, boolean isChecked) {
        if (rxTxProtocol == null || !isChecked) {
            if (!buttonView.isPressed())
                return;
            mControlBarRockerBtn.setChecked(isChecked);
        } else {
            rxTxProtocol.setNormalFlyMode(true);
        }
    }

    /**
     * Entering turns normal off before surround on. Leaving turns surround off before normal on.
     * Without a protocol nothing is sent.
     */
    private void toSimpleSurroundMode(boolean isChecked) {
        if (rxTxProtocol == null) {
            return;
        }
        if (isChecked) {
            rxTxProtocol.setNormalFlyMode(false);
            rxTxProtocol.setAroundMode(true);
        } else {
            rxTxProtocol.setAroundMode(false);
            rxTxProtocol.setNormalFlyMode(true);
        }
    }

    /**
     * DFS drones are flown from the remote, so showing the panel there is refused with a toast and
     * the toggle forced off. Otherwise the toggle, the panel and the protocol's rocker flag follow
     * show.
     */
    private void showRockerPanel(boolean show) {
        if (show && rxTxProtocol instanceof DFSGPSProtocol) {
            Toast.makeText(ControlActivity.this, R.string.please_use_the_remote_control_to_control_the_aircraft, Toast.LENGTH_SHORT).show();
            mControlBarRockerBtn.setChecked(false);
            return;
        }

        mControlBarRockerBtn.setChecked(show);
        rockerControlPanel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (rxTxProtocol != null) {
            rxTxProtocol.setRockerOpen(show);
        }
    }

    private void toSurroundModeDFS(boolean isChecked) {
        if (sendMyLocationForSurroundModeTask != null) {
            sendMyLocationForSurroundModeTask.dispose();
        }
        if (rxTxProtocol == null) {
            Toast.makeText(this, getString(R.string.devices_not_connect), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isChecked) {
            rxTxProtocol.setNormalFlyMode(false);
            rxTxProtocol.setAroundMode(true);
            sendMyLocationForSurroundModeTask = Observable.interval(200, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            Location location = textureMapView.getGPSLocation();
                            if (location == null || location.getLongitude() == 0 || droneAltitude == 0) {
                                return;
                            }
                            Bundle extras = new Bundle();
                            extras.putInt("circleR", 5);
                            location.setExtras(extras);
                            location.setAltitude(droneAltitude);

                            rxTxProtocol.setAroundPointLocation(location);
                        }
                    });
        } else {
            rxTxProtocol.setAroundMode(false);
            rxTxProtocol.setNormalFlyMode(true);
        }
    }

    private void toSurroundMode(boolean isChecked) {
        mWaypointModeToolBar.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
        if (isChecked) {
            mControlBarMapBtn.setChecked(true);
            textureMapView.openAddAroundPointMode(true);
        } else {
            textureMapView.openAddAroundPointMode(false);
            if (rxTxProtocol != null) {
                rxTxProtocol.setAroundMode(false);
                rxTxProtocol.setNormalFlyMode(true);
            }
        }
    }

    /**
     * Any running sender is disposed first, so at most one position stream runs.
     */
    private void toFollowMeMode(boolean isChecked) {
        if (sendMyLocationTask != null) {
            sendMyLocationTask.dispose();
        }
        // Without a protocol the toggle is reset and nothing is sent.
        if (rxTxProtocol == null) {
            mFlyModeFollowMe.setChecked(false);
            Toast.makeText(this, R.string.devices_not_connect, Toast.LENGTH_SHORT).show();
            return;
        }
        if (isChecked) {

            // Start needs a phone fix with nonzero longitude and an accuracy value, a drone
            // position with nonzero longitude, and at least 8 m between them by
            // computeDistanceBetween. Failing any of these unchecks the toggle. Accuracy worse
            // than 5 m only warns.
            Location location = textureMapView.getGPSLocation();
            if (location == null || location.getLongitude() == 0 || !location.hasAccuracy() || droneLocation.getLongitude() == 0) {
                mFlyModeFollowMe.setChecked(false);
                Toast.makeText(this, getString(R.string.make_sure_you_are_currently_outdoors_and_waiting_for_the_location), Toast.LENGTH_SHORT).show();
                return;
            }
            if (computeDistanceBetween(location, droneLocation) < 8) {
                mFlyModeFollowMe.setChecked(false);
                Toast.makeText(this, R.string.the_distance_from_the_aircraft_is_less_than_8_meters_this_function_cannot_be_used, Toast.LENGTH_SHORT).show();
                return;
            }

            if (location.getAccuracy() > 5) {
                Toast.makeText(this, getString(R.string.the_current_positioning_accuracy_is_low_please_pay_attention_to_flight_safety), Toast.LENGTH_SHORT).show();
            }


            // Normal mode is turned off before follow-me is turned on. The phone position is then
            // sent every 100 ms on the main thread as a copy carrying the drone's last altitude,
            // skipped while its longitude is 0.
            rxTxProtocol.setNormalFlyMode(false);
            rxTxProtocol.setFollowedMeMode(true);
            sendMyLocationTask = Observable.interval(100, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            Location location = textureMapView.getGPSLocation();
                            if (location == null || location.getLongitude() == 0) {
                                return;
                            }
                            location.setAltitude(droneAltitude);
                            rxTxProtocol.setFollowMeLocation(new Location(location));
                        }
                    });
        } else {
            rxTxProtocol.setFollowedMeMode(false);
            rxTxProtocol.setNormalFlyMode(true);
        }
    }


    /**
     * The photo callback is registered before the request goes out, so the first progress report
     * has a receiver. Each report is handled in two parts: the MR100 resize runs on the reporting
     * thread, then the view changes are posted to the UI thread.
     */
    private void receivePhoto() {
        if (devices != null) {
            devices.getCMDCommunicator().setReceiveRemotePhotoCallback(new CMDCommunicator.OnReceiveRemotePhotoCallback() {
                @Override
                public String generatePhotoFileName() {
                    return Constants.generatePicName(Constants.getPhotoPath(getApplicationContext()));

                }

                @Override
                public void onReceive(final int percent, final boolean finished, final String filename) {
                    if (finished && devices instanceof MR100Devices) {
                        resizeJPG(filename, 4096, 2160);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The preview opens on the first report. Each report clears the image
                            // and updates the percentage.
                            if (receiveImgContainer.getVisibility() != View.VISIBLE) {
                                receiveImgContainer.setVisibility(View.VISIBLE);
                                receiveImgProgress.setVisibility(View.VISIBLE);
                                receiveImgContainer.clearAnimation();
                            }

                            receiveImg.setImageDrawable(null);
                            receiveImgProgress.setProgress(percent);
                            if (finished) {
                                receiveImgProgress.setVisibility(View.INVISIBLE);
                                // Memory and disk caches are skipped, so Glide reads the file as
                                // just written, after any resize.
                                Glide.with(ControlActivity.this)
                                        .applyDefaultRequestOptions(new RequestOptions()
                                                .dontAnimate()
                                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                                .skipMemoryCache(true))
                                        .load(filename)
                                        .into(receiveImg);
                                // The finished file goes to the media scanner, and the preview
                                // fades to 0.2 alpha over 3 s before it is hidden.
                                MyMediaScannerConnection.scanFile(ControlActivity.this, new String[]{filename}, null, null);

                                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0.2f);
                                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        receiveImgContainer.clearAnimation();
                                        receiveImgContainer.setVisibility(View.INVISIBLE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                alphaAnimation.setDuration(3000);
                                alphaAnimation.setFillAfter(true);
                                receiveImgContainer.startAnimation(alphaAnimation);
                            }
                        }
                    });
                }
            });
            devices.getCMDCommunicator().sendReceiveRemotePhotoCMD();
        }

    }

    /**
     * Scales the decoded image to exactly newWidth × newHeight, each axis on its own, so a
     * 1920×1080 source gets factors of about 2.133 and 2.0. The file is then deleted and rewritten
     * as JPEG at quality 95. A file that does not decode is left untouched, and IO errors are only
     * printed.
     */
    private void resizeJPG(String filePath, int newWidth, int newHeight) {

        Bitmap originBitmap = BitmapFactory.decodeFile(filePath);

        if (originBitmap != null) {

            int width = originBitmap.getWidth();
            int height = originBitmap.getHeight();
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            // 得到新的图片

            Bitmap bitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);

            File originFile = new File(filePath);
            originFile.delete();
            try {

                originFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(originFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                fos.flush();
                fos.close();
                originBitmap.recycle();
                bitmap.recycle();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Nothing happens unless the video is playing. Capture size is 1920×1080, except on MR100
     * devices with a known video width, which use the stream's own size.
     */
    private void takePhoto() {
        if (ijkVideoView.isPlaying()) {
            int videoW = 1920;
            int videoH = 1080;
            if (devices instanceof MR100Devices) {
                if (ijkVideoView.getmVideoWidth() > 0) {
                    videoW = ijkVideoView.getmVideoWidth();
                    videoH = ijkVideoView.getmVideoHeight();
                }
            }
            final String outPutPic = Constants.generatePicName(Constants.getPhotoPath(this));
            ijkVideoView.capture(outPutPic, videoW, videoH, new IjkVideoView.OnCaptureBitmapCallback() {

                @Override
                public void onCapture(Bitmap capturedBitmap) {
                    // A horizontal mirror followed by a 180° rotation is a vertical flip: (x, y)
                    // goes to (−x, y), then to (x, −y). The flipped bitmap is used only for the
                    // on-screen preview.
                    Matrix m = new Matrix();
                    m.postScale(-1, 1);   //镜像水平翻转
                    m.postRotate(-180); //旋转-180度
                    final Bitmap flippedBitmap = Bitmap.createBitmap(capturedBitmap, 0, 0, capturedBitmap.getWidth(), capturedBitmap.getHeight(), m, true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            receiveImgContainer.clearAnimation();
                            receiveImgContainer.setVisibility(View.VISIBLE);
                            receiveImg.setVisibility(View.VISIBLE);
                            receiveImgProgress.setVisibility(View.INVISIBLE);
                            receiveImg.setImageBitmap(flippedBitmap);

                            DisplayMetrics metric = getApplicationContext().getResources().getDisplayMetrics();
                            int width = metric.widthPixels;  // 屏幕宽度（像素）
                            int height = metric.heightPixels;  // 屏幕高度（像素）

                            // The preview starts at screen-to-view size and shrinks to its own
                            // size, pivoting at the container's relative position. A 320 px
                            // container at x = 1600 on a 1920 px screen gives a pivot of 1600 /
                            // (1920 − 320) = 1.0, its right edge.
                            ScaleAnimation scaleAnimation = new ScaleAnimation((width * 1.0f / receiveImg.getWidth()), 1, (height * 1.0f / receiveImg.getHeight()), 1, ScaleAnimation.RELATIVE_TO_SELF, receiveImgContainer.getX() / (width - receiveImgContainer.getWidth()), ScaleAnimation.RELATIVE_TO_SELF, receiveImgContainer.getY() / (height - receiveImgContainer.getHeight()));

                            scaleAnimation.setDuration(500);
                            receiveImgContainer.clearAnimation();
                            receiveImgContainer.startAnimation(scaleAnimation);

                            // The fade starts 1200 ms after the 500 ms shrink was started and
                            // lasts 1200 ms. Once it ends the preview is hidden, and only then is
                            // the bitmap recycled.
                            final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                            alphaAnimation.setDuration(1200);
                            alphaAnimation.setFillAfter(true);
                            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                    receiveImg.setVisibility(View.INVISIBLE);
                                    receiveImgContainer.setVisibility(View.INVISIBLE);

                                    flippedBitmap.recycle();
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                            receiveImgContainer.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    receiveImgContainer.startAnimation(alphaAnimation);

                                }
                            }, 1200);


                        }
                    });
                }
            });
            // The scan is scheduled 2 s after the capture call, however long onCapture takes.
            ijkVideoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyMediaScannerConnection.scanFile(getApplicationContext(), new String[]{outPutPic}, null, null);
                }
            }, 2000);
        }
    }

    /**
     * Any running timer is disposed, and both labels reset to 00:00 and shown. interval emits 0
     * after the first second, so aLong + 1 is the elapsed seconds and the first tick shows 00:01.
     */
    private void startCountRecordTime() {
        if (countRecordTimeTask != null && !countRecordTimeTask.isDisposed()) {
            countRecordTimeTask.dispose();
        }
        mControlBarRecordTimeText.setText("00:00");
        mControlBarMVRecordTimeText.setText("00:00");
        mControlBarRecordTimeText.setVisibility(View.VISIBLE);
        mControlBarMVRecordTimeText.setVisibility(View.VISIBLE);
        countRecordTimeTask = Observable.interval(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        mControlBarRecordTimeText.setText(secondToTime(aLong + 1));
                        mControlBarMVRecordTimeText.setText(secondToTime(aLong + 1));
                    }
                });
    }

    /**
     * Disposes the timer and hides both labels. The last time shown stays in the labels until the
     * next start resets them.
     */
    private void stopCountRecordTime() {
        if (countRecordTimeTask != null && !countRecordTimeTask.isDisposed()) {
            countRecordTimeTask.dispose();
        }
        mControlBarRecordTimeText.setVisibility(View.INVISIBLE);
        mControlBarMVRecordTimeText.setVisibility(View.INVISIBLE);
    }

    private boolean isRecording;

    /**
     * A start is ignored while recording, but a stop always runs all its steps, even with nothing
     * recording.
     */
    private void toggleRecord(boolean isOpen, final boolean isOpenBGMMode) {

        if (isOpen && isRecording) {
            return;
        }


        // Stop order: remote stop, HY record flag cleared, timer hidden, local encoder stopped,
        // state cleared, then background music stopped.
        if (!isOpen) {
            if (devices != null) {
                devices.getCMDCommunicator().remoteStopRecord(false, 5, null);
            }
            if (rxTxProtocol instanceof HYBlueLightGPSProtocol) {
                ((HYBlueLightGPSProtocol) rxTxProtocol).setFLYDroneAlreadyStartRecord(false);
            }
            stopCountRecordTime();
            ijkVideoView.stopRecord();
            isRecording = false;
            BGMPicker.stopBGMPlaying(this);
        } else {
            // Recording needs a playing stream. Otherwise both toggles are unchecked and nothing
            // starts.
            if (!ijkVideoView.isPlaying()) {
                controlBarRecordVideo.setChecked(false);
                controlBarMvRecordVideo.setChecked(false);
                return;
            }
            if (rxTxProtocol instanceof HYBlueLightGPSProtocol) {
                ((HYBlueLightGPSProtocol) rxTxProtocol).setFLYDroneAlreadyStartRecord(true);
            }
            if (devices != null) {
                devices.getCMDCommunicator().remoteStartRecord(false, 5, null);
            }
            // A failed music start only shows a toast; the recording goes ahead without it.
            if (isOpenBGMMode) {
                boolean playSuccessfully = BGMPicker.playBGM(this);
                if (!playSuccessfully) {
                    Toast.makeText(this, getString(R.string.play_error_please_reset_bgm), Toast.LENGTH_SHORT).show();
                }
            }
            isRecording = true;

            startCountRecordTime();
            final String outFileName = Constants.generateVideoName(Constants.getVideoPath(this));
            // Records 1920×1080 at 7 * 1024 * 1024 = 7,340,032 bit rate and 25 frames into a new
            // file from Constants. onFinish passes the file to finishRecord, and both error
            // callbacks uncheck the toggles on the UI thread.
            ijkVideoView.startRecord(1920, 1080, 7 * 1024 * 1024, 25, outFileName, new EncodeBitmapAndMux2Mp4.EncodeStatusCallback() {

                @Override
                public void onFinish() {
                    finishRecord(outFileName, isOpenBGMMode);
                }

                @Override
                public void onEncodingProcessNotFinishErro() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            controlBarRecordVideo.setChecked(false);
                            controlBarMvRecordVideo.setChecked(false);
                        }
                    });
                }

                @Override
                public void onEncoderErro(final String errMsg) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            controlBarRecordVideo.setChecked(false);
                            controlBarMvRecordVideo.setChecked(false);
                            Toast.makeText(ControlActivity.this, getString(R.string.record_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            });
        }

    }

    /**
     * Without music the file is just scanned. With music the mixed output goes to a sibling name,
     * so /v/clip.mp4 becomes /v/clip_bgm.mp4. The path needs a dot: otherwise lastIndexOf returns
     * −1 and substring(0, −1) throws.
     */
    private void finishRecord(final String originVideoPath, final boolean isOpenBGMMode) {
        if (!isOpenBGMMode) {
            MyMediaScannerConnection.scanFile(ControlActivity.this, new String[]{originVideoPath}, null, null);
            return;
        }

        int lastDotIndex = originVideoPath.lastIndexOf(".");
        String beforeDotPart = originVideoPath.substring(0, lastDotIndex);
        String afterDotPart = originVideoPath.substring(lastDotIndex);
        final String coverbgmVideoOutputPath = beforeDotPart + "_bgm" + afterDotPart;
        BGMPicker.coverVideoBGM(getApplication(), originVideoPath
                , coverbgmVideoOutputPath, new BGMPicker.CoverBGMCallback() {
                    @Override
                    public void onResult(boolean isSuccessful, String videoOutputPath) {
                        // On success the original is deleted and the mixed file takes its name, so
                        // the same path is scanned in every outcome. On failure or cancel the
                        // mixed output is removed and the original kept.
                        if (isSuccessful) {
                            File originFile = new File(originVideoPath);
                            originFile.delete();
                            new File(coverbgmVideoOutputPath).renameTo(originFile);
                        } else {
                            new File(coverbgmVideoOutputPath).delete();
                        }
                        MyMediaScannerConnection.scanFile(getApplicationContext(), new String[]{originVideoPath}, null, null);
                    }

                    @Override
                    public void onCancel() {
                        new File(coverbgmVideoOutputPath).delete();
                        MyMediaScannerConnection.scanFile(getApplication(), new String[]{originVideoPath}, null, null);
                    }
                });
    }


    /**
     * Built once, from the application that holds the database, and shown centred over the MV
     * button's window.
     */
    private void showFlyRecordPopupWindows() {
        if (flyRecordPopupWindows == null) {
            flyRecordPopupWindows = new FlyRecordPopupWindows((MyApplication) getApplication());
        }
        flyRecordPopupWindows.showAtLocation(controlBarMV, Gravity.CENTER, 0, 0);
    }

    /**
     * dp times density plus 0.5, cast to int, rounds to the nearest pixel: 100 dp at density 2.75
     * gives 275.5, which becomes 275.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Formats mm:ss with zero padding, and minutes are not folded into hours: 125 gives "02:05"
     * and 3725 gives "62:05".
     */
    private static String secondToTime(long second) {
        StringBuilder time = new StringBuilder();//String的动态版，可使用append做拼接。
        long minute = second / 60;//转换为分钟
        second = second % 60;
        if (minute < 10) {
            time.append("0");
        }
        time.append(minute);
        time.append(":");

        if (second < 10) {
            time.append("0");
        }
        time.append(second);

        return time.toString();
    }


    /**
     * Spherical law of cosines with a 6371 km radius; multiplying by 1000 gives metres. Points
     * 0.0001 degrees of latitude apart come out at about 11.1 m. The cosine is capped at 1, where
     * rounding can push it for identical points, so those give 0 m rather than NaN.
     */
    private static double computeDistanceBetween(Location l1, Location l2) {
        double EARTH_RADIUS = 6371;
        double radLat1 = l1.getLatitude() * (Math.PI / 180.0);
        double radLat2 = l2.getLatitude() * (Math.PI / 180.0);
        double radLon1 = l1.getLongitude() * (Math.PI / 180.0);
        double radLon2 = l2.getLongitude() * (Math.PI / 180.0);

        return (Math.acos(Math.min(1, Math.sin(radLat1) * Math.sin(radLat2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.cos(radLon2 - radLon1))) * EARTH_RADIUS) * 1000.0;
    }
}
