/*
 * Checks the gallery's entries after launch: a layout monitor on each cell records the id of the
 * picture laid out there, then a forced layout and one 16 ms frame fill the array in.
 */
package com.prirotor.camera;

import static org.junit.Assert.assertEquals;

import com.prirotor.host.Device;
import com.prirotor.host.DeviceCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void galleryHoldsTheEmptyEntryThenEveryHappyPackage() {
        Phone phone = new Phone("face.jpg").start(Phone.main());
        GalleryView gallery = phone.gallery();
        String[] shown = new String[gallery.getPictureCount()];
        for (int i = 0; i < shown.length; i++) {
            // The loop index is copied to a final local so the lambda can capture it.
            final int index = i;
            gallery.setPictureLayoutMonitor(i, picture -> shown[index] = picture.getId());
        }
        gallery.requestLayout();
        phone.device.frame(phone.activity(), 16);

        assertEquals(Arrays.asList("None", "Glasses", "Clown", "Smile", "Crown", "Party", "Pirate",
                "Shades", "Mustache", "Monocle", "Halo", "Beard", "Cherry"), Arrays.asList(shown));
        // Entry 0 is "None" and each remaining entry comes from emoji_array_happy, so the array
        // holds one fewer name than the gallery has cells.
        assertEquals(shown.length - 1,
                phone.activity().getResources().getStringArray(R.array.emoji_array_happy).length);
    }
}
