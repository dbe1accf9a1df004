/*
 * Wraps a native volume stage set up from a decibel range and a starting level on the SCALE_MIN to
 * SCALE_MAX scale, with its sink set by setSink; ptr is the native handle freed in finalize.
 */
package com.ns.android.streamer.filter;

import com.ns.android.streamer.end.EndPoint;

public class VolumeFilter implements Filter {
  public static final int SCALE_MIN = 0;
  public static final int SCALE_MAX = 100;

  private final long ptr;

  /**
   * Both RTP streams create it with -30 to 30 dB and level 50.
   */
  public VolumeFilter(byte minDb, byte maxDb, int valueScaled) {
    ptr = create(minDb, maxDb, valueScaled);
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    destroy(ptr);
  }

  private static native long create(final byte minDb, final byte maxDb, final int valueScaled);

  private static native void destroy(final long ptr);

  public final native void open();

  public final native boolean isOpened();

  public final native void close();

  public final native void setSink(EndPoint sink);

  public final native void setVolume(int volume);

  public final native int getVolume();
}
