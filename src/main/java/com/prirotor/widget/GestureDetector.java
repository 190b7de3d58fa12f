/*
 * Turns raw touch events into scroll positions for a ScrollTarget along one axis, using a Scroller
 * with a shared CommonInterpolator for animated motion. trackTouchEvent handles input: a down
 * records the start and may schedule a halt of a running animation, a move drags with rubber-band
 * damping at the bounds, and an up, cancel or outside event picks a bounce, screen snap or fling
 * and starts the Scroller. computeScroll must be called every frame; it applies either the
 * Scroller position or a smoothed drag position, starts a bounce-back when idle out of bounds,
 * reports the stop, and samples the scroll velocity. Both methods share the mMoving, mScrolling,
 * mHandleBreak, mSnapCount and mVelocity state.
 */
package com.prirotor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * Detector for finger gesture to make scrolling of a {@link ScrollTarget}.
 * 
 * @see ScrollTarget
 */
public class GestureDetector {
    private final static String TAG = "GestureDetector";
    private final static boolean DBG = false;

    /**
     * Yields SMOOTHING_CONSTANT of about -0.0556, so at 25 the factor exp(dt / SMOOTHING_CONSTANT)
     * equals 0.75 raised to dt / 0.016; after 16 ms, computeScroll moves 75% of the gap toward the
     * drag target.
     */
    private final static float SMOOTHING_SPEED = 0.75f;
    /**
     * Divides System.nanoTime() to get seconds for the smoothing clock.
     */
    private final static float NANOTIME_DIV = 1000000000.0f;
    private final static float SMOOTHING_CONSTANT = (float) (0.016 / Math.log(SMOOTHING_SPEED));

    /**
     * Scales the distance-based duration of an idle fling in scroll mode at 460.
     */
    private final static float SCROLL_TIME_CONSTANT = 0.55f;
    /**
     * Duration bounds for chained screen-mode flings that happen while an animation is already
     * running.
     */
    private final static int MIN_FLING_TIME = 350;
    private final static int MAX_FLING_TIME = 450;
    private final static float MAX_FLING_DURATION = 3000.0f;
    /**
     * Duration range of the parabola in getDurationFromDistance for scroll-mode flings.
     */
    private final static int MIN_SCROLL_TIME = 450;
    private final static int MAX_SCROLL_TIME = 3500;
    private final static int DEFAULT_SCREEN_SNAP_TIME = 340;
    private final static int DEFAULT_BOUND_TIME = 400;
    /**
     * Milliseconds after ACTION_DOWN before a running animation is halted, unless a move takes
     * over sooner.
     */
    private static final int BREAKE_TIME_FROM_DOWN = 110;

    /**
     * The view can scroll by each screen.<br>
     * The direction can use {@link #SNAP_DIRECTION_HORIZONTAL}
     * or {@link #SNAP_DIRECTION_VERTICAL}
     * 
     * @see #setMode(int)
     * @see #setDirection(int)
     */
    public final static int SNAP_MODE_SCREEN = 0;
    /**
     * The view can scroll normally. <br>
     * The direction can use {@link #SNAP_DIRECTION_HORIZONTAL}
     * or {@link #SNAP_DIRECTION_VERTICAL}
     * 
     * @see #setMode(int)
     * @see #setDirection(int)
     */
    public final static int SNAP_MODE_SCROLL = 2;
    /**
     * The scrolling slide along horizontal direction.<br>
     * Default state.
     *
     * @see #setDirection(int)
     */
    public final static int SNAP_DIRECTION_HORIZONTAL = 1 << 4;
    /**
     * The scrolling slide along vertical direction.<br>
     *
     * @see #setDirection(int)
     */
    public final static int SNAP_DIRECTION_VERTICAL = 1 << 5;

    /**
     * Duration range for an idle screen-mode fling, chosen linearly from the release speed.
     */
    private final static int SNAP_MAX_TIME = 500;
    private final static int SNAP_MIN_TIME = 300;
    /**
     * Speeds below this many px/s get the longest duration in getDurationFromVelocity.
     */
    private final static int SNAP_MIN_REDUCT_VILOCITY = 600;
    /**
     * Slot ids in mConicAverage: slot 0 averages drag deltas and slot 1 averages frame velocities.
     */
    private final static int AVERAGE_MOVE_ID = 0;
    private final static int AVERAGE_VELOCITY = 1;
    /**
     * Passed to the ConicAverage constructor together with AVERAGE_MOVE_DEPTH.
     */
    private final static int AVERAGE_COUNT = 2;
    private final static int AVERAGE_MOVE_DEPTH = 3;
    /**
     * In px/s, since velocities are computed per 1000 ms; a finger slower than this can take over
     * a running animation.
     */
    private final static int UPPER_MOVE_INTERVENE_SCROLLING_VELOCITY = 80;

