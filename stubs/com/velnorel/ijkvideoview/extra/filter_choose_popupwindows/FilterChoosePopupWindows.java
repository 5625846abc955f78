package com.velnorel.ijkvideoview.extra.filter_choose_popupwindows;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.Arrays;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;

/**
 * Stand-in for the video library's filter picker: a popup with a vertical list of GPUImage
 * filters as text rows. It stays open after a choice; the caller dismisses it.
 */
public class FilterChoosePopupWindows extends PopupWindow {

    private final FilterListAdapter adapter;

    public FilterChoosePopupWindows(Context context, FilterListAdapter adapter) {
        super(context);
        this.adapter = adapter;
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < adapter.getCount(); i++) {
            list.addView(adapter.getView(i, null, list));
        }
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0x99000000));
    }

    /** None, grayscale, sepia and invert. */
    public static FilterChoosePopupWindows getDefaultFilterPopupWindows(Context context) {
        return new FilterChoosePopupWindows(context, new FilterListAdapter(
                Arrays.asList("None", "Grayscale", "Sepia", "Invert"),
                Arrays.asList(new GPUImageFilter(), new GPUImageGrayscaleFilter(),
                        new GPUImageSepiaToneFilter(), new GPUImageColorInvertFilter())));
    }

    public void setOnItemClickListener(FilterListAdapter.OnItemClickListener listener) {
        adapter.setOnItemClickListener(listener);
    }

    /** Shows the list below the anchor. */
    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
