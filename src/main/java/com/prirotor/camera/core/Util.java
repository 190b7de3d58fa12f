package com.prirotor.camera.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.prirotor.camera.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Camera, orientation and picture helpers shared by the camera screen.
 */
public class Util {
    // a reading must pass a boundary by this much before the rounded orientation changes
    private static final int ORIENTATION_HYSTERESIS = 5;

    private static SimpleDateFormat sJpegFormat;
    private static long sLastJpegSecond = -1;
    private static int sSameSecondCount;

    public static void initialize(Context context) {
        sJpegFormat = new SimpleDateFormat(context.getString(R.string.image_file_name_format));
    }

    /**
     * The picture title for a date; a later picture in the same second gets a "_N" suffix.
     */
    public static synchronized String createJpegName(long date) {
        String name = sJpegFormat.format(new Date(date));
        long second = date / 1000;
        if (second == sLastJpegSecond) {
            sSameSecondCount++;
            return name + "_" + sSameSecondCount;
        }
        sLastJpegSecond = second;
        sSameSecondCount = 0;
        return name;
    }

    /**
     * Returns once everything queued on the handler before this call has run. Must not be called
     * on the handler's own thread.
     */
    public static void waitDone(Handler handler) {
        final Object lock = new Object();
        final boolean[] done = new boolean[1];
        Runnable unlock = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    done[0] = true;
                    lock.notifyAll();
                }
            }
        };
        synchronized (lock) {
            if (!handler.post(unlock)) {
                return;
            }
            while (!done[0]) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public static int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public static int getCameraOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.orientation;
    }

    /**
     * The display orientation that shows the camera upright at this display rotation; a front
     * camera's preview is mirrored, so its angle is counted the other way.
     */
    public static int getDisplayOrientation(int degrees, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * The rotation a JPEG needs to stand upright at this device orientation.
     */
    public static int getJpegRotation(int cameraId, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return info.orientation;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation - orientation + 360) % 360;
        }
        return (info.orientation + orientation) % 360;
    }

    /**
     * Rounds to 0, 90, 180 or 270; a reading less than 45 + ORIENTATION_HYSTERESIS degrees away
     * from the previous value keeps it.
     */
    public static int roundOrientation(int orientation, int history) {
        boolean change = true;
        if (history != OrientationEventListener.ORIENTATION_UNKNOWN) {
            int dist = Math.abs(orientation - history);
            dist = Math.min(dist, 360 - dist);
            change = dist >= 45 + ORIENTATION_HYSTERESIS;
        }
        if (change) {
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return history;
    }

    /**
     * Maps the camera driver's -1000..1000 coordinates to the view.
     */
    public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation,
            int viewWidth, int viewHeight) {
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }

    public static int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    public static void rectFToRect(RectF rectF, Rect rect) {
        rect.left = Math.round(rectF.left);
        rect.top = Math.round(rectF.top);
        rect.right = Math.round(rectF.right);
        rect.bottom = Math.round(rectF.bottom);
    }

    public static void swap(PointF a, PointF b) {
        float x = a.x;
        float y = a.y;
        a.set(b);
        b.set(x, y);
    }

    /**
     * Decodes a JPEG, halving its size as often as needed to stay within maxNumOfPixels.
     */
    public static Bitmap makeBitmap(byte[] jpeg, int maxNumOfPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while ((long) (options.outWidth / sample) * (options.outHeight / sample) > maxNumOfPixels) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
    }
}
