/*
 * Keeps the native streaming engine's set of active streams and lets callers drop a stream either
 * at once or after a delay. Loading the class loads the native library and starts the engine. add
 * and remove then go straight to native code, while removeLater queues a timer task that removes
 * the stream only if it is still pending when the task fires. Both collections are guarded by a
 * lock on STREAMS_TO_REMOVE_LATER, so an add or remove made before the delay ends cancels the
 * pending removal.
 */
package com.ralsaren.streamer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class Trbostreamer {

    public static final int SAMPLE_RATE = 8000;
    public static final int BUFFER_LEN = 5;

    /**
     * Streams with a pending delayed removal; this list is also the lock object for itself and for
     * the map below.
     */
    private static final List<Stream> STREAMS_TO_REMOVE_LATER = new ArrayList<>();
    private static final Map<Stream, StreamRemoverThread> STREAM_REMOVER_THREAD_MAP = new HashMap<>();
    /**
     * A Timer has one background thread, so delayed removals and their callbacks run one at a time
     * on it.
     */
    private static final Timer TIMER = new Timer();

    static {
        loadLibrary();
        init(SAMPLE_RATE, BUFFER_LEN, true);
    }

    public interface Callback {
        public void onRemoved(Stream stream);
    }


    /**
     * Timer task for one delayed removal. Its callback list can hold null, because removeLater
     * passes its callback through unchanged, which is why run checks each entry.
     */
    private static class StreamRemoverThread extends TimerTask {

        private final Stream mStream;
        private final List<Callback> mCallbacks = new ArrayList<>();

        private StreamRemoverThread(Stream stream) {
            mStream = stream;
        }

        private StreamRemoverThread(Stream stream, Callback callback) {
            mStream = stream;
            mCallbacks.add(callback);
        }

        public void addCallback(Callback callback) {
            mCallbacks.add(callback);
        }

        @Override
        public void run() {
            synchronized (STREAMS_TO_REMOVE_LATER) {
                // If add or remove took the stream out of the list first, this task does nothing
                // and its callbacks never run.
                if (STREAMS_TO_REMOVE_LATER.contains(mStream)) {
                    removeNative(mStream);
                    STREAMS_TO_REMOVE_LATER.remove(mStream);
                    STREAM_REMOVER_THREAD_MAP.remove(mStream);
                    // Callbacks run on the timer thread while the lock is held, so a callback that
                    // blocks also stalls every add, remove and removeLater.
                    for (Callback c : mCallbacks) {
                        if (c != null)
                            c.onRemoved(mStream);
                    }
                }
            }
        }
    }


    public static void add(Stream stream) {
        synchronized (STREAMS_TO_REMOVE_LATER) {
            // Clearing the pending entry first stops an earlier removeLater from removing the
            // stream after it has been added again.
            STREAMS_TO_REMOVE_LATER.remove(stream);
            STREAM_REMOVER_THREAD_MAP.remove(stream);
            addNative(stream);
        }
    }
    public static void remove(Stream stream) {
        synchronized (STREAMS_TO_REMOVE_LATER) {
            STREAMS_TO_REMOVE_LATER.remove(stream);
            STREAM_REMOVER_THREAD_MAP.remove(stream);

            removeNative(stream);
        }
    }

    /**
     * Callback that closes the stream once it has left the engine, as in removeLater(s, 500,
     * CLOSE).
     */
    public static Callback CLOSE = new Callback() {
        @Override
        public void onRemoved(Stream stream) {
            stream.close();
        }
    };

    /**
     * A second call for a stream that is already pending does not reschedule. Its delay is
     * ignored, and only its callback joins the first task, which fires at the time the first call
     * set.
     */
    public static void removeLater(Stream stream, int delayMS, Callback callback) {
        synchronized (STREAMS_TO_REMOVE_LATER) {
            if (!STREAMS_TO_REMOVE_LATER.contains(stream)) {
                StreamRemoverThread thread = new StreamRemoverThread(stream, callback);
                STREAMS_TO_REMOVE_LATER.add(stream);
                STREAM_REMOVER_THREAD_MAP.put(stream, thread);
                TIMER.schedule(thread, delayMS);
            } else if (callback != null) {
                StreamRemoverThread thread = STREAM_REMOVER_THREAD_MAP.get(stream);
                if (thread != null)
                    thread.addCallback(callback);
            }
        }
    }

    public static void removeLater(Stream stream, int delayMS) {
        removeLater(stream, delayMS, null);
    }



    /**
     * A missing library only prints the stack trace, so the first native call afterwards throws
     * UnsatisfiedLinkError instead.
     */
    public static void loadLibrary() {
        try {
            System.loadLibrary("trbostreamer");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }


    /**
     * Finalizing any instance tears down the engine through the static destroy.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        destroy();
    }


    private static native void destroy() throws IllegalStateException;

    private static native long init(int sampleRate, int bufferLen, boolean debugLogging);

    private static native void addNative(Stream stream);
    private static native void removeNative(Stream stream);

}
