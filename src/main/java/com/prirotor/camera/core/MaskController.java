package com.prirotor.camera.core;

import android.graphics.Bitmap;

import com.prirotor.emoji.Emoji;

/**
 * What the camera screen asks of the view over the preview.
 */
public interface MaskController {
    void setFocusMarker(Bitmap marker);

    void setFocusAreaSize(int size);

    Emoji getCurrentEmoji();

    /** null for none. */
    void setCurrentEmoji(Emoji emoji);

    /** Freezes the taken frame under the mask, turned clockwise by degrees and mirrored when asked. */
    void setPreviewBitmap(Bitmap frame, int degrees, boolean mirror);

    void clearPreviewBitmap();

    /** Drops the faces. */
    void clearMask();

    /** What the mask shows, the frozen frame with the emoji, in a new bitmap of the view's size. */
    Bitmap shadow();
}
