/*
 * Writes crash reports to a fixed file in the root of external storage, appending across runs.
 */
package com.prirotor.util;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Appends to the crash log on external storage.
 */
public class Logger {
    public static final String LOG_NAME = "camera_crash.log";

    private final PrintWriter mWriter;

    public Logger() throws FileNotFoundException {
        File file = new File(Environment.getExternalStorageDirectory(), LOG_NAME);
        // Earlier contents are kept. This PrintWriter does not flush on its own, so text may stay
        // buffered until finish closes it.
        mWriter = new PrintWriter(new FileOutputStream(file, true));
    }

    public void log(String format, Object... args) {
        mWriter.print(String.format(format, args));
    }

    public void log(Throwable ex) {
        ex.printStackTrace(mWriter);
    }

    public void finish() {
        mWriter.close();
    }
}
