/*
 * Copies named assets out of an APK zip into a directory, and turns NV21 camera frames into opaque
 * ARGB_8888 pixels with integer YUV-to-RGB math scaled by 1024. The Bitmap-returning converter
 * picks or allocates the target bitmap and then hands it to the boolean converter, which validates
 * sizes before filling it.
 */
package com.prirotor.media;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Media {
    private static final String TAG = "Media";

    /**
     * Copies each named entry under the APK's assets/ into dir; false when one is missing.
     */
    public static boolean copyAssetData(String apkPath, String dir, String[] names) {
        // The zip stays open for all names and is closed on every exit, including the early return
        // for a missing entry.
        try (ZipFile apk = new ZipFile(apkPath)) {
            byte[] buffer = new byte[8192];
            for (String name : names) {
                ZipEntry entry = apk.getEntry("assets/" + name);
                if (entry == null) {
                    Log.e(TAG, "missing asset " + name);
                    // Entries copied before the missing one stay written in dir and later names
                    // are not tried.
                    return false;
                }
                // A missing dir or unwritable file raises an IOException, which the outer catch
                // turns into false.
                try (InputStream in = apk.getInputStream(entry);
                        OutputStream out = new FileOutputStream(new File(dir, name))) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "can't copy assets: " + e.getMessage());
            return false;
        }
    }

    /**
     * Fills an ARGB_8888 bitmap of the frame's size with the NV21 frame; false when the sizes
     * don't match.
     */
    public static boolean covertNv21ToRGBA8888(Bitmap bitmap, byte[] nv21, int w, int h) {
        // The frame needs w*h luma bytes plus w*h/2 interleaved chroma bytes, for example 12 bytes
        // for a 4x2 frame.
        if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h
                || nv21 == null || nv21.length < w * h * 3 / 2) {
            return false;
        }
        int[] argb = new int[w * h];
        int frame = w * h;
        for (int y = 0; y < h; y++) {
            // Each chroma row is w bytes and serves two luma rows, so with w=4 and y=3 it starts
            // at 8 + 1*4 = 12.
            int uv = frame + (y >> 1) * w;
            for (int x = 0; x < w; x++) {
                int luma = (nv21[y * w + x] & 0xff) - 16;
                // x & ~1 makes columns 2 and 3 share one pair, read V first and then U.
                int v = (nv21[uv + (x & ~1)] & 0xff) - 128;
                int u = (nv21[uv + (x & ~1) + 1] & 0xff) - 128;
                // Luma below 16 is clipped to black before scaling.
                int c = 1192 * Math.max(luma, 0);
                int r = clamp(c + 1634 * v);
                int g = clamp(c - 833 * v - 400 * u);
                int b = clamp(c + 2066 * u);
                argb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        bitmap.setPixels(argb, 0, w, 0, 0, w, h);
        return true;
    }

    private static int clamp(int value) {
        // The shift removes the 1024 scale: luma 235 with no chroma gives 1192*219 = 261048, and
        // 261048 >> 10 = 254.
        return Math.min(Math.max(value >> 10, 0), 255);
    }

    /**
     * The frame as an ARGB_8888 bitmap, written into reuse when that fits.
     */
    public static Bitmap covertNv21Bitmap(Bitmap reuse, byte[] nv21, int w, int h) {
        Bitmap bitmap = reuse;
        // Any mismatch allocates a new bitmap and leaves reuse untouched.
        if (bitmap == null || !bitmap.isMutable() || bitmap.getConfig() != Bitmap.Config.ARGB_8888
                || bitmap.getWidth() != w || bitmap.getHeight() != h) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        // When nv21 is null or too short, the bitmap comes back without the frame drawn.
        covertNv21ToRGBA8888(bitmap, nv21, w, h);
        return bitmap;
    }
}
