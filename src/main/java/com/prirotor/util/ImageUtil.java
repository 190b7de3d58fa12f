package com.prirotor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class ImageUtil {

    /**
     * The bitmap mirrored (when asked) and then turned clockwise; the same bitmap when neither
     * applies.
     */
    public static Bitmap rotateBimap(Bitmap bitmap, int degrees, boolean mirror) {
        if (degrees % 360 == 0 && !mirror) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        if (mirror) {
            matrix.setScale(-1, 1);
        }
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A mutable ARGB_8888 copy, mirrored when asked.
     */
    public static Bitmap mutableBitmap(Context context, Bitmap bitmap, boolean mirror) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap copy = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(copy);
        if (mirror) {
            canvas.scale(-1, 1, w / 2f, h / 2f);
        }
        canvas.drawBitmap(bitmap, 0, 0, null);
        return copy;
    }

    /**
     * The centre of the bitmap at width:height, scaled to exactly width x height.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        return copy(bitmap, centre(bitmap, (float) width / height), width, height);
    }

    /**
     * The centre of the bitmap cut to width / height = ratio.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, float ratio) {
        Rect src = centre(bitmap, ratio);
        return copy(bitmap, src, src.width(), src.height());
    }

    private static Bitmap copy(Bitmap bitmap, Rect src, int width, int height) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(bitmap, src, new Rect(0, 0, width, height), null);
        return out;
    }

    private static Rect centre(Bitmap bitmap, float ratio) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int cw = w;
        int ch = h;
        if (w > h * ratio) {
            cw = Math.max(1, Math.round(h * ratio));
        } else {
            ch = Math.max(1, Math.round(w / ratio));
        }
        int left = (w - cw) / 2;
        int top = (h - ch) / 2;
        return new Rect(left, top, left + cw, top + ch);
    }

    /**
     * The highest JPEG quality whose output is at most bytes long (0 when none is).
     */
    public static int getHintJpegQuality(Bitmap bitmap, long bytes) {
        int low = 0;
        int high = 100;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (low < high) {
            int mid = (low + high + 1) / 2;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, mid, out);
            if (out.size() <= bytes) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }
}
