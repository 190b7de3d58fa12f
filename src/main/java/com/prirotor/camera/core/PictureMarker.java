package com.prirotor.camera.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.prirotor.emoji.Emoji;

public class PictureMarker {

    /**
     * Draws the emoji onto the picture where it was last laid out on a face; nothing without an
     * emoji.
     */
    public static void composeMarker(Bitmap picture, Emoji emoji) {
        if (picture == null || emoji == null) {
            return;
        }
        emoji.draw(new Canvas(picture));
    }
}
