/*
 * Checks how Emoji and FaceMarker scale positions: a part's offset grows with the eye distance
 * relative to the emoji's base, and the eyes of the training face are mapped through the marker's
 * matrix only once.
 */
package com.prirotor.emoji;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlacementTest {

    @Test
    public void aPartsOffsetGrowsWithTheFaceOnce() {
        Emoji emoji = new Emoji();
        emoji.base = 60;
        Bitmap part = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        part.eraseColor(Color.RED);
        emoji.addItem(Emoji.Item.TYPE_EYE, part, 0, 20);
        FaceMarker face = new FaceMarker();
        // eyes 120 apart: twice the base
        face.leftEye.set(100, 100);
        face.rightEye.set(220, 100);
        // The scale is 120 / 60 = 2 and the eyes' midpoint is (160,100); the offset of 20 becomes
        // 40, so the 10x10 red part covers (160,140).
        emoji.relayout(face);

        Bitmap screen = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        emoji.draw(new Canvas(screen));
        // 20 package pixels below the eyes' midpoint are 40 here
        assertEquals(Color.RED, screen.getPixel(160, 140));
    }

    @Test
    public void eyesTakenFromTheTrainingFaceAreMappedOnceWithTheRect() {
        FaceMarker face = new FaceMarker();
        face.rect.set(100, 100, 300, 300);
        face.setRectEnabled(true);
        face.setLeftEyeEnabled(true);
        face.matrix.setScale(2, 2);
        // adjust scales the rect by 2, giving (200,200)-(600,600). expected takes the training
        // eyes from that already mapped rect, so eyes mapped by the matrix a second time would
        // differ by far more than 1 px.
        face.adjust();

        FaceMarker expected = new FaceMarker();
        expected.rect.set(200, 200, 600, 600);
        expected.shadow(FaceMarker.getTrainingFace());
        assertEquals(expected.leftEye.x, face.leftEye.x, 1);
        assertEquals(expected.rightEye.y, face.rightEye.y, 1);
    }
}
