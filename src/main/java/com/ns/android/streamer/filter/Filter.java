/*
 * Stage type usable both as a source and as a sink.
 */
package com.ns.android.streamer.filter;

import com.ns.android.streamer.end.EndPoint;
import com.ns.android.streamer.source.SourcePoint;

public interface Filter extends SourcePoint, EndPoint {}
