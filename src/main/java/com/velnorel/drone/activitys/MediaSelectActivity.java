/*
 * Lets the user choose between browsing photos and videos, then opens a media list screen.
 * Constants.isUseExternalStorageLegacy() decides which list activity is used:
 * MediaFileListActivity when it returns true, MediaUriListActivity otherwise. Video requests add
 * the boolean extra "is_video" set to true; photo requests add no extra.
 */
package com.velnorel.drone.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.velnorel.drone.Constants;
import com.velnorel.drone.R;
import com.velnorel.drone.media_file_list_activity.MediaFileListActivity;
import com.velnorel.drone.media_file_list_activity.MediaUriListActivity;

public class MediaSelectActivity extends AppCompatActivity implements View.OnClickListener {

    private View photoBtn;
    private View videoBtn;
    private Button mBackBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //remove notification bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //set content view AFTER ABOVE sequence (to avoid crash)
        setContentView(R.layout.activity_media_select);
        this.initView();

    }

    private void initView(){
        photoBtn = findViewById(R.id.photo_btn);
        photoBtn.setOnClickListener(this);

        videoBtn = findViewById(R.id.video_btn);
        videoBtn.setOnClickListener(this);

        mBackBtn = findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Declared once and assigned in each branch that starts a list screen.
        Intent intent;
        switch (v.getId()){
            case R.id.back_btn:
            {
                finish();
            }
            break;

            case R.id.photo_btn:
            {
                // The flag is read on every tap, so the choice follows its current value rather
                // than one fixed when the screen was created.
                if(Constants.isUseExternalStorageLegacy()){
                    intent = new Intent(MediaSelectActivity.this, MediaFileListActivity.class);
                }else {
                    intent = new Intent(MediaSelectActivity.this, MediaUriListActivity.class);
                }

                // Photo intents carry no "is_video" extra, so the receiving screen sees it
                // missing.
                this.startActivity(intent);
            }
            break;

            case R.id.video_btn:
            {
                if(Constants.isUseExternalStorageLegacy()){
                    intent = new Intent(MediaSelectActivity.this, MediaFileListActivity.class);
                    // "is_video" is the only thing that differs from the photo branch; both list
                    // activities receive the same key.
                    intent.putExtra("is_video", true);
                }else {
                    intent = new Intent(MediaSelectActivity.this, MediaUriListActivity.class);
                    intent.putExtra("is_video", true);
                }

                this.startActivity(intent);
            }
            break;

            default:
            break;
        }
    }
}
