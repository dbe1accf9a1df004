package com.ns.android.streamer.rtp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ns.android.streamer.NativeSocket;
import com.ns.android.streamer.OpenSLEngine;
import com.ns.android.streamer.codec.AudioCodec;
import com.ns.android.streamer.end.Speaker;
import com.ns.android.streamer.filter.VolumeFilter;
import com.ns.android.streamer.source.RtpSourcePoint;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.LoggerFactory;

/**
 * Receives RTP audio and plays it: source, then volume filter, then speaker.
 */
public class IncomingRtpStream implements RtpStream {

  public static final byte VOLUME_MIN_DB = -30;
  public static final byte VOLUME_MAX_DB = 30;

  /**
   * Static and shared by all instances, so open and close tasks from every stream run one at a
   * time in submit order.
   */
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

  @NonNull private final RtpSourcePoint mRemoteSource;
  @NonNull private final Speaker mSpeaker;
  @NonNull private final VolumeFilter mVolumeFilter;

  public IncomingRtpStream(@NonNull NativeSocket socket, final int packetPayloadLength)
      throws IOException {
    mRemoteSource = new RtpSourcePoint(socket, packetPayloadLength);
    mSpeaker = new Speaker(OpenSLEngine.ENGINE);
    mVolumeFilter = new VolumeFilter(VOLUME_MIN_DB, VOLUME_MAX_DB, 50);
    // The filter's sink stays unset until the speaker is open, so data is not pushed to a closed
    // speaker.
    mRemoteSource.setSink(mVolumeFilter);
  }

  /**
   * Sets the audio codec.
   *
   * @param codec the audio codec. Must be not null.
   */
  @Override
  public void setAudioCodec(@NonNull AudioCodec codec) {
    LoggerFactory.getLogger(getClass()).debug("codec=" + codec);
    mRemoteSource.setAudioCodec(codec);
  }

  /**
   * Gets the audio codec.
   *
   * @return the audio codec, otherwise null if codec not set.
   */
  @Override
  @Nullable
  public AudioCodec getAudioCodec() {
    return mRemoteSource.getAudioCodec();
  }

  /**
   * Sets the enabled flag of the receiving source point.
   *
   * @param enable enable or disable receiving data.
   */
  @Override
  public void setEnabled(boolean enable) {
    mRemoteSource.setEnabled(enable);
  }

  /**
   * Sets the volume level.
   *
   * @param volume the volume level in range from {@link VolumeFilter#SCALE_MIN} up to {@link
   *     VolumeFilter#SCALE_MAX}
   */
  @Override
  public void setVolume(int volume) {
    mVolumeFilter.setVolume(volume);
  }

  /** Gets the enabled flag. */
  @Override
  public boolean isEnabled() {
    return mRemoteSource.isEnabled();
  }

  /**
   * Opens the stream for receiving data. The method doesn't wait of actual opening and returns
   * immediately.
   */
  @Override
  public void open() {
    LoggerFactory.getLogger(getClass()).debug("");
    // Fast-path check on the caller thread; it is repeated inside the task because another queued
    // open may have run first.
    if (!mSpeaker.isOpened()) {
      EXECUTOR.submit(
          new Runnable() {
            @Override
            public void run() {
              if (!mSpeaker.isOpened()) {
                final AudioCodec codec = mRemoteSource.getAudioCodec();
                // With no codec set, open does nothing silently; setAudioCodec must come first or
                // open must be called again.
                if (codec != null) {
                  mSpeaker.setFormat(codec.getPcmFormat());
                  mSpeaker.open();
                  mSpeaker.play();
                  // The speaker is started before it is linked and the source is opened last, so
                  // data flows only into a playing output.
                  mVolumeFilter.setSink(mSpeaker);
                  mRemoteSource.open();
                }
              }
            }
          });
    }
  }

  /**
   * Closes the stream. The method doesn't wait of actual closing and returns immediately.
   */
  @Override
  public void close() {
    LoggerFactory.getLogger(getClass()).debug("");
    // If the speaker never opened, for example with no codec, close is skipped even if the source
    // is open.
      EXECUTOR.submit(
          new Runnable() {
            @Override
            public void run() {
              if (!mSpeaker.isOpened()) {
                return;
              }
              // The source is stopped and unlinked before the speaker stops, reversing the open
              // order.
              mRemoteSource.close();
              mVolumeFilter.setSink(null);
              if (mSpeaker.isOpened()) {
                mSpeaker.stop();
                mSpeaker.close();
              }
            }
          });
  }
}
