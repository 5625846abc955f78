/*
 * A popup that asks the user to confirm a flight command by dragging a seek bar almost to its end.
 * The constructor inflates the layout and wires the views. setCommandType then fills the title and
 * content text for one of the three command constants. Releasing the bar at progress 98 or more
 * calls the registered OnConfirmCallback and dismisses the popup. Any other release snaps the bar
 * back to 0. A separate ImageView tracks the bar's progress as a custom thumb, and the cancel view
 * dismisses without calling back.
 */
package com.velnorel.drone.control_activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnorel.drone.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * @brief 飞行命令确认的滑动条弹窗
 * 1、返航
 * 2、降落
 * 3、解锁电机
 * <p>
 */

public class FlightCommandConfirmationPopupWindows extends PopupWindow {

    /**
     * Source-retention marker with no members; it tags getCmdType's return in source only, and
     * nothing checks at runtime that an int is one of the constants below.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CommandType {
    }

    /**
     * These values are only compared for equality in setCommandType; any other int leaves the
     * title and content text as they were.
     */
    public static final int CMD_UNLOCK = 0x283;
    public static final int CMD_FLYBACK = 0x12d;
    public static final int CMD_LANDING = 0x16d;

    private TextView mConfirmTitle;
    private TextView mConfirmContent;
    private SeekBar mConfirmSeekBar;
    private ImageView mConfirmSeekBarThumb;
    private TextView mConfirmCancel;
    /**
     * May stay null; the release handler checks it before calling, and the popup still dismisses.
     */
    private OnConfirmCallback confirmCallback;


    public void setConfirmCallback(OnConfirmCallback confirmCallback) {
        this.confirmCallback = confirmCallback;
    }

    /**
     * Holds the last value passed to setCommandType, even one that matches no constant; it is 0
     * until set.
     */
    private int cmdType;

    /**
     * The views are bound in the constructor, so this can be called before the popup is shown, and
     * again to reuse the popup for another command.
     */
    public void setCommandType(int cmdType) {
        this.cmdType = cmdType;
        if(cmdType==CMD_FLYBACK){
            mConfirmTitle.setText(R.string.popup_windows_flight_command_confirm_flyback_title);
            mConfirmContent.setText(R.string.popup_windows_flight_command_confirm_flyback_content);
        }else if(cmdType==CMD_LANDING) {
            mConfirmTitle.setText(R.string.popup_windows_flight_command_confirm_landing_title);
            mConfirmContent.setText(R.string.popup_windows_flight_command_confirm_landing_content);
        }else if(cmdType==CMD_UNLOCK) {
            mConfirmTitle.setText(R.string.popup_windows_flight_command_confirm_unlock_title);
            mConfirmContent.setText(R.string.popup_windows_flight_command_confirm_unlock_content);
        }
    }

    public @CommandType int getCmdType() {
        return cmdType;
    }

    public FlightCommandConfirmationPopupWindows(Context context) {
        super(context);
        // Inflated with a null parent, so the layout root's size params are not applied; the
        // popup's size is set below instead.
        View mContentView = LayoutInflater.from(context).inflate(R.layout.popup_windows_flight_command_confirm, null);
        setContentView(mContentView);
        init(mContentView);
        setOutsideTouchable(true);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(null);
    }

    private void init(View mContentView) {
        mConfirmTitle = mContentView.findViewById(R.id.confirm_title);
        mConfirmContent = mContentView.findViewById(R.id.confirm_content);
        mConfirmSeekBar = mContentView.findViewById(R.id.confirm_seek_bar);
        mConfirmSeekBarThumb = mContentView.findViewById(R.id.confirm_seek_bar_thumb);
        mConfirmSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float x;
                // Converts progress to a pixel offset with integer math, then clamps the image so
                // it stays inside the bar. Example: bar width 400, max 100, thumb width 40.
                // Progress 3 gives 12, which is under 20, so the image sits at the bar's left
                // edge. Progress 50 gives 200, so x = bar x + 180. Progress 97 gives 388, which is
                // over 380, so x = bar x + 360.
                if((seekBar.getWidth()*progress/seekBar.getMax())<mConfirmSeekBarThumb.getWidth()/2){
                    x = seekBar.getX();
                }else if((seekBar.getWidth()*progress/seekBar.getMax())>(seekBar.getWidth() - mConfirmSeekBarThumb.getWidth()/2)){
                    x = seekBar.getX() + (seekBar.getWidth() - mConfirmSeekBarThumb.getWidth());
                }else {
                    x = seekBar.getX() + seekBar.getWidth() * progress / seekBar.getMax() -mConfirmSeekBarThumb.getWidth()/2;
                }
                mConfirmSeekBarThumb.setX(x);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //拖动到接近最大值才处理
                if(mConfirmSeekBar.getProgress()>=98){
                    if(confirmCallback!=null){
                        confirmCallback.onConfirm();
                    }
                    dismiss();
                }
                // Runs on both paths, so the bar always returns to 0 after a release; this fires
                // onProgressChanged, which moves the image back to the left edge.
                mConfirmSeekBar.setProgress(0);
            }
        });
        mConfirmCancel = mContentView.findViewById(R.id.confirm_cancel);
        mConfirmCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Receives only a completed slide; cancelling or releasing early never calls it.
     */
    public interface OnConfirmCallback {
        void onConfirm();
    }
}
