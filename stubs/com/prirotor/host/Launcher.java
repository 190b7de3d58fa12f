/*
 * Stand-in for the phone's launcher and its user, run by Robolectric, the app's host: starts
 * GulooCamera (or answers another app's IMAGE_CAPTURE request with it), points the cameras at a
 * picture, performs the steps it is given, and after each one writes the screen as a PNG and
 * prints what the app did. Maven runs it only when named:
 *
 *   mvn test -Dtest=Launcher -Dscene=IMAGE [-Dsteps="STEP, STEP, ..."] [-Dcapture=true
 *       -Dwidth=N -Dheight=N -Dquality=N -Dsize=N -Dratio=F] [-Dout=DIR]
 *
 * Steps: click VIEW_ID_NAME | tap gallery cell N | drag gallery DX | fling gallery DX |
 * tap preview X,Y | restart
 */
package com.prirotor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.prirotor.camera.GalleryView;
import com.prirotor.camera.GulooCamera;
import com.prirotor.camera.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    private final Device mDevice = new Device();
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final Set<String> mSaved = new HashSet<>();
    private File mOut;
    private int mScreen;
    private int mLog;

    @Test
    public void run() throws IOException {
        mOut = new File(System.getProperty("out", "target/screens"));
        mOut.mkdirs();
        Device.setUp();
        String scene = System.getProperty("scene", "src/test/resources/face.jpg");
        Bitmap picture = BitmapFactory.decodeFile(scene);
        if (picture == null) {
            throw new IOException("can't read " + scene);
        }
        mDevice.show(picture);

        startCamera();
        report("start");
        String steps = System.getProperty("steps", "").trim();
        for (String step : steps.isEmpty() ? new String[0] : steps.split(",\\s*(?=[a-z])")) {
            step = step.trim();
            System.out.println("== " + step);
            perform(step.split("\\s+"));
            report(step);
        }
    }

    private void startCamera() {
        Intent intent;
        if (Boolean.getBoolean("capture")) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            for (String extra : new String[] {"width", "height", "quality"}) {
                if (System.getProperty(extra) != null) {
                    intent.putExtra(extra, Integer.getInteger(extra));
                }
            }
            if (System.getProperty("size") != null) {
                intent.putExtra("size", Long.getLong("size"));
            }
            if (System.getProperty("ratio") != null) {
                intent.putExtra("ratio", Float.parseFloat(System.getProperty("ratio")));
            }
        } else {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        intent.setClass(RuntimeEnvironment.getApplication(), GulooCamera.class);
        System.out.println("start " + intent + " " + intent.getExtras());
        mStack.add(Robolectric.buildActivity(GulooCamera.class, intent).setup());
    }

    private Activity top() {
        return mStack.get(mStack.size() - 1).get();
    }

    private void perform(String[] words) {
        Activity activity = top();
        switch (words[0]) {
            case "click": {
                int id = activity.getResources().getIdentifier(words[1], "id",
                        activity.getPackageName());
                View view = activity.findViewById(id);
                if (view == null || !view.isShown()) {
                    System.out.println("no " + words[1] + " on the screen");
                    return;
                }
                mDevice.tap(activity, view, view.getWidth() / 2f, view.getHeight() / 2f);
                break;
            }
            case "tap": {
                if (words[1].equals("gallery")) {
                    GalleryView gallery = Device.find(activity.getWindow().getDecorView(),
                            GalleryView.class);
                    Rect cell = gallery.getPictureRect(Integer.parseInt(words[3]));
                    mDevice.tap(activity, gallery, cell.centerX() - gallery.getCurrentX(),
                            cell.centerY());
                } else {
                    String[] xy = words[2].split(",");
                    mDevice.tap(activity, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                    Camera camera = DeviceCamera.opened();
                    // A requested autofocus is reported as succeeded at once, and only after a
                    // preview tap, while a real camera answers later and may report a failure.
                    if (camera != null && shadowOf(camera).hasRequestedAutoFocus()) {
                        shadowOf(camera).invokeAutoFocusCallback(true, camera);
                        System.out.println("autofocus done");
                    }
                }
                break;
            }
            case "drag":
            case "fling": {
                GalleryView gallery = Device.find(activity.getWindow().getDecorView(),
                        GalleryView.class);
                mDevice.swipe(activity, gallery, Float.parseFloat(words[2]),
                        words[0].equals("fling"));
                System.out.println("gallery scrolled to " + gallery.getCurrentX());
                break;
            }
            case "restart": {
                ActivityController<? extends Activity> controller = mStack.remove(mStack.size() - 1);
                controller.pause().stop().destroy();
                Device.settle();
                startCamera();
                break;
            }
            default:
                throw new IllegalArgumentException("unknown step " + String.join(" ", words));
        }
    }

    /** Lets the app settle, prints what it did and writes the screen. */
    private void report(String step) throws IOException {
        Device.settle();
        mDevice.deliverFrames(3);
        printLog();

        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        while (c != null && c.moveToNext()) {
            String id = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            if (mSaved.add(id)) {
                System.out.println("picture saved: "
                        + MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id + " title "
                        + c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE))
                        + " file " + c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
            }
        }
        if (c != null) {
            c.close();
        }

        Activity activity = top();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("activity started: " + started + " data " + started.getData()
                    + " extras " + started.getExtras());
            // Only a start of ShareActivity is built and shown here; every other started intent is
            // just printed and stays on the app's screen, while Android would open whatever
            // activity answers it.
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(ShareActivity.class.getName())) {
                // as Android does, the screen under a new one is paused and stopped
                mStack.get(mStack.size() - 1).pause().stop();
                Device.settle();
                printLog();
                mStack.add(Robolectric.buildActivity(ShareActivity.class, started).setup());
                Device.settle();
            }
        }
        // The finishing activity's result is only printed; no calling app receives it as Android
        // would deliver it.
        if (activity.isFinishing()) {
            Intent data = shadowOf(activity).getResultIntent();
            System.out.println("result set: " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK
                    ? "RESULT_OK" : "RESULT_CANCELED " + shadowOf(activity).getResultCode())
                    + " data " + (data == null ? null : data.getData()));
            System.out.println(activity.getClass().getSimpleName() + " finished");
            mStack.remove(mStack.size() - 1);
            if (mStack.isEmpty()) {
                return;
            }
            // and the one under a finished screen is restarted, started and resumed
            mStack.get(mStack.size() - 1).restart().resume();
            Device.settle();
            mDevice.deliverFrames(3);
            printLog();
        }

        // a frame lets views draw what they loaded meanwhile
        mDevice.frame(top(), 16);
        File file = new File(mOut, String.format("%02d-%s.png", mScreen++,
                step.replaceAll("[^A-Za-z0-9]+", "_")));
        try (FileOutputStream out = new FileOutputStream(file)) {
            mDevice.screen(top()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen of " + top().getClass().getSimpleName() + ": " + file);
    }

    private void printLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; mLog < logs.size(); mLog++) {
            ShadowLog.LogItem item = logs.get(mLog);
            if (item.type >= Log.INFO && item.tag != null) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
        }
    }
}
