/*
 * Keeps the camera screen's choices (camera id, category, emoji and a stored app version) in one
 * private SharedPreferences file, and each getter supplies a default when its key is absent.
 */
package com.prirotor.camera;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The camera screen's choices, kept in the app's SharedPreferences.
 */
public class Settings {
    /**
     * All keys live in this one file, so renaming the file or a key makes earlier stored values
     * unreadable and the getters fall back to their defaults.
     */
    private static final String PREFS = "settings";
    private static final String KEY_CAMERA = "camera";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_EMOJI = "emoji";
    private static final String KEY_APP_VERSION = "app_version";

    private final SharedPreferences mPrefs;

    public Settings(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The camera id last used, -1 when none is stored. */
    public int getCamera() {
        return mPrefs.getInt(KEY_CAMERA, -1);
    }

    public void storeCamera(int camera) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getCamera() already sees the new id.
        mPrefs.edit().putInt(KEY_CAMERA, camera).apply();
    }

    public String getCategory() {
        // Null when no category has been stored, so callers must handle that case.
        return mPrefs.getString(KEY_CATEGORY, null);
    }

    public void storeCategory(String category) {
        mPrefs.edit().putString(KEY_CATEGORY, category).apply();
    }

    /** The emoji last selected, "" when none is stored. */
    public String getEmoji() {
        return mPrefs.getString(KEY_EMOJI, "");
    }

    public void storeEmoji(String emoji) {
        mPrefs.edit().putString(KEY_EMOJI, emoji).apply();
    }

    public int getAppVersion() {
        // 0 when nothing has been stored yet, as on a first run.
        return mPrefs.getInt(KEY_APP_VERSION, 0);
    }

    public void storeAppVersion(int version) {
        mPrefs.edit().putInt(KEY_APP_VERSION, version).apply();
    }
}
