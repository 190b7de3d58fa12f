/*
 * Holds the face-part bitmaps of one emoji package, keyed by part type, and draws them over a
 * detected face. Parts are added with addItem. relayout then reads a FaceMarker to set each part's
 * center and the left-to-right eye vector. draw uses that vector's angle to rotate every part and
 * its length, divided by base, to scale it, so relayout must run before draw. releaseBitmap
 * recycles the bitmaps but keeps the items, and a later addItem for the same type reuses them.
 */
package com.prirotor.emoji;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.SparseArray;

public class Emoji {
    
    private static final String TAG = "Emoji";

	// base distance of left eye and right eye
	public int base;
	
	// name of this emoji package
	public String name;
	
	/**
	 * One face part: its type, its bitmap, where relayout last placed its center, and an offset in
	 * the package's own pixels.
	 */
	public static class Item {
	    public static final int TYPE_EYE = 1;
	    public static final int TYPE_NOSE = 2;
	    public static final int TYPE_MOUTH = 3;
	    public static final int TYPE_HEAD = 4;
	    
	    int type;		    // emoji type
        Bitmap bitmap;		// picture
        PointF center;      // center position
        PointF offset;      // offset postion
        
        public Item(int type, Bitmap bitmap) {
            this.type = type;
            this.bitmap = bitmap;
            center = new PointF();
            offset = new PointF();
        }
        
        /**
         * The bitmap is recycled at most once, and the reference is cleared, so draw skips this
         * item from then on.
         */
        public void releaseBitmap() {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }
    }
	
	/**
	 * Keyed by part type, so each type has at most one item, and a type added again replaces the
	 * bitmap of the existing item.
	 */
	private SparseArray<Item> items = new SparseArray<Item>();
	
	/**
	 * Set by relayout from the left eye to the right eye; draw takes the rotation from its angle
	 * and the scale from its length.
	 */
	private PointF mEyeVector = new PointF();
	
	private Paint mPicturePaint;
	
	private Paint mDebugPaint;

    public Emoji() {
	    mPicturePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    mPicturePaint.setFilterBitmap(true);
	    mPicturePaint.setDither(true);
	    
	    mDebugPaint = new Paint();
	    mDebugPaint.setColor(Color.GREEN);
	}
	
	/**
	 * Reusing an existing Item recycles its old bitmap and keeps the center from the last
	 * relayout; the offset is overwritten either way.
	 */
	public void addItem(int type, Bitmap bitmap, int offsetx, int offsety) {
	    Item item = items.get(type);
	    if (item != null) {
	        item.releaseBitmap();
	        item.bitmap = bitmap;
	    } else {
	        item = new Item(type, bitmap);
	    }
	    item.offset.x = offsetx;
	    item.offset.y = offsety;
        items.put(type, item);
	}
	
	/**
	 * To re-layout emoji picture
	 * @param faceMarker
	 */
	public void relayout(FaceMarker faceMarker) {
	    PointF le = faceMarker.leftEye;
	    PointF re = faceMarker.rightEye;
	    // Example: left eye (100,200) and right eye (160,200) give the vector (60,0).
	    mEyeVector.x = re.x - le.x;
	    mEyeVector.y = re.y - le.y;
	    
	    Item item = null;
	    PointF center = null;
	    
	    item = items.get(Item.TYPE_EYE);
	    if (item != null) {
	        center = item.center;
	        // Eyes are drawn as one image at the midpoint between the eyes, which is (130,200) in
	        // the example above.
	        center.x = (le.x + re.x) / 2;
	        center.y = (le.y + re.y) / 2;
	    }
	    
	    item = items.get(Item.TYPE_HEAD);
	    if (item != null) {
	        center = item.center;
	        center.x = faceMarker.head.x;
	        center.y = faceMarker.head.y;
	    }
	    
	    item = items.get(Item.TYPE_NOSE);
	    if (item != null) {
	        center = item.center;
	        center.x = faceMarker.nose.x;
	        center.y = faceMarker.nose.y;
	        
	    }
	    
	    item = items.get(Item.TYPE_MOUTH);
	    if (item != null) {
	        center = item.center;
	        center.x = faceMarker.mouth.x;
	        center.y = faceMarker.mouth.y;
	    }
	}
	
	private static float computeDistance(PointF p) {
        return (float) Math.hypot(p.x, p.y);
    }
	
	/**
	 * The angle runs from the +x axis toward +y and lies in [0, 2π). For (0,10), acos(0)=π/2 gives
	 * 90. For (10,-10), 2π−π/4 gives 315. For (60,0), 2π−0 truncates to 360, and the % 360 turns
	 * that into 0.
	 */
	private static float computeDegrees(PointF p) {
        float len = (float) Math.hypot(p.x, p.y);
        float v = p.x / len;
        
        float degrees = 0;
        if (p.y > 0) {
            degrees = (float) Math.acos(v);
        } else {
            degrees = (float) (Math.PI*2 - Math.acos(v));
        }
        
        return ((int) (degrees * 360 / (Math.PI * 2))) % 360;
    }
	
	public void draw(Canvas canvas) {
	    float degrees = computeDegrees(mEyeVector);
	    // A 60 px eye distance with base 30 gives scale 2.0, so parts are drawn at twice their
	    // package size.
	    float scale = computeDistance(mEyeVector) / base;

	    Item item = null;
	    
	    int N = items.size();
	    for (int i = 0; i < N; i++) {
	        item = items.valueAt(i);
	        Bitmap bitmap = item.bitmap;
	        if (bitmap == null || bitmap.isRecycled()) {
	            continue;
	        }
	        
	        // save and restore around each part keep one part's transform from adding onto the
	        // next.
	        canvas.save();
	        
	        // With translate, then rotate, then scale, the bitmap is scaled and rotated about the
	        // part's center before being placed there.
	        canvas.translate(item.center.x, item.center.y);
	        canvas.rotate(degrees);
	        canvas.scale(scale, scale);
	        
	        // Integer division: a 101-px-wide bitmap shifts by -50. The canvas is already scaled,
	        // so the offset stays in package pixels.
	        float translateX = -bitmap.getWidth() / 2 + item.offset.x;
	        float translateY = -bitmap.getHeight() / 2 + item.offset.y;

	        canvas.drawBitmap(bitmap, translateX, translateY, mPicturePaint);
	        
	        canvas.restore();
	    }
	}
	
	/**
	 * Only the bitmaps are released; items keep their types, centers and offsets.
	 */
	public void releaseBitmap() {
	    Item item = null;
	    int count = items.size();
	    for (int i = 0; i < count; i++) {
	        item = items.valueAt(i);
	        item.releaseBitmap();
	    }
	}
}
