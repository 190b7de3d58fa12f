/*
 * Drives GestureDetector against a Strip scroll target with hand-built touch events and
 * Robolectric's clock, checking how a finger's movement combines with a scroll already running.
 * Time moves only in frameAfter, which advances the shadow clock and then calls computeScroll.
 * Touch timestamps are offsets from mDown.
 */
package com.prirotor.widget;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GestureDetectorTest {

    /** A strip 3000 px long seen through 1000 px. */
    private static class Strip implements GestureDetector.ScrollTarget {
        int x;
        public void onScrollStart() {}
        public void onScrollStop() {}
        public void setCurrentXY(int x, int y) { this.x = x; }
        public int getScrollWidth() { return 3000; }
        public int getScrollHeight() { return 0; }
        public int getViewportWidth() { return 1000; }
        public int getViewportHeight() { return 0; }
        public int getCurrentX() { return x; }
        public int getCurrentY() { return 0; }
        public void notifyDraw() {}
    }

    private final Strip mStrip = new Strip();
    private final GestureDetector mDetector = new GestureDetector(RuntimeEnvironment.getApplication());
    /**
     * mDown is read once per test, and every event's time is given relative to it.
     */
    private final long mDown = SystemClock.uptimeMillis();

    private void touch(int action, long ms, float x) {
        mDetector.trackTouchEvent(MotionEvent.obtain(mDown, mDown + ms, action, x, 100, 0));
    }

    private void frameAfter(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        mDetector.computeScroll();
    }

    @Test
    public void aFlingOnPastTheEndCarriesFurtherOut() {
        mDetector.setTarget(mStrip);
        mStrip.x = 1990;
        mDetector.scrollBy(100, 0, 1000, 0, 1000);
        touch(MotionEvent.ACTION_DOWN, 0, 600);
        touch(MotionEvent.ACTION_MOVE, 10, 500);
        touch(MotionEvent.ACTION_MOVE, 20, 400);
        // meanwhile the running scroll has passed the end
        mStrip.x = 2050;
        // The finger moved left 200 px in 20 ms, which pushes x upward; after 200 ms x must have
        // gone on past 2050.
        touch(MotionEvent.ACTION_UP, 30, 400);
        frameAfter(200);
        assertTrue("at " + mStrip.x, mStrip.x > 2050);
    }

    @Test
    public void twoFramesInOneMillisecondKeepTheRateSoAPushBackStillTakesOver() {
        mDetector.setTarget(mStrip);
        mDetector.scrollBy(1000, 0, 3000, 0, 1000);
        frameAfter(16);
        // With no clock advance this is a second frame in the same millisecond, which must keep
        // the scroll's rate.
        mDetector.computeScroll();
        int held = mStrip.x;
        // The finger moves right, against the running scroll; within 100 ms x must stay under 50
        // px past where it was held.
        touch(MotionEvent.ACTION_DOWN, 0, 400);
        touch(MotionEvent.ACTION_MOVE, 10, 500);
        touch(MotionEvent.ACTION_MOVE, 20, 600);
        frameAfter(100);
        assertTrue("from " + held + " to " + mStrip.x, mStrip.x < held + 50);
    }
}