    private Bitmap mBitmap;
    private Scroller mScroller;
    private int mDirection;
    private int mMode;
    /**
     * Busy flag that lock sets and unlock clears around touch release and frame updates.
     */
    private volatile int mLock;
    /**
     * Drag target position in scroll pixels; computeScroll eases the target's position toward it
     * while mMoving.
     */
    private float mTouch;
    /**
     * Last finger coordinate on the active axis; move deltas are measured from it.
     */
    private int mLastTouch;
    /**
     * Uptime of the previous velocity sample in computeVelocity.
     */
    private long mLastScrollTime;
    /**
     * Time in seconds of the last drag update or smoothing frame.
     */
    private float mSmoothingTime;
    /**
     * Screen index (position / viewport) last counted while chaining screen-mode flings.
     */
    private int mRecordScroll;
    /**
     * True once a touch has halted a running animation, so the delayed runnable and later removal
     * calls skip it; cleared when the gesture ends.
     */
    private boolean mHandleBreak;
    private ScrollTarget mTarget;
    private CommonInterpolator mInterpolator;
    private VelocityTracker mVelocityTracker;
    /**
     * Scroll position at the previous velocity sample.
     */
    private int mLastScroll;
    private int mMinimumFlingVelocity;
    private int mMaximumVelocity;
    private int mTouchSlop;
    /**
     * Smoothed scroll velocity in px/s; a positive value means the position is increasing.
     */
    private int mVelocity;
    /**
     * True from the start of a Scroller animation until computeScroll (or a touch halt) reports it
     * over.
     */
    private boolean mScrolling;
    /**
     * True while a finger drag directly controls the position.
     */
    private boolean mMoving;
    private int mBoundTime = DEFAULT_BOUND_TIME;
    private int mScreenSnapTime = DEFAULT_SCREEN_SNAP_TIME;
    /**
     * Number of screens queued by flings made during a screen-mode animation; computeScroll counts
     * it down as screens pass.
     */
    private int mSnapCount;
    /**
     * Scroll position at ACTION_DOWN; with zero release velocity it decides the snap direction.
     */
    private int mLastDown;
    private long mDownTime;
    private Handler mHandler;
    private ConicAverage mConicAverage;

    /**
     * Interface which implemented by different {@link android.view.View} or other
     * widgets need to cooperte with {@link GestureDetector} to get the scrolling
     * effect.<br>
     *
     */
    public interface ScrollTarget {
        /**
         * Scroll did begin. It is called once before the current scrolling ends.
         */
        public void onScrollStart();

        /**
         * Scroll has end.
         */
        public void onScrollStop();

        /**
         * Sets the current scroll position.
         * @param x - scroll x in pixel
         * @param y - scroll y in pixel
         */
        public void setCurrentXY(int x, int y);

        /**
         * The width of internal graph should draw.
         * @return
         */
        public int getScrollWidth();

        /**
         * The height of internal graph should draw.
         * @return
         */
        public int getScrollHeight();

        /**
         * The width of view port, the real display size to render.
         * @return
         */
        public int getViewportWidth();
        /**
         * The height of view port, the real display size to render.
         * @return
         */
        public int getViewportHeight();

        /**
         * The current scroll x in pixel.
         * @return
         */
        public int getCurrentX();

        /**
         * The current scroll y in pixel.
         * @return
         */
        public int getCurrentY();

        /**
         * Invoke this for reset draw over time.
         */
        public void notifyDraw();
    }

    /**
     * Posted at ACTION_DOWN when an animation is running; run from the handler after the delay or
     * directly by a move that takes over.
     */
    private Runnable mScrollingBreak = new Runnable() {
        @Override
        public void run() {
            if (!mHandleBreak) {
                breakScrolling();
            }
        }
    };

    /**
     * Constructs
     * @param context - context used to read the view configuration.
     */
    public GestureDetector(Context context) {
        // The same interpolator instance drives every startScroll, so each set... call before
        // startScroll shapes that animation.
        mInterpolator = new CommonInterpolator();
        mScroller = new Scroller(context, mInterpolator);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        // Fling velocities are capped at 1.5 times the platform maximum at release.
        mMaximumVelocity = (int) (configuration.getScaledMaximumFlingVelocity() * 1.5f);
        mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMode = SNAP_MODE_SCROLL;
        mDirection = SNAP_DIRECTION_HORIZONTAL;
        // Bound to the Looper of the constructing thread, so the break runnable runs on that
        // thread.
        mHandler = new Handler();
        // Runs unchanged until setTarget is called; touch and scroll methods return early while
        // the target is null.
        mConicAverage = new ConicAverage(AVERAGE_COUNT, AVERAGE_MOVE_DEPTH);
    }

    /**
     * Set specfied target.
     * @param target
     */
    public void setTarget(ScrollTarget target) {
        mTarget = target;
    }

    /**
     * Sets mode for scroller, default is {@link #SNAP_MODE_SCROLL}
     * 
     * @param mode
     * @see #SNAP_MODE_SCREEN
     * @see #SNAP_MODE_SCROLL
     */
    public void setMode(int mode) {
        mMode = mode;
    }

    /**
     * Sets direction for scroller, default is {@link #SNAP_DIRECTION_HORIZONTAL}
     * 
     * @param direction
     * @see #SNAP_DIRECTION_HORIZONTAL
     * @see #SNAP_DIRECTION_VERTICAL
     */
    public void setDirection(int direction) {
        // Any value other than the two direction constants is ignored, leaving the old direction.
        if (direction == mDirection) return;

        switch (direction) { 
            case SNAP_DIRECTION_HORIZONTAL:
            case SNAP_DIRECTION_VERTICAL:
                mDirection = direction;
                break;
            default:;
        }
    }

    /**
     * Sets duration of the bounce-back animation at the bounds.
     * 
     * @param time
     */
    public void setBoundTime(int time) {
        mBoundTime = time;
    }

    /**
     * Sets screen snap duration, which specfied only {@link #SNAP_MODE_SCREEN}
     * enabled. 
     * 
     * @param time
     */
    public void setScreenSnapTime(int time) {
        mScreenSnapTime = time;
    }

    /**
     * Gets Bound animation duration.
     */
    public int getBoundTime() {
        return mBoundTime;
    }

