/*
 * Base for codecs backed by a native object. The constructor creates that object and keeps its
 * handle in ptr, the getters read from it, and finalize frees it. The class also builds the rtpmap
 * text used to list and match codecs.
 */
package com.ralsaren.streamer.codecs;

import com.ralsaren.streamer.Trbostreamer;

public abstract class AudioCodec {

    public static final int DYNAMIC_PAYLOAD_TYPE = -1;

    static {
        Trbostreamer.loadLibrary();
    }


    public final native int getPayloadType();
    public final native String getName();
    public final native int getClockRate();
    public final native int getNumChannels();


    private native long init(int id, int staticPayloadType, String name, int channels, int clockRate);
    private native void free();


    /**
     * Handle returned by the native init and freed in finalize.
     */
    private final long ptr;


    protected AudioCodec(int id, int staticPayloadType, String RTPMapName, int channels, int RTPClockRate) {
        ptr = init(id, staticPayloadType, RTPMapName, channels, Trbostreamer.SAMPLE_RATE);
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        free();
    }


    /**
     * Gives the upper-cased name and the clock rate, plus the channel count only when it is not 1.
     * For example, a mono codec named "opus" at clock rate 8000 gives "OPUS/8000".
     */
    public final String getRtpmap() {
        if (getNumChannels() == 1) {
            return getName().toUpperCase() + "/" + getClockRate();
        } else {
            return getName().toUpperCase() + "/" + getClockRate() + "/" + getNumChannels();
        }
    }

    public final String getFmtp() {
        return null;
    }

    /**
     * Payload type is not compared, so the same codec under different payload types counts as
     * equal. The getClass check keeps different subclasses apart.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AudioCodec that = (AudioCodec) o;

        if (!getName().equals(that.getName())) return false;
        if (getNumChannels() != that.getNumChannels()) return false;
        if (getClockRate() != that.getClockRate()) return false;


        return true;
    }

    @Override
    public String toString() {
        return getRtpmap();
    }
}
