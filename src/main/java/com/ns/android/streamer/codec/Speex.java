/*
 * Speex codec wrapper whose constructors lead into one that calls the native create with the
 * quality, payload type, ptime, rate and channel count, and hands the handle to AudioCodec. When
 * no quality is given, 4 is used.
 */
package com.ns.android.streamer.codec;

import com.ns.android.streamer.Channels;
import com.ns.android.streamer.PcmFormat;
import com.ns.android.streamer.SampleRate;

public class Speex extends AudioCodec
{
    private static final int DEFAULT_QUALITY = 4;

    public Speex(int payloadType, int ptime, PcmFormat pcmFormat)
    {
        this(DEFAULT_QUALITY, payloadType, ptime, pcmFormat.getSampleRate(), pcmFormat.getChannels());
    }

    public Speex(int payloadType, int ptime, SampleRate sampleRate, Channels channels)
    {
        this(DEFAULT_QUALITY, payloadType, ptime, sampleRate, channels);
    }

    public Speex(int quality, int payloadType, int ptime, PcmFormat pcmFormat)
    {
        this(quality, payloadType, ptime, pcmFormat.getSampleRate(), pcmFormat.getChannels());
    }

    public Speex(int quality, int payloadType, int ptime, SampleRate sampleRate, Channels channels)
    {
        super(create(quality, payloadType, ptime, sampleRate.value(), channels.value()));
    }

    private static native long create(int quality, int payloadType, int ptime, int sampleRate, int channels);

    public native int getQuality();

    public native void setQuality(int quality);

    public static int getDefaultPayloadType(SampleRate sampleRate, Channels channels)
    {
        // Only the rate picks the payload type: a rate with SampleRate ordinal 1 gets 111,
        // whatever the channel count.
        return 110 + sampleRate.ordinal();
    }

}
