/*
 * Builds SDP offers and answers from codec preferences and the local socket, and wires one native
 * socket into a keep-alive target, an incoming stream and, optionally, an outgoing stream. The
 * constructor creates the socket, opens the keep-alive target, builds the streams and applies
 * stored volumes; initWithSdp then sets codec, direction flags and remote destination. Stream open
 * and close only queue work on executors, so start and stop return before audio starts or halts.
 */
package com.ns.android.streamer.rtp;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ns.android.streamer.NativeSocket;
import com.ns.android.streamer.R;
import com.ns.android.streamer.RtpKeepAlive;
import com.ns.android.streamer.codec.AudioCodecPreferences;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import net.sourceforge.obriza.NewSDPFactory;
import net.sourceforge.obriza.SDPException;
import net.sourceforge.obriza.SDPParseException;
import net.sourceforge.obriza.SessionDescription;

import org.slf4j.LoggerFactory;

/**
 * A session provides the common way for creating of SDP offers and answers, according to
 * preferences and methods for management the audio components.
 *
 * <p>Lifecycle of a session: created -&gt; start() -&gt;...-&gt; stop() -&gt;...-&gt; release()
 */
public class RtpSession {

  /**
   * Shared by the keep-alive target and both streams; its local address and port go into each
   * description built here.
   */
  @NonNull private final NativeSocket mNativeSocket;
  @NonNull private final AudioCodecPreferences mAudioCodecPreferences;
  @NonNull private final RtpKeepAlive mRemoteKeepAliveTarget;
  /**
   * Null when the session was built without the microphone; each use below checks for null first.
   */
  @Nullable private final OutgoingRtpStream mOutgoingStream;
  @NonNull private final IncomingRtpStream mIncomingStream;

  public RtpSession(
      @NonNull final Context context,
      final int packetPayloadSize,
      final boolean openMicrophone,
      @NonNull final String localAddress)
      throws IOException {
    mNativeSocket = new NativeSocket(localAddress);
    LoggerFactory.getLogger(getClass())
        .debug(localAddress + ":" + mNativeSocket.getLocalPort());

    mAudioCodecPreferences = new AudioCodecPreferences(context);
    mRemoteKeepAliveTarget = new RtpKeepAlive(mNativeSocket);
    mRemoteKeepAliveTarget.open();

    if (openMicrophone) {
      mOutgoingStream = new OutgoingRtpStream(mNativeSocket);
    } else {
      mOutgoingStream = null;
    }

    mIncomingStream = new IncomingRtpStream(mNativeSocket, packetPayloadSize);

    // Volumes come from default shared preferences, falling back to integer resources; the
    // microphone value is dropped when there is no outgoing stream.
    final int micVolume =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getInt(
                context.getString(R.string.preference_microphone_volume),
                context.getResources().getInteger(R.integer.preference_default_microphone_volume));
    setOutgoingVolume(micVolume);

    final int speakerVolume =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getInt(
                context.getString(R.string.preference_speaker_volume),
                context.getResources().getInteger(R.integer.preference_default_speaker_volume));
    setIncomingVolume(speakerVolume);
  }

  public void start() {
    LoggerFactory.getLogger(getClass()).debug("");

    // Both opens only queue work; a stream starts only once its codec, and for sending its
    // destination, are set, so initWithSdp must run first.
    mIncomingStream.open();
    if (mOutgoingStream != null) {
      mOutgoingStream.open();
    }

    // Keep-alive runs only when nothing will be sent: no outgoing stream, or its microphone
    // disabled. Five packets go out at once, then the keep-alive target is started.
    if ((mOutgoingStream == null) || !mOutgoingStream.isEnabled()) {
      for (int i = 0; i < 5; i++) {
        sendKeepAlive();
      }
      mRemoteKeepAliveTarget.start();
    }
  }

  public void stop() {
    LoggerFactory.getLogger(getClass()).debug("");

    mIncomingStream.close();
    if (mOutgoingStream != null) {
      mOutgoingStream.close();
    }

    // Stopped synchronously, unlike the stream closes queued above.
    mRemoteKeepAliveTarget.stop();
  }

  public void release() {
    LoggerFactory.getLogger(getClass()).debug("");
    mNativeSocket.close();
    mRemoteKeepAliveTarget.close();
  }

