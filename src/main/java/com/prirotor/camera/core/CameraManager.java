/*
 * Drives an android.hardware.Camera from a "camera_thread" HandlerThread: most public methods post
 * messages to the inner CameraHandler, which makes the camera calls and runs face detection in
 * queue order. Calls go prepare, setUp and setPreviewDisplayAsync, then updateParameters before
 * startPreview; stopPreview, closeCamera and quit tear it down. With software detection each
 * preview frame goes to FMFaceDetector on the camera thread, and FaceMarkerPool matches the faces
 * against earlier frames so a briefly missed face keeps its marker before FaceDetectedListenerC
 * sees it. Pictures come from Camera.takePicture or from the last copied preview frame and reach
 * PictureTakenListener on the camera thread.
 */
package com.prirotor.camera.core;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;

import com.prirotor.emoji.FaceMarker;
import com.prirotor.emoji.MediaActionSound;
import com.prirotor.media.FMFaceDetector;
import com.prirotor.media.Media;
import com.prirotor.util.ApiHelper;
import com.prirotor.util.Exif;
import com.prirotor.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Implements the camera's autofocus and preview callbacks itself and is the uncaught-exception
 * handler of its own camera thread, so an exception rethrown by CameraHandler ends in
 * uncaughtException, which writes a diagnostic report.
 */
