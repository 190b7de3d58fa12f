/*
 * Launches GulooCamera through a Robolectric ActivityController on Device, then drives it by taps
 * at view centres and gallery cells. It reads the results back from the mask view, the media store
 * and the shadow application. The constructor calls Device.setUp and shows the scene before start,
 * so both cameras are registered before the activity opens one. Each start, click and cell tap
 * delivers preview frames, so the camera pipeline has run before the caller checks anything.
 */
package com.prirotor.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.prirotor.camera.core.MaskView;
import com.prirotor.camera.core.Preview;
import com.prirotor.host.Device;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * GulooCamera started as the launcher starts it, on the stand-in phone, pointed at a picture.
 */
class Phone {
    /** Where face.jpg's eyes and face centre are on the screen, with the picture fitted in. */
    static final int EYES_X = 633;
    static final int EYES_Y = 525;
    /**
     * FACE_Y matches the face centre CameraManagerTest expects for face.jpg, 633,560.
     */
    static final int FACE_Y = 560;

    final Device device = new Device();
    ActivityController<GulooCamera> controller;

    /**
     * scene names a file under src/test/resources.
     */
    Phone(String scene) {
        Device.setUp();
        device.show(BitmapFactory.decodeFile("src/test/resources/" + scene));
    }

    static Intent main() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    static Intent capture() {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    /**
     * setup runs the activity through create, start and resume; settle then lets the camera thread
     * open the preview before two frames are fed. Returns this so construction and start chain.
     */
    Phone start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), GulooCamera.class);
        controller = Robolectric.buildActivity(GulooCamera.class, intent).setup();
        Device.settle();
        device.deliverFrames(2);
        return this;
    }

    GulooCamera activity() {
        return controller.get();
    }

    /**
     * After close, controller still refers to the destroyed activity until start replaces it, as
     * restart does.
     */
    void close() {
        controller.pause().stop().destroy();
        Device.settle();
    }

    void restart() {
        close();
        start(main());
    }

    void click(int id) {
        View view = activity().findViewById(id);
        // The view's centre is given in the view's own coordinates; Device.tap adds the view's
        // window position.
        device.tap(activity(), view, view.getWidth() / 2f, view.getHeight() / 2f);
        device.deliverFrames(1);
    }

    GalleryView gallery() {
        return (GalleryView) activity().findViewById(R.id.gallery);
    }

    void tapCell(int index) {
        Rect cell = gallery().getPictureRect(index);
        // getPictureRect is in the gallery's scrolled content, so getCurrentX is subtracted to get
        // a view x; only x is corrected.
        device.tap(activity(), gallery(), cell.centerX() - gallery().getCurrentX(), cell.centerY());
        device.deliverFrames(2);
    }

    MaskView mask() {
        return ((Preview) activity().findViewById(R.id.preview)).getMaskView();
    }

    /** What the mask alone draws, over nothing. */
    Bitmap maskPixels() {
        Bitmap bitmap = Bitmap.createBitmap(mask().getWidth(), mask().getHeight(),
                Bitmap.Config.ARGB_8888);
        // Drawing onto a new ARGB bitmap leaves untouched pixels at alpha 0, which MaskTest.empty
        // and the focus checks rely on.
        mask().draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The pictures in the media store, oldest first. */
    static List<Uri> saved() {
        List<Uri> uris = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, "_id")) {
            while (c.moveToNext()) {
                uris.add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID))));
            }
        }
        return uris;
    }

    static String column(Uri uri, String name) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                uri, null, null, null, null)) {
            // Only the first row is read, so uri is expected to name one item.
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow(name));
        }
    }

    static Bitmap picture(Uri uri) {
        // DATA holds the saved file's path, which is decoded from disk.
        return BitmapFactory.decodeFile(column(uri, MediaStore.Images.Media.DATA));
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static int result(Activity activity) {
        return shadowOf(activity).getResultCode();
    }

    static boolean dark(int color) {
        // Alpha above 200 is required, so a transparent pixel with zero RGB does not count as
        // dark.
        return Color.red(color) < 60 && Color.green(color) < 60 && Color.blue(color) < 60
                && Color.alpha(color) > 200;
    }
}
