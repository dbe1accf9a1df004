/*
 * Base class for every audio target, wrapping a native object whose handle, returned by init, is
 * stored in ptr. The static block loads the native library first. Equality and hashing follow the
 * handle, and finalize frees the native object. Unlike Source, the abstract setAudioCodec declares
 * no exception.
 */
package com.ralsaren.streamer;

import com.ralsaren.streamer.codecs.AudioCodec;

public abstract class Target {
    static
    {
        Trbostreamer.loadLibrary();
    }

    private final long ptr;

    private native void free();

    private native long init(AudioCodec audioCodec);

    abstract void open();

    abstract void close();

    abstract void setAudioCodec(AudioCodec audioCodec);

    public native void setMuted(boolean muted);

    public native boolean isMuted();

    public Target(AudioCodec audioCodec) {
        ptr = init(audioCodec);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        free();
    }

    @Override
    public int hashCode() {
        return Long.valueOf(ptr).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof Target && ptr == ((Target) obj).ptr;
    }
}
