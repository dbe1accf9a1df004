/*
 * Speex codec entry: it is mono, created in narrowband mode, and then set up in native code with a
 * quality level from 0 to 10. Equality also requires the same quality.
 */
package com.ralsaren.streamer.codecs;

/**
 * Implementation of Speex codec.
 */
public final class Speex extends AudioCodec {

    private static final int CODEC_ID = 4;

    public static final String PAYLOAD_NAME = "speex";

    public static final int NARROWBAND_MODE = 8000;

    private native void init_speex(int quality);
    public final native int getQuality();

    public Speex(int byteRTPPayloadType, int quality) {
        super(CODEC_ID, byteRTPPayloadType, PAYLOAD_NAME, 1, NARROWBAND_MODE);

        // Values outside 0..10, such as 11 or -1, throw before init_speex runs.
        if (quality < 0 || quality > 10) {
            throw new IllegalArgumentException("Speex quality must be [0..10]");
        }
        init_speex(quality);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Speex that = (Speex) o;

        // Quality is read back from native code for the comparison.
        if (getQuality() != that.getQuality()) return false;

        return true;
    }
}
