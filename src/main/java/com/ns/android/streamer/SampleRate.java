/*
 * Lists the five supported sample rates and maps between each constant and its rate in samples per
 * second, in both directions, for passing formats to and reading them from native code.
 */
package com.ns.android.streamer;

/**
 * Represents the sample rate of an audio stream.
 */
public enum SampleRate {
    SAMPLINGRATE_8000(8000), SAMPLINGRATE_16000(16000), SAMPLINGRATE_32000(32000), SAMPLINGRATE_44100(44100), SAMPLINGRATE_48000(48000);

    private final int mSampleRate;

    SampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    /**
     * Returns the numeric value in samples/second
     *
     * @return the numeric value
     */
    public int value() {
        return mSampleRate;
    }

    /**
     * Lookup by exact match: 44100 returns SAMPLINGRATE_44100, while 22050 throws
     * IllegalArgumentException with message 22050. This valueOf(int) is an overload and leaves the
     * enum's own valueOf(String) in place.
     */
    public static SampleRate valueOf(int sampleRate) {
        if (sampleRate == SAMPLINGRATE_8000.value()) {
            return SAMPLINGRATE_8000;
        } else if (sampleRate == SAMPLINGRATE_16000.value()) {
            return SAMPLINGRATE_16000;
        } else if (sampleRate == SAMPLINGRATE_32000.value()) {
            return SAMPLINGRATE_32000;
        } else if (sampleRate == SAMPLINGRATE_44100.value()) {
            return SAMPLINGRATE_44100;
        } else if (sampleRate == SAMPLINGRATE_48000.value()) {
            return SAMPLINGRATE_48000;
        } else {
            throw new IllegalArgumentException(String.valueOf(sampleRate));
        }
    }
}
