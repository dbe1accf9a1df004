package com.ns.android.streamer.codec;

/**
 * G.711 A-law: 8000 Hz mono, static payload type 8.
 */
public class PCMA extends AudioCodec
{
    public static final int PAYLOAD_TYPE = 8;

    public PCMA()
    {
        // The payload type is fixed at 8; only the packet time is the default one.
        super(create(PAYLOAD_TYPE, DEFAULT_PTIME));
    }

    private static native long create(int payloadType, int ptime);
}
