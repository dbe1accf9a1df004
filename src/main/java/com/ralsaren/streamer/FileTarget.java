/*
 * A Target that writes audio to a named file, created with no codec. Binding the filename, open,
 * close and codec selection all happen in native code.
 */
package com.ralsaren.streamer;

import com.ralsaren.streamer.codecs.AudioCodec;

public class FileTarget extends Target {
    public FileTarget(String filename) {
        super(null);
        init(filename);
    }

    private native void init(String filename);

    native void open();

    native void close();

    native void setAudioCodec(AudioCodec audioCodec) throws IllegalStateException;

}
