package com.velnorel.drone.media_file_list_activity.recycleview;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.velnorel.drone.R;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Grid of media thumbnails. A tap reports the item to the listener; in choose mode a tap marks or
 * unmarks the item instead, and deleteChooseFile deletes the marked files.
 */
public class MediaFileListAdapter extends RecyclerView.Adapter<MediaFileListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, List<MediaFileBean> fileBeanList, int position);
    }

    private final Context context;
    /** The caller's list, kept as passed: the caller fills it and then notifies. */
    private final List<MediaFileBean> fileBeanList;
    private final Set<MediaFileBean> chosenFiles = new HashSet<>();
    private OnItemClickListener itemClickListener;
    private boolean chooseMode;

    public MediaFileListAdapter(Context context, List<MediaFileBean> fileBeanList) {
        this.context = context;
        this.fileBeanList = fileBeanList;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /** Turns choose mode on or off; leaving it clears the marks. */
    public void setChooseMode(boolean chooseMode) {
        this.chooseMode = chooseMode;
        if (!chooseMode) {
            chosenFiles.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Deletes the marked files (file:// from the disk, content:// through the content resolver)
     * and removes those deleted from the list.
     */
    public void deleteChooseFile() {
        ContentResolver contentResolver = context.getContentResolver();
        Iterator<MediaFileBean> iterator = fileBeanList.iterator();
        while (iterator.hasNext()) {
            MediaFileBean fileBean = iterator.next();
            if (!chosenFiles.contains(fileBean)) {
                continue;
            }
            Uri uri = fileBean.getFileUri();
            boolean deleted;
            if ("file".equals(uri.getScheme())) {
                deleted = new File(uri.getPath()).delete();
            } else {
                try {
                    deleted = contentResolver.delete(uri, null, null) > 0;
                } catch (SecurityException e) {
                    // Media the app does not own (e.g. saved before a reinstall) stays.
                    deleted = false;
                }
            }
            if (deleted) {
                iterator.remove();
                chosenFiles.remove(fileBean);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_media_file, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MediaFileBean fileBean = fileBeanList.get(position);
        Glide.with(context).load(fileBean.getFileUri()).centerCrop().into(holder.thumbnail);
        holder.name.setText(fileBean.getFileName());
        holder.choose.setVisibility(chooseMode ? View.VISIBLE : View.GONE);
        holder.choose.setChecked(chosenFiles.contains(fileBean));
    }

    @Override
    public int getItemCount() {
        return fileBeanList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView thumbnail;
        final TextView name;
        final CheckBox choose;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.media_file_thumbnail);
            name = itemView.findViewById(R.id.media_file_name);
            choose = itemView.findViewById(R.id.media_file_choose);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (chooseMode) {
                MediaFileBean fileBean = fileBeanList.get(position);
                if (!chosenFiles.remove(fileBean)) {
                    chosenFiles.add(fileBean);
                }
                notifyItemChanged(position);
            } else if (itemClickListener != null) {
                itemClickListener.onItemClick(v, fileBeanList, position);
            }
        }
    }
}
