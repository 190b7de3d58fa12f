/*
 * Holds one face's rect and four landmarks, with a bit in flags marking each part as present, and
 * fills in missing parts from eye geometry or from a shared training face. The static training
 * face lives in a unit square. training scales a detected face into that square and averages it
 * in, and shadow maps it back onto a given rect. adjust maps the rect and landmarks through matrix
 * into output space, so it expects landmarks still in the rect's own space and should run once per
 * detection.
 */
package com.prirotor.emoji;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

public class FaceMarker {
	private static final String TAG = "Marker";

	private static final int FLAG_LEFT_EYE = 0x01;
	private static final int FLAG_RIGHT_EYE = 0x02;
	private static final int FLAG_NOSE = 0x04;
	private static final int FLAG_MOUTH = 0x08;
	private static final int FLAG_RECT = 0x10;

	/**
	 * Default proportions of the unit-square training face: eye spacing as a fraction of the
	 * width, and eye, nose and mouth heights as fractions of the height from the top.
	 */
	private static final float DEFAULT_EYE_DISTANCE = 0.46f;
	private static final float DEFAULT_EYE_VERTICAL = 0.34f;
	private static final float DEFAULT_NOSE_VERTICAL = 0.63f;
	private static final float DEFAULT_MOUTH_VERTICAL = 0.8f;

	/**
	 * Multiples of the eye spacing laid along the normal of the eye line: the head point sits
	 * above the eye midpoint, and the nose and mouth sit below it.
	 */
	private static final float FACTOR_HEAD = 1.0f;
	private static final float FACTOR_MOUTH = 1.2f;
	private static final float FACTOR_NOSE = 0.7f;

	private static FaceMarker sTrainingFace;

	static {
		// No flag is set on a new marker, so this first update takes the defaults without
		// averaging.
		sTrainingFace = new FaceMarker();
		initTrainingFace();
	}

	private static void initTrainingFace() {
		updateTrainingFace(DEFAULT_EYE_DISTANCE, DEFAULT_EYE_VERTICAL,
				DEFAULT_NOSE_VERTICAL, DEFAULT_MOUTH_VERTICAL);
	}

	private static void updateTrainingFace(float eye_distance, float eye_vertical,
			float nose_vertical, float mouth_vertical) {
		final float FACE_WIDTH = 1.0f;
		final float FACE_HEIGHT = 1.0f;

		RectF rect = sTrainingFace.rect;
		rect.set(0, 0, FACE_WIDTH, FACE_HEIGHT);

		// Every earlier update sets this flag, so each call after the first averages half and half
		// with the current face; for example, eye spacing 0.46 and a new 0.50 give 0.48. rect.top
		// is 0 here.
		if (sTrainingFace.getRectEnabled()) {
			// average the new proportions with the current training face
			eye_distance = (eye_distance + Math
					.abs(sTrainingFace.rightEye.x
							- sTrainingFace.leftEye.x))
					* 0.5f;
			eye_vertical = (eye_vertical + (sTrainingFace.leftEye.y
					+ sTrainingFace.rightEye.y) * 0.5f - rect.top) * 0.5f;
			nose_vertical = (nose_vertical + sTrainingFace.nose.y - rect.top) * 0.5f;
			mouth_vertical = (mouth_vertical + sTrainingFace.mouth.y - rect.top) * 0.5f;
		}
		// The eyes sit symmetric about the centre: a spacing of 0.46 leaves 0.27 on each side, so
		// the eyes land at x 0.27 and x 0.73.
		float pading = (FACE_WIDTH - eye_distance) * 0.5f;
		sTrainingFace.leftEye.set(pading, eye_vertical);
		sTrainingFace.rightEye.set(FACE_WIDTH - pading, eye_vertical);
		sTrainingFace.nose.set(FACE_WIDTH * 0.5f, nose_vertical);
		sTrainingFace.mouth.set(FACE_WIDTH * 0.5f, mouth_vertical);
		sTrainingFace.setRectEnabled(true);
		sTrainingFace.setLeftEyeEnabled(true);
		sTrainingFace.setRightEyeEnabled(true);
		sTrainingFace.setNoseEnabled(true);
		sTrainingFace.setMouthEnabled(true);
	}

	public static void training(FaceMarker fm) {
		// An empty rect contains no point, so this also skips rects of zero width or height before
		// anything is divided by them.
		if (!fm.isEyesOutsideOfRect()) {
			float width, height;
			float eye_distance, eye_vertical, mouth_vertical, nose_vertical;

			RectF rect = fm.rect;
			width = rect.width();
			height = rect.height();
			// Measuring relative to the rect lets faces of any size feed the same unit-square
			// proportions.
			eye_distance = Math.abs(fm.rightEye.x - fm.leftEye.x)
					/ width;
			eye_vertical = ((fm.leftEye.y + fm.rightEye.y) * 0.5f - rect.top)
					/ height;
			mouth_vertical = (fm.mouth.y - rect.top) / height;
			nose_vertical = (fm.nose.y - rect.top) / height;

			updateTrainingFace(eye_distance, eye_vertical, nose_vertical,
					mouth_vertical);
		}
	}

