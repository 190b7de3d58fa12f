/*
 * Drives GulooCamera through taking, saving, viewing, sharing and cancelling shots, and through an
 * ACTION_IMAGE_CAPTURE request. It checks the media store, the thumbnail, button visibility, the
 * started intents and the activity results. One test reaches into the app's HandlerThreads by name
 * to block the saver and step the camera thread, so that the screen pauses while a save is still
 * waiting.
 */
package com.prirotor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirotor.host.Device;
import com.prirotor.host.DeviceCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareTest {

    @Test
    public void aShotIsSavedShownViewedAndShared() {
        Phone phone = new Phone("face.jpg").start(Phone.main());
        phone.click(R.id.button_take_picture);

        // One shot gives exactly one media store entry.
        assertEquals(1, Phone.saved().size());
        Uri uri = Phone.saved().get(0);
        Bitmap picture = Phone.picture(uri);
        assertEquals("image/jpeg", Phone.column(uri, MediaStore.Images.Media.MIME_TYPE));
        Bitmap thumb = ((BitmapDrawable) ((ImageView) phone.activity().findViewById(R.id.thumb_nal))
                .getDrawable()).getBitmap();
        // The thumbnail is 120 px high and keeps the picture's shape, in integer division: a
        // 1440x1920 picture gives 1440 * 120 / 1920 = 90 wide.
        assertEquals(120, thumb.getHeight());
        assertEquals(picture.getWidth() * 120 / picture.getHeight(), thumb.getWidth());
        // The OK button appears once a shot is pending.
        assertEquals(View.VISIBLE, phone.activity().findViewById(R.id.button_ok).getVisibility());

        phone.click(R.id.thumb_nal);
        // Tapping the thumbnail starts ACTION_VIEW on the media store URI itself.
        Intent view = Phone.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());

        phone.click(R.id.button_ok);
        // OK starts ShareActivity with a file URI for the saved path, not the media store URI.
        Intent share = Phone.nextStarted();
        String path = Phone.column(uri, MediaStore.Images.Media.DATA);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(path)), share.getData());

        // ShareActivity shows the image and the path, and its circle button opens a chooser
        // wrapping ACTION_SEND with that same file URI as the stream.
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        assertNotNull(((ImageView) screen.findViewById(R.id.content)).getDrawable());
        assertTrue(((TextView) screen.findViewById(R.id.text)).getText().toString().contains(path));
        screen.findViewById(R.id.button_circle).performClick();
        Intent chooser = Phone.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(share.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** A handler on the newest of the app's threads of that name: the running screen's. */
    private static Handler thread(String name) {
        // The highest thread id picks the newest thread of that name. A thread of that name must
        // exist and be a HandlerThread with a looper, or the cast or getLooper fails.
        HandlerThread newest = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)
                    && (newest == null || thread.getId() > newest.getId())) {
                newest = (HandlerThread) thread;
            }
        }
        return new Handler(newest.getLooper());
    }

    @Test
    public void aShotStillBeingSavedWhenTheScreenPausesIsSavedWhole() throws Exception {
        Phone phone = new Phone("face.jpg").start(Phone.main());
        // the saver starts on the shot only once the pause is under way
        Semaphore held = new Semaphore(0);
        // The saver's looper is blocked on a semaphore with no permits, so the shot queued behind
        // this task cannot be written until it is released.
        thread("media_saver").post(held::acquireUninterruptibly);
        phone.activity().findViewById(R.id.button_take_picture).performClick();
        // the camera thread hands the shot on, then delivers it with the screen's help
        for (int i = 0; i < 2; i++) {
            // A marker task posted to the camera thread counts down when reached; the main looper
            // is idled every 10 ms meanwhile, because the camera thread's work waits on the main
            // thread.
            CountDownLatch done = new CountDownLatch(1);
            thread("camera_thread").post(done::countDown);
            while (!done.await(10, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // The saver is released half a second later from another thread while pause runs on the
        // test thread, so pause has to wait for or carry on the pending save.
        CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS).execute(held::release);
        phone.controller.pause();
        Device.settle();

        // Full 1440 px width shows the file was written whole.
        Bitmap picture = Phone.picture(Phone.saved().get(0));
        assertEquals(1440, picture.getWidth());
    }

    @Test
    public void cancelDropsAPendingShotAndRestartsThePreviewOtherwiseCloses() {
        Phone phone = new Phone("face.jpg").start(Phone.main());
        phone.click(R.id.button_take_picture);
        // The first cancel drops the pending shot: OK is hidden again and the activity keeps
        // running.
        phone.click(R.id.button_cancel);
        assertEquals(View.GONE, phone.activity().findViewById(R.id.button_ok).getVisibility());
        assertTrue(!phone.activity().isFinishing());

        phone.click(R.id.button_take_picture);
        // The cancelled first shot stays in the media store, so the second shot makes two entries.
        assertEquals(2, Phone.saved().size());
        // The first cancel drops the second shot; the second cancel, with nothing pending,
        // finishes the activity.
        phone.click(R.id.button_cancel);
        phone.click(R.id.button_cancel);
        assertTrue(phone.activity().isFinishing());
    }

    @Test
    public void aCaptureRequestGetsTheUriOnOkAndCanceledOnCancel() {
        Phone phone = new Phone("face.jpg").start(Phone.capture());
        phone.click(R.id.button_take_picture);
        // For a capture request, OK returns RESULT_OK with the saved media store URI as the result
        // data.
        phone.click(R.id.button_ok);
        Activity activity = phone.activity();
        assertEquals(Activity.RESULT_OK, Phone.result(activity));
        assertEquals(Phone.saved().get(0),
                org.robolectric.Shadows.shadowOf(activity).getResultIntent().getData());
        phone.close();

        // The same Phone starts again without Device.setUp; with no shot taken, cancel finishes
        // with RESULT_CANCELED.
        phone.start(Phone.capture());
        phone.click(R.id.button_cancel);
        assertTrue(phone.activity().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Phone.result(phone.activity()));
    }
}
