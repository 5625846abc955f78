/*
 * Shows a three-column grid of the app's photos or videos, chosen by the IS_VIDEO intent extra. In
 * onCreate an RxJava task queries MediaStore on an I/O thread for entries whose relative path
 * contains the app's photo or video folder. It builds one bean per row and, on the main thread,
 * appends them to the list the adapter was built over. Tapping an item opens it in an external
 * viewer if its name ends in mp4, otherwise in PhotoActivity. The edit button toggles a selection
 * mode in the adapter, the delete button asks the adapter to delete the chosen files after
 * confirmation, and onDestroy disposes the task.
 */
package com.velnorel.drone.media_file_list_activity;

import android.content.ContentResolver;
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

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class MediaUriListActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Intent extra key; when the extra is true the screen lists videos, otherwise images.
     */
    public static final String IS_VIDEO = "is_video";
    private boolean isVideo = false;

    private Button mBtnBack;
    private TextView mBtnDelete, mBtnEdit;
    private RecyclerView mFileListView;

    /**
     * Owned by this activity and shared with the adapter by reference, so appending to it and
     * calling notifyDataSetChanged is how results reach the grid.
     */
    private final List<MediaFileBean> mediaFileBeanList = new ArrayList<>();
    private MediaFileListAdapter mediaFileListAdapter;

    private Disposable discoverFileTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_media_file);

        initView();

        // Read before the query task is created below, because the background subscribe reads this
        // field to choose between videos and images.
        isVideo = getIntent().getBooleanExtra(IS_VIDEO, false);

        mFileListView.setLayoutManager(new GridLayoutManager(this, 3));
        mediaFileListAdapter = new MediaFileListAdapter(this, mediaFileBeanList);
        mFileListView.setAdapter(mediaFileListAdapter);
        mediaFileListAdapter.setItemClickListener(new MediaFileListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, List<MediaFileBean> fileBeanList, int position) {
                // The type is decided by the lowercased name: "CLIP.MP4" becomes "clip.mp4" and
                // plays as video, while any name not ending in mp4 goes to PhotoActivity.
                if (fileBeanList.get(position).getFileName().toLowerCase().endsWith("mp4")) {
                    playMedia(fileBeanList, position, "video/*");
                } else {
                    launchPhotoActivity(fileBeanList, position);
                }
            }
        });


        // subscribeOn moves the ContentResolver queries off the main thread and observeOn brings
        // the result back to it, so the list and adapter are only touched on the main thread.
        discoverFileTask = Observable.create(new ObservableOnSubscribe<List<MediaFileBean>>() {
            @Override
            public void subscribe(ObservableEmitter<List<MediaFileBean>> e) throws Exception {
                // Four parallel lists filled row by row from one cursor, so index i in each refers
                // to the same media entry.
                List<Uri> uriList = new ArrayList<>();
                List<String> nameList = new ArrayList<>();
                List<Integer> dateList = new ArrayList<>();
                List<Integer> sizeList = new ArrayList<>();

                if (isVideo) {
                    Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    ContentResolver contentResolver = getContentResolver();
                    //模糊搜索某一个关键字相关的文件
                    String selection = MediaStore.Video.Media.RELATIVE_PATH + " like? ";
                    // The folder path is bound as a LIKE argument wrapped in % on both sides, so
                    // it matches anywhere inside an entry's relative path rather than only as an
                    // exact value.
                    String[] selectionArgs = new String[]{"%" + Constants.getVideoRelativePath() + "%"};
                    // Column 0 of this projection is _ID, which the loop reads by position to
                    // build each content URI; rows come highest id first.
                    Cursor cursor = contentResolver.query(uri, new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.SIZE},
                            selection, selectionArgs, MediaStore.Video.Media._ID + " DESC");
                    if (cursor != null) {
                        // moveToFirst returns false on an empty result, so the do-while body runs
                        // only when at least one row exists.
                        if (cursor.moveToFirst()) {
                            do {
                                Uri itemUri = ContentUris.withAppendedId(uri, cursor.getLong(0));
                                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                                uriList.add(itemUri);
                                nameList.add(name);
                                dateList.add(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)));
                                sizeList.add(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }

                } else {
                    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    ContentResolver contentResolver = getContentResolver();
                    //模糊搜索某一个关键字相关的文件
                    String selection = MediaStore.Images.Media.RELATIVE_PATH + " like? ";
                    // Same query as the video branch, against the images table and the photo
                    // folder path.
                    String[] selectionArgs = new String[]{"%" + Constants.getPhotoRelativePath() + "%"};
                    Cursor cursor = contentResolver.query(uri, new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.SIZE},
                            selection, selectionArgs, MediaStore.Images.Media._ID + " DESC");

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                Uri itemUri = ContentUris.withAppendedId(uri, cursor.getLong(0));
                                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                                uriList.add(itemUri);
                                nameList.add(name);
                                dateList.add(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)));
                                sizeList.add(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.SIZE)));
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                }
                // With no rows the stream completes without onNext, so the success consumer never
                // runs and the grid stays empty.
                if (uriList.size() == 0) {
                    e.onComplete();
                    return;
                }
                List<MediaFileBean> mediaFileBeans = new ArrayList<>();

                for (int i = 0; i < nameList.size(); i++) {
                    MediaFileBean mediaFileBean = new MediaFileBean();
                    mediaFileBean.setFileName(nameList.get(i));
                    mediaFileBean.setFileUri(uriList.get(i));
                    // Only a .jpg suffix marks an entry as a photo, checked case-insensitively;
                    // other names are stored with the flag false.
                    mediaFileBean.setPhoto(nameList.get(i).toLowerCase().endsWith(".jpg"));
                    mediaFileBeans.add(mediaFileBean);
                }


                e.onNext(mediaFileBeans);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<MediaFileBean>>() {
                    @Override
                    public void accept(List<MediaFileBean> mediaFileBeans) throws Exception {
                        // Appends rather than replaces; the task runs once per onCreate, so the
                        // list starts empty each time.
                        mediaFileBeanList.addAll(mediaFileBeans);
                        mediaFileListAdapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed query, e.g. without the storage read permission, leaves the
                        // grid empty.
                    }
                });

    }

    /**
     * Opens the content URI in whichever app handles ACTION_VIEW for the given MIME type. The read
     * grant lets that app open the media through this URI, and the task flags start it in a fresh
     * task of its own.
     */
    private void playMedia(List<MediaFileBean> fileBeanList, int position, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        Uri fileUri = fileBeanList.get(position).getFileUri();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(fileUri, type);
        startActivity(intent);
    }

    /**
     * Collects every URI in displayed order, so position still points at the tapped item inside
     * the list PhotoActivity receives.
     */
    private void launchPhotoActivity(List<MediaFileBean> fileBeanList, int position) {
        List<Uri> uriList = new ArrayList<>();
        for (MediaFileBean mediaFileBean : fileBeanList) {
            uriList.add(mediaFileBean.getFileUri());
        }
        PhotoActivity.launch(this, uriList, position);
    }

    @Override
    protected void onDestroy() {
        // Disposing stops a pending result from being delivered to this destroyed activity's
        // adapter.
        discoverFileTask.dispose();
        super.onDestroy();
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
                // Deletion runs only on the positive button; the negative button's empty handler
                // just lets the dialog close.
                new AlertDialog.Builder(this)
                        .setMessage("确认删除？")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mediaFileListAdapter.deleteChooseFile();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                break;
            case R.id.btn_edit:
                // Each tap flips the mode and pushes it to the adapter; the first tap turns it on
                // because the field starts false.
                isChooseMode = !isChooseMode;
                mediaFileListAdapter.setChooseMode(isChooseMode);
                break;
            default:
                break;
        }
    }

    /**
     * Selection mode flag, false by default; only the edit button changes it.
     */
    private boolean isChooseMode;
}