	public static FaceMarker getTrainingFace() {
		return sTrainingFace;
	}

	public int id;
	public int score;
	private int flags = 0;
	public RectF rect;
	public PointF leftEye;
	public PointF rightEye;
	public PointF nose;
	public PointF mouth;
	public Matrix matrix;

	// for adjust
	public PointF head;
	/**
	 * Scratch values that adjust reuses on every call.
	 */
	private PointF mMidPoint;
	private PointF mMidVector;
	private float[] mPoint;

	public FaceMarker() {
		rect = new RectF();
		matrix = new Matrix();
		leftEye = new PointF();
		rightEye = new PointF();
		nose = new PointF();
		mouth = new PointF();
		head = new PointF();

		mMidPoint = new PointF();
		mMidVector = new PointF();
		mPoint = new float[2];
	}

	public boolean isEyesOutsideOfRect() {
		return (!rect.contains(leftEye.x, leftEye.y))
				|| (!rect.contains(rightEye.x, rightEye.y));
	}

	private void offsetPoint(PointF p, float dx, float dy) {
		p.x += dx;
		p.y += dy;
	}

	private void offsetRect(RectF r, float dx, float dy) {
		r.offset(dx, dy);
	}

	public void translate(float dx, float dy, boolean contains_rect) {
		if (contains_rect) {
			offsetRect(rect, dx, dy);
		}
		offsetPoint(leftEye, dx, dy);
		offsetPoint(rightEye, dx, dy);
		offsetPoint(nose, dx, dy);
		offsetPoint(mouth, dx, dy);
	}

	/**
	 * Moves p away from the pivot (px, py) by the given factors.
	 */
	private void scalePoint(PointF p, float px, float py, float sx, float sy) {
		p.x = (p.x - px) * sx + px;
		p.y = (p.y - py) * sy + py;
	}

	/**
	 * Rebuilds the rect around the pivot rather than scaling its edges; scale passes the rect
	 * centre, so the centre stays put.
	 */
	private void scaleRect(RectF r, float px, float py, float sx, float sy) {
		float w = r.width() * sx / 2.0f;
		float h = r.height() * sy / 2.0f;
		r.set(px - w, py - h, px + w, py + h);
	}

	public void scale(float sx, float sy, boolean contains_rect) {
		float px, py;
		px = rect.centerX();
		py = rect.centerY();
		if (contains_rect) {
			scaleRect(rect, px, py, sx, sy);
		}
		Log.d(TAG, String.format("center<%f, %f>, scale<%f, %f>", px, py, sx, sy));
		scalePoint(leftEye, px, py, sx, sy);
		scalePoint(rightEye, px, py, sx, sy);
		scalePoint(nose, px, py, sx, sy);
		scalePoint(mouth, px, py, sx, sy);
	}

	/**
	 * True when any of fm's four landmarks falls inside this rect, by RectF.contains, which leaves
	 * out the right and bottom edges.
	 */
	public boolean intersect(FaceMarker fm) {
		return rect.contains(fm.leftEye.x, fm.leftEye.y)
				|| rect.contains(fm.rightEye.x, fm.rightEye.y)
				|| rect.contains(fm.mouth.x, fm.mouth.y)
				|| rect.contains(fm.nose.x, fm.nose.y);
	}

	/**
	 * Copies tf's landmarks, moves them so that tf's rect centre meets this rect's centre, then
	 * scales them about that centre by the ratio of the sizes; the rect itself is left alone.
	 * Example with tf in the unit square and this rect at (100,100)-(300,300): an eye at x 0.27
	 * moves to 199.77, then (199.77 - 200) * 200 + 200 gives 154.
	 */
	public void shadow(FaceMarker tf) {
		leftEye.set(tf.leftEye);
		rightEye.set(tf.rightEye);
		nose.set(tf.nose);
		mouth.set(tf.mouth);

		float dx, dy, sx, sy;
		dx = rect.centerX() - tf.rect.centerX();
		dy = rect.centerY() - tf.rect.centerY();
		translate(dx, dy, false);
		sx = rect.width() / tf.rect.width();
		sy = rect.height() / tf.rect.height();
		scale(sx, sy, false);
	}

