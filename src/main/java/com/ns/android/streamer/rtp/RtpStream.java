/*
 * Contract for one RTP audio stream: opening and closing it, switching it on or off, and setting
 * its codec and volume; getAudioCodec may return null.
 */
package com.ns.android.streamer.rtp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ns.android.streamer.codec.AudioCodec;

public interface RtpStream {

    boolean isEnabled();

    void open();

    void setEnabled(boolean on);

    void close();

    void setAudioCodec(@NonNull AudioCodec codec);

    @Nullable
    AudioCodec getAudioCodec();

    void setVolume(int v);

}
