package com.ns.android.streamer;

import com.ns.android.streamer.codec.CodecException;

/**
 * Represents a point that delver the audio flow.
 * <p/>
 * If opened, this point is garanted to delivers the flow to a sink point.
 * Depending on the type of point, after being opened it can starts delivering flow even when
 * not explicitly started in the case of this point being a source point. The other case is when
 * this is a sink point, which delivers the flow only when explicitly started.
 * This difference in delivering behavior must be specified on the derived interfaces.
 */
public interface AudioPoint
{
    /**
     * Opens this point for use
     * <p/>
     * After opening this point all resources needed must be allocated.
     *
     * @throws OpenSLException
     */
    public void open() throws OpenSLException;

    /**
     * Closes this point for use
     * <p/>
     * After closing the point all resources must be released and
     * this point must be paused to prevent the flow to be delivered.
     *
     * @throws OpenSLException
     * @throws CodecException
     */
    public void close() throws OpenSLException, CodecException;

    /**
     * Returns if this point is opened
     *
     * @return {@code true} if this point is opened, {@code false} otherwise
     */
    public boolean isOpened();
}
