/*
 * Flags fixed from the running API level when the class loads; face detection, focus areas and
 * metering areas share one level, and multiple cameras need an earlier one.
 */
package com.prirotor.util;

import android.os.Build;

/**
 * Camera features by the API level that brought them.
 */
public class ApiHelper {
    public static final boolean HAS_MULTI_CAMERA =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

    public static final boolean HAS_FACE_DETECTION =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    public static final boolean HAS_CAMERA_FOCUS_AREA =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    public static final boolean HAS_CAMERA_METERING_AREA =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
}
