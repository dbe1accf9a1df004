/*
 * Singleton Source for the microphone, created with no codec. Its open, close and setAudioCodec do
 * nothing in Java, so a Stream can open and close it any number of times.
 */
package com.ralsaren.streamer;

import com.ralsaren.streamer.codecs.AudioCodec;

public class MicrophoneSource extends Source {
    public static final MicrophoneSource INSTANCE = new MicrophoneSource();

    @Override
    void setAudioCodec(AudioCodec audioCodec) {
    }

    @Override
    void open() {
    }

    @Override
    void close() {
    }

    private MicrophoneSource() {
        super(null);
    }

    public static MicrophoneSource getInstance() {
        return INSTANCE;
    }
}
