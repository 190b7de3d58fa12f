/*
 * Stand-in for the phone the app runs on, around Robolectric, its host: the two cameras and the
 * scene in front of them (NV21 preview frames as each sensor sees it), the screen (the camera's
 * picture where the SurfaceView lies with the window over it), touch, and waiting for the app's
 * threads to settle.
 */
package com.prirotor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Device {
    /** A 1440x1920 portrait screen. */
    public static final String QUALIFIERS = "w480dp-h640dp-xxhdpi";
    public static final int BACK = 0;
    public static final int FRONT = 1;
    private static final long FRAME_MS = 16;

    private Bitmap mScene;
    // what the window is drawn into on each frame
    private Bitmap mScratch;

    /**
     * Registers a back camera (sensor at 90 degrees) and a front one (270), each also offering a
     * 1920x1440 preview.
     */
    public static void setUp() {
        // a new app process starts with no pooled velocity trackers; Robolectric keeps the pool
        // (and the movements in it) from the app run before, whose clock was later than this one's
        for (int i = 0; i < 4; i++) {
            VelocityTracker.obtain();
        }
        for (int id = BACK; id <= FRONT; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == BACK ? Camera.CameraInfo.CAMERA_FACING_BACK
                    : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == BACK ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            Camera.Parameters params = camera.getParameters();
            params.set("preview-size-values", params.get("preview-size-values") + ",1920x1440");
            camera.release();
        }
    }

    /** What the cameras look at from now on. */
    public void show(Bitmap scene) {
        mScene = scene;
    }

    /** Feeds the open camera's preview callback count frames of the scene. */
    public void deliverFrames(int count) {
        Camera camera = DeviceCamera.opened();
        if (camera == null || mScene == null || !shadowOf(camera).isPreviewing()) {
            return;
        }
        // the scene holds still, so every frame is the same
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = nv21(sensorFrame(mScene, size.width, size.height,
                ShadowCamera.getLastOpenedCameraId()));
        for (int i = 0; i < count && camera == DeviceCamera.opened(); i++) {
            // the app may release the camera meanwhile
            shadowOf(camera).invokePreviewCallback(frame.clone());
            settle();
        }
    }


    /**
     * The scene as the camera's sensor sees it: fitted upright into the preview turned to the
     * screen, mirrored for the front camera, then turned back by the sensor's angle.
     */
    public static Bitmap sensorFrame(Bitmap scene, int width, int height, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        boolean sideways = info.orientation % 180 != 0;
        int uw = sideways ? height : width;
        int uh = sideways ? width : height;
        Bitmap upright = Bitmap.createBitmap(uw, uh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(upright);
        canvas.drawColor(Color.BLACK);
        float scale = Math.min((float) uw / scene.getWidth(), (float) uh / scene.getHeight());
        float dw = scene.getWidth() * scale;
        float dh = scene.getHeight() * scale;
        canvas.drawBitmap(scene, null, new RectF((uw - dw) / 2, (uh - dh) / 2, (uw + dw) / 2,
                (uh + dh) / 2), new Paint(Paint.FILTER_BITMAP_FLAG));
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        return turn(upright, (360 - info.orientation) % 360, front);
    }

    /** Mirrors (when asked) and then turns clockwise. */
    static Bitmap turn(Bitmap src, int degrees, boolean mirror) {
        Matrix m = new Matrix();
        if (mirror) {
            m.postScale(-1, 1, src.getWidth() / 2f, 0);
        }
        m.postRotate(degrees);
        RectF bounds = new RectF(0, 0, src.getWidth(), src.getHeight());
        m.mapRect(bounds);
        m.postTranslate(-bounds.left, -bounds.top);
        Bitmap out = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()),
                Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(src, m, null);
        return out;
    }

    /** The sensor's NV21 encoding of a picture. */
    public static byte[] nv21(Bitmap frame) {
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] argb = new int[w * h];
        frame.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                out[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = w * h + (y / 2) * w + x;
                    out[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    out[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    /**
     * The screen: the open camera's preview where the SurfaceView lies, as the display pipeline
     * shows it (mirrored for the front camera, turned by the display orientation the app set),
     * with the window drawn over it.
     */
    public Bitmap screen(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        SurfaceView surface = find(decor, SurfaceView.class);
        Camera camera = DeviceCamera.opened();
        if (surface != null && surface.isShown() && camera != null && mScene != null
                && shadowOf(camera).isPreviewing()) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            int id = ShadowCamera.getLastOpenedCameraId();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            Bitmap shown = turn(sensorFrame(mScene, size.width, size.height, id),
                    shadowOf(camera).getDisplayOrientation(),
                    info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
            int[] at = new int[2];
            surface.getLocationInWindow(at);
            canvas.drawBitmap(shown, null, new Rect(at[0], at[1], at[0] + surface.getWidth(),
                    at[1] + surface.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        Bitmap window = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(window));
        canvas.drawBitmap(window, 0, 0, null);
        return screen;
    }

    /** One frame of the display: time moves on by ms and the window is drawn. */
    public void frame(Activity activity, long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        View decor = activity.getWindow().getDecorView();
        if (mScratch == null || mScratch.getWidth() != decor.getWidth()
                || mScratch.getHeight() != decor.getHeight()) {
            mScratch = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                    Bitmap.Config.ARGB_8888);
        }
        decor.draw(new Canvas(mScratch));
        settle();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger down and up at x, y of the window. */
    public void tap(Activity activity, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(activity, down, down, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, down, down + 50, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /** A finger down and up at x, y of the view. */
    public void tap(Activity activity, View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        tap(activity, at[0] + x, at[1] + y);
    }

    /**
     * A finger pulled from the view's centre by dx; a drag rests before lifting, a fling lifts at
     * speed. Frames are drawn all along and for a while after.
     */
    public void swipe(Activity activity, View view, float dx, boolean fling) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        int steps = 10;
        long stepMs = fling ? 10 : 50;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= steps; i++) {
            frame(activity, stepMs);
            touch(activity, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / steps, y);
        }
        // a dragging finger rests where it stopped before it lifts
        for (int i = 0; !fling && i < 10; i++) {
            frame(activity, FRAME_MS);
            touch(activity, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx, y);
        }
        touch(activity, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y);
        for (int i = 0; i < 200; i++) {
            frame(activity, FRAME_MS);
        }
    }

    private static void touch(Activity activity, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Runs the main looper's due work and waits until the app's other threads have nothing left
     * to do, at most 60 s.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 60000;
        int quiet = 0;
        while (quiet < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread == Thread.currentThread() || !thread.isAlive()) {
                    continue;
                }
                if (thread instanceof HandlerThread) {
                    Looper looper = ((HandlerThread) thread).getLooper();
                    if (looper == null) {
                        continue;
                    }
                    CountDownLatch done = new CountDownLatch(1);
                    try {
                        new Handler(looper).post(done::countDown);
                    } catch (IllegalStateException e) {
                        continue; // its looper died
                    }
                    try {
                        busy |= !done.await(20, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        return;
                    }
                } else if (runsAppCode(thread)) {
                    busy = true;
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            quiet = busy ? 0 : quiet + 1;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean runsAppCode(Thread thread) {
        for (StackTraceElement e : thread.getStackTrace()) {
            if (e.getClassName().startsWith("com.prirotor.") && !e.getClassName().startsWith("com.prirotor.host")) {
                return true;
            }
        }
        return false;
    }
}
