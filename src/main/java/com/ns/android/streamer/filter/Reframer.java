/*
 * Wraps a native stage built from a PCM format and a new samples-per-channel count, with its sink
 * set through setSink and its packet size through setPacketSize; ptr is the native handle freed in
 * finalize.
 */
package com.ns.android.streamer.filter;

import com.ns.android.streamer.PcmFormat;
import com.ns.android.streamer.end.EndPoint;

public class Reframer implements Filter {
  private final long ptr;

  public Reframer(final PcmFormat pcm, int newSamplesPerChannel) {
    ptr = create(pcm, newSamplesPerChannel);
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    destroy(ptr);
  }

  private static native long create(final PcmFormat pcm, int newSamplesPerChannel);

  private static native void destroy(final long ptr);

  public final native void open();

  public final native boolean isOpened();

  public final native void close();

  public final native void setSink(EndPoint sink);

  public final native void setPacketSize(int packetSize);
}
