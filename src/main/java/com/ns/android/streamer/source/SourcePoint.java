package com.ns.android.streamer.source;

import com.ns.android.streamer.AudioPoint;
import com.ns.android.streamer.end.EndPoint;

/**
 * Audio source point interface.
 * Source point has one audio sink point.
 *
 */
public interface SourcePoint extends AudioPoint {

    /**
     * Sets the sink point for received data by this source.
     * This point propagates received data through to the <u>single input</u> of {@code sink}.
     *
     * @param sink Audio sink point
     */
    void setSink(EndPoint sink);
}
