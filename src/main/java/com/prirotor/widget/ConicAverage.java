package com.prirotor.widget;

/**
 * Keeps the last depth samples of count channels; a channel's average weighs its newest sample
 * most (weights 1, 2, ... from oldest to newest).
 */
public class ConicAverage {
    private final float[][] mSamples;
    private final int[] mSizes;
    private final int[] mNext;

    public ConicAverage(int count, int depth) {
        mSamples = new float[count][depth];
        mSizes = new int[count];
        mNext = new int[count];
    }

    public void add(int id, float value) {
        float[] samples = mSamples[id];
        samples[mNext[id]] = value;
        mNext[id] = (mNext[id] + 1) % samples.length;
        mSizes[id] = Math.min(mSizes[id] + 1, samples.length);
    }

    /** The weighted mean, 0 with no samples. */
    public float compute(int id) {
        float[] samples = mSamples[id];
        int size = mSizes[id];
        float total = 0;
        float weights = 0;
        for (int age = 0; age < size; age++) {
            int index = (mNext[id] - 1 - age + samples.length) % samples.length;
            float weight = size - age;
            total += samples[index] * weight;
            weights += weight;
        }
        return size == 0 ? 0 : total / weights;
    }

    public void reset(int id) {
        mSizes[id] = 0;
        mNext[id] = 0;
    }
}