    /**
     * Gets screen snap duration, which specfied only {@link #SNAP_MODE_SCREEN}
     * enabled. 
     */
    public int getScreenSnapTime() {
        return mScreenSnapTime;
    }

    /**
     * Check if the whole scrolling process is over or not.
     */
    public boolean isScrolling() {
        // Also true during the gap after a halted animation until the finger lifts.
        return mScrolling || mMoving || mHandleBreak;
    }

    private boolean isOutside() {
        // Out of bounds means below 0 or beyond getMaxScrollNormal on the active axis only.
        final int x = mTarget.getCurrentX();
        final int y = mTarget.getCurrentY();
        return (mDirection == SNAP_DIRECTION_HORIZONTAL ? x < 0 || x > getMaxScrollNormal() :
            y < 0 || y > getMaxScrollNormal());
    }

    private void breakScrolling() {
        // Freezes the Scroller where it is, drops any queued snap screens, and marks the halt so
        // it runs at most once per gesture.
        mScroller.forceFinished(true);
        mScrolling = false;
        mSnapCount = 0;
        mHandleBreak = true;
    }

    /**
     * Feed with input events when a user touches the widget area,
     * such as presses, moves and releases.
     * <br>
     * The whole scrolling module relies on this method to actually run. <br>
     *
     */
    public boolean trackTouchEvent(MotionEvent event) {
        // Returning false tells the caller the event was not consumed while no target is set.
        if (mTarget == null) {
            return false;
        }

        final int action = event.getAction();
        final int ori_x = (int) event.getX();
        final int ori_y = (int) event.getY();
        boolean horizontal = mDirection == SNAP_DIRECTION_HORIZONTAL;
        // Viewport size, current scroll position and content size along the active axis, read once
        // per event.
        int width_height = horizontal ? mTarget.getViewportWidth() : mTarget.getViewportHeight();
        int relative = horizontal ? mTarget.getCurrentX() : mTarget.getCurrentY();
        int scroll_width_height = horizontal ? mTarget.getScrollWidth() : mTarget.getScrollHeight();
        int delta = 0;
        // Rubber-band limit for dragging past a bound: 45% of the viewport, e.g. 450 for a 1000 px
        // viewport.
        final float max_outside_distance = getMaxOutsideDistance();

        // The tracker is obtained lazily and recycled on release, so each gesture starts with
        // fresh history.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mMoving = false;
                /*
                 * ACTION_DOWN always refers to a new gesture.
                 */
                mLastTouch = horizontal ? ori_x : ori_y;
                // Records the start position so a zero-velocity release can still tell which way
                // the drag went.
                mLastDown = relative;
                // With an animation running, the halt is delayed so a quick fling can chain onto
                // it instead of stopping it.
                if (!mScroller.isFinished()) {
                    mHandleBreak = false;
                    mHandler.postDelayed(mScrollingBreak, BREAKE_TIME_FROM_DOWN);
                }
                mDownTime = currentTime();
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves toward lower coordinates, which scrolls forward:
                // the finger going from x 300 to 280 gives delta 20.
                delta = horizontal ? mLastTouch - ori_x : mLastTouch - ori_y;
                // While animating, the slop is doubled, so interrupting a fling needs a larger
                // movement.
                final int slop = mScrolling ? mTouchSlop * 2 : mTouchSlop;
                final boolean big_movement = Math.abs(delta) > slop;
                final boolean outside = isOutside();

                // Decides once per gesture whether a drag takes control.
                if (!mMoving && (big_movement || outside || mScrolling)) {
                    // When idle and inside the bounds, a move past the slop starts the drag at
                    // once.
                    if (!mScrolling && !outside) {
                        mMoving = true;
                    } else {
                        mVelocityTracker.computeCurrentVelocity(1000);
                        float current_velocity = horizontal ? mVelocityTracker.getXVelocity() :
                            mVelocityTracker.getYVelocity();
                        // mVelocity is scroll velocity while current_velocity is finger velocity,
                        // whose sign is the opposite of scroll direction, so a positive product
                        // means the finger moves against the running scroll.
                        final boolean contrary_movement = mVelocity * current_velocity > 0 && !outside;
                        // Otherwise the finger is moving fast with the animation, so the animation
                        // continues and no drag starts.
                        if (Math.abs(current_velocity) < UPPER_MOVE_INTERVENE_SCROLLING_VELOCITY || 
                                contrary_movement || outside) {
                            mMoving = true;
                            // Cancels the pending delayed halt so the direct run below is the only
                            // one.
                            if (!mHandleBreak) {
                                mHandler.removeCallbacks(mScrollingBreak);
                            }
                            mScrollingBreak.run();
                        }
                    }

                    // Starting the drag resets the drag target to the current position and clears
                    // the delta average, so earlier motion does not carry over.
                    if (mMoving) {
                        // clamp the first step to avoid a jump.
                        if (Math.abs(delta) > slop)
                            delta = (delta > 0 ? 1 : -1) * 2;
                        mTouch = relative;
                        mConicAverage.reset(AVERAGE_MOVE_ID);
                        if (!mScrolling) mTarget.onScrollStart();
                    }
                }

                if (mMoving) {
                    // Damps the pull past the start (or on short content past 0): the factor is
                    // (limit - |relative|) / limit; with limit 450 and relative -90, a delta of
                    // -10 becomes -8.
                    if (delta != 0) {
                        // a little moving slower
                        if ((relative < 0 && delta < 0) || (width_height >= scroll_width_height &&
                                    relative > 0 && delta > 0)) {
                            int direction_relative = relative > 0 ? - relative : relative;
                            delta *= (direction_relative + max_outside_distance) /
                                max_outside_distance;
                        }
                        // Damps the pull past the end: with content 3000, viewport 1000 and
                        // relative 2090, the overshoot is 90 and a delta of 10 becomes 8.
                        if (width_height < scroll_width_height && delta > 0) {
                            int x = relative + width_height;
                            if (x > scroll_width_height) {
                                delta *= (max_outside_distance - x + scroll_width_height) / 
                                    max_outside_distance;
                            }
                        }
                        // The averaged delta, not the raw one, moves mTouch; the target catches up
                        // gradually in computeScroll.
                        mConicAverage.add(AVERAGE_MOVE_ID, delta);
                        mTouch += mConicAverage.compute(AVERAGE_MOVE_ID);
                    }
                    // Restarts the smoothing clock so the next frame eases from this event.
                    mSmoothingTime = (float) System.nanoTime() / NANOTIME_DIV;
                    // Updated only during a drag, so before the slop is crossed the delta keeps
                    // growing from the down point.
                    mLastTouch = horizontal ? ori_x : ori_y;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                // Finger velocity along the axis in px/s, capped at mMaximumVelocity; positive
                // means the finger moves toward higher coordinates, which scrolls backward.
                mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                float velocity = horizontal ? mVelocityTracker.getXVelocity() :
                    mVelocityTracker.getYVelocity();
                delta = 0;
                int duration = 0;
                // Paired with unlock at 524 so computeScroll does not update the Scroller while a
                // new animation is being set up.
                lock("touch");
                // A release before the delayed halt fires cancels it, so a quick tap lets the
                // animation run on.
                if (!mHandleBreak) {
                    mHandler.removeCallbacks(mScrollingBreak);
                }
                // Idle and before the start (or short content past 0): bounce back to 0, e.g.
                // relative -120 gives delta 120.
                if (!mScrolling && (relative < 0 || (scroll_width_height < width_height && relative > 0))) {
                    // Deal with damp effect.
                    duration = mBoundTime;
                    delta = -relative;
                    mInterpolator.setDistance(delta);
                } else if (!mScrolling && scroll_width_height >= width_height && (relative + width_height > scroll_width_height)) {
                    duration = mBoundTime;
                    delta = scroll_width_height - relative - width_height;
                    mInterpolator.setBoundDistanceAndTime(Math.abs(delta), duration);
                } else if (!mScrolling && (mMoving || (Math.abs(velocity) > mMinimumFlingVelocity && action == MotionEvent.ACTION_UP))) {
                    boolean fix = true;
                    if (mMode == SNAP_MODE_SCREEN) {
                        // Released after a drag.
                        if (mMoving) {
                            // After a drag, a partial screen snaps forward when moving forward (or
                            // when the finger is still but has moved forward since down),
                            // otherwise back: viewport 1000, relative 2300 gives +700 or -300.
                            final int offset = relative % width_height;
                            if (offset != 0) {
                                if (velocity < 0 || (Math.abs(velocity) < 1e-5 && relative > mLastDown)) {
                                    delta = width_height - offset;
                                } else {
                                    delta = -offset;
                                }
                            } else {
                                // Already aligned, so the velocity picks a full-screen move.
                                delta = snapFromVelocity(velocity, horizontal);
                            }
                        } else {
                            delta = snapFromVelocity(velocity, horizontal);
                            // Flinging past an edge it already touches only nudges by 10% of a
                            // screen, with a short 160 ms duration.
                            if ((velocity > 0 && relative <= getMinScrollNormal()) ||
                                    (velocity < 0 && relative >= getMaxScrollNormal())) {
                                fix = false;
                            }
                            if (!fix) duration = 160;
                        }

                        // Fast releases get a speed-based duration unless the edge nudge set one;
                        // slow ones use the configured screen snap time.
                        if (Math.abs(velocity) > mMinimumFlingVelocity) {
                            if (fix)
                                duration = (int) getDurationFromVelocity(velocity, SNAP_MIN_TIME, SNAP_MAX_TIME, mMaximumVelocity);
                            mInterpolator.setDistance(delta);
                        } else {
                            duration = mScreenSnapTime;
                            mInterpolator.setBoundDistanceAndTime(delta, duration);
                        }
                    } else {
                        // A slow scroll-mode release inside the bounds leaves delta 0, so nothing
                        // animates and the drag simply ends.
                        if (Math.abs(velocity) > mMinimumFlingVelocity) {
                            // Distance is -0.45 times velocity, e.g. -2000 px/s scrolls forward
                            // 900 px, clamped to 15% of the viewport past either bound.
                            delta = (int) getDistanceFromVelocity(0, velocity, horizontal);
                            final float fling_outside = getMaxFlingOutsideDistance();
                            if (velocity > 0 && relative - Math.abs(delta) < - fling_outside) {
                                delta = - (int) (relative + fling_outside);
                            } else if (velocity < 0 && relative + delta > scroll_width_height - width_height +
                                    fling_outside) {
                                delta = (int) (scroll_width_height - width_height + fling_outside - relative);
                            }
                            // Landing outside the normal range uses a velocity-based curve and 0.5
                            // ms per pixel, e.g. 300 px takes 150 ms.
                            if (relative + delta < getMinScrollNormal() || relative + delta > getMaxScrollNormal()) {
                                mInterpolator.setVelocityDistance(Math.abs(velocity), Math.abs(delta));
                                duration = Math.abs(delta) / 2;
                            } else {
                                mInterpolator.setDistance(delta);
                                // With viewport 1000, a 900 px fling gives about 1668 ms from the
                                // parabola over 4000 px, then 917 ms after the 0.55 scaling.
                                duration = (int) getDurationFromDistance(MIN_SCROLL_TIME, MAX_SCROLL_TIME, 0, width_height * 4, delta);
                                duration *= SCROLL_TIME_CONSTANT;
                            }
                        }
                    }
                } else if (mScrolling && Math.abs(velocity) > mMinimumFlingVelocity) {
                    // Before the start and flung further back: pushes out to the fling limit
                    // (viewport 1000 gives 150, relative -50 gives delta -100) for a quarter of
                    // mBoundTime; already past the limit leaves delta 0.
                    if (relative < 0 && velocity > 0) {
                        int max = (int) getMaxFlingOutsideDistance();
                        if (max > -relative) {
                            delta = -max - relative;
                        }
                        duration = mBoundTime >> 2;
                    } else if (relative > getMaxScrollNormal() && velocity < 0) {
                        int max = (int) getMaxFlingOutsideDistance();
                        if (relative - getMaxScrollNormal() < max) {
                            delta = getMaxScrollNormal() + max - relative;
                        }
                        duration = mBoundTime >> 2;
                    } else {
                        // The fling is boosted by 20%; in screen mode the first chained fling
                        // records the current screen and each one adds a screen to travel.
                        float scaled_velocity = 1.2f * velocity;
                        if (mMode == SNAP_MODE_SCREEN) {
                            if (mSnapCount == 0) {
                                mRecordScroll = relative / width_height;
                            }
                            ++mSnapCount;
                            delta = (int) getDistanceFromVelocity(0, scaled_velocity, horizontal);
                            duration = (int) getDurationFromVelocity(scaled_velocity, MIN_FLING_TIME, MAX_FLING_TIME, mMaximumVelocity * 1.5f);
                        } else {
                            // Scroll mode adds the new fling to what remains of the current
                            // animation, measured from its final position.
                            int finalPosition = horizontal ? mScroller.getFinalX() : mScroller.getFinalY();
                            delta = (int) getDistanceFromVelocity(finalPosition - relative, velocity, horizontal);
                            duration = (int) getDurationFromDistance(675.0f, MAX_SCROLL_TIME, 0, width_height * 8, delta);
                        }
                    }

                    // Ending out of bounds reuses 60% of the running animation's remaining time
                    // and twice the measured scroll speed.
                    if (relative + delta < getMinScrollNormal() || relative + delta > getMaxScrollNormal()) {
                        duration = (int) ((mScroller.getDuration() - mScroller.timePassed()) * 0.6f);
                        mInterpolator.setVelocityDistance(Math.abs(mVelocity) * 2, Math.abs(delta));
                    } else {
                        mInterpolator.setDistance(delta);
                    }
                } else if (mMode == SNAP_MODE_SCREEN) {
                    // Snap back to the nearest screen edge.
                    if (relative % width_height != 0) {
                        final int offset = relative % width_height;
                        if (offset > width_height / 2) {
                            delta = width_height - offset;
                        } else {
                            delta = -offset;
                        }

                        duration = mBoundTime;
                        mInterpolator.setBoundDistanceAndTime(Math.abs(delta), duration);
                    }
                }

                // Every branch above only animates when it produced a non-zero distance; the
                // animation starts from the current position on the active axis.
                if (delta != 0) {
                    System.gc();
                    int alter_dx = horizontal ? mTarget.getCurrentX() : 0;
                    int alter_dy = horizontal ? 0 : mTarget.getCurrentY();
                    int dx = horizontal ? delta : 0;
                    int dy = horizontal ? 0 : delta;
                    // Resets the interpolator after its parameters are set and before the Scroller
                    // starts.
                    mInterpolator.reset();
                    mScroller.startScroll(alter_dx, alter_dy, dx, dy, duration);
                    mScrolling = true;
                }
                unlock();

                // Recycled on every release; the next event obtains a new tracker.
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                // A drag that ended without an animation reports the stop here; otherwise
                // computeScroll reports it when the animation finishes.
                if (mMoving && !mScrolling) {
                    mTarget.onScrollStop();
                }
                // Clears per-gesture state so the next ACTION_DOWN starts fresh.
                mMoving = false;
                mHandleBreak = false;
                break;

            default:
                // Other actions are only logged, but the event still counts as consumed and a
                // redraw is requested.
                Log.w(TAG, "unhandle track touch event " + event.toString());
        }

        // The redraw is what makes the host call computeScroll for the next frame.
        mTarget.notifyDraw();
        return true;
    }

