/*
 * Tracks installed emoji packages by name, each with its parsed header and the loader it came
 * from, plus an LRU cache of cropped thumbnails. installEmoji and getEmojiThumbAsync post work to
 * a background HandlerThread, and listeners are called on that thread. Every read opens the
 * package again through loader.stream(): once for the header at install, once per thumbnail
 * decode, and once in fillEmojiBitmap for the part bitmaps. setThumbSize should precede thumbnail
 * loads, because the crop uses those sizes. After quit the map, cache and handler are null and the
 * manager cannot be reused.
 */
package com.prirotor.emoji;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.prirotor.camera.core.Util;
import com.prirotor.util.ImageUtil;
import com.prirotor.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EmojiManager {

    private static final String TAG = "Emoji";

    /**
     * The loader is kept so that thumbnails and part bitmaps can later be re-read from the same
     * package.
     */
    private static class EmojiData {
        Emoji emoji;
        EmojiHeader emojiHeader;
        EmojiLoader loader;
    }

    /**
     * Keyed by the package name taken from the header.
     */
    private Map<String, EmojiData> mEmojiMap;

    private Bitmap mDefaultThumb;

    private int mGalleryItemHeight;

    private int mGalleryItemWidth;

    private LruCache<String, Bitmap> mLruCache;

    private HandlerThread mHandlerThread;

    private Handler mHandler;

    private static class EmojiInstallRequest {
        EmojiLoader loader;
        EmojiInstallListener listener;
    }

    public static interface EmojiInstallListener {
        void onEmojiInstalled(Emoji emoji);
    }

    private static class ThumbLoadRequest {
        String name;
        ThumbLoadListener listener;
    }

    public static interface ThumbLoadListener {
        void onThumbLoaded(String name, Bitmap thumb);
    }

    /**
     * Runs on the emoji_loader thread, so both listener types are called there and not on the
     * thread that made the request.
     */
    private class EmojiHandler extends Handler {

        static final int MSG_INSTALL = 1;
        static final int MSG_LOAD_THUMB = 2;

        public EmojiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INSTALL: {
                    EmojiInstallRequest request = (EmojiInstallRequest) msg.obj;
                    EmojiLoader loader = request.loader;
                    Emoji emoji = install(loader);
                    // A failed header parse returns null, so no install callback is made.
                    if (emoji != null && request.listener != null) {
                        request.listener.onEmojiInstalled(emoji);
                    }
                    System.gc();
                    System.gc();
                    break;
                }
                
                case MSG_LOAD_THUMB: {
                    ThumbLoadRequest request = (ThumbLoadRequest) msg.obj;
                    // Also reports a null bitmap when the name is not installed or the thumbnail
                    // cannot be decoded.
                    Bitmap bitmap = loadEmojiThumb(request.name);
                    if (request.listener != null) {
                        request.listener.onThumbLoaded(request.name, bitmap);
                    }
                    break;
                }

                default:
                    super.handleMessage(msg);
            }
        }
    }

    public EmojiManager() {
        // Installed on emoji_loader and read on other threads.
        mEmojiMap = new ConcurrentHashMap<String, EmojiData>();
        // The cache holds 1,048,576 bytes; a 100x100 thumbnail at 4 bytes per pixel takes 40,000
        // bytes, so about 26 of them fit.
        mLruCache = new EmojiLruCache(1024 * 1024);
        mHandlerThread = new HandlerThread("emoji_loader", Process.THREAD_PRIORITY_DEFAULT);
        mHandlerThread.start();
        // getLooper returns the looper of the thread started just above.
        mHandler = new EmojiHandler(mHandlerThread.getLooper());
    }

    private static class EmojiLruCache extends LruCache<String, Bitmap> {

        public EmojiLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Entries are sized in bytes, as row bytes times height, to match the byte limit.
            return value.getRowBytes() * value.getHeight();
        }
        
        /**
         * Each bitmap that leaves the cache is recycled, so a thumbnail handed out earlier cannot
         * be drawn once the cache drops it.
         */
        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue,
                Bitmap newValue) {
            Log.d(TAG, "recycle "+key + ", evicted: "+evicted);
            if (!oldValue.isRecycled()) {
                oldValue.recycle();
            }
        }
    }

    public void setDefaultThumb(String path, Bitmap defaultThumb) {
        // The manager takes ownership of this bitmap, and quit recycles it.
        mDefaultThumb = defaultThumb;
    }

    public Bitmap getDefaultThumb() {
        return mDefaultThumb;
    }

    public void trim() {
        // This shrinks the cache to a third of its limit: 1,048,576 / 3 = 349,525 bytes.
        mLruCache.trimToSize(mLruCache.maxSize() / 3);
    }

    public void setThumbSize(int width, int height) {
        mGalleryItemWidth = width;
        mGalleryItemHeight = height;
    }

    /**
     * Only the header is read here; the returned Emoji has no parts until fillEmojiBitmap runs.
     */
    private Emoji install(EmojiLoader loader) {
        InputStream inputStream = loader.stream();
        EmojiHeader emojiHeader = EmojiParser.parse(inputStream);
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (emojiHeader == null) {
            Log.e(TAG, "Parser emoji header failed!");
            return null;
        }

        Emoji emoji = new Emoji();
        emoji.base = emojiHeader.base;
        emoji.name = emojiHeader.name;

        EmojiData emojiData = new EmojiData();
        emojiData.emoji = emoji;
        emojiData.emojiHeader = emojiHeader;
        emojiData.loader = loader;

        addToCache(emojiData);

        return emoji;
    }

    private void addToCache(EmojiData emojiData) {
        // Packages without a name are not recorded, so getEmoji cannot find them; a later package
        // with the same name replaces the earlier entry.
        if (emojiData.emoji.name != null) {
            if (mEmojiMap == null) {
                Log.d(TAG, "emoji map is null");
                return;
            }
            EmojiData evict = mEmojiMap.put(emojiData.emoji.name, emojiData);
            if (evict != null) {
                Log.w(TAG, "replace emoji " + evict.emoji.name);
            }
        }
    }
    
    public Emoji getEmoji(String name) {
        EmojiData emojiData = mEmojiMap.get(name);
        return (emojiData == null) ? null : emojiData.emoji;
    }

    /**
     * Asynchronously load emoji thumb
     */
    public Bitmap getEmojiThumbAsync(String name, ThumbLoadListener listener) {
        // Returns the cached thumbnail, or null on a miss. A miss queues a load at the front of
        // the queue, ahead of pending installs. Repeated misses before the load finishes queue
        // duplicate requests, and loadEmojiThumb's cache check stops all but the first from
        // decoding again.
        Bitmap bitmap = mLruCache.get(name);
        if (bitmap == null) {
            Log.d(TAG, "load missing thumb " + name);
            ThumbLoadRequest request = new ThumbLoadRequest();
            request.name = name;
            request.listener = listener;
            Message msg = mHandler.obtainMessage(EmojiHandler.MSG_LOAD_THUMB, request);
            mHandler.sendMessageAtFrontOfQueue(msg);
        }
        
        return bitmap;
    }
    
    /**
     * Unlike the async variant, a miss is decoded right away on the caller's thread.
     */
    public Bitmap getThumb(String name) {
        Bitmap bitmap = mLruCache.get(name);
        if (bitmap == null) {
            bitmap = loadEmojiThumb(name);
        }
        return bitmap;
    }

    private Bitmap loadEmojiThumb(String name) {
        // The cache is checked again because an earlier queued request for the same name may have
        // filled it.
        Bitmap bitmap = mLruCache.get(name);
        if (bitmap == null) {
            EmojiData emojiData = mEmojiMap.get(name);
            if (emojiData == null) {
                Log.d(TAG, "can't find emoji info, name " + name);
                return null;
            }
            InputStream inputStream = emojiData.loader.stream();
            bitmap = EmojiParser.parseThumb(inputStream, emojiData.emojiHeader);
            try {
                inputStream.close();
            } catch (IOException e) {
            }

            if (bitmap != null) {
                Bitmap temp = bitmap;
                // Only the cropped copy is cached; the full decoded thumbnail is recycled at once.
                bitmap = ImageUtil.cropBitmap(temp, mGalleryItemWidth, mGalleryItemHeight);
                temp.recycle();
                Log.d(TAG, String.format("add picture %s to cache, cache size %d ", name,
                        mLruCache.size()));
                Log.d(TAG, mLruCache.toString());
                mLruCache.put(name, bitmap);
            }
        }
        return bitmap;
    }
    
    public boolean fillEmojiBitmap(String name) {
        // Decodes every part bitmap on the caller's thread. It returns false only for an unknown
        // name, and true even if decoding fails partway.
        EmojiData emojiData = mEmojiMap.get(name);
        if (emojiData == null) {
            return false;
        }
        InputStream inputStream = emojiData.loader.stream();
        EmojiParser.fillBitmap(inputStream, emojiData.emojiHeader, emojiData.emoji);
        try {
            inputStream.close();
        } catch (IOException e) {
        }
        return true;
    }

    public List<Emoji> getInstalledEmoji() {
        List<Emoji> list = new ArrayList<Emoji>();
        // Hash order, so the list order is unspecified.
        Set<String> keySet = mEmojiMap.keySet();
        for (String name : keySet) {
            EmojiData emojiData = mEmojiMap.get(name);
            list.add(emojiData.emoji);
        }
        return list;
    }

    public void quit() {
        
        // Pending install and thumbnail requests are dropped before the loop thread is stopped.
        mHandler.removeCallbacksAndMessages(null);
        Util.waitDone(mHandler);
        
        if (mHandlerThread.isAlive()) {
            mHandlerThread.quit();
        }
        
        // Evicting all entries recycles every cached thumbnail through entryRemoved.
        mLruCache.evictAll();
        mLruCache = null;
        
        mEmojiMap.clear();
        mEmojiMap = null;
        
        if (mDefaultThumb != null && !mDefaultThumb.isRecycled()) {
            mDefaultThumb.recycle();
        }
        
        mHandler = null;
        mHandlerThread = null;
    }
    
    public void installEmoji(EmojiLoader loader, EmojiInstallListener listener) {
        EmojiInstallRequest request = new EmojiInstallRequest();
        request.loader = loader;
        request.listener = listener;
        Message msg = mHandler.obtainMessage(EmojiHandler.MSG_INSTALL, request);
        // Install requests go to the back of the queue, so thumbnail requests queued later still
        // run first.
        msg.sendToTarget();
    }
    
}
