package com.ns.android.streamer.codec;

/**
 * G.711 mu-law: 8000 Hz mono, static payload type 0.
 */
public class PCMU extends AudioCodec
{
    public static final int PAYLOAD_TYPE = 0;

    public PCMU()
    {
        // The payload type is fixed at 0; only the packet time is the default one.
        super(create(PAYLOAD_TYPE, DEFAULT_PTIME));
    }

    private static native long create(int payloadType, int ptime);
}
