/*
 * Opus variant that always announces itself in SDP as OPUS/48000/2 and carries its real rate in
 * fmtp instead. Its constructors only forward to Opus.
 */
package com.ns.android.streamer.codec;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ns.android.streamer.Channels;
import com.ns.android.streamer.PcmFormat;
import com.ns.android.streamer.SampleRate;

public class OpusRFC extends Opus
{
    public OpusRFC(int payloadType, int ptime, PcmFormat pcmFormat)
    {
        super(payloadType, ptime, pcmFormat);
    }

    public OpusRFC(int payloadType, int ptime, SampleRate sampleRate, Channels channels)
    {
        super(payloadType, ptime, sampleRate, channels);
    }

    public OpusRFC(int bitrate, int payloadType, int ptime, PcmFormat pcmFormat)
    {
        super(bitrate, payloadType, ptime, pcmFormat);
    }

    public OpusRFC(int bitrate, int payloadType, int ptime, SampleRate sampleRate, Channels channels)
    {
        super(bitrate, payloadType, ptime, sampleRate, channels);
    }

    @NonNull
    @Override
    public String rtpmap()
    {
        return "OPUS/48000/2";
    }

    @Nullable
    @Override
    public String fmtp()
    {
        // Both fields carry the same rate, so when AudioCodec.build parses them back, maxrate
        // equals this codec's rate and the result is a mono OpusRFC at that rate. The "; "
        // separator matches the split pattern used there.
        int rate = getSampleRate().value();
        return "maxplaybackrate=" + rate + "; sprop-maxcapturerate=" + rate;
    }

    /**
     * RFC style of calculating payload type.
     */
    public static int getDefaultPayloadType(SampleRate sampleRate, Channels channels)
    {
        return 120 + sampleRate.ordinal(); // channels are not taken into account
    }
}
