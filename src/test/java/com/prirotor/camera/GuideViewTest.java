/*
 * Checks that GuideView passes a tap to its hot-area listener only when the tap lands on the drawn
 * guide marker, not anywhere in the rectangle the marker is placed in. The tap helper calls
 * onTouchEvent directly with a down and an up 50 ms apart at one point.
 */
package com.prirotor.camera;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuideViewTest {

    private static void tap(GuideView view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up reuses the down time as its gesture start, so both events belong to one gesture.
        view.onTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void onlyATapOnTheGuideMarkerReachesTheListener() {
        GuideView view = new GuideView(RuntimeEnvironment.getApplication());
        view.setGuideMarker(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), null);
        // a target centred at (100,200): the marker covers (80,185)-(120,215)
        view.setMarkerRect(new Rect(50, 150, 150, 250));
        List<String> tapped = new ArrayList<>();
        view.setHotareaTapListener(tapped::add, "guide");

        // (140,240) is inside the marker rect but outside the marker itself, so it must not reach
        // the listener.
        tap(view, 140, 240);
        // (110,205) is on the marker, so the listener receives the tag given with it, "guide",
        // exactly once.
        tap(view, 110, 205);
        assertEquals(Arrays.asList("guide"), tapped);
    }
}
