/*
 * Tests the gallery strip's touch handling: a drag moves it about as far as the finger, a fling
 * carries it further, and dragging back past the start settles at 0. After a scroll, a tap picks
 * the cell under the finger, while a cancelled touch picks nothing.
 */
package com.prirotor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.prirotor.emoji.Emoji;
import com.prirotor.host.Device;
import com.prirotor.host.DeviceCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryScrollTest {
    private Phone mPhone;

    /**
     * Negative dx moves toward the end and raises the returned scroll offset.
     */
    private int swipe(float dx, boolean fling) {
        mPhone.device.swipe(mPhone.activity(), mPhone.gallery(), dx, fling);
        return mPhone.gallery().getCurrentX();
    }

    @Test
    public void dragsFollowTheFingerFlingsCarryOnAndEndsSpringBack() {
        mPhone = new Phone("face.jpg").start(Phone.main());
        GalleryView gallery = mPhone.gallery();
        // Largest scroll offset the strip can reach.
        int end = gallery.getScrollWidth() - gallery.getViewportWidth();
        assertTrue("wider than the screen", end > 500);

        int dragged = swipe(-400, false);
        // A 400 px drag may land anywhere from 280 to 420.
        assertTrue("dragged to " + dragged, dragged >= 280 && dragged <= 420);

        int flung = swipe(-150, true);
        // The fling must travel more than its own 150 px yet stop within the end.
        assertTrue("flung to " + flung, flung > dragged + 150 && flung <= end);

        int back = swipe(1500, false);
        // 1500 px back overshoots the start, and the strip must settle at exactly 0.
        assertEquals(0, back);
    }

    @Test
    public void aTapAfterAScrollSelectsTheCellUnderTheFinger() {
        mPhone = new Phone("face.jpg").start(Phone.main());
        int scrolled = swipe(-500, false);
        GalleryView gallery = mPhone.gallery();
        // the cell under x = 700 of the gallery
        int index = -1;
        for (int i = 0; i < gallery.getPictureCount(); i++) {
            // Screen x 700 in the gallery is content x 700 + scrolled.
            if (gallery.getPictureRect(i).contains(700 + scrolled, gallery.getPictureRect(i).centerY())) {
                index = i;
            }
        }
        // Past the cells that show before scrolling.
        assertTrue(index > 4);
        // a touch that a parent cancels selects nothing
        Emoji before = mPhone.mask().getCurrentEmoji();
        long down = SystemClock.uptimeMillis();
        float y = gallery.getHeight() / 2f;
        gallery.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 700, y, 0));
        gallery.dispatchTouchEvent(
                MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_CANCEL, 700, y, 0));
        // Frames let any pending selection take effect before the check.
        mPhone.device.deliverFrames(2);
        assertSame(before, mPhone.mask().getCurrentEmoji());

        mPhone.device.tap(mPhone.activity(), gallery, 700, y);

        String[] names = {"Glasses", "Clown", "Smile", "Crown", "Party", "Pirate", "Shades",
                "Mustache", "Monocle", "Halo", "Beard", "Cherry"};
        // Cells count from 1 and names from 0, so cell 1 is Glasses, as in the restart test.
        assertEquals(names[index - 1], mPhone.mask().getCurrentEmoji().name);
    }
}
