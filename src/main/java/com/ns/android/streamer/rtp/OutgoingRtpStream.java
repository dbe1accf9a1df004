package com.ns.android.streamer.rtp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ns.android.streamer.NativeSocket;
import com.ns.android.streamer.OpenSLEngine;
import com.ns.android.streamer.codec.AudioCodec;
import com.ns.android.streamer.end.RtpEndPoint;
import com.ns.android.streamer.filter.VolumeFilter;
import com.ns.android.streamer.source.Microphone;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.LoggerFactory;

/**
 * Captures microphone audio and sends it over RTP: microphone, then volume filter, then RTP end
 * point.
 */
public class OutgoingRtpStream implements RtpStream {

  public static final byte VOLUME_MIN_DB = -30;
  public static final byte VOLUME_MAX_DB = 30;

  /**
   * Not final because the watchdog swaps in a new executor when a task hangs.
   */
  private static ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
  private static final ExecutorService EXECUTOR_WATCHDOG = Executors.newCachedThreadPool();

  @NonNull private final Microphone mMicrophone;
  @NonNull private final RtpEndPoint mRemoteTarget;
  @NonNull private final NativeSocket mNativeSocket;
  @NonNull private final VolumeFilter mVolumeFilter;
  /**
   * Guards reads and replacement of EXECUTOR, so a submit never goes to an executor being shut
   * down.
   */
  private static final Object MUTEX = new Object();

  public OutgoingRtpStream(@NonNull NativeSocket socket) throws IOException {
    mNativeSocket = socket;
    mRemoteTarget = new RtpEndPoint(socket);
    mMicrophone = new Microphone(OpenSLEngine.ENGINE);
    mVolumeFilter = new VolumeFilter(VOLUME_MIN_DB, VOLUME_MAX_DB, 50);
    mVolumeFilter.setSink(mRemoteTarget);
  }

  /**
   * Sets the audio codec.
   *
   * @param codec the audio codec. Must be not null.
   */
  @Override
  public void setAudioCodec(@NonNull AudioCodec codec) {
    LoggerFactory.getLogger(getClass()).debug("codec=" + codec);
    mRemoteTarget.setAudioCodec(codec);
  }

  /**
   * Gets the audio codec.
   *
   * @return the audio codec, otherwise null if codec not set.
   */
  @Override
  @Nullable
  public AudioCodec getAudioCodec() {
    return mRemoteTarget.getAudioCodec();
  }

  /**
   * Sets the destination for sending the data. Should be called before {@link #open()}.
   *
   * @param address the IP address version 4 or 6.
   * @param port the port, in range 0..65535.
   * @throws java.lang.IllegalArgumentException if address type is doesn't match the socket address
   *     type or port is invalid.
   * @throws java.lang.NullPointerException if address is null.
   */
  public void setDestination(@NonNull InetAddress address, int port) {
    // The destination must be in the same IP family as the local socket, for example IPv4 to IPv4.
    if (((address instanceof Inet4Address)
            && (mNativeSocket.getLocalAddress() instanceof Inet4Address))
        || ((address instanceof Inet6Address)
            && (mNativeSocket.getLocalAddress() instanceof Inet6Address))) {

      if ((port < 0) || (port > 65535)) {
        throw new IllegalArgumentException("Invalid port: " + port);
      }
      mRemoteTarget.setDestination(address, port);
    } else {
      // The message calls getHostName, which may do a reverse DNS lookup.
      throw new IllegalArgumentException(
          "Unsupported address: " + "IP: " + address.getHostAddress() + ", Name: " + address.getHostName());
    }
  }

  /**
   * Sets the enabled flag of the microphone.
   *
   * @param enable enable or disable sending data.
   */
  @Override
  public void setEnabled(boolean enable) {
    LoggerFactory.getLogger(getClass()).debug("enabled=" + enable);
    mMicrophone.setEnabled(enable);
  }

  /**
   * Sets the volume level.
   *
   * @param volume the volume level in range from {@link VolumeFilter#SCALE_MIN} up to {@link
   *     VolumeFilter#SCALE_MAX}
   */
  @Override
  public void setVolume(int volume) {
    LoggerFactory.getLogger(getClass()).debug("volume=" + volume);
    mVolumeFilter.setVolume(volume);
  }

  /** Gets the enabled flag. */
  @Override
  public boolean isEnabled() {
    return mMicrophone.isEnabled();
  }

  /**
   * Opens the stream for sending data. The method doesn't wait of actual opening and returns
   * immediately.
   */
  @Override
  public void open() {
    LoggerFactory.getLogger(getClass()).debug("");
    // Not under MUTEX; the task checks again because state may change before it runs.
    if (!mMicrophone.isOpened()) {
      synchronized (MUTEX) {
        final Future handler =
            EXECUTOR.submit(
                new Runnable() {
                  @Override
                  public void run() {
                    if (!mMicrophone.isOpened()) {
                      final AudioCodec codec = mRemoteTarget.getAudioCodec();
                      final InetAddress address = mRemoteTarget.getAddress();
                      final int port = mRemoteTarget.getPort();
                      // Opens only once codec, address and port are all set; otherwise the call
                      // does nothing.
                      if ((codec != null) && (address != null) && (port != -1)) {
                        // The RTP target opens before recording starts, so the first captured
                        // frames have somewhere to go.
                        mRemoteTarget.open();
                        mMicrophone.setFormat(codec.getPcmFormat());
                        mMicrophone.setSink(mVolumeFilter);
                        mMicrophone.open();
                        mMicrophone.record();
                      }
                    }
                  }
                });
        // If the native open blocks, the watchdog replaces the executor so later open and close
        // calls are not stuck behind it.
        submitWatchdog(handler, "open()");
      }
    }
  }

  /** Closes the stream. The method doesn't wait of actual closing and returns immediately. */
  @Override
  public void close() {
    LoggerFactory.getLogger(getClass()).debug("");
      synchronized (MUTEX) {
        final Future handler =
            EXECUTOR.submit(
                new Runnable() {
                  @Override
                  public void run() {
                    // Checked on the executor thread, after any open queued before it, since an
                    // earlier queued close may have finished the job.
                    if (mMicrophone.isOpened()) {
                      mRemoteTarget.close();
                      mMicrophone.setSink(null);
                      mMicrophone.stop();
                      mMicrophone.close();
                    }
                  }
                });
        submitWatchdog(handler, "close()");
      }
  }

  /** Replaces the executor if the submitted task doesn't finish within two seconds. */
  private void submitWatchdog(final Future handler, final String handlerName) {
    EXECUTOR_WATCHDOG.submit(
        new Runnable() {
          @Override
          public void run() {
            try {
              handler.get(2, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
              LoggerFactory.getLogger(OutgoingRtpStream.class)
                  .debug("terminated OutgoingRtpStream." + handlerName, e);
              // Interrupting cannot stop a blocked native call, so the executor is also replaced
              // and the stuck thread abandoned.
              handler.cancel(true);

              synchronized (MUTEX) {
                EXECUTOR.shutdownNow();
                // Tasks queued on the old executor are dropped by shutdownNow and are never run.
                EXECUTOR = Executors.newSingleThreadExecutor();
              }
            } catch (InterruptedException | ExecutionException e) {
              LoggerFactory.getLogger(OutgoingRtpStream.class).debug("", e);
            }
          }
        });
  }
}
