package com.ns.android.streamer;

/**
 * Represents the number of channels of an audio stream.
 */
public enum Channels {
    MONO(1), STEREO(2);

    private final int mChannels;

    Channels(int channels) {
        mChannels = channels;
    }

    /**
     * Returns the number of channels.
     * <p/>
     * 1 for MONO and 2 for STEREO
     *
     * @return the number on channels
     */
    public int value() {
        return mChannels;
    }

    /**
     * Reverse of value(); any count other than 1 or 2 throws IllegalArgumentException.
     */
    public static Channels valueOf(int channels) {
        if (channels == MONO.value()) {
            return MONO;
        } else if (channels == STEREO.value()) {
            return STEREO;
        } else {
            throw new IllegalArgumentException(String.valueOf(channels));
        }
    }
}
