/*
 * Plays PCM audio through a native output created from a shared OpenSLEngine, with open, play,
 * stop, close, format and volume control; ptr is the native handle freed in finalize. The incoming
 * stream sets the format, opens and plays in that order, and stops before closing.
 */
package com.ns.android.streamer.end;

import com.ns.android.streamer.OpenSLEngine;
import com.ns.android.streamer.OpenSLException;
import com.ns.android.streamer.PcmFormat;

public class Speaker implements EndPoint {
  private final long ptr;

  public Speaker(OpenSLEngine engine) {
    ptr = create(engine);
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    destroy(ptr);
  }

  private static native long create(final OpenSLEngine engine) throws OpenSLException;

  private static native void destroy(final long ptr);

  public final native void open() throws OpenSLException;

  public final native boolean isOpened();

  public final native void close() throws OpenSLException;

  public final native void setFormat(final PcmFormat format);

  public final native void play() throws OpenSLException;

  public final native void stop() throws OpenSLException;

  public final native void setVolumeLevel(short volume);

  public final native short getVolumeLevel();

  public final native short getMaxVolumeLevel();
}
