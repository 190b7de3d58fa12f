package com.prirotor.camera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a guide marker with text above it and a marker over the guide target.
 */
public class GuideView extends View implements GestureDetector.OnGestureListener {
	private Bitmap mGuideMarker, mGuideText, mMarker;
	private Paint mGuidePaint;
	private GestureDetector mGestureDetector;
	private HotareaTapListener mTapListener;
	private String mTag;
	private Rect mMarkerRect, mRect;
	private int mMarkerTextGap;

	public GuideView(Context context) {
		this(context, null);
	}

	public GuideView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GuideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		Resources res = getResources();
		mMarkerTextGap = res.getDimensionPixelSize(R.dimen.guide_marker_text_gap);
		mRect = new Rect();
		mMarkerRect = new Rect();
		mGuidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mGuidePaint.setDither(true);
		mGuidePaint.setFilterBitmap(true);
		mGestureDetector = new GestureDetector(getContext(), this);
		setWillNotDraw(false);
	}

	public void setMarker(Bitmap marker) {
		mMarker = marker;
	}

	public void setGuideMarker(Bitmap guideMarker, Bitmap guideText) {
		mGuideMarker = guideMarker;
		mGuideText = guideText;
	}

	/**
	 * Set circle's boundary and to infer Marker's boundary.
	 * @param rect guide target's boundary.
	 */
	public void setMarkerRect(Rect rect) {
		// The marker rect has the guide marker's own size, centred on the target. A target centred
		// at (100,200) with a 40x30 marker gives (80,185,120,215). setGuideMarker must come
		// first.
		int centerX = rect.centerX();
		int centerY = rect.centerY();
		mRect.set(rect);
		int widthHalf = mGuideMarker.getWidth() / 2;
		int heightHalf = mGuideMarker.getHeight() / 2;
		mMarkerRect.set(centerX - widthHalf, centerY - heightHalf, centerX
				+ widthHalf, centerY + heightHalf);
	}

	public void setHotareaTapListener(HotareaTapListener listener, String tag) {
		mTapListener = listener;
		mTag = tag;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mGuideMarker != null)
			canvas.drawBitmap(mGuideMarker, null, mMarkerRect, mGuidePaint);

		if (mGuideText != null) {
			// The text's left edge starts at the marker's horizontal centre, and its bottom sits
			// mMarkerTextGap above the marker.
			int left = mMarkerRect.left + mMarkerRect.width() / 2;
			int top = mMarkerRect.top - mGuideText.getHeight() - mMarkerTextGap;
			canvas.save();
			canvas.translate(left, top);
			canvas.drawBitmap(mGuideText, 0, 0, mGuidePaint);
			canvas.restore();
		}

		if (mMarker != null)
			canvas.drawBitmap(mMarker, null, mRect, mGuidePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true keeps the later events of the gesture coming, so the detector can report
		// the tap-up.
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int x = (int) e.getX();
		int y = (int) e.getY();
		// Notifies the listener on a single tap in the marker, passing the tag given with it.
		if (mMarkerRect.contains(x, y) && mTapListener != null)
			mTapListener.onHotareaTapped(mTag);
		return true;
	}

	public interface HotareaTapListener {
		public void onHotareaTapped(String tag);
	}
}
