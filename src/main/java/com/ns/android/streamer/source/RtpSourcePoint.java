package com.ns.android.streamer.source;

import com.ns.android.streamer.NativeSocket;
import com.ns.android.streamer.codec.AudioCodec;
import com.ns.android.streamer.end.EndPoint;

/**
 * RTP source point.
 * Handles packets sent by RTP library and performs decoding.
 * Feeds sink point with real-time audio data.
 *
 */
public class RtpSourcePoint implements SourcePoint {

    /**
     * Handle to the native point. It is freed in finalize when the object is collected.
     */
    private final long ptr;
    private AudioCodec audioCodec;

    /**
     * Creates an instance of this point.
     *
     * @param nativeSocket a native socket instance
     * @param size         size of the jitter buffer in milliseconds
     */
    public RtpSourcePoint(NativeSocket nativeSocket, int size) {
        // The size argument is the jitter buffer length in milliseconds.
        ptr = create(nativeSocket, size);
    }

    private static native long create(NativeSocket nativeSocket, int size);

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        destroy(ptr);
    }

    private static native void destroy(long ptr);

    /**
     * Sends and receives data through encapsulated RTP socket from / to endpoint.
     */
    @Override
    public final native void open();

    /**
     * The state of this point.
     *
     * @return opened state
     */
    @Override
    public final native boolean isOpened();

    /**
     * Stops receiving data and closes native socket.
     */
    @Override
    public final native void close();

    /**
     * Sets the sink for this point.
     * The sink will receive source packets of the endpoint.
     *
     * @param sink target sink
     */
    @Override
    public final native void setSink(EndPoint sink);

    /**
     * Sets audio codec to use for working with RTP audio data.
     *
     * @param codec an instance of audio codec
     */
    public void setAudioCodec(AudioCodec codec) {
        // The native side is called only when a different instance is passed. Passing the same
        // codec object again does nothing, even if that object's state has changed.
        if (codec != audioCodec) {
            audioCodec = codec;
            setAudioCodecNative(audioCodec);
        }
    }

    public AudioCodec getAudioCodec() {

        return audioCodec;
    }

    /**
     * Sets the codec directly on the native side, bypassing the cached field that getAudioCodec()
     * reads.
     */
    public final native void setAudioCodecNative(AudioCodec codec);

    public final native boolean isEnabled();

    public final native void setEnabled(boolean on);
}
