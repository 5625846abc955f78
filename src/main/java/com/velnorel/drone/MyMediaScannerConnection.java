/*
 * Copies finished media files into the shared MediaStore gallery, or on legacy storage hands the
 * paths to the platform media scanner. On the non-legacy path, a background thread takes each
 * existing path in turn and waits until its size stops changing. It then inserts the file as a
 * pending MediaStore row under the photo or video relative path chosen by extension, and deletes
 * the original once the copy succeeds. saveMediaToGallery is public and does blocking file and
 * provider I/O, and scanFile calls it from a worker thread.
 */
package com.velnorel.drone;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MyMediaScannerConnection {
    public static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener listener) {
        if (Constants.isUseExternalStorageLegacy()) {
            MediaScannerConnection.scanFile(context, paths, mimeTypes, listener);
        } else {
            if (paths == null) return;
            // The copy runs on a fresh thread, so this method returns before any file has been
            // saved.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < paths.length; i++) {
                        File file = new File(paths[i]);
                        if (file.exists()) {
                            // Polling for a stable size keeps a file that is still being recorded
                            // from being copied half-written.
                            waitForWriteCompleted(file);//等待录制文件完成后进行插入
                            String lowerCasePath = file.getAbsolutePath().toLowerCase();
                            boolean saved = false;
                            // Matching on the lowercased path sends both "IMG.JPG" and "img.jpeg"
                            // to the image collection.
                            if (lowerCasePath.endsWith("jpg") || lowerCasePath.endsWith("jpeg")) {
                                saved = saveMediaToGallery(context, file, Constants.getPhotoRelativePath(), "image/jpeg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            } else if (lowerCasePath.endsWith("")) {
                                saved = saveMediaToGallery(context, file, Constants.getVideoRelativePath(), "video/mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                            }
                            // The source is removed only after the MediaStore copy has completed,
                            // so a failed copy leaves the original in place.
                            if (saved) file.delete();//删除文件
                        } else {
                            Log.e("MyMediaScanner", "Save Media:file not exists ");
                        }

                    }
                }
            }).start();
        }
    }

    /**
     * Compares the length before and after a 100 ms sleep and repeats until the two match; any
     * growth within that window keeps the loop going, and an interrupt is only printed, so the
     * wait continues.
     */
    private static void waitForWriteCompleted(File file) {
        if (!file.exists()) return;
        long initLen, currLen;
        do {
            initLen = file.length();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            currLen = file.length();
        } while (initLen != currLen);//文件在变化，等待
    }

    /**
     * Returns true only after the bytes are copied and the row is published. Returns false if the
     * file is missing or an IOException occurs, and in the IOException case the inserted row is
     * removed.
     */
    public static boolean saveMediaToGallery(Context context, File file, String relativePath, String mimeType, Uri externalUri) {
        if (!file.exists()) return false;
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // MediaStore date columns are in seconds, so the millisecond timestamp is divided by 1000;
        // for example, 12,345 ms becomes 12.
        contentValues.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        contentValues.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        // Marking the row pending hides it from other apps while its contents are still being
        // written.
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(externalUri, contentValues);

        try {
            try (OutputStream os = resolver.openOutputStream(uri);
                 InputStream is = new FileInputStream(file)) {
                byte[] buffer = new byte[1024 * 4];
                int len;
                // Copies in 4 KiB chunks until read returns no bytes, which is -1 at end of file.
                do {
                    len = is.read(buffer);
                    if (len > 0) {
                        os.write(buffer, 0, len);
                    }
                } while (len > 0);
            }
            //保存成功
            contentValues.clear();
            // Clearing the pending flag publishes the item, and nulling DATE_EXPIRES drops the
            // expiry time that pending rows carry.
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            contentValues.putNull(MediaStore.MediaColumns.DATE_EXPIRES);
            resolver.update(uri, contentValues, null, null);
            return true;

        } catch (IOException e) {
            // Removing the partly written row keeps an empty or truncated entry out of the
            // gallery.
            resolver.delete(uri, null, null);//保存失败时删除
            Log.e("MyMediaScanner", "Save Media Exception:" + e.toString());
            return false;
        }
    }
}