    private void lock(String o) {
        // Spins, logging each pass, until the flag is clear, then claims it; unlock releases it.
        while (mLock != 0) {
            Log.d("", "o= " + o);
        }
        mLock = 1;
    }

    private void unlock() {
        mLock = 0;
    }

    /**
     * Sets snap justified distance from valocity.
     * @param velocity
     * @return adjust distance
     */
    private int snapFromVelocity(float velocity, boolean horizontal) {
        // Returns the distance to the next screen boundary in the fling direction: positive
        // velocity goes back, negative goes forward, zero returns 0.
        int delta = 0;
        final ScrollTarget target = mTarget;
        int width_height = 0;
        int alter = 0;
        int min = 0;
        int max = 0;
        if (horizontal) {
            width_height = target.getViewportWidth();
            alter = target.getCurrentX();
            min = getMinScrollNormal();
            max = getMaxScrollNormal();
            // With viewport 1000 and position 2300, the offset is 300: backward gives -300,
            // forward gives 1000 - 300 = 700; an aligned position moves a full screen.
            int offset = alter % width_height;
            if (offset == 0) {
                offset = width_height;
            } else if (velocity < 0) {
                offset = width_height - offset;
            }
            width_height = offset;
        } else {
            width_height = target.getViewportHeight();
            alter = target.getCurrentY();
            min = getMinScrollNormal();
            max = getMaxScrollNormal();
            int offset = alter % width_height;
            if (offset == 0) {
                offset = width_height;
            } else if (velocity < 0) {
                offset = width_height - offset;
            }
            width_height = offset;
        }

        // At the start (or end) edge only 10% of the distance is used, e.g. -100 at position 0,
        // which then bounces back.
        if (velocity > 0) {
            delta = alter > min ? -width_height : -(int) (width_height * 0.1f);
        } else if (velocity < 0) {
            delta = alter < max ? width_height : (int) (width_height * 0.1f);
        }

        return delta;
    }

