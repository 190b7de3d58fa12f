/*
 * Opens the named asset through the AssetManager, or logs a warning and returns null when the open
 * fails; the caller closes any stream it gets back.
 */
package com.prirotor.emoji;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class ResourceEmojiLoader extends EmojiLoader {
	private AssetManager mAsset;
	private String mResName;
	
	public ResourceEmojiLoader(AssetManager asset, String resName) {
		mAsset = asset;
		mResName = resName;
	}
	
	@Override
	public InputStream stream() {
		InputStream in = null;
		try {
			in = mAsset.open(mResName);
		} catch (IOException e) {
			Log.w("Emoji", e.getMessage());
		}
		return in;
	}
	
}
