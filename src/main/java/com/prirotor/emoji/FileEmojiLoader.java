/*
 * Opens the file at the given path as a buffered stream, or returns null when the file is
 * unreadable or the open fails; the caller closes any stream it gets back.
 */
package com.prirotor.emoji;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileEmojiLoader extends EmojiLoader {
	private String mPath;

	public FileEmojiLoader(String path) {
		mPath = path;
	}
	
	@Override
	public InputStream stream() {
		final File f = new File(mPath);
		InputStream in = null;
		if (f.canRead()) {
			try {
				in = new BufferedInputStream(new FileInputStream(f));
			} catch (FileNotFoundException e) {
				Log.w("Emoji", e.getMessage());
			}
		}
		return in;
	}
}
