/*
 * Gets a native codec handle for AudioCodec by passing the payload type, the ptime, and the
 * numeric values of the sample-rate and channel enums to the native create method.
 */
package com.ns.android.streamer.codec;

import com.ns.android.streamer.Channels;
import com.ns.android.streamer.SampleRate;

/**
 * Linear 16-bit (network byte order) PCM, uncompressed.
 */
public class L16 extends AudioCodec
{
    public L16(int payloadType, int ptime, SampleRate sampleRate, Channels channels)
    {
        super(create(payloadType, ptime, sampleRate.value(), channels.value()));
    }

    private static native long create(int payloadType, int ptime, int sampleRate, int channels);
}
