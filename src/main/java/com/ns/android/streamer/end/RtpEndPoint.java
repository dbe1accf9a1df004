/*
 * Sends audio to a remote RTP destination through a native object bound to a shared NativeSocket.
 * Java fields keep the destination and codec so callers can read them back without a native call,
 * and each setter also forwards the value to native code. ptr holds the handle from create and is
 * released by destroy during finalization.
 */
package com.ns.android.streamer.end;

import com.ns.android.streamer.NativeSocket;
import com.ns.android.streamer.codec.AudioCodec;

import java.net.InetAddress;

public class RtpEndPoint implements EndPoint {
  private InetAddress address;
  /**
   * Stays -1 until setDestination runs; the outgoing stream reads -1 as no destination set yet.
   */
  private int port = -1;
  private long ptr;
  private AudioCodec audioCodec;

  public RtpEndPoint(final NativeSocket socket) {
    ptr = create(socket);
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    destroy(ptr);
  }

  public int getPort() {
    return port;
  }

  public InetAddress getAddress() {
    return address;
  }

  public void setDestination(final InetAddress address, final int port) {
    this.port = port;
    this.address = address;
    setDestinationNative(this.address.getHostAddress(), port);
  }

  public void setAudioCodec(final AudioCodec codec) {
    // Compares references, so passing the same instance again skips the native call, while a
    // distinct but equal codec is still forwarded.
    if (codec != audioCodec) {
      audioCodec = codec;
      setAudioCodecNative(audioCodec);
    }
  }

  public AudioCodec getAudioCodec() {
    return audioCodec;
  }

  private static native long create(final NativeSocket socket);

  private static native void destroy(final long ptr);

  public final native void open();

  public final native boolean isOpened();

  public final native void close();

  private native void setAudioCodecNative(final AudioCodec codec);

  private native void setDestinationNative(final String address, final int port);

  public final native boolean isEnabled();

  public final native void setEnabled(boolean enable);
}