    /**
     * Calc duration using formula f(v) = 3000 - 3000 * 1000 / (|v| + 1000).
     * @param velocity
     * @return
     */
    private float getDurationFromVelocity(float velocity) {
        // Unlike the overload below, this takes no bounds: 1000 px/s gives 3000 - 1500 = 1500 ms,
        // rising toward 3000 ms as speed grows.
        final float average_duration = 3000;
        final float gravity = 1000;
        float duration = 0;
        float abs_velocity = Math.abs(velocity);
        duration = average_duration - average_duration * gravity / (abs_velocity + gravity);

        return duration;
    }

    /**
     * Linear from max_time at 600 px/s down to min_time at max_velocity; with bounds 300/500 and
     * max_velocity 6600, 3600 px/s gives 400 ms.
     */
    private float getDurationFromVelocity(float velocity, float min_time, float max_time, float max_velocity) {
        float min_reduct_velocity = SNAP_MIN_REDUCT_VILOCITY;
        float duration = 0;
        float abs_velocity = Math.abs(velocity);
        if (abs_velocity > max_velocity) {
            duration = min_time;
        } else if (abs_velocity < min_reduct_velocity) {
            duration = max_time;
        } else {
            float ratio = (abs_velocity - min_reduct_velocity) / (max_velocity - min_reduct_velocity);
            duration = max_time - (max_time - min_time) * ratio;
        }

        return duration;
    }

