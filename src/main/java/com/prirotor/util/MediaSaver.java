package com.prirotor.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;

import com.prirotor.camera.core.Util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves pictures into the media store one after another on its own thread.
 */
public class MediaSaver {
    private static final String TAG = "MediaSaver";

    public interface OnMediaSavedListener {
        void onMediaSaved(Uri uri);
    }

    private final ContentResolver mResolver;
    private final Handler mHandler;

    public MediaSaver(ContentResolver resolver) {
        mResolver = resolver;
        HandlerThread thread = new HandlerThread("media_saver");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    /** Returns once the pictures queued so far are saved. */
    public void waitDone() {
        Util.waitDone(mHandler);
    }

    /**
     * Inserts the image, writes it as a JPEG of that quality, then tells the listener on the
     * saver's thread. path is not used: the media store places the file itself.
     */
    public void addImage(final Bitmap picture, final int quality, final String title,
            final long date, String path, final int orientation, final OnMediaSavedListener l) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.TITLE, title);
                values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title + ".jpg");
                values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, date);
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
                values.put(MediaStore.Images.ImageColumns.WIDTH, picture.getWidth());
                values.put(MediaStore.Images.ImageColumns.HEIGHT, picture.getHeight());
                Uri uri = mResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = mResolver.openOutputStream(uri)) {
                    picture.compress(Bitmap.CompressFormat.JPEG, quality, out);
                } catch (IOException e) {
                    Log.e(TAG, "can't write " + uri + ": " + e.getMessage());
                    return;
                }
                if (l != null) {
                    l.onMediaSaved(uri);
                }
            }
        });
    }
}