public class CameraManager
    implements
    Camera.AutoFocusCallback,
    Camera.PreviewCallback,
    Thread.UncaughtExceptionHandler {

    /**
     * Called synchronously on the camera thread once per processed frame with the array built by
     * adjustFace. The array belongs to a pooled counter: live markers come first and the rest are
     * reset entries, and later frames reorder and reuse the same array, so a listener that keeps
     * markers must copy them.
     */
    public interface FaceDetectedListenerC {
        void onFaceDetectedC(FaceMarker[] faceList);
    }

    public interface DebugBitmapUpdateListener {
        void onBitmapUpdate(Bitmap bitmap);
    }

    /**
     * Called on the camera thread from MSG_ON_PICTURE_TAKEN. pixels is null when the preview
     * stands in for the picture; preview is a bitmap made from the last copied preview frame,
     * rotatePreview comes from getRotatePreview and mirrorPreview is the current mMirror flag.
     */
    public interface PictureTakenListener {
        void onPictureTaken(Bitmap pixels, int rotateValue,
                Bitmap preview, int rotatePreview, boolean mirrorPreview);
    }

    private static final String TAG = "CameraManager";
    private static final boolean DEBUG = false;

    /**
     * Values for mState: the constructor sets STATE_NOT_INIT, setUp STATE_OPENED, startPreview
     * STATE_IDLE, stopPreview STATE_PAUSED, closeCamera STATE_RELEASED and takePicture
     * STATE_PROGRESSING. focus, takePicture and frame detection act only in STATE_IDLE, and only
     * startPreview sets it, so preview has to be restarted after a picture.
     */
    private static final int STATE_IDLE = 1;
    private static final int STATE_OPENED = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_RELEASED = 4;
    private static final int STATE_NOT_INIT = 5;
    private static final int STATE_PROGRESSING = 6;

    private Camera mCamera;

    private int mNumberOfCameras = 0;
    /**
     * Index of the open camera; -1 until openMultiCamera first copies mDefaultCameraId into it.
     * switchCamera advances it, and it feeds the orientation, mirror and JPEG rotation lookups.
     */
    private int mCameraCurrentlyLocked = -1;
    private int mDefaultCameraId;
    /**
     * True for a front-facing camera, set in updateSurfaceSize; it flips the hardware face matrix,
     * the detector preview matrix, the rotation values and the eye ordering.
     */
    private boolean mMirror = false;
    /**
     * Device orientation in degrees as rounded by Util.roundOrientation, starting from the display
     * rotation; it drives the detector rotation, the screen matrix and the JPEG rotation.
     */
    private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * Degrees passed to Camera.setDisplayOrientation; fixed at 90 without multi-camera support.
     */
    private int mDisplayOrientation;
    private WeakReference<Context> mContext;

    /**
     * Maps surface coordinates to camera area coordinates for focus and metering; setMatrix makes
     * it the inverse of the matrix Util.prepareMatrix builds.
     */
    private Matrix mMatrix = new Matrix();
    /**
     * Maps hardware face detection coordinates, which run from -1000 to 1000 on each axis, into
     * view pixels.
     */
    private Matrix mCameraToViewMatrix = new Matrix();
    /**
     * Scales detector coordinates back to the view and mirrors them; fill reads it on the camera
     * thread while onOrientationChanged rebuilds it, so both lock on it.
     */
    private Matrix mPreviewMatrix = new Matrix();
    /**
     * Centre crop and rotation from the preview frame into the window, rebuilt on the camera
     * thread before each detection.
     */
    private Matrix mScreenMatrix = new Matrix();

    private MediaActionSound mActionSound;

    /**
     * Number of per-frame FaceCounter objects mMarkerPool keeps; each counter has three face
     * slots.
     */
    private static final int FACE_POOL_CAPIBILITY = 6;

    private int mState;

    private CameraHandler mHandler;

    /**
     * Reused output array for findFaces, sized MAX_FACES.
     */
    private FMFaceDetector.Face[] mFaces;
    private boolean mSupportHardwareFaceDetect = false;

    /**
     * mParameters is a cache read back from the camera on the camera thread only while
     * mParametersIsDirty is set; mParamsToSet is the object queued parameter strings are
     * unflattened into before Camera.setParameters.
     */
    private Camera.Parameters mParameters;
    private boolean mParametersIsDirty;
    private Camera.Parameters mParamsToSet;

    private float[] mPointFA;

    /**
     * Request from the caller; hardware detection is used only when this is set and the camera
     * reports a positive maximum face count, which sets mSupportHardwareFaceDetect.
     */
    private boolean mHardwareFaceDetectEnabled;

    // set from ui
    private boolean mPictureSoundEnabled;
    private boolean mTakePreviewAsPicture;

    /**
     * The single buffer handed to the camera for frame callbacks; reallocated in updateParameters
     * for each preview size.
     */
    private byte[] mPreviewBuffer;
    private Camera.Size mPreviewSize;
    /**
     * Size of the letterboxed preview rect from getOptimalSurfaceRect, not of the whole view.
     */
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private ShutterCallback mShutterCallback;

    private JpegPictureCallback mJpegPictureCallback;

    private FaceDetectedListenerC mFaceDetectedListenerC;
    private DebugBitmapUpdateListener mDebugBitmapUpdateListener;

    private FMFaceDetector mFaceDetector;

    private FaceMarkerPool mMarkerPool;
    /**
     * Set on the camera thread once the detector is built; onPreviewFrame reads it to decide
     * whether a frame goes to detection or straight back to the camera.
     */
    private boolean mDetectReady;
    private Bitmap mLocalBitmap;
    private Bitmap mPreviewBitmap;

    /**
     * Scratch list inside adjustFace holding the previous frame's wrappers that are still alive
     * and not yet matched.
     */
    private ArrayList<FaceMarkerPool.FaceMarkerWrapper> mTempFaceMarkerList;

    private PictureTakenListener mPictureTakenListener;

    private HandlerThread mHandlerThread;

    public interface OnAutoFocusListener {
        public void onAutoFocus(boolean success);
    }

    private OnAutoFocusListener mOnAutoFocusListener;

    /**
     * Starts the camera thread and queues MSG_INIT_DETECT as its first message, so the detector
     * files load there before any camera message runs. The camera itself is not opened here.
     */
    public CameraManager(Context context){
        mContext = new WeakReference<Context>(context);
        mActionSound = new MediaActionSound(context);
        mShutterCallback = new ShutterCallback();
        mJpegPictureCallback = new JpegPictureCallback();

        mFaces = new FMFaceDetector.Face[MAX_FACES];
        mMarkerPool = new FaceMarkerPool(FACE_POOL_CAPIBILITY);
        mDetectReady = false;
        mTempFaceMarkerList = new ArrayList<FaceMarkerPool.FaceMarkerWrapper>();

        // Initial orientation is the current display rotation until onOrientationChanged reports a
        // sensor angle.
        mOrientation = Util.getDisplayRotation(context);
        mPictureSoundEnabled = true;
        mSupportHardwareFaceDetect = false;
        Log.i(TAG, "MANAGER VERSION: 1.4");
        Log.i(TAG, dumpSysInfo(context));
        mNumberOfCameras = getCameraCount();
        Log.i(TAG, "camera count " + mNumberOfCameras);
        mState = STATE_NOT_INIT;

        mHandlerThread = new HandlerThread("camera_thread",
                android.os.Process.THREAD_PRIORITY_DEFAULT);
        // Exceptions on the camera thread, including those CameraHandler rethrows after releasing
        // the camera, end in uncaughtException.
        mHandlerThread.setUncaughtExceptionHandler(this);
        mHandlerThread.start();
        mHandler = new CameraHandler(mHandlerThread.getLooper());
        mHandler.sendEmptyMessage(CameraHandler.MSG_INIT_DETECT);
    }

    /**
     * Only chooses mDefaultCameraId, so it must run before the first setUp: openMultiCamera copies
     * it only while mCameraCurrentlyLocked is -1. Without multi-camera support it does nothing.
     */
    public void prepare(int suggestCamera) {
        if(ApiHelper.HAS_MULTI_CAMERA){
            mDefaultCameraId = getDefaultCameraId(suggestCamera);
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private int getDefaultCameraId(int suggestCamera) {
        int i;
        int id = -1;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        boolean suggestAccept = false;
        for(i = 0; i < mNumberOfCameras; i++){
            Camera.getCameraInfo(i, cameraInfo);
            Log.i(TAG, String.format("camera index: %d, face: %d, rotate: %s",
                            i, cameraInfo.facing,
                            cameraInfo.orientation));
            if(suggestCamera == i){
                suggestAccept = true;
            }
            if((cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                    && (id == -1)){
                id = i;
            }
        }

        if(suggestAccept){
            Log.d(TAG, "set suggest camera as default, id " + suggestCamera);
            id = suggestCamera;
        }

        if (id == -1) {
            id = 0;
        }

        return id;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private int getCameraCount() {
        int count = 1;
        if (ApiHelper.HAS_MULTI_CAMERA) {
            count = Camera.getNumberOfCameras();
        }

        return count;
    }

    public void setDebugBitmapUpdateListener(DebugBitmapUpdateListener l) {
        mDebugBitmapUpdateListener = l;
    }

    public void setFaceDetectedListenerC(FaceDetectedListenerC l) {
        mFaceDetectedListenerC = l;
    }

    /**
     * Takes effect only at the next updateParameters, which is where the hardware check happens.
     */
    public void setHardwareFaceDetectEnabled(boolean enabled) {
        mHardwareFaceDetectEnabled = enabled;
    }

    public void setPictureSoundEnabled(boolean enabled) {
        mPictureSoundEnabled = enabled;
    }

    /**
     * Read by JpegPictureCallback; when set, no JPEG bitmap is decoded and the device orientation
     * is reported as the rotation.
     */
    public void setPreviewAsPicture(boolean enabled) {
        mTakePreviewAsPicture = enabled;
    }

    public void setAutoFocusListener(OnAutoFocusListener l) {
        mOnAutoFocusListener = l;
    }

    public boolean getPreviewAsPicture() {
        return mTakePreviewAsPicture;
    }

    public int getCameraNumber() {
        return mNumberOfCameras;
    }

    /**
     * Any open camera is released first and the new one is opened here on the calling thread.
     * mParametersIsDirty forces the next getParameters to read from the new camera, while
     * mParamsToSet is taken only from the first camera opened.
     */
    public void setUp() {
        if(mCamera != null){
            closeCamera();
        }

        if(ApiHelper.HAS_MULTI_CAMERA){
            mCamera = openMultiCamera();
        }else{
            Log.i(TAG, "open camera...");
            // Camera.open() with no id opens the first back-facing camera and returns null when
            // there is none.
            mCamera = Camera.open();
        }

        if(mCamera != null){
            mParametersIsDirty = true;
            if(mParamsToSet == null){
                mParamsToSet = mCamera.getParameters();
            }
        }
        mState = STATE_OPENED;
    }

    /**
     * Queued on the camera thread; it does nothing there when no camera is open.
     */
    public void setPreviewDisplayAsync(SurfaceHolder holder){
        mHandler.setPreviewDisplayAsync(holder);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private Camera openMultiCamera(){
        if(mCameraCurrentlyLocked == -1){
            mCameraCurrentlyLocked = mDefaultCameraId;
        }
        Log.i(TAG, String.format("open camera(%d)...", mCameraCurrentlyLocked));
        return Camera.open(mCameraCurrentlyLocked);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void startPreview() {
        if(mCamera != null){
            if(!mSupportHardwareFaceDetect) {
                mHandler.setPreviewCallbackWithBuffer(this);
            }

            mHandler.addCallbackBuffer(mPreviewBuffer);
            mHandler.startPreview();
            if(ApiHelper.HAS_FACE_DETECTION && mSupportHardwareFaceDetect) {
                mHandler.startFaceDetection();
            }
            mState = STATE_IDLE;
        }
    }

    public boolean isPaused() {
        return mState == STATE_PAUSED;
    }

    public boolean isReleased() {
        return mState == STATE_RELEASED;
    }

    /**
     * Clears the frame callback and buffer, drops detection messages still queued for the old
     * camera's frames, then releases the camera and waits in CameraHandler.release. The state
     * becomes STATE_RELEASED even when no camera was open.
     */
    public void closeCamera() {
        if(mCamera != null){
            mHandler.setPreviewCallbackWithBuffer(null);
            mHandler.addCallbackBuffer(null);
            mHandler.removeMessages(CameraHandler.MSG_FACE_DETECT);
            mHandler.release();
        }
        mState = STATE_RELEASED;
    }

    /**
     * MSG_DESTROY_DETECT is queued behind pending work and waited for, then the rest of the queue
     * is dropped, the camera thread quits and the cached bitmaps are recycled. Once the looper has
     * quit, later messages to mHandler are not handled, so this is the final call.
     */
    public void quit() {
        mHandler.sendEmptyMessage(CameraHandler.MSG_DESTROY_DETECT);
        Util.waitDone(mHandler);
        mHandler.removeCallbacksAndMessages(null);
        if(mHandlerThread.isAlive()){
            mHandlerThread.quit();
        }

        if (mLocalBitmap != null && !mLocalBitmap.isRecycled()) {
            mLocalBitmap.recycle();
        }
        mLocalBitmap = null;

        if (mPreviewBitmap != null && !mPreviewBitmap.isRecycled()) {
            mPreviewBitmap.recycle();
        }
        mPreviewBitmap = null;

        mFaceDetectedListenerC = null;
        mPreviewBuffer = null;
        mPreviewData = null;
    }

    /**
     * Moves to the next camera index modulo the count (with two cameras, 0 becomes 1 and 1 becomes
     * 0), reopens through setUp, marks the cached parameters stale and reattaches the surface. The
     * state is then STATE_OPENED, so updateParameters and startPreview are still needed. The
     * marker pool is cleared on the camera thread so faces from the old camera are not matched
     * against new ones.
     */
    public int switchCamera(SurfaceHolder holder) {
        Log.i(TAG, "switch camera...");
        if (mCamera != null) {
            closeCamera();
        }

        mCameraCurrentlyLocked = (mCameraCurrentlyLocked + 1) % mNumberOfCameras;

        setUp();
        mHandler.refreshParameters();
        mHandler.setPreviewDisplayAsync(holder);

        // reset the face marker pool on the camera thread
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "clean marker pool...");
                mMarkerPool.clean();
            }

        });

        return mCameraCurrentlyLocked;
    }

    /**
     * Fits the preview size, turned to portrait when the sensor orientation is 90 or 270, centred
     * inside width by height. For a 1080x2000 view, a 1280x720 preview on a 90 degree sensor
     * becomes 720x1280; 1080*1280 is not more than 2000*720, so the height fits to 1080*1280/720 =
     * 1920 and the rect is (0, 40, 1080, 1960).
     */
    public Rect getOptimalSurfaceRect(int width, int height,
            Camera.Size optimalSize) {
        int optimalWidth = optimalSize.width;
        int optimalHeight = optimalSize.height;
        // Without multi-camera support a 90 degree sensor is assumed.
        int rotate = 90;
        if (ApiHelper.HAS_MULTI_CAMERA) {
            rotate = Util.getCameraOrientation(mCameraCurrentlyLocked);
        }
        if (rotate % 180 != 0) {
            // XOR swap of the two values.
            optimalWidth = optimalWidth ^ optimalHeight;
            optimalHeight = optimalWidth ^ optimalHeight;
            optimalWidth = optimalWidth ^ optimalHeight;
        }

        int l, t, r, b;
        // Cross-multiplied aspect comparison: true when the view is relatively wider than the
        // preview, so the full height is used and the width is reduced.
        if (width * optimalHeight > height * optimalWidth) {
            int fitted = height * optimalWidth / optimalHeight;
            l = (width - fitted) / 2;
            t = 0;
            r = (width + fitted) / 2;
            b = height;
        } else {
            int fitted = width * optimalHeight / optimalWidth;
            l = 0;
            t = (height - fitted) / 2;
            r = width;
            b = (height + fitted) / 2;
        }
        return new Rect(l, t, r, b);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void updateSurfaceSize(int w, int h) {
        Camera.Size optimalSize = getOptimalPreviewSize(w, h);
        if (optimalSize != null) {
            Log.d(TAG,
                    String.format("preview size<%d, %d>", optimalSize.width,
                            optimalSize.height));
            mPreviewSize = optimalSize;
            Rect surface = getOptimalSurfaceRect(w, h, optimalSize);
            mSurfaceWidth = surface.width();
            mSurfaceHeight = surface.height();

            if (ApiHelper.HAS_MULTI_CAMERA) {
                Context context = mContext.get();
                if (context != null) {
                    int orientation = Util.getDisplayRotation(context);
                    mDisplayOrientation = Util.getDisplayOrientation(
                            orientation, mCameraCurrentlyLocked);
                }

                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(mCameraCurrentlyLocked, info);
                mMirror = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
            } else {
                mDisplayOrientation = 90;
            }
            setMatrix(mMatrix);
            setCameraToViewMatrix(mCameraToViewMatrix, w, h);
            updatePreviewMatrix(mPreviewMatrix, w, h, mOrientation);
        }
    }

    /**
     * Copy of the last frame seen by detection, used by preview-as-picture and for the preview
     * bitmap in JpegPictureCallback; always allocated the same size as mPreviewBuffer.
     */
    private byte[] mPreviewData;
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void updateParameters(int w, int h) {
        updateSurfaceSize(w, h);

        Log.d(TAG, "set display orientation to " + mDisplayOrientation);
        mHandler.setDisplayOrientation(mDisplayOrientation);

        Camera.Size optimalSize = mPreviewSize;

        Camera.Parameters parameters = mHandler.getParameters();
        Log.d(TAG,
                String.format("set preview size to <%d, %d>", optimalSize.width,
                        optimalSize.height));
        parameters.setPreviewSize(optimalSize.width, optimalSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        if (mPreviewBuffer != null) {
            mPreviewBuffer = null;
            System.gc();
        }
        int bitPerPixel = ImageFormat.getBitsPerPixel(parameters
                .getPreviewFormat());
        // NV21 is 12 bits per pixel, so a 1280x720 preview needs 1280 * 720 * 12 / 8 = 1,382,400
        // bytes.
        int size = optimalSize.width * optimalSize.height * bitPerPixel / 8;
        mPreviewBuffer = new byte[size];
        mPreviewData = new byte[size];

        if (supportAutoFocus()) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        Log.d(TAG,
                String.format("orientation: %s, rotation: %s",
                        parameters.get("orientation"),
                        parameters.get("rotation")));

        // The parameters travel to the camera thread as a flattened string, so later changes to
        // this object do not alter the queued call.
        mHandler.setParameters(parameters);
        if (ApiHelper.HAS_FACE_DETECTION) {
            if (mHardwareFaceDetectEnabled) {
                int maxNumFaces = parameters.getMaxNumDetectedFaces();
                Log.d(TAG, "max number detected faces is " + maxNumFaces);
                if (maxNumFaces > 0) {
                    mSupportHardwareFaceDetect = true;
                }
            }
        }
        if (!mSupportHardwareFaceDetect) {
            Log.d(TAG, "don't support hardware face detect");
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void stopPreview(){
        if(mCamera != null){
            Log.i(TAG, "stop preview...");
            if(ApiHelper.HAS_FACE_DETECTION){
                if(mSupportHardwareFaceDetect){
                    mHandler.stopFaceDetection();
                }
            }
            mHandler.setPreviewCallbackWithBuffer(null);
            mHandler.cancelAutoFocus();
            mHandler.stopPreview();
            mState = STATE_PAUSED;
        }
    }

    public Camera.Size getPreviewSize() {
        return mPreviewSize;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean focus(int x, int y, int focusWidth, int focusHeight) {
        boolean started = false;
        if (mState == STATE_IDLE) {
            if (mCamera != null) {
                Camera.Parameters parameters = mHandler.getParameters();
                if (ApiHelper.HAS_CAMERA_FOCUS_AREA && (parameters.getMaxNumFocusAreas() > 0)) {
                    List<Camera.Area> focusAreas = initializeFocusAreas(
                            focusWidth, focusHeight, x, y, mPreviewSize.width,
                            mPreviewSize.height);
                    parameters.setFocusAreas(focusAreas);
                }

                if (ApiHelper.HAS_CAMERA_METERING_AREA && (parameters.getMaxNumMeteringAreas() > 0)) {
                    List<Camera.Area> meterAreas = initializeMeteringAreas(
                            focusWidth, focusHeight, x, y, mPreviewSize.width,
                            mPreviewSize.height);
                    parameters.setMeteringAreas(meterAreas);
                }

                String focusMode = parameters.getFocusMode();
                // The focus mode is read before the update is queued; updateParameters set it to
                // auto when the camera supports that.
                mHandler.setParameters(parameters);
                if (Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)
                        || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode)) {
                    Log.d(TAG, "auto focus...");
                    mHandler.autoFocus(this);
                    started = true;
                }
            }
        } else {
            Log.d(TAG, "camera is busy");
        }

        return started;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if(success){
            if(mPictureSoundEnabled){
                mActionSound.play(1);
            }
        }
        if(mOnAutoFocusListener != null){
            mOnAutoFocusListener.onAutoFocus(success);
        }
    }

    /**
     * Scans the supported focus modes for FOCUS_MODE_AUTO.
     */
    private boolean supportAutoFocus() {
        boolean support = false;
        Camera.Parameters parameters = mHandler.getParameters();
        List<String> modes = parameters.getSupportedFocusModes();
        for (String s : modes) {
            if (s.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                support = true;
                break;
            }
        }
        return support;
    }

    /**
     * Normalises the hint to landscape, then among supported sizes within 0.01 of its aspect ratio
     * keeps the widest; null when none matches. For a 1920x1080 hint (ratio 1.778), 1280x720 and
     * 4000x2250 both match and 4000x2250 wins, while 1600x1200 (1.333) is skipped.
     */
    private Camera.Size getOptimalPictureSize(int width, int height) {
        if (width < height) {
            width = width ^ height;
            height = width ^ height;
            width = width ^ height;
        }
        final double ASPECT_TOLERANCE = 0.01;
        double targetRatio = (double) width / (double) height;

        Camera.Parameters parameters = mHandler.getParameters();
        Camera.Size optimalSize = null;
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return (lhs.width * lhs.height) - (rhs.width * rhs.height);
            }
        });

        for (Camera.Size size : sizes) {
            Log.d(TAG,
                    String.format("suport picture size <%d, %d>", size.width,
                            size.height));
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }

            if (optimalSize == null) {
                optimalSize = size;
                continue;
            }

            if (optimalSize.width < size.width) {
                optimalSize = size;
            }
        }

        return optimalSize;
    }

    /**
     * A larger size replaces the current one while the current one's area is below the hint area;
     * once it covers the hint, a larger size replaces it only with a closer aspect ratio. For a
     * 1920x1080 hint (area 2,073,600) with 640x480, 1280x720, 1600x1200, 2048x1536 and 3264x1836,
     * each step grows up to 2048x1536 (3,145,728), then 3264x1836 replaces it because 1.778 is
     * closer than 1.333. Returns null only for an empty size list.
     */
    private Camera.Size getPictureSize(int hintw, int hinth) {
        if (hintw < hinth) {
            hintw = hintw ^ hinth;
            hinth = hintw ^ hinth;
            hintw = hintw ^ hinth;
        }
        double targetRatio = (double) hintw / (double) hinth;

        Camera.Parameters parameters = mHandler.getParameters();
        Camera.Size optimalSize = null;
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        // sorted smallest area first, so larger sizes are taken until one covers the hint.
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return (lhs.width * lhs.height) - (rhs.width * rhs.height);
            }
        });

        for (Camera.Size size : sizes) {
            if (optimalSize == null) {
                optimalSize = size;
                continue;
            }

            Log.d(TAG,
                    String.format("size<%d, %d>, optimal size<%d, %d>",
                            size.width, size.height, optimalSize.width,
                            optimalSize.height));
            int ol = optimalSize.width * optimalSize.height;
            int cl = size.width * size.height;
            // long, so the Integer.MAX_VALUE hint for no hint does not overflow.
            long hl = (long) hintw * hinth;
            // Only strictly larger areas are considered, so of two sizes with equal area the one
            // sorted first stays. With no hint, hl is about 4.6e18, every step takes the larger
            // size and the largest area is returned.
            if (cl > ol) {
                if (ol < hl) {
                    optimalSize = size;
                    continue;
                }

                double cr = (double) size.width / size.height;
                double or = (double) optimalSize.width / optimalSize.height;

                if (Math.abs(cr - targetRatio) < Math.abs(or - targetRatio)) {
                    optimalSize = size;
                }
            }
        }

        return optimalSize;
    }

    /**
     * Returns a rect from (0, 0) sized as the chosen preview, swapped for a sensor at 90 or 270
     * degrees (90 assumed without multi-camera support), or null with no preview size. A 1280x720
     * preview on a 90 degree sensor gives right 720 and bottom 1280.
     */
    public Rect getOptimalSurfaceSize(int w, int h) {
        Rect optimalSize = new Rect();
        Camera.Size previewSize = getOptimalPreviewSize(w, h);
        if (previewSize == null) {
            optimalSize = null;
        } else {
            optimalSize.right = previewSize.width;
            optimalSize.bottom = previewSize.height;

            int rotate = 90;
            if (ApiHelper.HAS_MULTI_CAMERA) {
                rotate = Util.getCameraOrientation(mCameraCurrentlyLocked);
            }
            if (rotate % 180 != 0) {
                optimalSize.right = previewSize.height;
                optimalSize.bottom = previewSize.width;
            }
        }
        return optimalSize;
    }

    /**
     * Normalises to landscape, then among sizes within 0.02 of that ratio that fit inside it takes
     * the height nearest the target height; if none qualifies, the nearest height of any ratio. A
     * 1080x1920 view becomes 1920x1080 (1.778) and picks 1920x1080 exactly; a 1080x2160 view (2.0)
     * matches no 16:9 size and falls back to the height nearest 1080. Returns null without a
     * camera or size list.
     */
    private Camera.Size getOptimalPreviewSize(int w, int h) {
        if (w < h) {
            w = w ^ h;
            h = w ^ h;
            w = w ^ h;
        }

        final double ASPECT_TOLERANCE = 0.02;
        double targetRatio = (double) w / h;

        if (mCamera == null) {
            Log.i(TAG, "camera is null.");
            return null;
        }

        Camera.Parameters parameters = mHandler.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null) {
            return null;
        }

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        for (Camera.Size size : sizes) {
            Log.d(TAG,
                    String.format("support preview size <%d, %d>", size.width,
                            size.height));
            double ratio = (double) size.width / size.height;
            Log.d(TAG, String.format("%f vs %f", ratio, targetRatio));
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }

            Log.d(TAG, String.format("<%d, %d> vs <%d, %d>",
                    size.width, size.height, w, h));
            if (Math.abs(size.height - targetHeight) < minDiff
                    && (size.width <= w) && (size.height <= h)) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        if (optimalSize == null) {
            Log.w(TAG, "can't find preview size by ratio");
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }

    /**
     * Inverts the matrix Util.prepareMatrix builds from the mirror flag, display orientation and
     * surface size, so calculateTapArea can map surface rects into camera area coordinates. Left
     * unchanged until a preview size exists.
     */
    private void setMatrix(Matrix matrix) {
        if (mPreviewSize != null) {
            Matrix cameraToView = new Matrix();
            Util.prepareMatrix(cameraToView, mMirror, mDisplayOrientation, mSurfaceWidth,
                    mSurfaceHeight);
            cameraToView.invert(matrix);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private List<Camera.Area> initializeFocusAreas(int focusWidth, int focusHeight,
            int x, int y, int previewWidth, int previewHeight) {
        List<Camera.Area> focusArea = new ArrayList<Camera.Area>();
        focusArea.add(new Camera.Area(new Rect(), 1));

        Rect rect = focusArea.get(0).rect;
        calculateTapArea(focusWidth, focusHeight, 1f, x, y, previewWidth,
                previewHeight, rect);
        return focusArea;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private List<Camera.Area> initializeMeteringAreas(int meterWidth, int meterHeight,
            int x, int y, int previewWidth, int previewHeight) {
        List<Camera.Area> meterArea = new ArrayList<Camera.Area>();
        meterArea.add(new Camera.Area(new Rect(), 1));

        Rect rect = meterArea.get(0).rect;
        calculateTapArea(meterWidth, meterHeight, 1.5f, x, y, previewWidth,
                previewHeight, rect);
        return meterArea;
    }

    /**
     * Scales the box by areaMultiple, centres it on (x, y) with its left-top passed through
     * Util.clamp between 0 and the preview size minus the box size, maps it through mMatrix and
     * rounds it into rect with Util.rectFToRect. mMatrix must already be set by updateSurfaceSize.
     */
    private void calculateTapArea(int focusWidth, int focusHeight, float areaMultiple,
            int x, int y, int previewWidth, int previewHeight, Rect rect) {
        int areaWidth = (int) (focusWidth * areaMultiple);
        int areaHeight = (int) (focusHeight * areaMultiple);
        int left = Util.clamp(x - areaWidth / 2, 0, previewWidth - areaWidth);
        int top = Util.clamp(y - areaHeight / 2, 0, previewHeight - areaHeight);
        Log.d(TAG, String.format("left-top<%d, %d>, size<%d, %d>",
                left, top, areaWidth, areaHeight));

        RectF rectF = new RectF(left, top, left + areaWidth, top + areaHeight);
        mMatrix.mapRect(rectF);
        Util.rectFToRect(rectF, rect);
        Log.d(TAG, String.format("focus areas, left-top<%d, %d>, right-bottom<%d, %d>",
                rect.left, rect.top, rect.right, rect.bottom));
    }

    private void setCameraToViewMatrix(Matrix matrix, int viewWidth, int viewHeight) {
        prepareCameraToViewMatrix(matrix, viewWidth, viewHeight);
    }

    /**
     * Builds the mapping from hardware face coordinates to view pixels: optional mirror, rotation
     * by the display orientation, scaling 2000 units to the view size, then moving the origin to
     * the view centre. With no mirror, 90 degrees and a 1080x1920 view, (0, 0) maps to (540, 960),
     * and (1000, 0) rotates to (0, 1000), scales to (0, 960) and lands at (540, 1920).
     */
    private void prepareCameraToViewMatrix(Matrix matrix, int previewWidth, int previewHeight) {
        boolean mirror = mMirror;
        matrix.setScale(mirror ? -1 : 1, 1);
        int displayOrientation = mDisplayOrientation;
        matrix.postRotate(displayOrientation);
        matrix.postScale(previewWidth / 2000f, previewHeight / 2000f);
        matrix.postTranslate(previewWidth / 2f, previewHeight / 2f);
    }

    /**
     * Centre-crop fit: scales the frame uniformly so it covers the view and centres it, with dx or
     * dy negative for the cut-off part. For a 1080x2160 view and a 720x1280 frame, 720*2160
     * exceeds 1080*1280, so scale = 2160/1280 = 1.6875 and dx = (1080 - 1215) / 2 = -67.5.
     */
    private void cropDetectCoordinate(Matrix matrix, float vwidth,
            float vheight, float frameWidth, float frameHeight) {
        float dx = 0;
        float dy = 0;
        float scale;

        if (frameWidth * vheight > vwidth * frameHeight) {
            scale = vheight / frameHeight;
            dx = (vwidth - frameWidth * scale) * 0.5f;
        } else {
            scale = vwidth / frameWidth;
            dy = (vheight - frameHeight * scale) * 0.5f;
        }
        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);
    }

    /**
     * Appends a rotation by the device orientation (positive for a mirrored camera, negative
     * otherwise) and a shift back into non-negative coordinates. At 180 degrees without mirror,
     * (x, y) rotates to (-x, -y) and the translate gives (thumbWidth - x, thumbHeight - y). Other
     * orientations get only the rotation.
     */
    private void updateScreenMatrix(Matrix matrix, float thumbWidth, float thumbHeight) {
        matrix.postRotate(mMirror ? mOrientation : -mOrientation);
        switch (mOrientation) {
            case 90:
                if (mMirror) {
                    matrix.postScale(-1, 1);
                } else {
                    matrix.postTranslate(0, thumbWidth);
                }
                break;
            case 180:
                matrix.postTranslate(thumbWidth, thumbHeight);
                break;
            case 270:
                if (mMirror) {
                    matrix.postScale(-1, 1);
                    matrix.postTranslate(thumbHeight, thumbWidth);
                } else {
                    matrix.postTranslate(thumbHeight, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds mScreenMatrix for a width by height frame, choosing window and frame dimensions so
     * both are compared in the same orientation, then crops and rotates. With the device at 0,
     * display orientation 90, a 1280x720 frame and a 1080x1920 surface, the frame is taken as
     * 720x1280 and scaled by 1080/720 = 1.5 with no offset.
     */
    private void updateScreenMatrixWithCrop(int width, int height) {
        mScreenMatrix.reset();
        int frameWidth, frameHeight;
        int winWidth, winHeight;

        if (mOrientation % 180 == 0) {
            frameWidth = width;
            frameHeight = height;
            winWidth = mSurfaceWidth;
            winHeight = mSurfaceHeight;
            if (mDisplayOrientation % 180 != 0) {
                frameWidth = height;
                frameHeight = width;
            }
        } else {
            frameWidth = width;
            frameHeight = height;
            winWidth = mSurfaceHeight;
            winHeight = mSurfaceWidth;
            if (mDisplayOrientation % 180 == 0) {
                frameWidth = height;
                frameHeight = width;
            }
        }

        Log.d(TAG, String.format("winSize<%d, %d>, frameSize<%d, %d>", winWidth, winHeight,
                frameWidth, frameHeight));
        cropDetectCoordinate(mScreenMatrix, winWidth, winHeight, frameWidth, frameHeight);
        updateScreenMatrix(mScreenMatrix, winWidth, winHeight);
    }

    /**
     * Scales by the inverse of getDetectBitmapScale and, for a mirrored camera with the device at
     * 0 or 180, flips x so it becomes viewWidth - x at scale 1. The scale is 1 once the detector
     * exists, so which case applies depends on whether MSG_INIT_DETECT has finished when this
     * runs.
     */
    private void updatePreviewMatrix(Matrix matrix, float viewWidth,
            float viewHeight, int screenRotate) {
        if (mPreviewSize != null) {
            matrix.reset();
            float scaleX = 1f / getDetectBitmapScale();
            float scaleY = 1f / getDetectBitmapScale();
            if (mMirror && screenRotate % 180 == 0) {
                scaleX = -scaleX;
            }
            matrix.postScale(scaleX, scaleY);

            if (mMirror && screenRotate % 180 == 0) {
                matrix.postTranslate(viewWidth, 0);
            }
        }
    }

    // maps a hardware face detection rect to view coordinates
    public void cameraRectToViewCoor(RectF rect) {
        // Only hardware detection results are mapped; otherwise the rect is left as it is.
        if (mSupportHardwareFaceDetect) {
            mCameraToViewMatrix.mapRect(rect);
        }
    }

    // maps a hardware face detection point to view coordinates
    public void cameraPointToViewCoor(PointF point) {
        if (mSupportHardwareFaceDetect) {
            // mPointFA is reused as scratch across calls, and the mapped values are rounded to
            // whole pixels.
            if (mPointFA == null) {
                mPointFA = new float[2];
            }
            float[] fa = mPointFA;
            fa[0] = point.x;
            fa[1] = point.y;
            mCameraToViewMatrix.mapPoints(fa);
            point.x = Math.round(fa[0]);
            point.y = Math.round(fa[1]);
        }
    }

    public void onOrientationChanged(int orientation) {
        // ORIENTATION_UNKNOWN is ignored; the rebuild is needed because the mirror flip in
        // mPreviewMatrix depends on the orientation.
        if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
            mOrientation = Util.roundOrientation(orientation, mOrientation);
            // fill copies this matrix on camera_thread.
            synchronized (mPreviewMatrix) {
                updatePreviewMatrix(mPreviewMatrix, mSurfaceWidth, mSurfaceHeight,
                        mOrientation);
            }
        }
    }

    private boolean storePreview(Bitmap localBitmap, byte[] yuv, int w, int h) {
        return Media.covertNv21ToRGBA8888(localBitmap, yuv, w, h);
    }

    /**
     * 1 when the detector exists; otherwise 256 divided by the shorter preview side, for example
     * 256/720 = 0.356 for a 1280x720 preview, whose inverse 2.8125 updatePreviewMatrix uses.
     * mPreviewSize must be set when the detector is absent.
     */
    private float getDetectBitmapScale() {
        float scale = 256.0f;
        if (mFaceDetector != null) {
            scale = 1;
        } else {
            scale = scale / Math.min(mPreviewSize.width, mPreviewSize.height);
        }
        return scale;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        if (mDetectReady) {
            Camera.Size size = camera.getParameters()
                    .getPreviewSize();
            Message msg = mHandler.obtainMessage(CameraHandler.MSG_FACE_DETECT);
            msg.arg1 = size.width;
            msg.arg2 = size.height;
            msg.obj = data;
            msg.sendToTarget();
        } else {
            if (mCamera != null) {
                mHandler.addCallbackBuffer(data);
            }
        }
    }

    /**
     * Reuses mPreviewBitmap when size and config match; otherwise recycles it and allocates a
     * replacement that becomes the cached bitmap.
     */
    private Bitmap getPreviewBitmap(int width, int height, Bitmap.Config config) {
        Bitmap bitmap = mPreviewBitmap;
        if ((bitmap == null) || bitmap.getConfig() != config
                || bitmap.getWidth() != width
                || bitmap.getHeight() != height) {
            if ((bitmap != null) && !bitmap.isRecycled()) {
                bitmap.recycle();
            }

            mPreviewBitmap = Bitmap
                    .createBitmap(width, height, config);
            bitmap = mPreviewBitmap;
        }
        return bitmap;
    }

    /**
     * Builds this frame's markers in a pooled FaceCounter, matches them with the previous frame's
     * counter and carries unmatched previous faces forward while alive. A detected face gets
     * aliveCount 4; each frame it is missed, weak lowers the previous copy, so a face last seen in
     * frame 1 can be carried with 3, 2 and 1 into frames 2 to 4 and is dropped in frame 5. The
     * result is filtered, eye order is fixed and the counter is stored as newest.
     */
    private FaceMarker[] adjustFace(FMFaceDetector.Face[] faces, int faceCount) {
        // Recycles the oldest counter once the pool holds six, otherwise creates one; reset kills
        // every slot so validCount starts at 0.
        FaceMarkerPool.FaceCounter nextCounter = mMarkerPool.get();
        nextCounter.reset();

        FMFaceDetector.Face f;
        int rectCount = faceCount;
        // fill sets each slot's matrix to mScreenMatrix followed by mPreviewMatrix and its
        // lifetime to ALIVE_TIME.
        for(int i = 0; i < rectCount; i++) {
            f = faces[i];
            synchronized (mPreviewMatrix) {
                nextCounter.fill(i, f, mScreenMatrix, mPreviewMatrix, mMirror);
            }
        }

        mTempFaceMarkerList.clear();
        // The newest stored counter is the previous frame's; it is null on the first frame after
        // the pool is empty, which skips matching and carrying.
        FaceMarkerPool.FaceCounter lastCounter = mMarkerPool.reverseGet();
        int diffMarker = -1;
        if (lastCounter != null) {
            rectCount = lastCounter.validCount;
            // weak lowers each previous face's lifetime; the ones still alive become carry-over
            // candidates.
            for (int i = 0; i < rectCount; i++) {
                if (!lastCounter.weak(i)) {
                    Log.d(TAG, "died index " + i);
                    continue;
                }

                FaceMarkerPool.FaceMarkerWrapper fmw = lastCounter.wrapper(i);
                if (fmw.isLive()) {
                    mTempFaceMarkerList.add(fmw);
                }
            }

            // refresh sorts the previous counter live-first and recounts validCount, so
            // findNearestFace only searches faces still alive. diffMarker is the previous face
            // count, taken before weakening, minus the new count.
            lastCounter.refresh();
            if (lastCounter != null) {
                diffMarker = rectCount - faceCount;
            }

            // Each new face removes its nearest previous face from the candidates, with no
            // distance limit, so a matched face is not also carried over.
            for(int i = 0; i < faceCount; i++) {
                FaceMarker fm = nextCounter.marker(i);
                FaceMarker.training(fm);

                FaceMarker afm = null;
                int near = lastCounter.findNearestFace(fm);
                if (near >= 0) {
                    afm = lastCounter.marker(near);
                }

                if (afm != null) {
                    mTempFaceMarkerList.remove(lastCounter.wrapper(near));
                }

                // When fm.isEyesOutsideOfRect() holds, fm.shadow gets the matched previous marker
                // if that one passes the same check, otherwise FaceMarker.getTrainingFace().
                if (fm.isEyesOutsideOfRect()) {
                    FaceMarker tfm = null;
                    if (afm != null && !afm.isEyesOutsideOfRect()) {
                        Log.d(TAG, "shadow analogous, index " + i);
                        tfm = afm;
                    } else {
                        tfm = FaceMarker.getTrainingFace();
                        Log.d(TAG, "shadow training, index " + i);
                    }

                    fm.shadow(tfm);
                }
            }

            // Carry-over runs only when the previous frame had at least as many faces as this one;
            // survivors are appended after the new faces with their lowered aliveCount until
            // marker() returns null past the counter's slots.
            if (diffMarker >= 0) {
                int ml = mTempFaceMarkerList.size();
                for (int i = 0; i < ml; i++) {
                    FaceMarkerPool.FaceMarkerWrapper dfmw = mTempFaceMarkerList.get(i);
                    rectCount = faceCount + i;
                    Log.d(TAG, "append index " +  rectCount);

                    FaceMarker fm = nextCounter.marker(rectCount);
                    if (fm == null) {
                        Log.d(TAG, "index outside of bounds, index " + i);
                        break;
                    }
                    fm.copy(dfmw.marker);
                    nextCounter.wrapper(rectCount).aliveCount =
                            dfmw.aliveCount;
                }
            }
            mTempFaceMarkerList.clear();
        }

        // Drops faces whose rect area is under 200 * 64 = 12,800 (a 100x100 rect at 10,000 goes,
        // 120x120 at 14,400 stays) and the narrower of any two overlapping faces, then sorts
        // live-first.
        nextCounter.exclude(200 * 64);
        FaceMarker[] markers = nextCounter.markerArray();
        // Util.swap is called on the eye points when the left eye's x is greater than the right
        // eye's without mirror, or smaller with mirror.
        for(int i = 0; i < nextCounter.validCount; i++) {
            FaceMarker fm = markers[i];
            PointF fl = fm.leftEye;
            PointF fr = fm.rightEye;
            if (!mMirror) {
                if (fl.x > fr.x) {
                    Util.swap(fl, fr);
                }
            } else {
                if (fr.x > fl.x) {
                    Util.swap(fl, fr);
                }
            }
        }
        // Stored as newest, so the next frame's reverseGet returns it; put evicts the oldest when
        // six are held.
        mMarkerPool.put(nextCounter);

        return markers;
    }

    /**
     * The display orientation, taken as 360 minus it when mirrored, modulo 360: a front camera at
     * 270 gives 90, and 0 gives 360 and then 0.
     */
    private int getRotatePreview(){
        int rotate = mDisplayOrientation;
        if (mMirror) {
            rotate = 360 - rotate;
        }
        rotate = rotate % 360;
        return rotate;
    }

    /**
     * Display orientation plus device orientation, taken as 360 minus the sum when mirrored,
     * modulo 360. A back camera at 90 with the device at 90 gives 180; a front camera at 270 with
     * the device at 0 gives 90.
     */
    private int getRotate() {
        int rotate = mDisplayOrientation + mOrientation;
        if (mMirror) {
            rotate = 360 - rotate;
        }
        rotate = rotate % 360;
        return rotate;
    }

    private static final int MAX_FACES = 4;

    /**
     * Runs on the camera thread for frames from onPreviewFrame and returns without detecting
     * outside STATE_IDLE. Otherwise it copies the frame, rebuilds mScreenMatrix for the frame
     * size, lets findFaces fill mFaces and return the count, tracks the faces in adjustFace, calls
     * the listener synchronously and finally re-queues the buffer so the camera can deliver the
     * next frame.
     */
    private void handleFaceDetectFM(byte[] yuv, int w, int h) {
        if(mState != STATE_IDLE){
            Log.w(TAG, "camera is busy");
            return;
        }

        // The copy relies on mPreviewData being as long as the frame, which updateParameters keeps
        // by allocating both arrays with the same size.
        System.arraycopy(yuv, 0, mPreviewData, 0, yuv.length);
        updateScreenMatrixWithCrop(w, h);
        int rotate = getRotate();
        FMFaceDetector.Face[] faces = mFaces;
        int faceCount = mFaceDetector.findFaces(yuv, w, h, rotate, faces);
        FaceMarker[] markers = adjustFace(faces, faceCount);
        notifyFaceDetector(markers);
        if (mCamera != null){
            mHandler.addCallbackBuffer(yuv);
        }
    }

    /**
     * Only in STATE_IDLE; STATE_PROGRESSING then lasts until startPreview. Chooses the picture
     * size from the hint, sets JPEG format and rotation, detaches frame callbacks and queues the
     * parameters before the capture, so the camera thread applies them first. Without multi-camera
     * support, preview is stopped and the last copied frame is delivered instead of a JPEG.
     */
    public void takePicture(PictureTakenListener listener, int hintWidth, int hintHeight) {
        if (mState != STATE_IDLE) {
            Log.d(TAG, "camera is busy");
            return;
        }

        mState = STATE_PROGRESSING;
        Camera.Parameters parameters = mHandler.getParameters();
        parameters.setPictureFormat(ImageFormat.JPEG);
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            Log.i(TAG, "supported picture size<" + size.width + ", " + size.height + ">");
        }

        // no usable hint: take the largest supported size
        if (hintWidth <= 0 || hintHeight <= 0) {
            hintWidth = Integer.MAX_VALUE;
            hintHeight = Integer.MAX_VALUE;
        }
        Camera.Size pictureSize = getPictureSize(hintWidth, hintHeight);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        Log.i(TAG, String.format("picture size set to <%d, %d>",
                pictureSize.width, pictureSize.height));

        // 90 degrees without multi-camera support; otherwise Util.getJpegRotation combines the
        // current camera and mOrientation.
        int jpegRotation = 90;
        if (ApiHelper.HAS_MULTI_CAMERA) {
            jpegRotation = Util.getJpegRotation(mCameraCurrentlyLocked, mOrientation);
        }
        Log.d(TAG, String.format("screen orientation: %d, jpeg rotation: %d ",
                mOrientation, jpegRotation));
        parameters.setRotation(jpegRotation);

        mPictureTakenListener = listener;
        // Frame delivery is detached here, ahead of the capture in the queue, so detection stops
        // touching the frame arrays during the picture.
        mHandler.addCallbackBuffer(null);
        mHandler.setPreviewCallbackWithBuffer(null);
        mHandler.setParameters(parameters);
        if (!ApiHelper.HAS_MULTI_CAMERA) {
            mHandler.stopPreview();
            mHandler.takePreviewAsPicture();
            return;
        }
        mHandler.takePicture(mShutterCallback, null, mJpegPictureCallback);
    }

    /**
     * Runs on the camera thread: calls mShutterCallback.onShutter, converts mPreviewData at the
     * current preview size into a bitmap and queues MSG_ON_PICTURE_TAKEN with no full picture,
     * mOrientation as the rotation and getRotatePreview for the preview. Does nothing when
     * mPreviewData has not been allocated by updateParameters or was dropped by quit.
     */
    private void handlePreviewAsPicture() {
        if (mPreviewData == null) {
            Log.w(TAG, "no preview data to picture");
            return;
        }

        mShutterCallback.onShutter();
        Bitmap preview = Media.covertNv21Bitmap(null,
                mPreviewData, mPreviewSize.width, mPreviewSize.height);
        mHandler.notifyPictureTaken(null, mOrientation,
                preview, getRotatePreview(), mMirror);
    }

    @SuppressLint("HandlerLeak")
    private class CameraHandler extends Handler {

        private static final int MSG_FACE_DETECT = 2;
        private static final int MSG_INIT_DETECT = 3;
        private static final int MSG_DESTROY_DETECT = 4;
        private static final int MSG_RELEASE = 5;
        private static final int MSG_SET_PREVIEW_DISPLAY_ASYNC = 6;
        private static final int MSG_START_PREVIEW_ASYNC = 7;
        private static final int MSG_STOP_PREVIEW = 8;

        private static final int MSG_SET_PREVIEW_CALLBACK_WITH_BUFFER = 9;
        private static final int MSG_ADD_CALLBACK_BUFFER = 10;
        private static final int MSG_AUTO_FOCUS = 11;
        private static final int MSG_CANCEL_AUTO_FOCUS = 12;

        private static final int MSG_SET_DISPLAY_ORIENTATION = 13;

        private static final int MSG_ON_PICTURE_TAKEN = 21;
        private static final int MSG_TAKE_PREVIEW_AS_PICTURE = 22;
        private static final int MSG_SET_PARAMETERS = 23;
        private static final int MSG_GET_PARAMETERS = 24;
        private static final int MSG_SET_FACE_DETECTION_LISTENER = 25;
        private static final int MSG_START_FACE_DETECTION = 26;
        private static final int MSG_STOP_FACE_DETECTION = 27;
        private static final int MSG_REFRESH_PARAMETERS = 28;

        CameraHandler(Looper looper) {
            super(looper);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // The frame reference is dropped and System.gc is requested after every frame.
                    case MSG_FACE_DETECT:{
                        byte[] yuv = (byte[]) msg.obj;
                        int w = msg.arg1;
                        int h = msg.arg2;
                        handleFaceDetectFM(yuv, w, h);
                        yuv = null;
                        System.gc();
                        break;
                    }
                    // Media.copyAssetData gets the APK path, the private "data" directory and two
                    // file names; FMFaceDetector is then built on that directory and mDetectReady
                    // is set. If the copy reports failure or the context is gone, mDetectReady
                    // stays false and frames go straight back to the camera.
                    case MSG_INIT_DETECT:{
                        Log.i(TAG, "init face detect lib...");
                        Context context = mContext.get();
                        if(context != null){
                            String apkPath = context.getApplicationInfo().sourceDir;
                            File dir = context.getDir("data", Context.MODE_PRIVATE);
                            boolean copyRet = Media.copyAssetData(apkPath, dir.getPath(),
                                    new String[] {
                                            "haarcascade_frontalface_alt.xml",
                                            "detect.md"
                                    });
                            if(!copyRet){
                                Log.e(TAG, "copy detect res failed!");
                                break;
                            }
                            mFaceDetector = new FMFaceDetector(context, dir.getPath(), 3);
                            Log.i(TAG, "face detect lib init success.");
                            mDetectReady = true;
                        }
                        System.gc();
                        break;
                    }
                    // Clearing the flag stops onPreviewFrame from sending further frames for
                    // detection.
                    case MSG_DESTROY_DETECT:{
                        if (mFaceDetector != null){
                            mFaceDetector.destroy();
                        }
                        mDetectReady = false;
                        break;
                    }
                    // mCamera becomes null here on the camera thread, so later messages that check
                    // it do nothing.
                    case MSG_RELEASE:{
                        Log.i(TAG, "release camera...");
                        if(mCamera != null){
                            mCamera.release();
                            mCamera = null;
                        }
                        break;
                    }
                    case MSG_SET_PREVIEW_DISPLAY_ASYNC:{
                        Log.d(TAG, "set display...");
                        if(mCamera != null){
                            // An IOException becomes a RuntimeException, which takes the
                            // release-and-rethrow path below.
                            try {
                                mCamera.setPreviewDisplay((SurfaceHolder) msg.obj);
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        break;
                    }
                    case MSG_START_PREVIEW_ASYNC:{
                        Log.d(TAG, "start preview...");
                        mCamera.startPreview();
                        break;
                    }
                    case MSG_STOP_PREVIEW:{
                        Log.d(TAG, "stop preview...");
                        mCamera.stopPreview();
                        break;
                    }
                    case MSG_SET_PREVIEW_CALLBACK_WITH_BUFFER:{
                        if(mCamera != null){
                            mCamera.setPreviewCallbackWithBuffer((Camera.PreviewCallback) msg.obj);
                        }
                        break;
                    }
                    case MSG_ADD_CALLBACK_BUFFER:{
                        if(mCamera != null){
                            mCamera.addCallbackBuffer((byte[]) msg.obj);
                        }
                        break;
                    }
                    case MSG_AUTO_FOCUS:{
                        if(mCamera != null){
                            mCamera.autoFocus((Camera.AutoFocusCallback) msg.obj);
                        }
                        break;
                    }
                    case MSG_CANCEL_AUTO_FOCUS:{
                        if(mCamera != null){
                            mCamera.cancelAutoFocus();
                        }
                        break;
                    }
                    case MSG_SET_DISPLAY_ORIENTATION:{
                        Log.d(TAG, "set camera display orientation to " + msg.arg1);
                        mCamera.setDisplayOrientation(msg.arg1);
                        break;
                    }

                    // The queued string is unflattened into mParamsToSet and applied; the cache is
                    // marked stale so the next getParameters reads the result back.
                    case MSG_SET_PARAMETERS:{
                        mParametersIsDirty = true;
                        mParamsToSet.unflatten((String) msg.obj);
                        mCamera.setParameters(mParamsToSet);
                        break;
                    }

                    // Reads from the camera only when stale; otherwise getParameters returns the
                    // same cached object again.
                    case MSG_GET_PARAMETERS:{
                        if(mParametersIsDirty){
                            mParameters = mCamera.getParameters();
                            mParametersIsDirty = false;
                        }
                        break;
                    }

                    case MSG_START_FACE_DETECTION:
                        Log.d(TAG, "start face detect...");
                        mCamera.startFaceDetection();
                        break;
                    case MSG_STOP_FACE_DETECTION:
                        mCamera.stopFaceDetection();
                        break;
                    // Used after switching cameras so the next read comes from the new camera.
                    case MSG_REFRESH_PARAMETERS:
                        mParametersIsDirty = true;
                        break;

                    // The listener set in takePicture stays in place after being called, and
                    // System.gc is requested afterwards.
                    case MSG_ON_PICTURE_TAKEN: {
                        PictureTakenCommand command = (PictureTakenCommand) msg.obj;
                        Bitmap pixels = command.pixels;
                        int rotateValue = command.rotateValue;
                        Bitmap preview = command.preview;
                        int rotatePreview = command.rotatePreview;
                        boolean mirrorPreview = command.mirrorPreview;

                        if(mPictureTakenListener != null){
                            mPictureTakenListener.onPictureTaken(pixels, rotateValue, preview, rotatePreview, mirrorPreview);
                        }
                        System.gc();

                        break;
                    }

                    case MSG_TAKE_PREVIEW_AS_PICTURE: {
                        handlePreviewAsPicture();
                        break;
                    }

                    default:
                        super.handleMessage(msg);
                        break;
                }
            } catch (RuntimeException ex) {
                if (msg.what != MSG_RELEASE && mCamera != null) {
                    try {
                        mCamera.release();
                    } catch (Exception e) {
                        Log.e(TAG, "Fail to release the camera.");
                    }
                    mCamera = null;
                }
                throw ex;
            }
        }

        /**
         * null is logged and ignored; otherwise the parameters travel as a flattened string.
         */
        void setParameters(Camera.Parameters params) {
            if (params == null) {
                Log.v(TAG, "null parameters in setParameters()");
                return;
            }
            mHandler.obtainMessage(MSG_SET_PARAMETERS, params.flatten())
                    .sendToTarget();
        }

        /**
         * Queues MSG_GET_PARAMETERS, waits with Util.waitDone, then returns mParameters, a single
         * shared cached object that callers change in place and pass back to setParameters.
         */
        Camera.Parameters getParameters() {
            mHandler.sendEmptyMessage(MSG_GET_PARAMETERS);
            Util.waitDone(mHandler);
            return mParameters;
        }

        public void refreshParameters() {
            sendEmptyMessage(MSG_REFRESH_PARAMETERS);
        }

        void setPreviewDisplayAsync(SurfaceHolder holder){
            Message msg = obtainMessage(MSG_SET_PREVIEW_DISPLAY_ASYNC, holder);
            msg.sendToTarget();
        }

        void startPreview(){
            sendEmptyMessage(MSG_START_PREVIEW_ASYNC);
        }

        void startFaceDetection() {
            sendEmptyMessage(MSG_START_FACE_DETECTION);
        }

        void stopFaceDetection() {
            sendEmptyMessage(MSG_STOP_FACE_DETECTION);
        }

        /**
         * Waits with Util.waitDone, so stopPreview returns after the camera thread has handled the
         * stop.
         */
        void stopPreview(){
            sendEmptyMessage(MSG_STOP_PREVIEW);
            Util.waitDone(this);
        }

        /**
         * Waits with Util.waitDone, so closeCamera returns after the camera thread has handled the
         * release.
         */
        void release(){
            sendEmptyMessage(MSG_RELEASE);
            Util.waitDone(this);
        }

        void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb){
            Message msg = obtainMessage(MSG_SET_PREVIEW_CALLBACK_WITH_BUFFER, cb);
            msg.sendToTarget();
        }

        void addCallbackBuffer(byte[] callbackBuffer){
            Message msg = obtainMessage(MSG_ADD_CALLBACK_BUFFER, callbackBuffer);
            msg.sendToTarget();
        }

        void autoFocus(Camera.AutoFocusCallback cb){
            Message msg = obtainMessage(MSG_AUTO_FOCUS, cb);
            msg.sendToTarget();
        }

        /**
         * Removes autofocus requests not yet run before queuing the cancel, so a stale request
         * cannot start focusing afterwards.
         */
        void cancelAutoFocus(){
            removeMessages(MSG_AUTO_FOCUS);
            sendEmptyMessage(MSG_CANCEL_AUTO_FOCUS);
        }

        void setDisplayOrientation(int orientation){
            Message msg = obtainMessage(MSG_SET_DISPLAY_ORIENTATION);
            msg.arg1 = orientation;
            msg.sendToTarget();
        }

        /**
         * Posted as a Runnable rather than a message, so cancelAutoFocus's removeMessages does not
         * drop it; it runs after any parameters queued before it.
         */
        void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
                final Camera.PictureCallback jpeg) {
            post(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "take picture...");
                    mCamera.takePicture(shutter, raw, jpeg);
                }

            });
        }

        void takePreviewAsPicture(){
            sendEmptyMessage(MSG_TAKE_PREVIEW_AS_PICTURE);
        }

        /**
         * Both picture paths end here, so the listener is always called on the camera thread
         * through MSG_ON_PICTURE_TAKEN.
         */
        void notifyPictureTaken(Bitmap pixels, int rotateValue,
                Bitmap preview, int rotatePreview, boolean mirrorPreview){
            PictureTakenCommand command = new PictureTakenCommand();
            command.pixels = pixels;
            command.rotateValue = rotateValue;
            command.preview = preview;
            command.rotatePreview = rotatePreview;
            command.mirrorPreview = mirrorPreview;

            Message msg = obtainMessage(MSG_ON_PICTURE_TAKEN, command);
            msg.sendToTarget();
        }

        /**
         * Carries the five listener arguments in a single msg.obj.
         */
        class PictureTakenCommand{
            Bitmap pixels;
            int rotateValue;
            Bitmap preview;
            int rotatePreview;
            boolean mirrorPreview;

        }
    }

    /**
     * Calls mActionSound.play(0) when picture sound is on; used by Camera.takePicture and by
     * handlePreviewAsPicture.
     */
    private final class ShutterCallback implements Camera.ShutterCallback {
        @Override
        public void onShutter() {
            if (mPictureSoundEnabled) {
                mActionSound.play(0);
            }
        }
    }

    /**
     * Builds the preview bitmap from mPreviewData at the camera's preview size and, unless
     * preview-as-picture is set, decodes the JPEG with Util.makeBitmap and reads its rotation from
     * EXIF. With multi-camera support a non-zero EXIF rotation is replaced by Util.getJpegRotation
     * for the current camera and mOrientation. Results go to the listener through
     * notifyPictureTaken.
     */
    private class JpegPictureCallback implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d(TAG, "onPictureTaken...");

            Camera.Parameters parameters = camera.getParameters();
            Camera.Size previewSize = parameters.getPreviewSize();
            Bitmap preview = Media.covertNv21Bitmap(null,
                    mPreviewData, previewSize.width, previewSize.height);

            Bitmap pixels = null;
            int rotateValue = 0;
            if(mTakePreviewAsPicture){
                pixels = null;
                rotateValue = mOrientation;
            }else{
                rotateValue = Exif.getOrientation(data);
                if(rotateValue != 0 && ApiHelper.HAS_MULTI_CAMERA){
                    rotateValue = Util.getJpegRotation(
                            mCameraCurrentlyLocked, mOrientation);
                }
                pixels = Util.makeBitmap(data, 1536000);
            }
            int rotatePreview = getRotatePreview();

            Camera.Size pictureSize = parameters.getPictureSize();
            Log.d(TAG, String.format("has picture? %s. mirror? %s",
                    pixels == null ? "no" : "yes",
                    mMirror ? "yes" : "no"));
            Log.d(TAG, String.format("preview size(%d, %d), degrees: %d, picture size(%d, %d), " +
                                "orientation: %d",
                            previewSize.width, previewSize.height,
                            rotatePreview,
                            pictureSize.width, pictureSize.height,
                            rotateValue));

            mHandler.notifyPictureTaken(pixels, rotateValue,
                    preview, rotatePreview, mMirror);
        }
    }

    /**
     * Called on the camera thread; with no listener the markers are dropped.
     */
    private void notifyFaceDetector(FaceMarker[] faceList) {
        if(mFaceDetectedListenerC != null){
            mFaceDetectedListenerC.onFaceDetectedC(faceList);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        Logger loger = null;
        try {
            loger = new Logger();
        } catch (FileNotFoundException e) {
            Log.w(TAG, e.getMessage());
            return;
        }
        loger.log("MAGAGER VERSION: %s\n", "1.4");
        loger.log(dumpSysInfo(mContext.get()));
        loger.log("orientaton: %d\n", mOrientation);
        loger.log("preview size<%d, %d>\n", mPreviewSize.width, mPreviewSize.height);
        loger.log("surface size<%d, %d>\n", mSurfaceWidth, mSurfaceHeight);
        loger.log(ex);
        loger.finish();
    }

    /**
     * Builds multi-line text from build fields and display metrics for the startup log and the
     * crash report.
     */
    private String dumpSysInfo(Context context){
        String deviceInfo = "device : " + Build.DEVICE;
        String modelInfo  = "model  : " + Build.MODEL;
        String displayInfo = "display: " + Build.DISPLAY;
        String versionInfo = "version: " + Build.VERSION.RELEASE;
        String sdkInfo = "version code: " + Build.VERSION.SDK_INT;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        String resSize = String.format("screen size<%d, %d>\n", dm.widthPixels,
                dm.heightPixels);
        String density = String.format("screen dpi <%f, %f>\n", dm.xdpi, dm.ydpi);
        String densityDpi = "density: " + dm.densityDpi;

        return deviceInfo + "\n"
                + modelInfo + "\n"
                + displayInfo + "\n"
                + versionInfo + "\n"
                + sdkInfo + "\n"
                + resSize + density
                + densityDpi + "\n";
    }

    /**
     * FIFO of per-frame FaceCounter objects at most mCapibility long: get reuses the oldest only
     * when full, put appends the newest and evicts the oldest when full, and reverseGet peeks the
     * newest. Used from the camera thread.
     */
    private static class FaceMarkerPool {

        /**
         * Pairs a marker with a lifetime: relive sets it to ALIVE_TIME, weak lowers it by one
         * without going below 0 and reports whether it is still above 0, and die zeroes it and
         * resets the marker.
         */
        static class FaceMarkerWrapper implements Comparable<FaceMarkerWrapper>{
            public static final int ALIVE_TIME = 4;
            int aliveCount = 0;
            FaceMarker marker;

            public FaceMarkerWrapper( ) {
                marker = new FaceMarker();
            }

            public boolean isLive() {
                return aliveCount > 0;
            }

            public void relive() {
                aliveCount = ALIVE_TIME;
            }

            public void die() {
                aliveCount = 0;
                marker.reset();
            }

            public boolean weak() {
                aliveCount--;
                if (aliveCount < 0) {
                    aliveCount = 0;
                }

                return aliveCount > 0;
            }

            /**
             * Larger aliveCount sorts first, so refresh puts live, fresher faces before dead ones;
             * ties keep their order because Arrays.sort on objects is stable.
             */
            @Override
            public int compareTo(FaceMarkerWrapper another) {
                return another.aliveCount - aliveCount;
            }
        }

        /**
         * One frame's face slots. fmWrappers and markers are parallel, markers[i] being
         * fmWrappers[i].marker after each refresh, and validCount counts live wrappers after
         * refresh or reset. wrapper and marker return null outside the slots, which the carry-over
         * loop uses to stop.
         */
        static class FaceCounter {
            private FaceMarkerWrapper[] fmWrappers;
            private FaceMarker[] markers;
            private int validCount;

            public FaceCounter(int capibility) {
                fmWrappers = new FaceMarkerWrapper[capibility];
                markers = new FaceMarker[capibility];

                FaceMarkerWrapper fmw;
                for(int i = 0; i < capibility; i++) {
                    fmw = new FaceMarkerWrapper();
                    fmWrappers[i] = fmw;
                    markers[i] = fmw.marker;
                }
                validCount = 0;
            }

            public FaceMarkerWrapper wrapper(int index) {
                return (index >= 0 && index < fmWrappers.length)
                        ? fmWrappers[index]
                                : null;
            }

            public FaceMarker marker(int index) {
                return (index >= 0 && index < markers.length)
                        ? markers[index]
                                : null;
            }

            public FaceMarker[] markerArray() {
                return markers;
            }

            public boolean weak(int index) {
                return fmWrappers[index].weak();
            }

            public void relive(int index) {
                fmWrappers[index].relive();
            }

            public void reset() {
                validCount = 0;
                FaceMarkerWrapper fmw;
                for(int i = 0; i < fmWrappers.length; i++) {
                    fmw = fmWrappers[i];
                    fmw.die();
                }
            }

            /**
             * Resets valid markers with rect area below s, and of each overlapping valid pair
             * (intersect tested both ways) the narrower one, or the later one when widths are
             * equal, then calls refresh.
             */
            public void exclude(int s) {
                FaceMarker lfm, rfm;
                int count = markers.length;
                for (int i = 0; i < count; i++) {
                     lfm = markers[i];
                    if (lfm.isValid()) {

                        if ((lfm.rect.width() * lfm.rect.height()) < s) {
                            Log.d(TAG, String.format("face %d too small, discard", i));
                            lfm.reset();
                            fmWrappers[i].die();
                            continue;
                        }

                        for(int j = i + 1; j < count; j++) {
                            rfm = markers[j];
                            if (lfm == rfm || !rfm.isValid()) {
                                continue;
                            }

                            if (lfm.intersect(rfm) || rfm.intersect(lfm))  {
                                if (lfm.rect.width() < rfm.rect.width()) {
                                    lfm.reset();
                                    fmWrappers[i].die();
                                    Log.d(TAG, "exclude index " + i);
                                } else {
                                    rfm.reset();
                                    fmWrappers[j].die();
                                    Log.d(TAG, "exclude index " + j);
                                }
                            }
                        }
                    }
                }
                refresh();
            }

            /**
             * Sorts wrappers live-first, re-aligns markers with them and recounts validCount.
             */
            public void refresh() {
                Arrays.sort(fmWrappers);

                validCount = 0;
                FaceMarkerWrapper fmw;
                for(int i = 0; i < fmWrappers.length; i++) {
                    fmw = fmWrappers[i];
                    markers[i] = fmw.marker;
                    if (fmw.isLive()) {
                        validCount++;
                    }
                }
            }

            /**
             * Copies rect, eyes, nose and mouth from the detector face into slot index, enables
             * them, sets id to the slot and score to confidence times 100 (0.87 gives 87), builds
             * the marker matrix as screenMatrix followed by previewMatrix, and marks the slot
             * alive.
             */
            public void fill(int index, FMFaceDetector.Face f, Matrix screenMatrix,
                    Matrix previewMatrix, boolean mirror) {
                FaceMarker fm = markers[index];
                f.getRect(fm.rect);
                fm.setRectEnabled(true);
                f.getLeftEye(fm.leftEye);
                fm.setLeftEyeEnabled(true);
                f.getRightEye(fm.rightEye);
                fm.setRightEyeEnabled(true);
                f.getNose(fm.nose);
                fm.setNoseEnabled(true);
                f.getMouth(fm.mouth);
                fm.setMouthEnabled(true);

                fm.id = index;
                fm.score = (int) (f.confidence() * 100);
                Matrix matrix = fm.matrix;
                matrix.set(screenMatrix);
                matrix.postConcat(previewMatrix);

                relive(index);
            }

            /**
             * Returns the live slot whose rect centre is nearest base's, or -1 when validCount is
             * 0, with no distance limit. From a base centre (100, 100), a centre at (90, 95) about
             * 11.2 away beats one at (130, 140) 50 away.
             */
            public int findNearestFace(FaceMarker base) {
                int index = -1;

                float dist, distNearest = Float.MAX_VALUE;
                FaceMarker face;
                for(int i = 0; i < validCount; i++) {
                    face = markers[i];
                    if (face == null) {
                        continue;
                    }

                    dist = (float) Math.hypot(face.rect.centerX() - base.rect.centerX(),
                            face.rect.centerY() - base.rect.centerY());
                    if (dist < distNearest) {
                        index = i;
                        distNearest = dist;
                    }
                }

                return index;
            }
        }

        private LinkedList<FaceCounter> mObjectList;
        private int mCapibility;

        public FaceMarkerPool(int capbility) {
            mObjectList = new LinkedList<FaceCounter>();
            mCapibility = capbility;
        }

        /**
         * Drops the oldest counters until the list fits the new capacity.
         */
        public void setCapibility(int capbility) {
            mCapibility = capbility;
            while(mObjectList.size() > mCapibility) {
                mObjectList.poll();
            }
        }

        public FaceCounter get() {
            FaceCounter counter = null;
            if (mObjectList.size() >= mCapibility) {
                counter = mObjectList.poll();
            }

            if (counter == null) {
                counter = create();
            }

            return counter;
        }

        public FaceCounter reverseGet() {
            FaceCounter counter = null;
            ListIterator<FaceCounter> iterator = mObjectList.listIterator(mObjectList.size());
            if (iterator.hasPrevious()) {
                counter = iterator.previous();
            }
            return counter;
        }

        public void put(FaceCounter counter) {
            if (mObjectList.size() >= mCapibility) {
                mObjectList.poll();
            }

            mObjectList.offer(counter);
        }

        /**
         * Resets every stored counter without removing it, so no earlier faces remain to be
         * matched or carried over.
         */
        public void clean() {
            ListIterator<FaceCounter> iterator = mObjectList.listIterator();
            FaceCounter counter;
            while(iterator.hasNext()) {
                counter = iterator.next();
                counter.reset();
            }
        }

        /**
         * New counters have three face slots.
         */
        private FaceCounter create() {
            return new FaceCounter(3);
        }
    }

}
