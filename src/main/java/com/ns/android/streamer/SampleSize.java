/*
 * Lists sample sizes in bytes per sample, 1, 2 or 4, with lookups in both directions.
 */
package com.ns.android.streamer;

// in bytes
public enum SampleSize {
    FIXED_8(1), FIXED_16(2), FIXED_32(4);

    private final int mSampleSize;

    SampleSize(int sampleSize) {
        mSampleSize = sampleSize;
    }

    /**
     * Return the literal value of this enum
     *
     * @return the literal value
     */
    public int value() {
        return mSampleSize;
    }

    /**
     * Lookup by exact match: 2 returns FIXED_16, while 3 throws IllegalArgumentException.
     */
    public static SampleSize valueOf(int sampleSize) {
        if (sampleSize == FIXED_8.value()) {
            return FIXED_8;
        } else if (sampleSize == FIXED_16.value()) {
            return FIXED_16;
        } else if (sampleSize == FIXED_32.value()) {
            return FIXED_32;
        } else {
            throw new IllegalArgumentException(String.valueOf(sampleSize));
        }
    }
}