    /**
     * Calc slide time using formula f(x) = max_time - (max_time-min_time)/a² * (|x| - a)²,
     * where a = max_distance_time - min_distance_time.
     * @param min_time - min snap duration at range [min_distance_time, max_distance_time].
     * @param max_time - max snap duration at range [min_distance_time, max_distance_time].
     * @param min_distance_time - min distance of scrolling, range of [min_distance_time, max_distance_time].
     * @param max_distance_time - max distance of scrolling, range of [min_distance_time, max_distance_time].
     * @param distance
     * @return
     */
    private float getDurationFromDistance(float min_time, float max_time, float min_distance_time, float max_distance_time, float distance) {
        // Distances at or beyond the range take max_time; 0 gives min_time and the range end gives
        // max_time along a parabola, assuming min_distance_time is 0 as in every call here.
        float absolute = Math.abs(distance);
        if (absolute >= max_distance_time) {
            return max_time;
        }

        float duration = 0;
        float time_distance = max_distance_time - min_distance_time;
        float duration_distance = max_time - min_time;
        final float a = -(duration_distance) / (time_distance * time_distance);
        duration = min_time + ((absolute - time_distance) * a * (absolute - time_distance) + duration_distance);

        return duration;
    }

    /**
     * Calc pixel distance to snapping from velocity.
     * @param start_distance - remaining distance of the current scroll
     * @param velocity
     * @param horizontal
     * @return
     */
    private float getDistanceFromVelocity(float start_distance, float velocity, boolean horizontal) {
        float final_distance = 0;
        ScrollTarget target = mTarget;
        int width_height = horizontal ? target.getViewportWidth() : target.getViewportHeight();
        int relative = horizontal ? target.getCurrentX() : target.getCurrentY();
        // mSnapCount is the number of screens queued by chained flings, already incremented for
        // the current one.
        int count = mSnapCount;
        int remainder_width = relative % width_height;

        // In screen mode the distance runs to the count-th boundary in the fling direction,
        // limited by the content start or end; zero velocity gives 0.
        if (mMode == SNAP_MODE_SCREEN) {
            if (velocity > 0) {
                float min_distance = relative;
                // Going back, e.g. position 2300, viewport 1000, count 1: min(2300, 1300) moves
                // 1300 to 1000.
                min_distance = Math.min(min_distance, count * width_height + remainder_width);
                float fix_delta = 0.f;
                // A chained fling that reaches the first screen overshoots by 10% of a screen so
                // the edge bounce shows.
                if (count > 0 && relative < width_height) {
                    fix_delta = 0.1f * width_height;
                }
                min_distance += fix_delta;
                final_distance = -min_distance;
            }
            if (velocity < 0) {
                float max_scroll = getMaxScrollNormal();
                // Going forward with max scroll 5000, position 2300, count 1: min(2700, 1700)
                // moves 1700 to 4000.
                float max_distance = Math.min(max_scroll - relative, width_height-remainder_width + width_height * count);
                final_distance = max_distance;
                float fix_delta = 0.f;
                if (count > 0 && relative > max_scroll - width_height) {
                    fix_delta = 0.1f * width_height;
                }
                final_distance += fix_delta;
            }
        } else {
            float offset = 0.45f;
            // Scroll mode adds -0.45 times velocity to the remaining distance, then clamps to 15%
            // of the viewport past either bound.
            final_distance = start_distance - offset * velocity;
            float x = horizontal ? target.getScrollWidth() : target.getScrollHeight();
            float max_distance = getMaxFlingOutsideDistance();
            if (velocity > 0 && relative - Math.abs(final_distance) < -max_distance) {
                final_distance = -(int) (relative + max_distance);
            } else if (velocity < 0 && relative + final_distance > x - width_height + max_distance) {
                final_distance = (int) (x - width_height + max_distance - relative);
            } 
        }

        return final_distance;
    }

