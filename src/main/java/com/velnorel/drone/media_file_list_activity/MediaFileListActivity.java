package com.velnorel.drone.media_file_list_activity;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.drone.Constants;
import com.velnorel.drone.R;
import com.velnorel.drone.media_file_list_activity.recycleview.MediaFileBean;
import com.velnorel.drone.media_file_list_activity.recycleview.MediaFileListAdapter;
import com.velnorel.drone.photo_activity.PhotoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Grid of the photos (jpg/jpeg) or videos (mp4) in the app's folders on legacy external storage,
 * newest first. IS_VIDEO picks which one; the screen works like MediaUriListActivity.
 */
public class MediaFileListActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String IS_VIDEO = "is_video";
    private boolean isVideo = false;

    private Button mBtnBack;
    private TextView mBtnDelete, mBtnEdit;
    private RecyclerView mFileListView;

    private final List<MediaFileBean> mediaFileBeanList = new ArrayList<>();
    private MediaFileListAdapter mediaFileListAdapter;
    private boolean isChooseMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_media_file);

        initView();

        isVideo = getIntent().getBooleanExtra(IS_VIDEO, false);

        mFileListView.setLayoutManager(new GridLayoutManager(this, 3));
        mediaFileListAdapter = new MediaFileListAdapter(this, mediaFileBeanList);
        mFileListView.setAdapter(mediaFileListAdapter);
        mediaFileListAdapter.setItemClickListener(new MediaFileListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, List<MediaFileBean> fileBeanList, int position) {
                if (fileBeanList.get(position).isPhoto()) {
                    launchPhotoActivity(fileBeanList, position);
                } else {
                    playMedia(fileBeanList.get(position).getFileUri(), "video/*");
                }
            }
        });

        listFiles();
    }

    /** Fills the grid from the photo or video folder, newest first. */
    private void listFiles() {
        File[] files = new File(isVideo ? Constants.getVideoPath(this) : Constants.getPhotoPath(this)).listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            boolean photo = name.endsWith(".jpg") || name.endsWith(".jpeg");
            if (isVideo ? !name.endsWith(".mp4") : !photo) {
                continue;
            }
            MediaFileBean mediaFileBean = new MediaFileBean();
            mediaFileBean.setFileName(file.getName());
            mediaFileBean.setFileUri(Uri.fromFile(file));
            mediaFileBean.setPhoto(photo);
            mediaFileBeanList.add(mediaFileBean);
        }
        mediaFileListAdapter.notifyDataSetChanged();
    }

    private void playMedia(Uri fileUri, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(toMediaStoreUri(fileUri), type);
        startActivity(intent);
    }

    /**
     * From Android 7 on a file:// uri may not be handed to another app, so the media store's uri
     * of the same (scanned) video is used when it has one.
     */
    private Uri toMediaStoreUri(Uri fileUri) {
        Uri tableUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = getContentResolver().query(tableUri, new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=?", new String[]{fileUri.getPath()}, null);
        if (cursor == null) {
            return fileUri;
        }
        try {
            return cursor.moveToFirst() ? ContentUris.withAppendedId(tableUri, cursor.getLong(0)) : fileUri;
        } finally {
            cursor.close();
        }
    }

    private void launchPhotoActivity(List<MediaFileBean> fileBeanList, int position) {
        List<Uri> uriList = new ArrayList<>();
        for (MediaFileBean mediaFileBean : fileBeanList) {
            uriList.add(mediaFileBean.getFileUri());
        }
        PhotoActivity.launch(this, uriList, position);
    }

    private void initView() {
        mBtnBack = findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(this);
        mBtnDelete = findViewById(R.id.btn_delete);
        mBtnDelete.setOnClickListener(this);
        mBtnEdit = findViewById(R.id.btn_edit);
        mBtnEdit.setOnClickListener(this);
        mFileListView = findViewById(R.id.file_list_view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_delete:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.media_delete_confirm)
                        .setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mediaFileListAdapter.deleteChooseFile();
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, null)
                        .show();
                break;
            case R.id.btn_edit:
                isChooseMode = !isChooseMode;
                mediaFileListAdapter.setChooseMode(isChooseMode);
                break;
            default:
                break;
        }
    }
}
