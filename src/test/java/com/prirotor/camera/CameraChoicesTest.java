/*
 * Robolectric tests that drive the camera screen through Phone under the Device qualifiers and the
 * DeviceCamera shadow. They check that the emoji and the camera stay chosen across a restart, that
 * capture extras for width and height, ratio and byte size shape the returned picture, and that
 * saved titles follow the date format yet differ within a second.
 */
package com.prirotor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;

import com.prirotor.host.Device;
import com.prirotor.host.DeviceCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Native graphics mode makes bitmaps really encode and decode, which the size and byte checks rely
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraChoicesTest {

    @Test
    public void emojiAndCameraChoicesSurviveARestart() {
        Phone phone = new Phone("face.jpg").start(Phone.main());
        // Cell 1 holds the emoji named Glasses, which the check after the restart expects.
        phone.tapCell(1);
        phone.click(R.id.button_switch_camera);
        assertEquals(Device.FRONT, ShadowCamera.getLastOpenedCameraId());

        phone.restart();
        assertEquals(Device.FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals("Glasses", phone.mask().getCurrentEmoji().name);
    }

    /**
     * Picture size the camera was set to during the last capture.
     */
    private Camera.Size mTaken;

    /** Shoots with a capture request and confirms; the picture handed back. */
    private Uri capture(Phone phone, Intent request) {
        phone.start(request);
        phone.click(R.id.button_take_picture);
        // Read between the shutter and the confirmation, while the opened camera is still
        // available.
        mTaken = DeviceCamera.opened().getParameters().getPictureSize();
        phone.click(R.id.button_ok);
        Activity activity = phone.activity();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Phone.result(activity));
        // The saved picture comes back as the data of the result intent.
        Uri uri = org.robolectric.Shadows.shadowOf(activity).getResultIntent().getData();
        // Closing lets the same phone start again with the next request.
        phone.close();
        return uri;
    }

    @Test
    public void captureRequestsGetTheAskedSizeShapeAndBytes() {
        Phone phone = new Phone("face.jpg");
        Bitmap sized = Phone.picture(capture(phone,
                Phone.capture().putExtra("width", 160).putExtra("height", 120)));
        assertEquals(160, sized.getWidth());
        assertEquals(120, sized.getHeight());
        // the camera's smallest size, 320x240, covers 160x120
        assertEquals(320, mTaken.width);

        Bitmap square = Phone.picture(capture(phone, Phone.capture().putExtra("ratio", 1.0f)));
        assertEquals(square.getWidth(), square.getHeight());

        // A 30000-byte limit must give a non-empty file within that limit.
        Uri small = capture(phone, Phone.capture().putExtra("size", 30000L));
        // Measures the real file on disk through its DATA path.
        long bytes = new File(Phone.column(small, MediaStore.Images.Media.DATA)).length();
        assertTrue(bytes + " bytes", bytes > 0 && bytes <= 30000);
    }

    @Test
    public void pictureTitlesFollowTheFormatAndDifferWithinASecond() {
        Phone phone = new Phone("face.jpg").start(Phone.main());
        // Two shots in quick succession with a cancel between them, and both are expected in the
        // media store.
        phone.click(R.id.button_take_picture);
        phone.click(R.id.button_cancel);
        phone.click(R.id.button_take_picture);
        List<Uri> saved = Phone.saved();
        assertEquals(2, saved.size());

        SimpleDateFormat format = new SimpleDateFormat(
                phone.activity().getString(R.string.image_file_name_format));
        String first = Phone.column(saved.get(0), MediaStore.Images.Media.TITLE);
        String second = Phone.column(saved.get(1), MediaStore.Images.Media.TITLE);
        // The first title is exactly its DATE_TAKEN in the string resource's format. The second
        // only has to start with it, which leaves room for a suffix that separates shots within
        // the same second.
        assertEquals(format.format(new Date(Long.parseLong(
                Phone.column(saved.get(0), MediaStore.Images.Media.DATE_TAKEN)))), first);
        assertTrue(second, second.startsWith(format.format(new Date(Long.parseLong(
                Phone.column(saved.get(1), MediaStore.Images.Media.DATE_TAKEN))))));
        // Eight digits, an underscore, then six digits.
        assertTrue(first, first.matches("IMG_\\d{8}_\\d{6}"));
        assertNotEquals(first, second);
    }
}