    /**
     * Start scrolling by provide an increase dx and an increase dy.
     */
    public void scrollBy(int dx, int dy, int velocity_x, int velocity_y, int duration) {
        // The interpolator gets the vector lengths of velocity and distance; this starts from the
        // current position and announces a scroll start each call.
        if (mTarget != null) {
            mInterpolator.setVelocityDistanceTime((float) Math.sqrt(velocity_x * velocity_x + velocity_y * velocity_y), (float) Math.sqrt(dx * dx + dy * dy), duration);
            mTarget.onScrollStart();
            mScroller.startScroll(mTarget.getCurrentX(), mTarget.getCurrentY(), dx, dy, duration);
            mScrolling = true;
            mTarget.notifyDraw();
        }
    }

    /**
     * Scrolling asynchron by the count of view width or height, determined by user defined direction.
     * @param count -  width or height times.
     * @param auto -  true to scroll from the current position, false to scroll to an absolute position.
     */
    public void scroll(int count, boolean auto) {
        // Logs and does nothing without a target.
        if (mTarget == null) {
            Log.w(TAG, "find no scroll target");
            return;
        }

        ScrollTarget target = mTarget;
        boolean horizontal = mDirection == SNAP_DIRECTION_HORIZONTAL;
        int relative = horizontal ? target.getCurrentX() : target.getCurrentY();
        int width_height = horizontal ? target.getViewportWidth() : target.getViewportHeight();
        int delta = 0;
        // In scroll mode a count moves 22.5% of a viewport per unit; in screen mode it moves whole
        // viewports.
        float distance = (count * width_height) * (mMode == SNAP_MODE_SCROLL ? 0.225f : 1);
        // An absolute target is measured from the current position.
        if (!auto) 
            distance -= relative;
        delta = (int) distance;

        if (delta != 0) {
            float supposed_rel = delta + relative;
            // Clamped to the extended range: 45% of the viewport before 0 and
            // getMaxOutsideDistance past the normal end; computeScroll bounces back any overshoot.
            if (supposed_rel < getMinScroll()) {
                delta = getMinScroll() - relative;
            } else if (supposed_rel > getMaxScroll()) {
                delta = getMaxScroll() - relative;
            }
            int duration = 0;
            // A fixed 3000 px/s feeds the interpolator; the duration is always the screen snap
            // time.
            float velocity = 3000;
            duration = mScreenSnapTime;
            mInterpolator.setVelocityDistanceTime(Math.abs(velocity), Math.abs(delta), duration);
            mTarget.onScrollStart();
            int alter_dx = horizontal ? relative : 0;
            int alter_dy = horizontal ? 0 : relative;
            int dx = horizontal ? delta : 0;
            int dy = horizontal ? 0 : delta;
            mScroller.startScroll(alter_dx, alter_dy, dx, dy, duration);
            mScrolling = true;
            mTarget.notifyDraw();
        }
    }

    /**
     * Track current scroll by setting a specified absolute position.
     * @param x
     * @param y
     */
    public void trackScroll(int x, int y) {
        // Sets the drag target directly; computeScroll only follows it while mMoving is true.
        mTouch = mDirection == SNAP_DIRECTION_HORIZONTAL ? x : y;
        mSmoothingTime = (float) System.nanoTime() / NANOTIME_DIV;
    }

    private int getMinScrollNormal() {
        // The normal range always starts at 0.
        return 0;
    }

    private int getMaxScrollNormal() {
        ScrollTarget target = mTarget;
        boolean horizontal = mDirection == SNAP_DIRECTION_HORIZONTAL;
        int scroll_width_height = horizontal ? target.getScrollWidth() : target.getScrollHeight();
        int width_height = horizontal ? target.getViewportWidth() : target.getViewportHeight();
        // Content that fits the viewport gives 0, so any positive position is out of bounds.
        return Math.max(0, scroll_width_height - width_height);
    }

    private int getMinScroll() {
        ScrollTarget target = mTarget;
        boolean horizontal = mDirection == SNAP_DIRECTION_HORIZONTAL;
        int width_height = horizontal ? target.getViewportWidth() : target.getViewportHeight();
        // E.g. -450 for a 1000 px viewport.
        return - (int) (width_height * 0.45f);
    }

    private int getMaxScroll() {
        ScrollTarget target = mTarget;
        boolean horizontal = mDirection == SNAP_DIRECTION_HORIZONTAL;
        int scroll_width_height = horizontal ? target.getScrollWidth() : target.getScrollHeight();
        int width_height = horizontal ? target.getViewportWidth() : target.getViewportHeight();
        return Math.max(0, scroll_width_height - width_height) + getMaxOutsideDistance();
    }

