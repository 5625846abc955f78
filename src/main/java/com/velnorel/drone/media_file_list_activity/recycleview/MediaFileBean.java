package com.velnorel.drone.media_file_list_activity.recycleview;

import android.net.Uri;

/**
 * One photo or video in the media grid: its display name, its uri (file:// or content://) and
 * whether it is a photo.
 */
public class MediaFileBean {
    private String fileName;
    private Uri fileUri;
    private boolean photo;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public boolean isPhoto() {
        return photo;
    }

    public void setPhoto(boolean photo) {
        this.photo = photo;
    }
}
