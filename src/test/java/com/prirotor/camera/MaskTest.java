/*
 * Runs GulooCamera on Device, pointed at face.jpg, and checks what the mask view draws: the chosen
 * emoji over the face, the tap-to-focus marker with its result colours and timeout, and the
 * pictures each camera saves. Phone.maskPixels renders the mask alone onto a transparent bitmap,
 * so its pixels can be read without the camera image. darkCentre, empty and difference measure
 * those bitmaps or the saved pictures.
 */
package com.prirotor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;

import com.prirotor.host.Device;
import com.prirotor.host.DeviceCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaskTest {

    /** The middle of the dark run on row y around x, or -1. */
    private static int darkCentre(Bitmap bitmap, int x, int y) {
        // A start pixel that is not dark gives -1, which then fails the caller's 25 px check
        // against EYES_X.
        if (!Phone.dark(bitmap.getPixel(x, y))) {
            return -1;
        }
        int left = x;
        int right = x;
        while (left > 0 && Phone.dark(bitmap.getPixel(left - 1, y))) {
            left--;
        }
        while (right < bitmap.getWidth() - 1 && Phone.dark(bitmap.getPixel(right + 1, y))) {
            right++;
        }
        // The run is widened one pixel at a time in both directions; for example, a run from 600
        // to 666 gives 633.
        return (left + right) / 2;
    }

    private static boolean empty(Bitmap bitmap) {
        // Only every 8th pixel in each direction is sampled, so a drawing narrower than 8 px could
        // fall between samples.
        for (int y = 0; y < bitmap.getHeight(); y += 8) {
            for (int x = 0; x < bitmap.getWidth(); x += 8) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void theSelectedEmojiSitsOnTheFaceAndTheEmptyEntryDrawsNothing() {
        Phone phone = new Phone("face.jpg").start(Phone.main());
        // Cell 1 is "Glasses", following the gallery order StartTest checks, so the dark bridge of
        // the glasses should cross the row at EYES_Y.
        phone.tapCell(1);
        int centre = darkCentre(phone.maskPixels(), Phone.EYES_X, Phone.EYES_Y);
        assertTrue("glasses centred between the eyes, at " + centre,
                Math.abs(centre - Phone.EYES_X) < 25);

        // Cell 0 is the "None" entry: the current emoji becomes null and every sampled mask pixel
        // is transparent.
        phone.tapCell(0);
        assertEquals(null, phone.mask().getCurrentEmoji());
        assertTrue(empty(phone.maskPixels()));
    }

    @Test
    public void aTapFocusesThereAndTheResultShowsThenTakesTheMarkerAway() {
        Phone phone = new Phone("face.jpg").start(Phone.main());
        Camera camera = DeviceCamera.opened();
        // the marker's edge, half the focus area (64dp) left of the tap
        int edgeX = 400 - 90;
        int y = 900;
        // A successful focus runs first and a failed one second on the same phone, so the second
        // round also shows the marker comes back after the first one timed out.
        for (boolean success : new boolean[] {true, false}) {
            phone.device.tap(phone.activity(), 400, y);
            Device.settle();
            assertTrue(shadowOf(camera).hasRequestedAutoFocus());
            // Before the callback the marker is drawn white; after it, green on success and red on
            // failure.
            assertEquals(Color.WHITE, phone.maskPixels().getPixel(edgeX, y));

            shadowOf(camera).invokeAutoFocusCallback(success, camera);
            Device.settle();
            assertEquals(success ? Color.GREEN : Color.RED, phone.maskPixels().getPixel(edgeX, y));

            // One second of main-looper time runs the marker's removal, after which the pixel is
            // fully transparent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(0, Color.alpha(phone.maskPixels().getPixel(edgeX, y)));
        }
    }

    /** Mean difference per channel between the picture and the scene fitted into the screen. */
    private static double difference(Bitmap picture, Bitmap scene) {
        // The scene is scaled to 1440x1440 and compared 240 rows down in the picture, since (1920
        // - 1440) / 2 = 240 centres the square in the 1920 px height.
        Bitmap fitted = Bitmap.createScaledBitmap(scene, 1440, 1440, true);
        double total = 0;
        int n = 0;
        for (int y = 100; y < 1440; y += 50) {
            for (int x = 20; x < 1440; x += 50) {
                // The skip box is 400x200 around the eyes in picture coordinates, so the emoji
                // drawn there is not counted as a difference.
                if (Math.abs(x - Phone.EYES_X) < 200 && Math.abs(y + 240 - Phone.EYES_Y) < 100) {
                    continue; // the emoji
                }
                int a = picture.getPixel(x, y + 240);
                int b = fitted.getPixel(x, y);
                total += Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                        + Math.abs(Color.blue(a) - Color.blue(b));
                // n counts channels rather than pixels, so the result is the mean absolute
                // difference per channel on a 0 to 255 scale.
                n += 3;
            }
        }
        return total / n;
    }

    @Test
    public void thePictureIsTheFrameAsEachCameraShowsItWithTheEmojiOnTheFace() {
        Phone phone = new Phone("face.jpg").start(Phone.main());
        Bitmap scene = BitmapFactory.decodeFile("src/test/resources/face.jpg");
        // Glasses are chosen, the back camera takes a shot, cancel returns to the preview, the
        // camera is switched and given two frames, and the front camera takes a second shot.
        phone.tapCell(1);
        phone.click(R.id.button_take_picture);
        phone.click(R.id.button_cancel);
        phone.click(R.id.button_switch_camera);
        phone.device.deliverFrames(2);
        phone.click(R.id.button_take_picture);

        List<android.net.Uri> saved = Phone.saved();
        // One saved picture per camera.
        assertEquals(2, saved.size());
        for (android.net.Uri uri : saved) {
            Bitmap picture = Phone.picture(uri);
            assertEquals(1440, picture.getWidth());
            assertEquals(1920, picture.getHeight());
            assertTrue(uri + " glasses", Phone.dark(picture.getPixel(Phone.EYES_X, Phone.EYES_Y)));
            double diff = difference(picture, scene);
            assertTrue(uri + " differs by " + diff, diff < 20);
            // A mirrored picture would match the flipped scene, so the flipped picture must not
            // come within 20.
            assertFalse(uri + " mirrored", difference(flip(picture), scene) < 20);
        }
    }

    /**
     * Scaling x by -1 mirrors the picture; createBitmap with a matrix sizes the result to the
     * mapped bounds, so it stays 1440 wide.
     */
    private static Bitmap flip(Bitmap picture) {
        android.graphics.Matrix m = new android.graphics.Matrix();
        m.setScale(-1, 1);
        return Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), m, false);
    }
}
