/*
 * Shows a two-page image introduction before the control screen and remembers, in a static flag,
 * that the user has gone through it. launchIntroductionOrControlActivity reads that flag to open
 * either this screen or ControlActivity. The pager's page listener swaps the Next and Go buttons.
 * Go sets the flag, opens ControlActivity and closes this screen.
 */
package com.velnorel.drone.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.velnorel.drone.R;
import com.velnorel.drone.control_activity.ControlActivity;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.listener.OnPageChangeListener;

import java.util.ArrayList;
import java.util.List;

public class IntroductionActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static and never written to storage, so it lasts only while the app process lives and starts
     * out false in a new process; it is set only by the Go button.
     */
    private static boolean alreadyShowIntroduction;

    private Banner mXbanner;
    private Button mBackBtn;
    private Button mGoBtn;
    private View mNextBtn;

    /**
     * If already show introduction, then start control activity directly
     * @param context context
     */
    public static void launchIntroductionOrControlActivity(Context context){
        // Example: before Go has been tapped the flag is false and IntroductionActivity opens;
        // after Go it is true and later calls open ControlActivity directly.
        Class<?> targetActivityClass = alreadyShowIntroduction ? ControlActivity.class : IntroductionActivity.class;
        context.startActivity(new Intent(context, targetActivityClass));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //remove notification bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //set content view AFTER ABOVE sequence (to avoid crash)
        setContentView(R.layout.activity_introduction);

        initView();

        // List order is page order: index 0 is the first page and index 1 the last, which Next
        // jumps to and where Go is shown.
        ArrayList<Integer> images = new ArrayList<>();
        images.add(R.drawable.introduction_01);
        images.add(R.drawable.introduction_02);

        // The lifecycle observer ties the banner to this activity's lifecycle; auto-loop is off,
        // so pages change only by swipe or the Next button.
        mXbanner.addBannerLifecycleObserver(this)//add lifecycle
                .setAdapter(new ImageAdapter(this, images), false)//add data
                .isAutoLoop(false)
                .removeIndicator()
                .start();

        mXbanner.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Page 0 shows Next and hides Go; any other position, here only page 1, shows Go
                // and hides Next.
                if(position == 0)
                {
                    mGoBtn.setVisibility(View.INVISIBLE);
                    mNextBtn.setVisibility(View.VISIBLE);
                }else {
                    mGoBtn.setVisibility(View.VISIBLE);
                    mNextBtn.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

    }

    private void initView(){
        mXbanner = findViewById(R.id.xbanner);

        //back button
        mBackBtn = findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);

        mGoBtn = findViewById(R.id.go_btn);
        mGoBtn.setOnClickListener(this);

        mNextBtn = findViewById(R.id.next_btn);
        mNextBtn.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
                finish();
                break;

            case R.id.go_btn:
                // The flag is set before leaving, so later calls to
                // launchIntroductionOrControlActivity skip this screen.
                alreadyShowIntroduction = true;
                startActivity(new Intent(this, ControlActivity.class));
                // Finishing removes the introduction from the back stack, so backing out of
                // ControlActivity does not return here.
                finish();
                break;

            case R.id.next_btn:
                // Jumps straight to the last page, where the page listener swaps Next for Go.
                mXbanner.setCurrentItem(1);
                break;
        }
    }

    /**
     * Adapts a list of drawable resource ids to banner pages, creating one full-size ImageView per
     * page and loading the id into it with Glide.
     */
    public static class ImageAdapter extends BannerAdapter<Integer, ImageAdapter.BannerViewHolder> {

        private final Context context;

        public ImageAdapter(Context context, List<Integer> data) {
            super(data);
            this.context = context;
        }

        @Override
        public BannerViewHolder onCreateHolder(ViewGroup parent, int viewType) {
            //ImageView width = parent width
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // FIT_XY stretches the image to fill both dimensions without keeping its aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            return new BannerViewHolder(imageView);
        }

        @Override
        public void onBindView(BannerViewHolder holder, Integer resourceId, int position, int size) {
            // Uses the context given to the constructor, here the activity, for the Glide request.
            Glide.with(this.context)
                    .load(resourceId)
                    .into(holder.imageView);
        }

        class BannerViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            public BannerViewHolder(@NonNull ImageView view) {
                super(view);
                this.imageView = view;
            }
        }
    }
}
