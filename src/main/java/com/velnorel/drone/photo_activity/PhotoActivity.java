/*
 * Full-screen photo viewer: launch() packs the URI list and start index into the intent, and
 * onCreate() reads them back and hands the list to a ViewPager2. The pager's adapter loads each
 * page's image with Glide. The pager is the only state; the back button finishes the activity and
 * the previous/next buttons step its current item.
 */
package com.velnorel.drone.photo_activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.velnorel.drone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one photo of a list full screen; swipes or the previous/next buttons move to the others.
 */
public class PhotoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shared by launch() and onCreate(), the only writer and reader of these extras.
     */
    private static final String EXTRA_URIS = "uris";
    private static final String EXTRA_POSITION = "position";

    /**
     * Set in onCreate(); onClick() reads and moves its current item.
     */
    private ViewPager2 mPhotoPager;

    /**
     * Opens the viewer at uris[position].
     */
    public static void launch(Context context, List<Uri> uris, int position) {
        Intent intent = new Intent(context, PhotoActivity.class);
        // Copied into an ArrayList because this intent extra takes one; Uri is Parcelable, so the
        // list travels inside the intent.
        intent.putParcelableArrayListExtra(EXTRA_URIS, new ArrayList<>(uris));
        intent.putExtra(EXTRA_POSITION, position);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView() below adds the content; the flags then hide the status
        // bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_photo);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.photo_previous_btn).setOnClickListener(this);
        findViewById(R.id.photo_next_btn).setOnClickListener(this);
        mPhotoPager = findViewById(R.id.photo_pager);

        ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra(EXTRA_URIS);
        mPhotoPager.setAdapter(new PhotoAdapter(uris));
        // A missing position extra opens the first photo; false jumps straight to the page with no
        // scroll animation from page 0.
        mPhotoPager.setCurrentItem(getIntent().getIntExtra(EXTRA_POSITION, 0), false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.photo_previous_btn:
                // ViewPager2 keeps the index within the list.
                mPhotoPager.setCurrentItem(mPhotoPager.getCurrentItem() - 1);
                break;
            case R.id.photo_next_btn:
                mPhotoPager.setCurrentItem(mPhotoPager.getCurrentItem() + 1);
                break;
            default:
                break;
        }
    }

    /** One full-size ImageView per photo. */
    private static class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Uri> uris;

        PhotoAdapter(List<Uri> uris) {
            this.uris = uris;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // ViewHolder is abstract, so an empty anonymous subclass wraps the ImageView;
            // onBindViewHolder() casts itemView back.
            return new RecyclerView.ViewHolder(imageView) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Glide bound to the view replaces any earlier request on it, so a recycled page does
            // not keep loading the photo it showed before.
            Glide.with(holder.itemView).load(uris.get(position)).into((ImageView) holder.itemView);
        }

        @Override
        public int getItemCount() {
            // The page count is the list size, so an empty list shows no pages.
            return uris.size();
        }
    }
}
