/*
 * Drives CameraManager directly on Device's cameras. run registers them, shows a scene, prepares
 * the chosen camera with hardware face detection off, sizes it for 1440x1920, starts the preview
 * and delivers two frames so software detection reports to the listener. The default listener
 * copies each valid marker, adjusts the copy and replaces mFaces under its lock, so the faces from
 * the last frame stay for the assertions.
 */
package com.prirotor.camera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Environment;

import com.prirotor.emoji.FaceMarker;
import com.prirotor.host.Device;
import com.prirotor.host.DeviceCamera;
import com.prirotor.util.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * CameraManager set up as GulooCamera sets it up, fed by the stand-in phone's cameras.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraManagerTest {
    private final Device mDevice = new Device();
    /**
     * mFaces is filled on the camera thread and read by the test, hence the synchronized block in
     * the listener.
     */
    private final List<FaceMarker> mFaces = new ArrayList<>();

    /** Starts the camera and feeds it frames of the scene; the faces seen are kept, on screen. */
    private CameraManager run(int camera, Bitmap scene, CameraManager.FaceDetectedListenerC listener) {
        Device.setUp();
        mDevice.show(scene);
        CameraManager manager = new CameraManager(RuntimeEnvironment.getApplication());
        manager.prepare(camera);
        // These options are set after prepare and before setUp, updateParameters and startPreview.
        manager.setHardwareFaceDetectEnabled(false);
        manager.setPreviewAsPicture(true);
        manager.setFaceDetectedListenerC(listener);
        manager.setUp();
        // The 1440x1920 screen size; the crash log test expects the preview size 1920x1440, which
        // Device.setUp adds to each camera.
        manager.updateParameters(1440, 1920);
        manager.startPreview();
        Device.settle();
        mDevice.deliverFrames(2);
        return manager;
    }

    private void run(int camera, String scene) {
        run(camera, BitmapFactory.decodeFile("src/test/resources/" + scene), markers -> {
            synchronized (mFaces) {
                mFaces.clear();
                for (FaceMarker marker : markers) {
                    if (marker != null && marker.isValid()) {
                        FaceMarker face = new FaceMarker();
                        // A copy is adjusted and kept, leaving the marker the listener was given
                        // unchanged.
                        face.copy(marker);
                        face.adjust();
                        mFaces.add(face);
                    }
                }
            }
        });
    }

    private void assertFaceAt(FaceMarker face, float x, float y) {
        // The face rect must hold the expected centre and both eyes, and both eyes must sit above
        // the expected centre y.
        assertTrue(face.rect + " holds " + x + "," + y, face.rect.contains(x, y));
        assertTrue(face.rect.contains(face.leftEye.x, face.leftEye.y));
        assertTrue(face.rect.contains(face.rightEye.x, face.rightEye.y));
        assertTrue("eyes above the face centre", face.leftEye.y < y && face.rightEye.y < y);
    }

    @Test
    public void oneFaceIsFoundByTheBackAndTheMirroredFrontCamera() {
        // Device mirrors the front camera's frames, so the same screen position from both cameras
        // shows the manager undoes the mirroring.
        for (int camera : new int[] {Device.BACK, Device.FRONT}) {
            run(camera, "face.jpg");
            assertEquals("camera " + camera + " " + mFaces, 1, mFaces.size());
            // face.jpg fitted into the 1440x1920 screen puts the face's centre here
            assertFaceAt(mFaces.get(0), 633, 560);
        }
    }

    @Test
    public void twoFacesGiveTwoMarkers() {
        run(Device.BACK, "two-faces.jpg");
        assertEquals(2, mFaces.size());
        // Left and right are told apart by rect centre x, so the order of the markers is not
        // relied on.
        FaceMarker left = mFaces.get(0).rect.centerX() < mFaces.get(1).rect.centerX()
                ? mFaces.get(0) : mFaces.get(1);
        FaceMarker right = left == mFaces.get(0) ? mFaces.get(1) : mFaces.get(0);
        assertFaceAt(left, 318, 763);
        assertFaceAt(right, 1038, 763);
    }

    @Test
    public void aFrameWithNoFaceGivesNone() {
        Bitmap wall = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        wall.eraseColor(Color.rgb(180, 170, 160));
        // A one-element array lets the lambda count calls.
        final int[] calls = new int[1];
        run(Device.BACK, wall, markers -> {
            calls[0]++;
            for (FaceMarker marker : markers) {
                // Valid markers are kept and invalid ones stored as null, so any valid marker on
                // the blank wall fails the check below.
                mFaces.add(marker.isValid() ? marker : null);
            }
        });
        // At least one call proves the listener ran; otherwise an empty list would pass.
        assertTrue(calls[0] > 0);
        for (FaceMarker face : mFaces) {
            assertEquals(null, face);
        }
    }

    @Test
    public void aFailureOnTheCameraThreadIsWrittenToTheCrashLog() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), Logger.LOG_NAME);
        // Any earlier log is deleted so the text read comes from this run only.
        log.delete();
        run(Device.BACK, BitmapFactory.decodeFile("src/test/resources/face.jpg"), markers -> {
            throw new IllegalStateException("listener broke");
        });
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text, text.contains("IllegalStateException: listener broke"));
        // Besides the exception, the log records the preview size as width 1920, height 1440.
        assertTrue(text, text.contains("preview size<1920, 1440>"));
    }
}
