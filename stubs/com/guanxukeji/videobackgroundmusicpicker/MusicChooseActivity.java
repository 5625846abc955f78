package com.guanxukeji.videobackgroundmusicpicker;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Small working replacement for the music chooser: lists the media store's audio by title in a
 * ListView built in code (asking for the audio read permission first when needed); a tap saves
 * the music's uri and title for {@link BGMPicker} and closes.
 */
public class MusicChooseActivity extends Activity {

    private static final String PERMISSION = Build.VERSION.SDK_INT >= 33
            ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;

    private final List<String> titles = new ArrayList<>();
    private final List<String> uris = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BGMPicker.prefs(MusicChooseActivity.this).edit()
                        .putString(BGMPicker.KEY_URI, uris.get(position))
                        .putString(BGMPicker.KEY_TITLE, titles.get(position))
                        .apply();
                finish();
            }
        });
        setContentView(listView);
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{PERMISSION}, 1);
        } else {
            loadMusic();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadMusic();
        }
    }

    private void loadMusic() {
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE},
                null, null, MediaStore.Audio.Media.TITLE);
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)).toString());
            titles.add(cursor.getString(1));
        }
        cursor.close();
        adapter.notifyDataSetChanged();
    }
}
