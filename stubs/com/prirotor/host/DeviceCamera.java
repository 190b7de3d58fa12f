/*
 * Stand-in for the phone's camera driver: Robolectric's camera, which also remembers the camera
 * the app opened last so the device can feed its preview, and keeps each sensor's mounting angle
 * when the app sets a display orientation (Robolectric's own camera overwrites it with that).
 */
package com.prirotor.host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    private static volatile Camera sOpened;
    private int mDisplayOrientation;

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        sOpened = camera;
        return camera;
    }

    @Implementation
    protected void setDisplayOrientation(int degrees) {
        mDisplayOrientation = degrees;
    }

    @Override
    public int getDisplayOrientation() {
        return mDisplayOrientation;
    }

    /** The camera the app opened last, null when it has released it. */
    public static Camera opened() {
        Camera camera = sOpened;
        return camera == null || org.robolectric.Shadows.shadowOf(camera).isReleased() ? null : camera;
    }
}