  public void setRecvEnabled(boolean enable) {
    mIncomingStream.setEnabled(enable);
  }

  public void setSendEnabled(boolean enable) {
    if (mOutgoingStream != null) {
      mOutgoingStream.setEnabled(enable);
    }
  }

  public RtpSessionDescription createRtpSessionDescription() {
    // Offer-side description: no remote address (null, port 0), the incoming stream's codec, send
    // enabled only when an outgoing stream exists and is enabled, receive from the incoming
    // stream.
    return new RtpSessionDescription(
        mAudioCodecPreferences,
        mNativeSocket.getLocalAddress().getHostAddress(),
        mNativeSocket.getLocalPort(),
        null,
        0,
        mIncomingStream.getAudioCodec(),
        (mOutgoingStream != null) && mOutgoingStream.isEnabled(),
        mIncomingStream.isEnabled());
  }

  public String createSdpAnswer(final long sessionId, final String sdpLine)
      throws SDPException, UnknownHostException {
    // Parses the raw SDP text and delegates; parsing errors propagate to the caller.
    return createSdpAnswer(
        sessionId, NewSDPFactory.parseSessionDescription(sdpLine));
  }

  /**
   * Creates the Sdp answer.
   *
   * @param sessionId the session id.
   * @param sdpOffer the Sdp message offer.
   * @throws SDPException if the parsing Sdp offer is failed.
   * @throws UnknownHostException if the host from the offer message is unknown.
   */
  public String createSdpAnswer(final long sessionId, final SessionDescription sdpOffer)
      throws SDPException, UnknownHostException {
    // Built from the offer and local preferences alone; no stream state is read or changed.
    return new RtpSessionDescription(
            mAudioCodecPreferences,
            mNativeSocket.getLocalAddress().getHostAddress(),
            mNativeSocket.getLocalPort(),
            sdpOffer)
        .createSdp(sessionId);
  }

  /**
   * Creates the Sdp offer.
   *
   * @param sessionId the session id.
   */
  public String createSdpOffer(final long sessionId) throws SDPException {
    return createRtpSessionDescription().createSdpOffer(sessionId);
  }

  /**
   * Initializes the session with Sdp data.
   *
   * @param sdpData the Sdp data.
   * @param sdpAddressOverride overrides the address in Sdp data. May be null, the address in Sdp
   *     data will be used then.
   * @throws java.net.UnknownHostException if the remote address is unknown.
   */
  public void initWithSdp(final SessionDescription sdpData, final String sdpAddressOverride)
      throws SDPParseException, UnknownHostException {
    final RtpSessionDescription rtpSdp =
        new RtpSessionDescription(
            mAudioCodecPreferences,
            mNativeSocket.getLocalAddress().getHostAddress(),
            mNativeSocket.getLocalPort(),
            sdpData);

    final String remoteAddress;
    // A non-null override wins; the SDP port is used either way.
    if (sdpAddressOverride == null) {
      remoteAddress = rtpSdp.getRemoteAddress();
    } else {
      remoteAddress = sdpAddressOverride;
    }

    // Both streams get the same negotiated codec, which their open steps require.
    mIncomingStream.setAudioCodec(rtpSdp.getAudioCodec());
    if (mOutgoingStream != null) {
      mOutgoingStream.setAudioCodec(rtpSdp.getAudioCodec());
    }

    setSendEnabled(rtpSdp.isSendEnabled());
    setRecvEnabled(rtpSdp.isRecvEnabled());

    // The keep-alive destination is set first, so if the outgoing stream rejects the address
    // because its family differs from the socket's local address, the keep-alive target already
    // has it and the exception propagates.
    mRemoteKeepAliveTarget.setDestination(
        InetAddress.getByName(remoteAddress), rtpSdp.getRemotePort());
    if (mOutgoingStream != null) {
      mOutgoingStream.setDestination(
          InetAddress.getByName(remoteAddress), rtpSdp.getRemotePort());
    }
  }

  /**
   * Ignored when the session has no outgoing stream.
   */
  public void setOutgoingVolume(int volume) {
    if (mOutgoingStream != null) {
      mOutgoingStream.setVolume(volume);
    }
  }

  public void setIncomingVolume(int volume) {
    mIncomingStream.setVolume(volume);
  }

  private void sendKeepAlive() {
    mRemoteKeepAliveTarget.sendKeepAlive();
  }
}
