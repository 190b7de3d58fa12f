/*
 * Runs a camera screen that shows a live preview with an emoji overlay chosen from a category
 * gallery, takes a picture, draws the emoji onto it, crops it if asked, and saves it through
 * MediaSaver. onCreate builds the views, the CameraManager and the emoji data, then starts
 * CameraStartUpThread. That thread sets up the camera, asks for a relayout, and waits on
 * mStartPreviewPrerequisiteReady, which onCreate opens as its last setup step, before it starts
 * the preview. Picture results arrive in onPictureTaken and saved URIs in onMediaSaved, and most
 * view changes go through CameraHandler messages. An IMAGE_CAPTURE intent switches to capture
 * mode, where the saved URI is returned to the caller as the activity result.
 */
package com.prirotor.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.prirotor.camera.core.CameraManager;
import com.prirotor.camera.core.MaskController;
import com.prirotor.camera.core.MaskView;
import com.prirotor.camera.core.PictureMarker;
import com.prirotor.camera.core.Preview;
import com.prirotor.camera.core.Util;
import com.prirotor.emoji.Emoji;
import com.prirotor.emoji.EmojiLoader;
import com.prirotor.emoji.EmojiManager;
import com.prirotor.emoji.ResourceEmojiLoader;
import com.prirotor.util.ImageUtil;
import com.prirotor.util.MediaSaver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GulooCamera extends Activity implements GalleryView.OnClickListener, MediaSaver.OnMediaSavedListener,
    RadioGroup.OnCheckedChangeListener, Preview.SurfaceMonitor, GalleryView.ThumbRequest, CameraManager.PictureTakenListener,
    MaskView.OnTapListener {

  static final private String  TAG                        = "Camera";

  /**
   * Message codes handled by CameraHandler on the main looper, so threads other than the UI thread
   * can ask for view changes.
   */
  static final private int     MSG_SHOW_PROGRESSDIALOG    = 1;
  static final private int     MSG_HIDE_PROGRESSDIALOG    = 2;

  static final private int     MSG_SHOW_CONFIRM_BUTTON    = 4;
  static final private int     MSG_HIDE_CONFIRM_BUTTON    = 5;
  static final private int     MSG_RELAYOUT_PREVIEW    = 6;
  static final private int      MSG_DISPLAY_THUMB          = 9;
  
  /**
   * Gates the detailed log line in saveImage.
   */
  static final private boolean PICTURE_DEBUG              = true;

  private Preview              mPreview;
  private GalleryView          mGalleryView;

  private EmojiManager         mEmojiManager; // manager all emoji loading and
                                              // unloading;

  private CameraManager        mCameraController;
  private MaskController       mMaskController; // draw emoji and focus frame

  /**
   * Opened once at the end of onCreate and never closed in this class, so a start-up thread
   * created later in onResume passes block() at once.
   */
  private ConditionVariable mStartPreviewPrerequisiteReady;
  /**
   * Set to null by waitCameraStartUpThread in onPause and recreated in onResume, so at most one
   * start-up thread is tracked at a time.
   */
  private CameraStartUpThread mCameraStartUpThread;
  
  private Settings             mSettings;
  private Handler              mHandler;
  private List<EmojiCategory>  mCategories;
  /**
   * Holds a resource array id as a decimal string, the same form used by radio button tags and by
   * Integer.toString(EmojiCategory.id).
   */
  private String               mEmojiCurrentCategory;
  private ProgressDialog       mProgressDialog;
  private MediaSaver           mMediaSaver;
  private NamedImages          mNamedImages;
  /**
   * URI of the last saved image, set in onMediaSaved; while it is non-null, a picture is waiting
   * to be confirmed or cancelled.
   */
  private Uri                  mLastUri;
  /**
   * Bitmap passed to the saver; kept until onMediaSaved or onPause recycles it.
   */
  private Bitmap               mPicture;
  /**
   * Handoff slot: the UI-thread runnable in shadowPreview writes the shadow here and the waiting
   * thread reads it and then clears it.
   */
  private Bitmap               mShadowBitmap;
  /**
   * Last orientation other than ORIENTATION_UNKNOWN; switchCamera applies it again to the newly
   * opened camera.
   */
  private int                  mLastRawOrientation;
  private OrientationEventListener mOrientationEventListener;

  /**
   * Capture mode is set only by an IMAGE_CAPTURE intent; plugin mode makes onMediaSaved show the
   * confirm buttons instead of restarting the preview.
   */
  private boolean              mModeCapture;
  private boolean              mModePlugin;

  /**
   * Capture limits read from intent extras; 0 means unset. An IMAGE_CAPTURE intent without a
   * quality extra replaces the default 80 with 0, and saveImage then chooses the quality itself.
   */
  private int               mCaptureWidth        = 0;
  private int               mCaptureHeight       = 0;
  private long              mCaptureSize         = 0;
  private int               mCaptureQuality      = 80;
  private float             mCaptureRatio        = 0f;

  /**
   * The same action string as MediaStore.ACTION_IMAGE_CAPTURE; the extra keys that follow are read
   * in onCreate.
   */
  private static final String INTENT_ACTION_IMAGE_CAPTURE = "android.media.action.IMAGE_CAPTURE";
  private static final String CAPTURE_WIDTH            = "width";
  private static final String CAPTURE_HEIGHT           = "height";
  private static final String CAPTURE_SIZE             = "size";
  private static final String CAPTURE_QUALITY          = "quality";
  private static final String CAPTURE_RATIO            = "ratio";
  /**
   * Thumbnail height in pixels; the width is scaled by the picture's aspect ratio in
   * onPictureTaken.
   */
  private static final int THUMB_SIZE = 120;

  /**
   * Name of the "no emoji" gallery cell; initialize replaces it with a string resource before any
   * cell is added.
   */
  private static String       EMPTY_EMOJI_NAME         = "sz12ygv01";

  // init static resource
  /**
   * initialize static resources
   * 
   * @param resource
   *          the resource
   */
  private void initialize( Resources resource) {
    // init name
    EMPTY_EMOJI_NAME = resource.getString(R.string.orien_picture);
  }

  /**
   * Setup order matters: views and listeners first, then the emoji manager, then the camera
   * controller and the start-up thread. The thread may run setUp at once, but it cannot start the
   * preview until the condition variable is opened near the end, after the intent extras have been
   * read.
   */
  @Override
  protected void onCreate( Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_guloo_camera);

    Resources resource = getResources();

    Bitmap focusMarker = BitmapFactory.decodeResource(resource, R.drawable.focus_area);
    int focusAreaSize = resource.getDimensionPixelSize(R.dimen.focus_area_size);

    // Used by onTap as both the width and the height of the touch focus area.
    mFocusAreaSize = focusAreaSize;

    Preview preview = (Preview) findViewById(R.id.preview);
    mPreview = preview;

    MaskView maskView = preview.getMaskView();
    maskView.setTapListener(this);
    mMaskController = maskView;

    mMaskController.setFocusMarker(focusMarker);
    mMaskController.setFocusAreaSize(focusAreaSize);

    mGalleryView = (GalleryView) findViewById(R.id.gallery);
    mGalleryView.setOnClickListenerC(this);
    mGalleryView.setThumbRequest(this);
    ((RadioGroup) findViewById(R.id.emoji_category)).setOnCheckedChangeListener(this);
    
    // create emoji manager
    int thumbWidth = resource.getDimensionPixelSize(R.dimen.gallery_cell_width);
    int thumbHeight = resource.getDimensionPixelSize(R.dimen.gallery_cell_height);

    // init static resource
    initialize(resource);

    mEmojiManager = new EmojiManager();
    mEmojiManager.setThumbSize(thumbWidth, thumbHeight);
    // requestThumb returns this bitmap directly for the empty-emoji cell, without any async load.
    mEmojiManager.setDefaultThumb(EMPTY_EMOJI_NAME, BitmapFactory.decodeResource(resource, R.drawable.transparent));

    // initial utility
    Util.initialize(this);
    mNamedImages = new NamedImages();

    // Created on the main thread, so the handler is bound to the main looper and its messages
    // touch views there.
    mHandler = new CameraHandler();

    mSettings = new Settings(this);

    mCameraController = new CameraManager(this);
    // Opens the camera id that switchCamera stored last time.
    mCameraController.prepare(mSettings.getCamera());
    mCameraController.setHardwareFaceDetectEnabled(false);
    mCameraController.setPictureSoundEnabled(true);
    mCameraController.setPreviewAsPicture(true);
    preview.setSurfaceMonitor(this);
    mCameraController.setFaceDetectedListenerC(maskView);
    mCameraController.setAutoFocusListener(maskView);
    mCameraController.setDebugBitmapUpdateListener(preview);
    
    mStartPreviewPrerequisiteReady = new ConditionVariable();
    mCameraStartUpThread = new CameraStartUpThread();
    // Started here so onResume, which runs right after, finds it non-null and does not start a
    // second one.
    mCameraStartUpThread.start();

    mMediaSaver = new MediaSaver(getContentResolver());

    mCategories = new ArrayList<EmojiCategory>();

    // Needs mCategories, mGalleryView and mSettings to exist already, because it fills the gallery
    // and reads the stored selection.
    bindCategory();

    mModeCapture = false;
    mModePlugin = true;
    mCaptureWidth = mCaptureHeight = 0;
    mLastRawOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    mOrientationEventListener = new MyOrientationEventListener(this);

    // check the intent
    Intent intent = this.getIntent();
    // In capture mode the caller's extras fix the output size, ratio, quality or byte budget; a
    // missing extra reads as 0.
    if ( INTENT_ACTION_IMAGE_CAPTURE.equals(intent.getAction()) ) {
      mModeCapture = true;
      mModePlugin = true;

      mCaptureWidth = intent.getIntExtra(CAPTURE_WIDTH, 0);
      mCaptureHeight = intent.getIntExtra(CAPTURE_HEIGHT, 0);
      mCaptureRatio = intent.getFloatExtra(CAPTURE_RATIO, 0);
      mCaptureQuality = intent.getIntExtra(CAPTURE_QUALITY, 0);
      mCaptureSize = intent.getLongExtra(CAPTURE_SIZE, 0);
    }

    // The switch button is shown only when more than one camera is reported.
    boolean hasCapturer = mCameraController.getCameraNumber() > 1;
    findViewById(R.id.button_switch_camera).setVisibility(hasCapturer ? View.VISIBLE : View.GONE);

    // Releases the start-up thread so it can call startPreview.
    mStartPreviewPrerequisiteReady.open();

    // Stores the current versionCode when it is newer than the saved one.
    firstTimeToRun();

    // Only logs MediaStore columns and paths; it sets no thumbnail.
    loadThumb();
  }

  /**
   * Gallery callback: returns whatever thumb EmojiManager has now, and when an async load finishes
   * it redraws the gallery, but only if the requesting category is still current.
   */
  @Override
  public Bitmap requestThumb(String emojiName, String category) {
    if ( emojiName.equals(EMPTY_EMOJI_NAME) ) {
      return mEmojiManager.getDefaultThumb();
    }

    Bitmap thumb = mEmojiManager.getEmojiThumbAsync(emojiName, new EmojiManager.ThumbLoadListener() {

      @Override
      public void onThumbLoaded( String name, Bitmap thumb) {
        Log.d(TAG, "receive thumb " + name);
        // check category again, because task may be running before category changed.
        // and if entire category changed, it calls postInvalidate and will refresh
        // automatically, ignore
        if ( category.equals(mEmojiCurrentCategory) ) {
          mGalleryView.postInvalidate();
        }
      }

    });

    return thumb;
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  /**
   * bind category
   */
  private void bindCategory() {
    // The empty-emoji cell is always the gallery's first entry.
    addDefaultEmoji();

    // read record
    boolean force = false;
    // Any stored category other than the happy array is reset to it and the stored emoji is
    // cleared. For example, a stored id from another array becomes the happy id and the stored
    // emoji becomes "".
    String categoryStr = mSettings.getCategory();
    if ( categoryStr == null || categoryStr.length() == 0 ) {
      mEmojiCurrentCategory = Integer.toString(R.array.emoji_array_happy);
      force = true;
    } else {
      mEmojiCurrentCategory = categoryStr;

      if ( !mEmojiCurrentCategory.equals(Integer.toString(R.array.emoji_array_happy)) ) {
        Log.d(TAG, "saved current category missing, reset it!!!");
        mEmojiCurrentCategory = Integer.toString(R.array.emoji_array_happy);
        mSettings.storeEmoji("");
      }
    }

    mGalleryView.setCategory(mEmojiCurrentCategory);

    String emojiStr = mSettings.getEmoji();
    Log.d(TAG, String.format("category: %s, emoji: %s", categoryStr, emojiStr));

    // On first run (no stored category) the empty emoji is selected now; otherwise the stored
    // emoji is reselected in loadEmoji's listener once that emoji installs.
    if ( force || emojiStr.equals(EMPTY_EMOJI_NAME) ) {
      selectEmoji(EMPTY_EMOJI_NAME);
    }

    // first add load order
    // happy first
    mCategories.add(new EmojiCategory(R.array.emoji_array_happy));

    // Puts the current category at the front so its emojis are requested first.
    List<EmojiCategory> loadList = new ArrayList<EmojiCategory>();

    // current category is loaded first
    for ( EmojiCategory category : mCategories ) {
      String id = Integer.toString(category.id);
      if ( id.equals(mEmojiCurrentCategory) ) {
        loadList.add(0, category);
      } else {
        loadList.add(category);
      }
    }

    for ( EmojiCategory category : loadList ) {
      category.load();
    }

    // Clears only the temporary order list; the categories and their emoji lists stay in
    // mCategories.
    loadList.clear();
  }

  /**
   * load all images in category
   * 
   * @param resArrayId
   *          resource array id
   * @param list
   *          the storage for resource name
   */
  private void loadEmoji( int resArrayId, final List<String> list) {
    // Each installed emoji is appended to its category's list. It is added to the gallery, and
    // reselected if it matches the stored name, only while its category is the current one.
    EmojiManager.EmojiInstallListener listener = new EmojiManager.EmojiInstallListener() {

      @Override
      public void onEmojiInstalled( Emoji emoji) {
        String name = emoji.name;
        Log.d(TAG, String.format("add emoji %s", name));
        Log.d(TAG, String.format("current category: %s, load category: %s", mEmojiCurrentCategory, Integer.toString(resArrayId)));
        list.add(name);
        if ( mEmojiCurrentCategory.equals(Integer.toString(resArrayId)) ) {
          mGalleryView.addPicture(name);

          // check last select
          String emojiStr = mSettings.getEmoji();

          if ( name.equals(emojiStr) ) {
            selectEmoji(name);
          }
        }
      }

    };

    Resources res = getResources();

    String[] emojis = res.getStringArray(resArrayId);

    AssetManager amr = getResources().getAssets();

    // One ResourceEmojiLoader per name in the string array, reading from the app's assets.
    for ( int i = 0; i < emojis.length; ++i ) {
      EmojiLoader loader = new ResourceEmojiLoader(amr, emojis[i]);
      mEmojiManager.installEmoji(loader, listener);
    }
  }

  /**
   * Returns true when the installed versionCode is greater than the stored one, and saves the new
   * value. If the package lookup fails, version stays 0 and never exceeds a stored value of 0 or
   * more.
   */
  private boolean firstTimeToRun() {
    boolean firstTime = false;
    int version = 0;
    try {
      PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      version = pinfo.versionCode;
    } catch ( PackageManager.NameNotFoundException e ) {
      Log.e(TAG, e.getMessage());
    }

    int versionStored = mSettings.getAppVersion();

    Log.d(TAG, String.format("last: %d,  current: %d", versionStored, version));

    if ( version > versionStored ) {
      Log.d(TAG, "first time to run");
      firstTime = true;
      mSettings.storeAppVersion(version);
    }

    return firstTime;
  }

  // show progress
  private void showProgressDialog() {
    // Created lazily once and reused; it cannot be cancelled, so only MSG_HIDE_PROGRESSDIALOG
    // closes it.
    if ( mProgressDialog == null ) {
      mProgressDialog = new ProgressDialog(this);
      mProgressDialog.setCancelable(false);
      mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    mProgressDialog.show();
  }

  /**
   * Safe to call when no dialog exists or it is already hidden.
   */
  private void dismissProgressDialog() {
    if ( mProgressDialog != null && mProgressDialog.isShowing() ) {
      mProgressDialog.dismiss();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d(TAG, "on resume...");

    // After onPause the field is null, so a new thread runs setUp again; the condition variable is
    // already open, so it goes straight on to startPreview.
    if(mCameraStartUpThread == null) {
      mCameraStartUpThread = new CameraStartUpThread();
      mCameraStartUpThread.start();
    }
    
    mOrientationEventListener.enable();
  }
  
  /**
   * Cancels and joins the start-up thread so it cannot start a preview after onPause closes the
   * camera. If the join is interrupted, the field keeps its reference.
   */
  private void waitCameraStartUpThread() {
    try {
      if(mCameraStartUpThread != null) {
        mCameraStartUpThread.cancel();
        mCameraStartUpThread.join();
        mCameraStartUpThread = null;
      }
    } catch ( InterruptedException e ) {
      // ignore
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    Log.d(TAG, "on pause...");

    // Stopped first so no orientation updates reach a camera that is about to close.
    mOrientationEventListener.disable();

    // Must finish before stopPreview and closeCamera, because the thread itself calls setUp and
    // startPreview.
    waitCameraStartUpThread();
    
    stopPreview();
    mCameraController.closeCamera();

    // release picture, once the saver has finished writing it
    mMediaSaver.waitDone();
    if ( mPicture != null && !mPicture.isRecycled() ) {
      mPicture.recycle();
    }
    mPicture = null;

    // A picture awaiting confirmation is dropped on pause: the URI and frozen preview are cleared
    // and the normal buttons come back.
    if ( mModePlugin && mLastUri != null ) {
      mLastUri = null;
      mMaskController.clearPreviewBitmap();
      mHandler.sendEmptyMessage(MSG_HIDE_CONFIRM_BUTTON);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    Log.d(TAG, "on destroy...");

    // Frees the frozen preview bitmap before the camera manager and emoji manager are shut down.
    mMaskController.clearPreviewBitmap();
    
    // quit camera manager
    mCameraController.quit();
    
    mEmojiManager.quit();
  }

  @Override
  public void onSurfaceCreated( SurfaceHolder surfaceHolder) {
    // The holder is passed to the camera asynchronously; starting the preview is left to the
    // start-up thread or switchCamera.
    mCameraController.setPreviewDisplayAsync(surfaceHolder);
  }

  @Override
  public void onSurfaceChanged( int width, int height) {
    // 这里可能需要更新参数，暂时不处理
  }

  @Override
  public void onSurfaceDestroyed() {
    // stopPreview checks that the camera is neither released nor paused, so this is harmless after
    // onPause.
    stopPreview();
  }

  /**
   * Called from the start-up thread; the camera parameters are chosen against the full display
   * size before the preview starts.
   */
  private void startPreview() {
    // check preview size
    DisplayMetrics dsp = getResources().getDisplayMetrics();
    int width = dsp.widthPixels;
    int height = dsp.heightPixels;

    mCameraController.setPreviewDisplayAsync(mPreview.getSurfaceHolder());
    mCameraController.updateParameters(width, height);
    mCameraController.startPreview();
  }

  private void stopPreview() {
    // Calls stopPreview only on a camera that is open and not paused.
    if ( !mCameraController.isReleased() && !mCameraController.isPaused() ) {
      mCameraController.stopPreview();
    }
  }

  @Override
  public void onClick( GalleryView.Picture pic) {
    String name = pic.getId();
    selectEmoji(name);
  }

  /**
   * In normal mode both sizes are 0; the result comes back through onPictureTaken.
   */
  private void handlePictureTake() {
    mCameraController.takePicture(this, mCaptureWidth, mCaptureHeight);
  }

  /**
   * Capture mode ends the activity, returning the saved URI or RESULT_CANCELED if none exists.
   * Plugin mode restores the normal buttons and opens ShareActivity with a file URI built from the
   * image's DATA column.
   */
  private void handleOk() {
    if ( mModeCapture ) {
      if ( mLastUri != null ) {
        Intent data = new Intent();
        data.setData(mLastUri);
        setResult(RESULT_OK, data);
      } else {
        setResult(RESULT_CANCELED);
      }
      mLastUri = null;
      finish();
    } else if( mModePlugin ) {
      // 显示处理框隐藏然后显示相机按钮
      mHandler.sendEmptyMessage(MSG_HIDE_CONFIRM_BUTTON);
      
      // Resolves the content URI to a file path; an empty or null cursor only logs a warning.
      Cursor cur = getContentResolver().query(mLastUri, null, null, null, null);
      if(cur != null && cur.getCount() != 0) {
        cur.moveToFirst();
        int idx = cur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
        String path = cur.getString(idx);
        Intent shareIntent = new Intent(this, ShareActivity.class);
        shareIntent.setData(Uri.fromFile(new File(path)));
        startActivity(shareIntent);
      } else {
        Log.w(TAG, "qury image path failed!");
      }
      if(cur != null) {
        cur.close();
      }
    }
  }

  /**
   * Parsed as (!capture && !plugin) || uri == null, so with no pending picture the activity
   * finishes. With a pending picture it discards the URI and frozen preview and restarts the live
   * preview.
   */
  private void handleCancel() {
    if ( !mModeCapture && !mModePlugin || mLastUri == null ) {
      finish();
    } else {
      mLastUri = null;
      mMaskController.clearPreviewBitmap();
      mCameraController.startPreview();
      mHandler.sendEmptyMessage(MSG_HIDE_CONFIRM_BUTTON);
    }
  }

  private void switchCamera() {
    // With a single camera only an alert is shown; otherwise the next camera is opened on the
    // current surface.
    if ( mCameraController.getCameraNumber() == 1 ) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(getString(R.string.camera_alert)).setNeutralButton("Close", null);
      AlertDialog alert = builder.create();
      alert.show();
    } else {
      // The returned camera id is stored so onCreate's prepare opens the same camera next launch.
      int camera = mCameraController.switchCamera(mPreview.getSurfaceHolder());
      mMaskController.clearMask();
      mSettings.storeCamera(camera);
      // send msg
      mHandler.sendEmptyMessage(MSG_RELAYOUT_PREVIEW);
      
      // because 'surface changed' is asynchronize with thread 'switch camera',
      // so the startPreview just can be here, not in 'surface changed'
      DisplayMetrics dsp = getResources().getDisplayMetrics();
      int width = dsp.widthPixels;
      int height = dsp.heightPixels;
      mCameraController.updateParameters(width, height);  // it has to be done first
      mCameraController.startPreview();
      
      // Applies the last known orientation at once, because the new camera has had no orientation
      // event yet.
      mCameraController.onOrientationChanged(mLastRawOrientation);
    }

  }

  /**
   * Quality rules: a quality extra wins, capped at 100 (120 becomes 100); otherwise a size extra
   * asks ImageUtil for a quality that fits that byte budget; otherwise 80 is used. A null picture
   * saves nothing.
   */
  private void saveImage( Bitmap picture) {
    if ( picture == null ) {
      return;
    }

    // The name is queued and popped at once by getTitle, so getDate returns the time of this same
    // entry.
    mNamedImages.nameNewImage(getContentResolver(), System.currentTimeMillis());
    String title = mNamedImages.getTitle();
    long now = mNamedImages.getDate();
    String path = null;

    int quality = 80;

    if ( mCaptureQuality > 0 ) {
      // if quality is set, use it
      quality = Math.min(mCaptureQuality, 100);
    } else if ( mCaptureSize > 0 ) {
      // if size is set, find the suitable quality
      quality = ImageUtil.getHintJpegQuality(picture, mCaptureSize);
    }

    // Enqueue save picture job
    if ( PICTURE_DEBUG ) {
      Log.d(TAG, String.format("save picture, width: %d, height: %d, quality: %d, title: %s, date: %d", picture.getWidth(),
          picture.getHeight(), quality, title, now));
    }
    // Saving runs through MediaSaver, and this activity is the listener, so onMediaSaved follows
    // with the new URI.
    mMediaSaver.addImage(picture, quality, title, now, path, 0, this);
  }

  /**
   * Sends the four button ids to their handlers; any other view id is ignored.
   */
  public void onClick( View view) {
    switch ( view.getId() ) {
      case R.id.button_take_picture:
        handlePictureTake();
        break;
      case R.id.button_ok:
        handleOk();
        break;
      case R.id.button_cancel:
        handleCancel();
        break;
      case R.id.button_switch_camera:
        switchCamera();
        break;
    }
  }

  /**
   * FIFO of title/date pairs: nameNewImage appends, getTitle removes the head and remembers it,
   * and getDate reads the remembered entry.
   */
  private static class NamedImages {
    private static class NamedEntity {
      String title;
      long   date;
    }

    private NamedEntity           mNamedEntity;
    private ArrayList<NamedEntity> mQueue = new ArrayList<NamedEntity>();

    public NamedImages() {

    }

    /**
     * Builds the title from the timestamp through Util.createJpegName; the resolver argument is
     * not read.
     */
    public void nameNewImage( ContentResolver resolver, long date) {
      NamedEntity r = new NamedEntity();
      r.title = Util.createJpegName(date);
      r.date = date;
      mQueue.add(r);
    }

    public String getTitle() {
      String title = null;
      if ( mQueue.isEmpty() ) {
        mNamedEntity = null;
      } else {
        mNamedEntity = mQueue.get(0);
        mQueue.remove(0);
        title = mNamedEntity.title;
      }
      return title;
    }

    // Must be called after calling getTitle().
    public long getDate() {
      // Returns -1 when the last getTitle found the queue empty.
      return (mNamedEntity == null) ? -1 : mNamedEntity.date;
    }
  }

  /**
   * switch the gallery to the given category: clear all pictures from gallery,
   * select the empty emoji, and add each emoji of the category to gallery
   */
  private void switchCategory( String categoryStr) {
    // if already the category, ignore it
    if ( mEmojiCurrentCategory.equals(categoryStr) ) {
      // Selecting the current tab again does nothing, so the gallery and selection stay as they
      // are.
      Log.d(TAG, "already the category, ignored.");
      return;
    }
    
    // show progress dialog - will be closed at the end of 'for'
    mHandler.sendEmptyMessage(MSG_SHOW_PROGRESSDIALOG);

    // Lets EmojiManager release cached data before the other category's cells are shown.
    mEmojiManager.trim();

    List<String> list = null;
    for ( final EmojiCategory category : mCategories ) {
      if ( categoryStr.equals(Integer.toString(category.id)) ) {
        list = category.emojis;
        break;
      }
    }

    // A category id not found in mCategories leaves the current category unchanged.
    if ( list == null ) {
      Log.w(TAG, "empty category list found!");
      return;
    }

    // The category is stored in settings by the selectEmoji call that follows.
    mEmojiCurrentCategory = categoryStr;
    mGalleryView.setCategory(mEmojiCurrentCategory);
    mGalleryView.clearPicture();

    // first add "edit start" gallery unit
    addDefaultEmoji();

    // Switching always resets the selection to the empty emoji.
    selectEmoji(EMPTY_EMOJI_NAME);

    // Only emojis already installed for this category are listed; later installs are added by
    // loadEmoji's listener while this category is current.
    for ( String emoji : list ) {
      mGalleryView.addPicture(emoji);
    }

    // close progress dialog
    mHandler.sendEmptyMessage(MSG_HIDE_PROGRESSDIALOG);
    
    // yes, call gc manually - it may be a bad thing
    System.gc();
    System.gc();
  }

  /**
   * Each radio button's tag holds its category id string.
   */
  @Override
  public void onCheckedChanged( RadioGroup group, int checkedId) {
    View radioButton = group.findViewById(checkedId);
    String categoryStr = (String) radioButton.getTag();
    switchCategory(categoryStr);
  }

  /**
   * Adds the placeholder cell that stands for "no emoji".
   */
  private void addDefaultEmoji() {
    mGalleryView.addPicture(EMPTY_EMOJI_NAME);
  }

  /**
   * Releases the previous emoji's bitmap before filling the new one. An unknown name falls back to
   * the empty cell with a null emoji, which clears the overlay, and the stored choice is updated
   * so bindCategory can restore it.
   */
  private void selectEmoji( String emoji) {
    Emoji e = mEmojiManager.getEmoji(emoji);
    if ( e != null ) {
      // release previous emoji's bitmap
      Emoji prevEmoji = mMaskController.getCurrentEmoji();
      if ( prevEmoji != null ) {
        prevEmoji.releaseBitmap();
      }
      // fill bitmap into emoji
      mEmojiManager.fillEmojiBitmap(emoji);
    } else {
      emoji = EMPTY_EMOJI_NAME;
    }

    mSettings.storeCategory(mEmojiCurrentCategory);
    mSettings.storeEmoji(emoji);

    mGalleryView.setSelected(emoji);
    mMaskController.setCurrentEmoji(e);
  }

  // touch focus
  private int mFocusAreaSize;

  /**
   * Focuses on a square of mFocusAreaSize around the tapped point; returns false when no
   * controller exists.
   */
  @Override
  public boolean onTap( int x, int y) {
    if ( mCameraController != null ) {
      return mCameraController.focus(x, y, mFocusAreaSize, mFocusAreaSize);
    }

    return false;
  }

  /**
   * Bound to the main looper in onCreate, so every case here runs on the UI thread no matter which
   * thread posted it.
   */
  @SuppressLint("HandlerLeak")
  private class CameraHandler extends Handler {

    @Override
    public void handleMessage( Message msg) {
      switch ( msg.what ) {
        // Confirm state: only the OK button stays among these controls; the shutter, switch,
        // category and gallery views are hidden.
        case MSG_SHOW_CONFIRM_BUTTON:
          show(R.id.button_ok);
          hide(R.id.button_switch_camera);
          hide(R.id.emoji_category);
          hide(R.id.gallery);
          hide(R.id.button_take_picture);
          break;
        // Back to shooting state: the normal controls return and OK is hidden.
        case MSG_HIDE_CONFIRM_BUTTON:
          hide(R.id.button_ok);
          show(R.id.button_switch_camera);
          show(R.id.button_take_picture);
          show(R.id.gallery);
          show(R.id.emoji_category);
          break;
        case MSG_RELAYOUT_PREVIEW:
          relayoutPreview();
          break;
        case MSG_SHOW_PROGRESSDIALOG:
          showProgressDialog();
          break;
        case MSG_HIDE_PROGRESSDIALOG:
          dismissProgressDialog();
          break;
        // msg.obj carries the thumbnail cropped in onPictureTaken; a null thumbnail leaves the
        // view unchanged.
        case MSG_DISPLAY_THUMB:
          Bitmap thumb = (Bitmap)msg.obj;
          if(thumb != null) {
            // 设置缩略图
            ImageView im = (ImageView) findViewById(R.id.thumb_nal);
            im.setImageBitmap(thumb);
          }
          break;
        default:
          super.handleMessage(msg);
          break;
      }
    }

  }

  /**
   * emoji category, for loading
   *
   */
  private class EmojiCategory {
    /**
     * id is a string-array resource id; emojis is filled as loadEmoji's install callbacks arrive.
     */
    int          id;
    List<String> emojis;

    /**
     * build a category
     * 
     * @param _id
     */
    EmojiCategory( int _id) {
      id = _id;
      emojis = new ArrayList<String>();
    }

    /**
     * load all emoji pictures in category
     */
    void load() {
      loadEmoji(id, emojis);
    }
  }

  /**
   * Runs the camera set-up off the UI thread, then waits for onCreate's go-ahead before starting
   * the preview.
   */
  private class CameraStartUpThread extends Thread {
    /**
     * Volatile so a cancel from the main thread is seen by run().
     */
    private volatile boolean mCancelled;
    
    /**
     * Sets the flag and interrupts; run() checks the flag before setUp and again before
     * startPreview.
     */
    public void cancel() {
      mCancelled = true;
      interrupt();
    }
    
    public boolean isCanceled() {
      return mCancelled;
    }
    
    @Override
    public void run() {
      Log.d(TAG, "start up thread start...");
      
      // A thread cancelled before it runs skips the camera set-up entirely.
      if ( mCancelled ) {
        return;
      }

      mCameraController.setUp();
      mHandler.sendEmptyMessage(MSG_RELAYOUT_PREVIEW);

      // Waits until onCreate opens the condition; once open it stays open for later threads.
      mStartPreviewPrerequisiteReady.block();

      // Checked again so a cancel during setUp or the wait skips startPreview.
      if ( mCancelled ) {
        return;
      }

      startPreview();
    }
  }

  private class MyOrientationEventListener extends OrientationEventListener {
    public MyOrientationEventListener( Context context) {
      super(context);
    }

    @Override
    public void onOrientationChanged( int orientation) {
      // We keep the last known orientation. So if the user first orient
      // the camera then point the camera to floor or sky, we still have
      // the correct orientation.
      if ( orientation == ORIENTATION_UNKNOWN ) {
        return;
      }
      // Stored for switchCamera before being forwarded to the camera.
      mLastRawOrientation = orientation;
      mCameraController.onOrientationChanged(orientation);
    }
  }

  /**
   * Handles two result shapes. With a full picture it rotates or copies it into a mutable bitmap,
   * recycles the source when a new bitmap was made, and draws the current emoji on it. With only a
   * preview frame it freezes that frame in the mask and uses the mask's shadow as the picture.
   * Both paths then crop, post a thumbnail outside capture mode, and queue the save.
   */
  @Override
  public void onPictureTaken( Bitmap picture, int rotation, Bitmap preview, int degrees, boolean mirror) {
    
    long now = System.currentTimeMillis();
    long pre = now;
    
    // The dialog is hidden again in onMediaSaved.
    mHandler.sendEmptyMessage(MSG_SHOW_PROGRESSDIALOG);

    Bitmap picSave = null;
    if ( picture != null ) {
      Log.d(TAG, String.format("receive picture<%d, %d>, rotation: %d, mirror: %s", picture.getWidth(), picture.getHeight(), rotation, mirror?"yes":"no"));
      if (rotation != 0) {
        picSave = ImageUtil.rotateBimap(picture, rotation, mirror);
        // rotateBimap may return the same bitmap, which must not be recycled.
        if ( picSave != picture ) {
          picture.recycle();
        }
      } else {
        // With no rotation the picture is copied as mutable so PictureMarker can draw on it.
        picSave = ImageUtil.mutableBitmap(this, picture, mirror);
        
        // if mutable success, recycle immediately
        if ( picSave != null && picSave != picture ) {
          if(!picture.isRecycled()) {
            picture.recycle();
          }
        }
      }
      
      System.gc();

      now = System.currentTimeMillis();
      Log.d(TAG, "mutable cost " + (now - pre));
      pre = now;
      
      // compose mask 
      PictureMarker.composeMarker(picSave, mMaskController.getCurrentEmoji());
    } else {
      // Preview path: the frozen frame is shown in the mask and then read back through
      // shadowPreview, which waits for the UI thread.
      Log.d(TAG, String.format("receive preview<%d, %d>, degrees: %d, rotation: %d, mirror: %s", preview.getWidth(), preview.getHeight(), degrees, rotation, mirror?"yes":"no"));
      mMaskController.setPreviewBitmap(preview, degrees, mirror);
      
      // doing the rotate behind the display operation
      picSave = shadowPreview();
      // rotate picture
      if ( rotation != 0 ) {
        // Only a different bitmap replaces and recycles the shadow.
        Bitmap temp = ImageUtil.rotateBimap(picSave, rotation, false);
        if ( temp != picSave ) {
          picSave.recycle();
          picSave = temp;
        }
      }
      
      // if not in plugin mode, clear it here.
      if ( !mModePlugin ) {
        // Outside plugin mode the frozen preview is dropped at once instead of waiting for
        // confirmation.
        mMaskController.clearPreviewBitmap();
      }
    }

    // crop picture if necessary
    // clip larger bitmap to specific size
    if ( mCaptureWidth > 0 && mCaptureHeight > 0 ) {
      // An exact size takes precedence over a ratio. For example, width 640 and height 480 crop to
      // 640x480 and ignore any ratio; a result of null keeps the uncropped bitmap.
      Log.d(TAG, String.format("crop picture to size <%d, %d>", mCaptureWidth, mCaptureHeight));
      Bitmap croped = ImageUtil.cropBitmap(picSave, mCaptureWidth, mCaptureHeight);
      if ( croped != null ) {
        picSave.recycle();
        picSave = croped;
      }
    } else if ( mCaptureRatio > 0 ) {
      // Used only when no exact size is given, for example ratio 1.5.
      Log.d(TAG, "crop picture to ration " + mCaptureRatio);
      Bitmap croped = ImageUtil.cropBitmap(picSave, mCaptureRatio);
      if ( croped != null ) {
        picSave.recycle();
        picSave = croped;
      }
    }

    now = System.currentTimeMillis();
    Log.d(TAG, "composer cost " + (now - pre));
    pre = now;

    // get a thumb nail of the picture
    if(!mModeCapture) {
      // now we need display thumb for camera mode
      float ratio = ((float)picSave.getWidth()) / picSave.getHeight(); // w/h
      // For a 1600x1200 picture the ratio is about 1.333, so the crop target is 160x120.
      int w = (int) (THUMB_SIZE * ratio);
      int h = THUMB_SIZE;

      Bitmap thumb = ImageUtil.cropBitmap(picSave, w, h);
      // Sent to CameraHandler so the ImageView is updated on the UI thread.
      mHandler.obtainMessage(MSG_DISPLAY_THUMB, thumb).sendToTarget();
    }
    
    // save picture
    saveImage(picSave);
    // Kept so onMediaSaved or onPause can recycle it after the saver is done.
    mPicture = picSave;

    now = System.currentTimeMillis();
    Log.d(TAG, "take picture cost " + (now - pre));
  }

  /**
   * Records the URI, then either shows the confirm buttons (plugin mode) or restarts the live
   * preview, and recycles the saved bitmap.
   */
  @Override
  public void onMediaSaved( Uri uri) {
    Log.d(TAG, "picture saved at " + uri.toString());
    mLastUri = uri;
    
    if(mModePlugin) {
      mHandler.sendEmptyMessage(MSG_SHOW_CONFIRM_BUTTON);
    } else {
      mMaskController.clearPreviewBitmap();
      mCameraController.startPreview();
    }
    
    mHandler.sendEmptyMessage(MSG_HIDE_PROGRESSDIALOG);
    
    if ( mPicture != null && !mPicture.isRecycled() ) {
      mPicture.recycle();
    }
    mPicture = null;
    
    System.gc();
  }

  /**
   * Opens the last saved image in any viewer; if none is installed, only a warning is logged.
   */
  public void viewPicture( View v) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(mLastUri);
    try {
      startActivity(intent);
    } catch ( ActivityNotFoundException ex ) {
      Log.w(TAG, "Can't find activity to handle " + intent.toString());
    }
  }

  /**
   * Must not be called on the UI thread: there runOnUiThread would run the runnable at once, its
   * notifyAll would come before wait, and wait would not return. Any leftover shadow is recycled
   * first.
   */
  private Bitmap shadowPreview() {
    if(mShadowBitmap != null && !mShadowBitmap.isRecycled()) {
      mShadowBitmap.recycle();
      mShadowBitmap = null;
    }
    
    // the shadow is drawn on the UI thread, wait until it is done
    final Object waitDoneLock = new Object();
    // Runs on the UI thread and needs the lock, which the caller releases only inside wait(), so
    // the notify cannot arrive before the caller is waiting.
    final Runnable unlockRunnable = new Runnable() {
      public void run() {
        synchronized (waitDoneLock) {
          mShadowBitmap = mMaskController.shadow();
          waitDoneLock.notifyAll();
        }
      }
    };

    // Posting while holding the lock keeps the runnable from finishing before wait() starts.
    synchronized (waitDoneLock) {
      runOnUiThread(unlockRunnable);
      try {
        waitDoneLock.wait();
      } catch ( InterruptedException ex ) {
        Log.v(TAG, "waitDone interrupted");
      }
    }

    // Takes the bitmap and clears the field so the next call does not recycle the returned bitmap.
    Bitmap shadow = mShadowBitmap;
    mShadowBitmap = null;
    return shadow;
  }

  /**
   * Returns the view, or null when the id is not in this layout; hide works the same way with
   * GONE.
   */
  private View show( int id) {
    View view = findViewById(id);
    if ( view != null ) {
      view.setVisibility(View.VISIBLE);
    }
    return view;
  }

  private View hide( int id) {
    View view = findViewById(id);
    if ( view != null ) {
      view.setVisibility(View.GONE);
    }
    return view;
  }

  /**
   * Sizes the preview view to the camera's best surface size for the display; a null size, meaning
   * the camera is not ready, leaves the layout unchanged.
   */
  private void relayoutPreview() {
    DisplayMetrics dsp = getResources().getDisplayMetrics();
    int w = dsp.widthPixels;
    int h = dsp.heightPixels;
    Rect size = mCameraController.getOptimalSurfaceSize(w, h);
    if(size != null) {
      int width = size.width();
      int height =size.height();
      Log.d(TAG, String.format("preview size<%d, %d>", width, height));
      mPreview.setPreviewSize(width, height);
    } else {
      Log.d(TAG, "camera seems not ready");
    }
  }

  private void loadThumb() {
    ContentResolver cr = this.getContentResolver();
    // Newest images first by datetaken; the loops only log the column names and each DATA path.
    Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, "datetaken DESC");
    
    for(int i = 0; i < c.getColumnCount(); ++i) {
      String name = c.getColumnName(i);
      Log.d(TAG, "name: " + name);
    }
    
    while(c.moveToNext()) {
      int idx = c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
      String thumb = c.getString(idx);
      Log.d(TAG, "thumb: " + thumb);
    }
    
    c.close();
    
  }
}
