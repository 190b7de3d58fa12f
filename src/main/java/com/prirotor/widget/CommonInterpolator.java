package com.prirotor.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.animation.Interpolator;

/**
 * The easing of GestureDetector's scrolls: each curve runs from 0 to 1 and comes to rest at the
 * end. It is a cubic whose starting slope is chosen by the last setter: a plain ease-out for a
 * distance, a steady slowing down for a bounce or a velocity, and the velocity itself where the
 * time is known too.
 */
public class CommonInterpolator implements Interpolator {
    // the steepest start that still never overshoots
    private static final float MAX_SLOPE = 3f;

    private float mSlope = MAX_SLOPE;

    public void setDistance(int distance) {
        mSlope = MAX_SLOPE;
    }

    public void setBoundDistanceAndTime(int distance, int time) {
        mSlope = 2f;
    }

    /**
     * Slowing down evenly from the velocity over the distance starts at twice the mean speed.
     */
    public void setVelocityDistance(float velocity, float distance) {
        mSlope = velocity == 0 ? MAX_SLOPE : 2f;
    }

    /**
     * Starts at velocity (px/s) over distance (px) in time (ms).
     */
    public void setVelocityDistanceTime(float velocity, float distance, int time) {
        if (distance == 0 || time <= 0) {
            mSlope = MAX_SLOPE;
        } else {
            mSlope = Math.min(MAX_SLOPE, Math.abs(velocity) * time / 1000f / Math.abs(distance));
        }
    }

    /**
     * Nothing to clear: the curve stays until the next setter.
     */
    public void reset() {
    }

    @Override
    public float getInterpolation(float t) {
        float a = mSlope;
        return a * t + (3 - 2 * a) * t * t + (a - 2) * t * t * t;
    }

    /**
     * Plots the curve over the bitmap, time to the right and progress upwards.
     */
    public void draw(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GREEN);
        float lastX = 0;
        float lastY = h;
        for (int x = 1; x < w; x++) {
            float y = h - getInterpolation((float) x / (w - 1)) * h;
            canvas.drawLine(lastX, lastY, x, y, paint);
            lastX = x;
            lastY = y;
        }
    }
}