    private int getMaxOutsideDistance() {
        ScrollTarget target = mTarget;
        boolean horizontal = mDirection == SNAP_DIRECTION_HORIZONTAL;
        // 45% of the viewport on the active axis, truncated to int.
        return (int) (Math.abs(horizontal ? target.getViewportWidth() : target.getViewportHeight()) * 0.45f);
    }

    private float getMaxFlingOutsideDistance() {
        ScrollTarget target = mTarget;
        boolean horizontal = mDirection == SNAP_DIRECTION_HORIZONTAL;
        // 15% of the viewport, e.g. 150 for 1000 px; flings may overshoot a bound this far before
        // bouncing back.
        return (int) (Math.abs(horizontal ? target.getViewportWidth() : target.getViewportHeight()) * 0.15f);
    }

    /**
     * Make this gesture compute scrolling offset when scrolling valid.
     */
    public void computeScroll() {
        // Expected once per frame; each call applies at most one of four outcomes, then samples
        // the velocity.
        if (mTarget == null) return;
        boolean horizontal = mDirection == SNAP_DIRECTION_HORIZONTAL;
        // Held with trackTouchEvent's release handling so the Scroller is not restarted mid-frame.
        lock("compute");
        int r = horizontal ? mTarget.getCurrentX() : mTarget.getCurrentY();
        int width_height = horizontal ? mTarget.getViewportWidth() : mTarget.getViewportHeight();

        // A running Scroller is ignored during a drag, so the finger keeps control.
        if (!mMoving && mScroller.computeScrollOffset()) {
            if (mMode == SNAP_MODE_SCREEN) {
                // Each time the screen index changes, one queued chained-fling screen is counted
                // off; the index comes from the position before this frame's update.
                if (r / width_height != mRecordScroll && mSnapCount > 0) {
                    --mSnapCount;
                    mRecordScroll = r / width_height;
                }
            }

            mTarget.setCurrentXY(mScroller.getCurrX(), mScroller.getCurrY());
            mTarget.notifyDraw();
        } else {
            int scroll_width_height = horizontal ? mTarget.getScrollWidth() : mTarget.getScrollHeight();
            if (mMoving) {
                float time = (float) System.nanoTime() / NANOTIME_DIV;
                float time_passed = time - mSmoothingTime;
                // t is 0.75 per 16 ms elapsed, so the position moves that share of the gap from r
                // toward mTouch.
                float t = (float) Math.exp(time_passed / SMOOTHING_CONSTANT);
                float desire = r + (mTouch - r) * t;
                int dx = horizontal ? (int) desire : 0;
                int dy = horizontal ? 0 : (int) desire;
                mTarget.setCurrentXY(dx, dy);
                mSmoothingTime = time;
                if (desire > 1.f || desire < -1.f) {
                    mTarget.notifyDraw();
                }
            } else if (r < 0 || (scroll_width_height <= width_height && r > 0) || 
                    (scroll_width_height >= width_height && r + width_height > scroll_width_height)) {
                int duration = mBoundTime;
                int delta = 0;
                // Bounce back inside the bounds.
                delta = r >= 0 && (scroll_width_height >= width_height || r <= 0) ? scroll_width_height - r - width_height : -r;
                int alter_dx = horizontal ? r : 0;
                int alter_dy = horizontal ? 0 : r;
                int dx = horizontal ? delta : 0;
                int dy = horizontal ? 0 : delta;
                mInterpolator.setBoundDistanceAndTime(Math.abs(delta), duration);
                System.gc();
                mScroller.startScroll(alter_dx, alter_dy, dx, dy, duration);
                mScrolling = true;
                mTarget.notifyDraw();
            } else if (mScrolling && (mMode == SNAP_MODE_SCROLL || r % width_height == 0)) {
                mScrolling = false;
                mSnapCount = 0;
                mTarget.onScrollStop();
                mTarget.notifyDraw();
            }
        }

        // Sampled every frame, so mVelocity follows the actual motion used when a touch interrupts
        // or a fling lands out of bounds.
        computeVelocity();
        unlock();
    }

    /**
     * Stop scrolling.
     */
    public void stop() {
        // Only freezes the Scroller; the next computeScroll then bounces back or reports the stop.
        mScroller.forceFinished(true);
    }

    private void computeVelocity() {
        boolean horizontal = mDirection == SNAP_DIRECTION_HORIZONTAL;
        int current = horizontal ? mTarget.getCurrentX() : mTarget.getCurrentY();
        long current_time = currentTime();
        // Two frames in one millisecond give no rate; the next frame measures across both.
        if (current_time == mLastScrollTime) return;
        // E.g. 20 px moved in 16 ms adds 1250 px/s to the velocity average.
        mConicAverage.add(AVERAGE_VELOCITY, (current - mLastScroll) * 1000.0f / (current_time - mLastScrollTime));
        mVelocity = (int) mConicAverage.compute(AVERAGE_VELOCITY);
        mLastScroll = current;
        mLastScrollTime = current_time;
    }

    private long currentTime() {
        // Uptime milliseconds, which do not jump with wall-clock changes.
        return SystemClock.uptimeMillis();
    }
    
    /**
     * Install debug bitmap.
     * 
     * @param map bitmap to draw the internal state into
     */
    public void debugBitmap(Bitmap map) {
        mBitmap = map;
    }

    /**
     * Draw internal state.
     */
    public void updateBitmap() {
        // Does nothing until a live bitmap is installed through debugBitmap.
        if (mBitmap == null || mBitmap.isRecycled()) {
            return;
        }

        mInterpolator.draw(mBitmap);
    }
}
