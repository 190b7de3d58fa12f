/*
 * Reads the orientation tag of an in-memory JPEG through ExifInterface and maps it to a clockwise
 * turn in degrees.
 */
package com.prirotor.util;

import android.media.ExifInterface;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class Exif {
    private static final String TAG = "Exif";

    /**
     * The EXIF orientation of a JPEG in degrees, 0 when it has none.
     */
    public static int getOrientation(byte[] jpeg) {
        // Empty input is not parsed.
        if (jpeg == null || jpeg.length == 0) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Covers normal, a missing tag and the flipped or transposed values, all of which
                // are reported as no turn.
                default:
                    return 0;
            }
        } catch (IOException e) {
            // Unreadable data is logged and treated as unrotated.
            Log.w(TAG, "can't read exif: " + e.getMessage());
            return 0;
        }
    }
}
