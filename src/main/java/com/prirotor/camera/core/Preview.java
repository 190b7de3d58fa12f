/*
 * Lays out a camera SurfaceView and a MaskView over it at the preview's aspect ratio, as large as
 * fits and centred, so the mask lines up with the picture. setPreviewSize stores the aspect and
 * requests a new layout; until it is called, the children keep the sizes FrameLayout measured.
 * Surface lifecycle callbacks are passed on to a SurfaceMonitor when one is set.
 */
package com.prirotor.camera.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.prirotor.camera.R;

/**
 * Holds the camera's surface and the mask over it, both laid out at the preview's aspect,
 * centred and as large as fits.
 */
public class Preview extends FrameLayout implements SurfaceHolder.Callback,
        CameraManager.DebugBitmapUpdateListener {

    /**
     * Receives the surface lifecycle; when none is set, the callbacks are dropped.
     */
    public interface SurfaceMonitor {
        void onSurfaceCreated(SurfaceHolder holder);

        void onSurfaceChanged(int width, int height);

        void onSurfaceDestroyed();
    }

    private SurfaceView mSurfaceView;
    private MaskView mMaskView;
    private SurfaceMonitor mSurfaceMonitor;
    private int mPreviewWidth;
    private int mPreviewHeight;

    public Preview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain these ids with these view types, or the casts and the
        // addCallback call fail.
        mSurfaceView = (SurfaceView) findViewById(R.id.view_surface);
        mMaskView = (MaskView) findViewById(R.id.view_mask);
        mSurfaceView.getHolder().addCallback(this);
    }

    public MaskView getMaskView() {
        return mMaskView;
    }

    public SurfaceHolder getSurfaceHolder() {
        return mSurfaceView.getHolder();
    }

    public void setSurfaceMonitor(SurfaceMonitor monitor) {
        mSurfaceMonitor = monitor;
    }

    /**
     * requestLayout makes onMeasure run again with the new aspect; a zero or negative size leaves
     * the children measured as FrameLayout left them.
     */
    public void setPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mPreviewWidth > 0 && mPreviewHeight > 0) {
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            // the fit CameraManager.getOptimalSurfaceRect gives for the screen
            if (w * mPreviewHeight > h * mPreviewWidth) {
                w = h * mPreviewWidth / mPreviewHeight;
            } else {
                h = w * mPreviewHeight / mPreviewWidth;
            }
            // EXACTLY forces both children to the same fitted size, while this layout keeps the
            // full size super.onMeasure gave it.
            int ws = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            int hs = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            mSurfaceView.measure(ws, hs);
            mMaskView.measure(ws, hs);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centres on the surface's size. Example: a 1920-tall space and a 607-tall surface give
        // top (1920 - 607) / 2 = 656.
        int left = (r - l - mSurfaceView.getMeasuredWidth()) / 2;
        int top = (b - t - mSurfaceView.getMeasuredHeight()) / 2;
        // The mask takes the surface's offset, so once onMeasure has sized both children alike
        // they overlap exactly.
        for (View child : new View[] {mSurfaceView, mMaskView}) {
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mSurfaceMonitor != null) {
            mSurfaceMonitor.onSurfaceCreated(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only the new width and height are forwarded; the pixel format is dropped.
        if (mSurfaceMonitor != null) {
            mSurfaceMonitor.onSurfaceChanged(width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mSurfaceMonitor != null) {
            mSurfaceMonitor.onSurfaceDestroyed();
        }
    }

    @Override
    public void onBitmapUpdate(Bitmap bitmap) {
        // nothing sends debug bitmaps
    }
}