	public void adjust() {
		// Shadowed in the rect's own space, so the landmarks below are mapped once like detected
		// ones.
		if (getRectEnabled() && (!getLeftEyeEnabled() || (!getRightEyeEnabled()))) {
			Log.i(TAG, "shadow eye from training face.");
			shadow(sTrainingFace);
		}

		// The rect is mapped in place even when it is disabled, and each further call would map it
		// again.
		matrix.mapRect(rect);

		if (!getRectEnabled()) {
			// no face, skip.
			Log.i(TAG, "face rect disabled");
			return;
		}

		// mPoint is a single scratch pair reused for every mapPoints call.
		float[] point = mPoint;
		point[0] = leftEye.x;
		point[1] = leftEye.y;
		matrix.mapPoints(point);
		leftEye.set(point[0], point[1]);

		point[0] = rightEye.x;
		point[1] = rightEye.y;
		matrix.mapPoints(point);
		rightEye.set(point[0], point[1]);

		// get the vector from mid point of eye to ap.
		PointF midVector = mMidVector;
		// Perpendicular to the eye line as (dy, -dx); with y pointing down it faces above the
		// eyes. For eyes at (0,0) and (10,0) it is (0,-10).
		midVector.x = rightEye.y - leftEye.y;
		midVector.y = -(rightEye.x - leftEye.x);

		// normalize vector.
		float head_distance = (float) Math.hypot(midVector.x, midVector.y);
		midVector.x = midVector.x / head_distance;
		midVector.y = midVector.y / head_distance;

		// get the mid point of two eye.
		PointF midPoint = mMidPoint;
		midPoint.x = (leftEye.x + rightEye.x) / 2;
		midPoint.y = (leftEye.y + rightEye.y) / 2;

		// get the position of AP
		head.x = (int) (midPoint.x + (midVector.x) * head_distance
				* FACTOR_HEAD);
		head.y = (int) (midPoint.y + (midVector.y) * head_distance
				* FACTOR_HEAD);

		// A detected nose goes through the matrix. An estimated one is built from eyes that are
		// already mapped, so it skips the mapping; in the example it lands at (5,7).
		if (getNoseEnabled()) {
			point[0] = nose.x;
			point[1] = nose.y;
			matrix.mapPoints(point);
			nose.set(point[0], point[1]);
		} else {
			// get the position of Nose.
			nose.x = (int) (midPoint.x - (midVector.x) * head_distance
					* FACTOR_NOSE);
			nose.y = (int) (midPoint.y - (midVector.y) * head_distance
					* FACTOR_NOSE);

			setNoseEnabled(true);
		}

		// Same rule as for the nose: only a detected mouth is mapped, and an estimated one lands
		// at (5,12) in the example.
		if (getMouthEnabled()) {
			point[0] = mouth.x;
			point[1] = mouth.y;
			matrix.mapPoints(point);
			mouth.set(point[0], point[1]);
		} else {
			// get the position of Mouth.
			mouth.x = (int) (midPoint.x -  (midVector.x) * head_distance
					* FACTOR_MOUTH);
			mouth.y = (int) (midPoint.y - (midVector.y) * head_distance
					* FACTOR_MOUTH);
			setMouthEnabled(true);
		}
	}

	/**
	 * Clears every presence bit without touching the coordinates, so isValid then returns false.
	 */
	public void reset() {
		flags = 0;
	}

	public boolean isValid() {
		return flags != 0;
	}

	public void setRectEnabled(boolean enable) {
		flags = enable ? (flags | FLAG_RECT) : (flags & (~FLAG_RECT));
	}

	public boolean getRectEnabled() {
		return (flags & FLAG_RECT) != 0;
	}

	public void setLeftEyeEnabled(boolean enable) {
		flags = enable ? (flags | FLAG_LEFT_EYE) : (flags & (~FLAG_LEFT_EYE));
	}

	public boolean getLeftEyeEnabled() {
		return (flags & FLAG_LEFT_EYE) != 0;
	}

	public void setRightEyeEnabled(boolean enable) {
		flags = enable ? (flags | FLAG_RIGHT_EYE) : (flags & (~FLAG_RIGHT_EYE));
	}

	public boolean getNoseEnabled() {
		return (flags & FLAG_NOSE) != 0;
	}

	public void setNoseEnabled(boolean enable) {
		flags = enable ? (flags | FLAG_NOSE) : (flags & (~FLAG_NOSE));
	}

	public boolean getRightEyeEnabled() {
		return (flags & FLAG_RIGHT_EYE) != 0;
	}

	public void setMouthEnabled(boolean enable) {
		flags = enable ? (flags | FLAG_MOUTH) : (flags & (~FLAG_MOUTH));
	}

	public boolean getMouthEnabled() {
		return (flags & FLAG_MOUTH) != 0;
	}

	/**
	 * Copies the values into this object's own rect, points and matrix, so later changes to v do
	 * not reach this marker.
	 */
	public void copy(FaceMarker v) {
		this.id = v.id;
		this.score = v.score;
		this.flags = v.flags;
		this.matrix.set(v.matrix);

		this.rect.set(v.rect);
		this.leftEye.set(v.leftEye.x, v.leftEye.y);
		this.rightEye.set(v.rightEye.x, v.rightEye.y);
		this.nose.set(v.nose.x, v.nose.y);
		this.mouth.set(v.mouth.x, v.mouth.y);
	}

	@Override
	public String toString() {
		String ret = "";
		ret += String.format("<%f, %f> - <%f, %f>", rect.left, rect.top,
				rect.right, rect.bottom)
				+ "\n";
		ret += String.format("leftEye<%f, %f>\n", leftEye.x, leftEye.y);
		ret += String.format("rightEye<%f, %f>\n", rightEye.x, rightEye.y);
		ret += String.format("nose<%f, %f>\n", nose.x, nose.y);
		ret += String.format("mouth<%f, %f>\n", mouth.x, mouth.y);
		ret += String.format("flag 0x%x", flags);
		return ret;
	}

}
