/*
 * Sink type accepted by the filters' setSink methods; adds no members.
 */
package com.ns.android.streamer.end;

import com.ns.android.streamer.AudioPoint;

public interface EndPoint extends AudioPoint {}
