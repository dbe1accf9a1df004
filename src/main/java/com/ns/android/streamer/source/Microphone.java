package com.ns.android.streamer.source;

import com.ns.android.streamer.OpenSLEngine;
import com.ns.android.streamer.OpenSLException;
import com.ns.android.streamer.PcmFormat;
import com.ns.android.streamer.end.EndPoint;

/**
 * Audio recording point.
 * Captures audio from local microphone. See {@link #setSink}.
 * <p>
 * Attach {@link Microphone} instance to {@link #setSink(EndPoint)} with {@link #record()} to start gathering data.
 * Then detach it from sink with {@link #stop()} to send remaining buffered data.
 * <p>
 * <b>NOTE:</b> {@link android.Manifest.permission#RECORD_AUDIO} is required.
 *
 */
public class Microphone implements SourcePoint {

    /**
     * Handle to the native recorder. It is released in finalize, so the handle lives as long as
     * this object.
     */
    private final long ptr;

    /**
     * Creates new recording point.
     *
     * @param engine engine instance
     * @throws OpenSLException if any OpenSL error occurs
     */
    public Microphone(OpenSLEngine engine) {
        // Throws OpenSLException from native code if the recorder cannot be created.
        ptr = create(engine);
    }

    private static native long create(OpenSLEngine engine)
            throws OpenSLException;

    /**
     * Native resources are freed only when the object is garbage-collected, never by close().
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        destroy(ptr);
    }

    private static native void destroy(long ptr);

    /**
     * Opens the microphone. Microphone must be opened to receive audio data.
     *
     * @throws OpenSLException if any OpenSL error occurs
     */
    @Override
    public final native void open() throws OpenSLException;

    /**
     * Closes the microphone. Once microphone is closed it doesn't accept any
     * audio data until it will call {@link #open()} again.
     *
     * @throws OpenSLException if any OpenSL error occurs
     */
    @Override
    public final native void close() throws OpenSLException;

    /**
     * Reports whether open() has taken effect and close() has not yet been called.
     */
    @Override
    public final native boolean isOpened();

    /**
     * Applies output format to microphone.
     *
     * @param format requested output format
     */
    public final native void setFormat(PcmFormat format);

    /**
     * Sets target sink point of endpoint. See {@link com.ns.android.streamer.end.EndPoint}.
     * This point accepts audio data from microphone (disregarding the format) and sends it to
     * target sink point.
     *
     * @param sink target sink
     */
    @Override
    public final native void setSink(EndPoint sink);

    /**
     * Starts recording data from microphone. Recorder must be opened.
     *
     * @throws OpenSLException if any OpenSL error occurs
     */
    public final native void record() throws OpenSLException;

    /**
     * Stops recorder and sends remaining buffered data to target sink.
     *
     * @throws OpenSLException if any OpenSL error occurs
     */
    public final native void stop() throws OpenSLException;

    /**
     * Enables or disables this microphone point. While disabled it doesn't receive any audio data.
     *
     * @param on enabled or disabled
     */
    public final native void setEnabled(boolean on);

    /**
     * @return whether this microphone point is enabled
     */
    public final native boolean isEnabled();
}
