/*
 * Singleton Target for the speaker, created with no codec. Its open, close and setAudioCodec do
 * nothing in Java, so many streams can share it.
 */
package com.ralsaren.streamer;

import com.ralsaren.streamer.codecs.AudioCodec;

public class SpeakerTarget extends Target {
    public static final SpeakerTarget INSTANCE = new SpeakerTarget();

    @Override
    void setAudioCodec(AudioCodec audioCodec) {
    }

    @Override
    void open() {
    }

    @Override
    void close() {
    }

    private SpeakerTarget() {
        super(null);
    }

    public static SpeakerTarget getInstance() {
        return INSTANCE;
    }
}
