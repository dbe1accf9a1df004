/*
 * Opus codec wrapper whose constructors all lead into one that calls the native create and hands
 * the returned handle to AudioCodec. When no bitrate is given, 64000 is used.
 */
package com.ns.android.streamer.codec;

import com.ns.android.streamer.Channels;
import com.ns.android.streamer.PcmFormat;
import com.ns.android.streamer.SampleRate;

public class Opus extends AudioCodec
{
    private static final int DEFAULT_BITRATE = 64000;

    public Opus(int payloadType, int ptime, PcmFormat pcmFormat)
    {
        this(DEFAULT_BITRATE, payloadType, ptime, pcmFormat.getSampleRate(), pcmFormat.getChannels());
    }

    public Opus(int payloadType, int ptime, SampleRate sampleRate, Channels channels)
    {
        this(DEFAULT_BITRATE, payloadType, ptime, sampleRate, channels);
    }

    public Opus(int bitrate, int payloadType, int ptime, PcmFormat pcmFormat)
    {
        this(bitrate, payloadType, ptime, pcmFormat.getSampleRate(), pcmFormat.getChannels());
    }

    public Opus(int bitrate, int payloadType, int ptime, SampleRate sampleRate, Channels channels)
    {
        // The enums are passed as their int values, the same form the native getters report back.
        super(create(bitrate, payloadType, ptime, sampleRate.value(), channels.value()));
    }

    private static native long create(int bitrate, int playloadType, int ptime, int sampleRate, int channels);

    public native int getBitrate();

    public native void setBitrate(int bitrate);

    /**
     * Speex style of calculating payload type.
     */
    public static int getDefaultPayloadType(SampleRate sampleRate, Channels channels)
    {
        // Example: a rate whose SampleRate ordinal is 2 gets 117. This range starts at 115,
        // between Speex at 110 and OpusRFC at 120.
        return 115 + sampleRate.ordinal(); // channels are not taken into account
    }
}
