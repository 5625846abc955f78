/*
 * Shows a full-screen popup listing stored flight records from the application's LiteOrm database.
 * Each time showAtLocation opens the window, the records are queried again, sorted by descending
 * id and handed to a new adapter. The back button only dismisses the popup.
 */
package com.velnorel.drone.control_activity.fly_record;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.velnorel.drone.MyApplication;
import com.velnorel.drone.R;

import java.util.ArrayList;

public class FlyRecordPopupWindows extends PopupWindow {

    private final MyApplication application;

    private Button mBackBtn;
    private ListView mFlyRecordList;

    public FlyRecordPopupWindows(MyApplication application) {
        super(application);

        this.application = application;

        View mPopView = LayoutInflater.from(application).inflate(R.layout.popup_windows_fly_record,
                null);

        setContentView(mPopView);

        initView(mPopView);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        setBackgroundDrawable(null);
        setOutsideTouchable(true);

        // Lets the popup extend past the screen edges instead of being clamped inside them.
        setClippingEnabled(false);
    }

    private void initView(View view) {
        mBackBtn = view.findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mFlyRecordList = view.findViewById(R.id.fly_record_list);
    }

    /**
     * Only this entry point reloads; showing the popup another way reuses whatever adapter was set
     * last.
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // Reload the records, newest first, every time the window is shown
        ArrayList<FlyRecordBean> list = application.getLiteOrm().query(new QueryBuilder<>(FlyRecordBean.class).appendOrderDescBy("id"));
        // A null result keeps whatever adapter the list already had; on the first show the list
        // stays empty.
        if(list == null){
            return;
        }
        mFlyRecordList.setAdapter(new FlyRecordListAdapter(application, list));
    }
}
