/*
 * Joins arrays of sources and targets into one native stream built at construction. open opens
 * sources before targets, and close closes targets before sources, ignoring IllegalStateException
 * so one failing endpoint does not stop the rest. setMuted reaches every endpoint, and null arrays
 * are skipped.
 */
package com.ralsaren.streamer;

public class Stream {
    static {
        Trbostreamer.loadLibrary();
    }

    private native void free();

    private native long init(Source[] sources, Target[] targets);

    /**
     * Kept so open, close and setMuted can reach the Java endpoints; native init receives the same
     * arrays.
     */
    private final Source[] sources;
    private final Target[] targets;
    private final long ptr;

    public Stream(Source[] sources, Target[] targets) {
        this.sources = sources;
        this.targets = targets;
        ptr = init(sources, targets);
    }

    void open() {
        if (sources != null) {
            for (Source src : sources) {
                src.open();
            }
        }

        if (targets != null) {
            for (Target dst : targets) {
                dst.open();
            }
        }
    }

    /**
     * Reverse of open's order. An IllegalStateException from one endpoint is swallowed and the
     * loop moves on to the next.
     */
    void close() {
        if (targets != null) {
            for (Target dst : targets) {
                try {
                    dst.close();
                } catch (IllegalStateException e) {
                }
            }
        }
        if (sources != null) {
            for (Source src : sources) {
                try {
                    src.close();
                } catch (IllegalStateException e) {
                }
            }
        }
    }

    void setMuted(boolean muted) {
        if (sources != null) {
            for (Source src : sources) {
                src.setMuted(muted);
            }
        }

        if (targets != null) {
            for (Target dst : targets) {
                dst.setMuted(muted);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        free();
    }

    /**
     * Two Stream objects are equal only when they share a native handle.
     */
    @Override
    public int hashCode() {
        return Long.valueOf(ptr).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof Stream && ptr == ((Stream) obj).ptr;
    }
}
