/*
 * Keeps a PCM format in a native object. The constructor passes the enums' integer values to
 * create and stores the returned pointer. The getters read those integers back and map them to
 * enums, and finalize destroys the native object when the wrapper is collected.
 */
package com.ns.android.streamer;

/**
 * Represents the basic stream parameters for a PCM audio stream.
 */
public class PcmFormat {

    /** A pointer to the native instance of this class */
    private final long ptr;

    public PcmFormat(SampleRate sampleRate, SampleSize sampleSize, Channels channels){
    	ptr = create(sampleRate.value(), sampleSize.value(), channels.value());
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        destroy(ptr);
    }

    private static native long create(int sampleRate, int sampleSize, int channels);
    private static native void destroy(long ptr);

    private native int getChannelsNative();
    private native int getSampleRateNative();
    private native int getSampleSizeNative();

    /**
     * valueOf throws IllegalArgumentException if the native side returns a channel count other
     * than 1 or 2.
     */
    public Channels getChannels(){
    	return Channels.valueOf(getChannelsNative());
    }

    public SampleSize getSampleSize(){
    	return SampleSize.valueOf(getSampleSizeNative());
    }

    public SampleRate getSampleRate(){
    	return SampleRate.valueOf(getSampleRateNative());
    }

    @Override
    public String toString() {
    	return "PcmFormat{" +
    			"SampleRate=" + getSampleRateNative() +
    			", SampleSize=" + getSampleSizeNative() +
    			", Channels=" + getChannelsNative() +
    			"}";
    }
}
