/*
 * Shows a horizontally scrolling single row of thumbnail cells, one per distinct id added. Adding
 * or clearing ids posts a relayout; onLayout gives each Picture its cell rect in content
 * coordinates and picks an initial scroll offset. onDraw shifts by that offset and draws only the
 * cells in view, fetching thumbnails through ThumbRequest. The GestureDetector moves the row by
 * reading and writing mScrollX through the ScrollTarget methods. A tap that does not turn into a
 * scroll is reported to the OnClickListener on a later message-queue turn.
 */
package com.prirotor.camera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.prirotor.widget.GestureDetector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GalleryView extends View implements GestureDetector.ScrollTarget{
    private static final String TAG = "Gallery";
    /**
     * Hit areas are the cell grown by this factor around its centre, so neighbouring hit areas
     * overlap whenever the gap is under 20% of the cell width.
     */
    private static final float TOUCH_RECT_SCALE = 1.2f;
    private ArrayList<Picture> mPictures = new ArrayList<Picture>();
    /**
     * Keyed by list position, not by id, so a monitor follows whichever picture sits at that index
     * after a relayout.
     */
    private SparseArray<PictureLayoutMonitor> mLayoutMonitor = new SparseArray<PictureLayoutMonitor>();
    private GestureDetector mGestureDetector;
    private ThumbRequest mThumbRequest;
    private String mCategory;
    private Picture mTouchTarget;
    /**
     * Cell geometry in pixels from dimension resources; mStartX and mEndX are the blank margins
     * before the first and after the last cell.
     */
    private int mGapX, mCellWidth, mCellHeight, mCellPictureSize, mStartX, mEndX;
    private float mPictureTextSize;
    /**
     * Horizontal offset of the viewport into the content; cell rects stay in content coordinates
     * and this is subtracted only when drawing or hit-testing.
     */
    private int mScrollX;
    private Paint mSelectedPaint;
    private String mIdCurrent;
    private OnClickListener mOnClickListener;
    /**
     * Scratch rect shared by onLayout, onDraw and getPictureAt; its contents are meaningless
     * between calls.
     */
    private Rect mTempRect;
    private Bitmap mPictureMask, mPictureBackground;

    public GalleryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalleryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = context.getResources();
        mGapX = res.getDimensionPixelSize(R.dimen.gallery_padding_x);
        mStartX = res.getDimensionPixelSize(R.dimen.gallery_start_x);
        mEndX = res.getDimensionPixelSize(R.dimen.gallery_end_x);
        mCellWidth = res.getDimensionPixelSize(R.dimen.gallery_cell_width);
        mCellHeight = res.getDimensionPixelSize(R.dimen.gallery_cell_height);
        mCellPictureSize = res.getDimensionPixelSize(R.dimen.gallery_cell_picture_size);
        mPictureTextSize = res.getDimensionPixelSize(R.dimen.gallery_text_size);
        mTempRect = new Rect();
        mGestureDetector = new GestureDetector(context);
        mGestureDetector.setTarget(this);
        mGestureDetector.setBoundTime(200);

        mSelectedPaint = new Paint();
        mSelectedPaint.setColor(0x99ff0000);
        mPictureMask = BitmapFactory.decodeResource(res, R.drawable.gallery_item_mask);
        mPictureBackground = BitmapFactory.decodeResource(res, R.drawable.gallery_item_background);
        
        setWillNotDraw(false);
    }

    public void setThumbRequest(ThumbRequest sc){
        mThumbRequest = sc;
    }

    /**
     * Item category. Category maybe used by some thumbnail requester.
     */
    public void setCategory(String category){
    	mCategory = category;
    }

    public void clearPicture(){
        mPictures.clear();
        mIdCurrent = null;
        postRelayout();
    }

    /**
     * Duplicate ids are ignored, so the row holds each id once; id must be non-null because
     * getPicture calls equals on it.
     */
    public void addPicture(String id){
        Log.d(TAG, "add picture " + id);
        Picture pic = getPicture(id);
        if(pic == null){
            mPictures.add(new Picture(id));
            // The new cell gets no rect until the posted requestLayout runs onLayout.
            postRelayout();
        }

        postInvalidate();
    }

    private Picture getPicture(String id){
        for(Picture pic : mPictures){
            if(id.equals(pic.getId()))
                return pic;
        }
        return null;
    }

    /**
     * The layout request goes through the view's message queue rather than being made directly.
     */
    private void postRelayout(){
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    public int getPictureCount() {
        return mPictures.size();
    }

    public void setOnClickListenerC(OnClickListener l){
        mOnClickListener = l;
    }

    /**
     * Passing null removes the monitor for that index.
     */
    public void setPictureLayoutMonitor(int index, PictureLayoutMonitor m){
        if(m == null)
            mLayoutMonitor.delete(index);
        else
            mLayoutMonitor.put(index, m);
    }

    /**
     * id must be non-null. Only the flag on each Picture and mIdCurrent change here; the scroll
     * offset is not recomputed until the next layout.
     */
    public void setSelected(String id){
        if(id.equals(mIdCurrent))
            return;
        for(Picture pic : mPictures){
            String idLoop = pic.getId();
            if(idLoop.equals(id)){
                pic.setSelected(true);
            }
            // The old selection is cleared in the same pass; when mIdCurrent is null nothing
            // matches here.
            if(idLoop.equals(mIdCurrent)){
                pic.setSelected(false);
            }
        }
        mIdCurrent = id;
        postInvalidate();

    }

    /**
     * Returns the picture's own rect, not a copy, so changes to it move the cell until the next
     * layout.
     */
    public Rect getPictureRect(int index){
        if(index < 0 || index >= mPictures.size())
            return null;
        return mPictures.get(index).getRect();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Rect tmpRect = mTempRect;
        // Cells are centred vertically; the rect is reused for every cell because setRect copies
        // its values.
        tmpRect.top = (b - t - mCellHeight) / 2;
        tmpRect.bottom = tmpRect.top + mCellHeight;
        int selectLeft = 0;
        int totalLength = mStartX;
        int count = mPictures.size();
        Log.d(TAG, "layout count " + count);
        for(int i = 0; i < count; i++){
            tmpRect.left = mStartX + (mGapX + mCellWidth) * i;
            tmpRect.right = tmpRect.left + mCellWidth;

            Picture pic  = mPictures.get(i);
            pic.setRect(tmpRect);
            pic.setPictureSize(mCellPictureSize);
            if(totalLength < tmpRect.right)
                totalLength = tmpRect.right;
            if(pic.getId().equals(mIdCurrent))
                selectLeft = tmpRect.left;

            PictureLayoutMonitor monitor = mLayoutMonitor.get(i);
            if(monitor != null)
                monitor.onPictureLayout(pic);
        }

        //scroll so the selected item starts the viewport, clamped to the end of the content.
        int width = r - l;

        // Example: mStartX 10, gap 5, cell 100 and five pictures give lefts 10,115,220,325,430 and
        // totalLength 530. With width 300 and the fourth selected (325 > 150), 325 + 300 exceeds
        // 530 so the offset is 230; with the second selected (115 < 150) it is 0.
        if(totalLength > width && selectLeft > width / 2){
            if(selectLeft + width > totalLength)
                selectLeft = totalLength - width;
        }else
            selectLeft = 0;

        mScrollX = selectLeft;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int count = mPictures.size();
        for(int i = 0; i < count; i++){
            Picture pic = mPictures.get(i);
            Rect r = pic.getRect();
            // The intersection is tested in content coordinates, so cells wholly outside the
            // viewport are skipped.
            if(!r.intersects(mScrollX, 0, mScrollX + getWidth(), getHeight()))
                continue;

            canvas.save();
            // Moves the origin to the cell's top-left on screen so Picture.draw can work in
            // cell-local coordinates.
            canvas.translate(r.left - mScrollX, r.top);
            Rect clipR = mTempRect;
            clipR.top = 0;
            clipR.bottom = r.height();
            clipR.left = 0;
            clipR.right = r.width();
            // Clipping to the cell keeps the thumbnail and text of one cell from painting over its
            // neighbours.
            canvas.clipRect(clipR);
            pic.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Receives view coordinates; getPictureAt adds the scroll offset current at the time this
     * runs.
     */
    private void onClick(int x, int y){
        Picture pic = getPictureAt(x, y);
        if(pic != null && mOnClickListener != null)
            mOnClickListener.onClick(pic);
    }

	private Picture getPictureAt(int x, int y){
        Picture resultPic = null;
        //calculate on the content coordinates space.
        x += mScrollX;
        int count = getPictureCount();
        // The first picture in list order whose enlarged area contains the point wins, which
        // settles overlaps. Example: cell (10,20,110,140) has centre (60,80), half sizes 60 and
        // 72, and hit area (0,8,120,152).
        for(int i = 0; i < count; i++){
            Picture pic = mPictures.get(i);
            Rect r = pic.getRect();

            int centerX = r.centerX();
            int centerY = r.centerY();
            int widthHalf = (int)(r.width() * TOUCH_RECT_SCALE / 2);
            int heightHalf = (int)(r.height() * TOUCH_RECT_SCALE / 2);
            r = mTempRect;
            // Only x needs the scroll offset; vertical scroll is always 0.
            r.set(centerX - widthHalf, centerY - heightHalf, centerX + widthHalf, centerY + heightHalf);
            if(r.contains(x, y)){
                resultPic = pic;
                break;
            }
        }
        return resultPic;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isScrolling below reflects this event.
        mGestureDetector.trackTouchEvent(event);

        //View's coordinates.
        final int x = (int)event.getX();
        final int y = (int)event.getY();
        int action = event.getAction();

        switch(action&MotionEvent.ACTION_MASK){
        case MotionEvent.ACTION_DOWN:{
        	mTouchTarget = getPictureAt(x, y);
        	if(mTouchTarget != null)
        		mTouchTarget.setPressed(true);
        	break;
        }
        case MotionEvent.ACTION_MOVE:{
        	// Once the gesture becomes a scroll the press is cancelled, so the later UP does not
        	// count as a click.
        	if(mTouchTarget != null && mGestureDetector.isScrolling()){
        		mTouchTarget.setPressed(false);
        		mTouchTarget = null;
        	}
        	break;
        }
        case MotionEvent.ACTION_UP:{
            if(mTouchTarget != null){
            	if(!mGestureDetector.isScrolling()){
            		// The click runs on a later message-queue turn and is hit-tested again at that
            		// point rather than using mTouchTarget.
            		post (new Runnable() {
            			@Override
            			public void run() {
            				onClick(x, y);
            			}
            		});
            	}
        		mTouchTarget.setPressed(false);
        		mTouchTarget = null;
            }
        	break;
        }
        default:{
        	if(mTouchTarget != null){
        		mTouchTarget.setPressed(false);
        		mTouchTarget = null;
        	}
        }
        }

        // Always consumes the event so the view keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    public void computeScroll() {
        // Lets the detector advance any running scroll each frame; it moves the row through
        // setCurrentXY and notifyDraw.
        mGestureDetector.computeScroll();
    }

    //////////////// start of ScrollTarget ///////////
    @Override
    public int getViewportWidth() {
        return getWidth();
    }

    @Override
    public int getViewportHeight() {
        return getHeight();
    }

    @Override
    public int getCurrentX() {
        return mScrollX;
    }

    @Override
    public int getCurrentY() {
        return 0;
    }

    @Override
    public void notifyDraw() {
        invalidate();
    }

    @Override
    public void onScrollStart() {
        
    }

    @Override
    public void onScrollStop() {
        
    }

    @Override
    public int getScrollWidth() {
        // Full content width including both margins but only gaps between cells. Example: start
        // 10, cell 100, gap 5, end 10 and five pictures give 10 + 525 − 5 + 10 = 540.
        return mStartX + (mCellWidth + mGapX) * getPictureCount() - mGapX + mEndX;
    }

    @Override
    public int getScrollHeight() {
        // Zero height marks the content as not scrollable vertically.
        return 0;
    }

    @Override
    public void setCurrentXY(int x, int y) {
        mScrollX = x;
    }
    //////////////// end of ScrollTarget ///////////

    public interface PictureLayoutMonitor{
        void onPictureLayout(Picture picture);
    }

    /**
     * May return null, which leaves the cell with no thumbnail drawn.
     */
    public interface ThumbRequest{
        Bitmap requestThumb(String id, String category);
    }

    public interface OnClickListener{
        public void onClick(Picture picture);
    }
    
    /**
     * One cell: its id, its rect in content coordinates, its selected flag and the square picture
     * area inside it.
     */
    public class Picture{
        private WeakReference<Bitmap> mPicture;
        private String mId;
        private Rect mRect;
        private Rect mTempRect;
        private Paint mPicturePaint, mTextPaint;
        private int mPictureSize;
        private boolean mSelected;

        Picture(String id){
            this.mId = id;
            mRect = new Rect();
            mTempRect = new Rect();
            mPicturePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPicturePaint.setFilterBitmap(true);
            mPicturePaint.setDither(true);
            mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mTextPaint.setColor(0xffcec3be);
            mTextPaint.setTextSize(mPictureTextSize);
        }

        public String getId(){
            return mId;
        }

        /**
         * Returns the held bitmap while it is still alive and not recycled; otherwise asks
         * mThumbRequest again, so setThumbRequest must be called before any cell is drawn.
         */
        private Bitmap getBitmap(){
            Bitmap pic = null;
            if(mPicture != null){
                pic = mPicture.get();
                if(pic != null && !pic.isRecycled())
                    return pic;
            }

            pic = mThumbRequest.requestThumb(mId, mCategory);
            if(pic == null)
            	Log.w(TAG, "can't get thumb for id " + mId);
            return pic;
        }

        public void setPressed(boolean slt){
        }

        public void setSelected(boolean slt){
            this.mSelected = slt;
        }

        private Rect getPictureRectInternal(){
            // The same inset is used on both axes and is derived from the cell width. Example:
            // width 100 and size 80 give gap 10 and square (10,10,90,90) in cell coordinates.
            int gap = (mRect.width() - mPictureSize ) / 2;
            mTempRect.set(gap, gap, gap + mPictureSize, gap + mPictureSize);
            // Returns the shared scratch rect, which the next call or the text measurement in draw
            // overwrites.
            return mTempRect;
        }

        /**
         * Picture's rect in parent coordinates space.
         */
        public Rect getPictureRect(){
            Rect r = getPictureRectInternal();
            // Example: with the square (10,10,90,90) and a cell at left 115, top 20, the result is
            // (125,30,205,110).
            r.offset(mRect.left, mRect.top);
            return r;
        }

        public Rect getRect(){
            return mRect;
        }

        public void setRect(Rect r){
            mRect.set(r);
        }

        public void setPictureSize(int size) {
            this.mPictureSize = size;
        }

        private void drawInternal(Canvas canvas, Bitmap content){
            // A null source rect scales the whole bitmap into the square.
            canvas.drawBitmap(content, null, getPictureRectInternal(), mPicturePaint);
        }

        public void draw(Canvas canvas){
            //draw background or mask.
            if(mSelected){
                if(mPictureMask != null && !mPictureMask.isRecycled())
                    drawInternal(canvas, mPictureMask);
            }else{
                if(mPictureBackground != null && !mPictureBackground.isRecycled())
                    drawInternal(canvas, mPictureBackground);
            }

            // The thumbnail is drawn over the background or mask, so selection shows only where
            // the thumbnail does not cover it.
            Bitmap picture = getBitmap();
            if(picture != null && !picture.isRecycled())
                drawInternal(canvas, picture);
            else
                canvas.drawColor(0);

            if(mId != null && mId.length() > 0){
                Rect textRect = mTempRect;
                mTextPaint.getTextBounds(mId, 0, mId.length(), textRect);
                // The id is centred horizontally in the cell; the width difference is halved in
                // integer arithmetic before conversion to float.
                float x = (mRect.width() - textRect.width()) / 2;
                // The baseline is raised by the font descent so descenders end at the bottom edge
                // of the cell.
                float y = mRect.height() - mTextPaint.descent();
                canvas.drawText(mId, x, y, mTextPaint);
            }
        }
    }
}
