package com.prirotor.emoji;

import android.content.Context;

/**
 * The camera's sounds, played by the framework: 0 is the shutter click, 1 focus complete.
 */
public class MediaActionSound {
    private final android.media.MediaActionSound mSound = new android.media.MediaActionSound();

    public MediaActionSound(Context context) {
        mSound.load(android.media.MediaActionSound.SHUTTER_CLICK);
        mSound.load(android.media.MediaActionSound.FOCUS_COMPLETE);
    }

    public void play(int sound) {
        mSound.play(sound == 0 ? android.media.MediaActionSound.SHUTTER_CLICK
                : android.media.MediaActionSound.FOCUS_COMPLETE);
    }
}
