package com.velnorel.ijkvideoview.extra.particle_effects_choose_popupwindows;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Stand-in for the video library's particle effect list adapter: one text row per effect; a tap
 * reports the list and the position.
 */
public class ParticleEffectsListAdapter extends BaseAdapter {

    public interface OnItemClickListener {
        void onItemClick(View view, List<ParticleEffectsBean> datas, int position);
    }

    private final List<ParticleEffectsBean> datas;
    private OnItemClickListener onItemClickListener;

    public ParticleEffectsListAdapter(List<ParticleEffectsBean> datas) {
        this.datas = datas;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView row = new TextView(parent.getContext());
        row.setText(datas.get(position).getName());
        row.setTextColor(Color.WHITE);
        row.setPadding(32, 16, 32, 16);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, datas, position);
                }
            }
        });
        return row;
    }
}
