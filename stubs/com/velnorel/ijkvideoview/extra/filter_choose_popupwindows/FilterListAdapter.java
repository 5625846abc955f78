package com.velnorel.ijkvideoview.extra.filter_choose_popupwindows;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Stand-in for the video library's filter list adapter: one text row per filter; a tap reports
 * the filter.
 */
public class FilterListAdapter extends BaseAdapter {

    public interface OnItemClickListener {
        void onItemClick(View view, GPUImageFilter filter, int position);
    }

    private final List<String> names;
    private final List<GPUImageFilter> filters;
    private OnItemClickListener onItemClickListener;

    public FilterListAdapter(List<String> names, List<GPUImageFilter> filters) {
        this.names = names;
        this.filters = filters;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    @Override
    public Object getItem(int position) {
        return filters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView row = new TextView(parent.getContext());
        row.setText(names.get(position));
        row.setTextColor(Color.WHITE);
        row.setPadding(32, 16, 32, 16);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, filters.get(position), position);
                }
            }
        });
        return row;
    }
}
