/*
 * Opus codec entry: it is mono, registered with the engine's sample rate, and then given a bitrate
 * in native code. Two Opus instances are equal only when both the base fields and the bitrate
 * match.
 */
package com.ralsaren.streamer.codecs;

import com.ralsaren.streamer.Trbostreamer;

/**
 * Implementation of Opus codec.
 */
public final class Opus extends AudioCodec {

    private static final int CODEC_ID = 5;

    public static final String PAYLOAD_NAME = "opus";

    private native void init_opus(int bitrate);
    public final native int getBitrate();

    public Opus(int payloadType, int bitrate) {
        super(CODEC_ID, payloadType, PAYLOAD_NAME, 1, Trbostreamer.SAMPLE_RATE);

        // This runs after the base constructor, so the base class's native init has already run
        // when the bitrate is applied.
        init_opus(bitrate);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Opus that = (Opus) o;

        if (getBitrate() != that.getBitrate()) return false;

        return true;
    }
}
