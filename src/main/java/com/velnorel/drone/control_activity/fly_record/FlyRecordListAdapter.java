package com.velnorel.drone.control_activity.fly_record;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnorel.drone.R;

import java.util.ArrayList;

/**
 * Rows of the flight record list: time, distance, altitude, speeds and position of each sample.
 */
public class FlyRecordListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<FlyRecordBean> records;

    public FlyRecordListAdapter(Context context, ArrayList<FlyRecordBean> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return records.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_fly_record, parent, false);
        FlyRecordBean record = records.get(position);
        ((TextView) view.findViewById(R.id.fly_record_date)).setText(record.getFly_data());
        ((TextView) view.findViewById(R.id.fly_record_distance)).setText(
                context.getString(R.string.fly_record_distance, record.getFly_distance()));
        ((TextView) view.findViewById(R.id.fly_record_altitude)).setText(
                context.getString(R.string.fly_record_altitude, record.getFly_altitude()));
        ((TextView) view.findViewById(R.id.fly_record_speed)).setText(
                context.getString(R.string.fly_record_speed, record.getFly_horizontal_speed(), record.getFly_vertical_speed()));
        ((TextView) view.findViewById(R.id.fly_record_location)).setText(
                context.getString(R.string.fly_record_location, record.getFly_latitude(), record.getFly_longitude()));
        return view;
    }
}
