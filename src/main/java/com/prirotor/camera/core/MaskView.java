/*
 * Draws over the camera preview: the current emoji on each detected face, a frozen frame after a
 * shot, and a tinted focus marker after a tap. Face lists arrive on another thread and are swapped
 * in under the lock on mFaces, while the frozen frame and its matrix change together under the
 * lock on mFrameMatrix. Off-thread setters use postInvalidate. A tap that the listener accepts
 * shows a white marker, onAutoFocus turns it green or red, and mHideFocus removes it after
 * FOCUS_RESULT_TIME ms. shadow() renders the same mask, without the marker, into an offscreen
 * bitmap.
 */
package com.prirotor.camera.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.prirotor.emoji.Emoji;
import com.prirotor.emoji.FaceMarker;

import java.util.ArrayList;
import java.util.List;

/**
 * The view over the camera's surface: the emoji on each face found, the frozen frame after a
 * shot, and the focus marker after a tap.
 */
public class MaskView extends View implements MaskController, CameraManager.FaceDetectedListenerC,
        CameraManager.OnAutoFocusListener {

    /**
     * When onTap returns false, the focus marker and its state are left as they were.
     */
    public interface OnTapListener {
        /** true when focusing started at x, y. */
        boolean onTap(int x, int y);
    }

    // how long the focus result stays before the marker goes
    private static final int FOCUS_RESULT_TIME = 800;

    /**
     * The marker is drawn white while focusing runs, green on success, red on failure, and not at
     * all in FOCUS_NONE.
     */
    private static final int FOCUS_NONE = 0;
    private static final int FOCUS_RUNNING = 1;
    private static final int FOCUS_SUCCESS = 2;
    private static final int FOCUS_FAIL = 3;

    /**
     * Guarded by its own monitor, because onFaceDetectedC writes it on the camera thread while
     * drawMask reads it on the drawing thread.
     */
    private final List<FaceMarker> mFaces = new ArrayList<FaceMarker>();
    /**
     * Volatile so a change made on one thread is seen by the next draw without locking; drawMask
     * reads it only once per pass.
     */
    private volatile Emoji mEmoji;
    /**
     * Replaced only together with mFrameMatrix and under its lock, so a frame is never drawn with
     * another frame's matrix.
     */
    private Bitmap mFrame;
    private final Matrix mFrameMatrix = new Matrix();
    private final Paint mFramePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private OnTapListener mTapListener;
    private final GestureDetector mTapDetector;
    private Bitmap mFocusMarker;
    /**
     * Side in view pixels of the square the marker bitmap is stretched into, centred on the tap.
     */
    private int mFocusAreaSize;
    private int mFocusState = FOCUS_NONE;
    private int mFocusX;
    private int mFocusY;
    private final Paint mFocusPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mFocusRect = new Rect();

    /**
     * Posted after each focus result; it ends the marker display and triggers a redraw.
     */
    private final Runnable mHideFocus = new Runnable() {
        @Override
        public void run() {
            mFocusState = FOCUS_NONE;
            invalidate();
        }
    };

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // onDown must return true, because onTouchEvent returns the detector's result and an
        // unconsumed down gesture would never reach onSingleTapUp.
        mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap((int) e.getX(), (int) e.getY());
                return true;
            }
        });
    }

    public void setTapListener(OnTapListener l) {
        mTapListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mTapDetector.onTouchEvent(event);
    }

    private void onTap(int x, int y) {
        if (mTapListener != null && mTapListener.onTap(x, y)) {
            // Drops a pending hide from an earlier result so it cannot clear the marker of this
            // new tap.
            removeCallbacks(mHideFocus);
            mFocusX = x;
            mFocusY = y;
            mFocusState = FOCUS_RUNNING;
            invalidate();
        }
    }

    @Override
    public void onAutoFocus(boolean success) {
        // The pending hide is replaced, so the marker stays FOCUS_RESULT_TIME ms after the latest
        // result; postInvalidate lets this run off the UI thread.
        mFocusState = success ? FOCUS_SUCCESS : FOCUS_FAIL;
        postInvalidate();
        removeCallbacks(mHideFocus);
        postDelayed(mHideFocus, FOCUS_RESULT_TIME);
    }

    @Override
    public void setFocusMarker(Bitmap marker) {
        mFocusMarker = marker;
    }

    @Override
    public void setFocusAreaSize(int size) {
        mFocusAreaSize = size;
    }

    @Override
    public Emoji getCurrentEmoji() {
        return mEmoji;
    }

    @Override
    public void setCurrentEmoji(Emoji emoji) {
        mEmoji = emoji;
        // postInvalidate lets this be called from a thread other than the UI thread.
        postInvalidate();
    }

    /**
     * Comes on camera_thread with the camera's reused array: copies of the valid markers are
     * mapped to this view and kept.
     */
    @Override
    public void onFaceDetectedC(FaceMarker[] faceList) {
        // The new list is built outside the lock, so drawing waits only for the swap; null and
        // invalid markers are skipped, so an empty or all-invalid array clears the faces.
        List<FaceMarker> faces = new ArrayList<FaceMarker>();
        for (FaceMarker marker : faceList) {
            if (marker != null && marker.isValid()) {
                FaceMarker face = new FaceMarker();
                face.copy(marker);
                face.adjust();
                faces.add(face);
            }
        }
        synchronized (mFaces) {
            mFaces.clear();
            mFaces.addAll(faces);
        }
        postInvalidate();
    }

    @Override
    public void setPreviewBitmap(Bitmap frame, int degrees, boolean mirror) {
        // Example: a 640x480 frame at 90 degrees gives fw 480 and fh 640; turning about (320, 240)
        // leaves its box at (80, -80), and the translate by (-80, 80) moves it to the origin.
        boolean sideways = degrees % 180 != 0;
        float fw = sideways ? frame.getHeight() : frame.getWidth();
        float fh = sideways ? frame.getWidth() : frame.getHeight();
        Matrix m = new Matrix();
        // turn about the frame's centre, then move the turned frame's corner to the origin
        m.postRotate(degrees, frame.getWidth() / 2f, frame.getHeight() / 2f);
        m.postTranslate((fw - frame.getWidth()) / 2f, (fh - frame.getHeight()) / 2f);
        if (mirror) {
            // The mirror flips across the turned frame's vertical centre line before scaling, so
            // the result stays at the origin.
            m.postScale(-1, 1, fw / 2f, 0);
        }
        // fills the view and cuts the overflow, as CameraManager fits frames to the window
        float scale = Math.max(getWidth() / fw, getHeight() / fh);
        // Example: with the 480x640 turned frame in a 1080x1920 view, scale is max(2.25, 3) = 3,
        // giving a 1440-wide frame shifted by -180 so each side is cut equally.
        m.postScale(scale, scale);
        m.postTranslate((getWidth() - fw * scale) / 2f, (getHeight() - fh * scale) / 2f);
        // Both values are published under one lock, which drawMask also takes.
        synchronized (mFrameMatrix) {
            mFrameMatrix.set(m);
            mFrame = frame;
        }
        postInvalidate();
    }

    @Override
    public void clearPreviewBitmap() {
        synchronized (mFrameMatrix) {
            mFrame = null;
        }
        postInvalidate();
    }

    @Override
    public void clearMask() {
        synchronized (mFaces) {
            mFaces.clear();
        }
        postInvalidate();
    }

    @Override
    public Bitmap shadow() {
        // The view must already be laid out, because createBitmap rejects a zero width or height;
        // the focus marker is left out since only drawMask runs.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        drawMask(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawMask(canvas);
        if (mFocusState != FOCUS_NONE && mFocusMarker != null) {
            int color = mFocusState == FOCUS_SUCCESS ? Color.GREEN
                    : mFocusState == FOCUS_FAIL ? Color.RED : Color.WHITE;
            // SRC_IN paints the colour only where the marker bitmap is opaque, keeping its shape
            // and alpha.
            mFocusPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            int half = mFocusAreaSize / 2;
            // Example: size 100 and a tap at (300, 400) give the rect 250,350 to 350,450; an odd
            // size loses one pixel to the halving.
            mFocusRect.set(mFocusX - half, mFocusY - half, mFocusX + half, mFocusY + half);
            canvas.drawBitmap(mFocusMarker, null, mFocusRect, mFocusPaint);
        }
    }

    private void drawMask(Canvas canvas) {
        synchronized (mFrameMatrix) {
            // A recycled bitmap is skipped, because drawing one throws.
            if (mFrame != null && !mFrame.isRecycled()) {
                canvas.drawBitmap(mFrame, mFrameMatrix, mFramePaint);
            }
        }
        // Read once into a local so a concurrent setCurrentEmoji(null) cannot take effect halfway
        // through the loop.
        Emoji emoji = mEmoji;
        if (emoji == null) {
            return;
        }
        synchronized (mFaces) {
            for (FaceMarker face : mFaces) {
                // The one emoji is laid out again for each face before drawing, so afterwards it
                // keeps the layout of the last face in the list.
                emoji.relayout(face);
                emoji.draw(canvas);
            }
        }
    }
}
