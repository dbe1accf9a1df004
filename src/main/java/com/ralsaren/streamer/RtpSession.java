/*
 * Manages the media of one audio session. A RemoteSource on a local address feeds an incoming
 * Stream to the speaker. Once setRemoteAddress is called, the microphone feeds an outgoing Stream
 * to a RemoteTarget, while a RemoteKeepAliveTarget sends keep-alives whenever sending is off.
 * start and the enable setters hand streams to Trbostreamer, while stop and destroy remove them
 * after a delay. The initWithSdp methods take codec, packet time, direction and peer from a
 * session description, and both streams are built only if RECORD_AUDIO is granted.
 */
package com.ralsaren.streamer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.ralsaren.streamer.codecs.AudioCodec;
import com.ralsaren.streamer.codecs.PCMU;
import com.ralsaren.streamer.sdp.RtpSessionDescription;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import net.sourceforge.obriza.SDPException;
import net.sourceforge.obriza.SDPFactory;
import net.sourceforge.obriza.SDPParseException;
import net.sourceforge.obriza.SessionDescription;

public class RtpSession implements Runnable {
    /**
     * Packet time in milliseconds. It also serves as the packet size given to RemoteSource and
     * RemoteTarget and as the sleep between the burst keep-alives in run.
     */
    public static final int DEFAULT_PTIME = 60;

    private static final String TAG = RtpSession.class.getCanonicalName();
    /**
     * Number of packets the RemoteSource precaches. It also scales every removal delay below.
     */
    public static final int PRECACHE_PACKETS = 2;

    private final Context mContext;
    private boolean mStarted;
    private int mPacketTime;
    private RemoteKeepAliveTarget mRemoteKeepAliveTarget;
    private RemoteTarget mRemoteTarget;
    private RemoteSource mRemoteSource;
    private Stream mIncomingStream;
    private Stream mOutgoingStream;
    /**
     * Stays null until setCodec. initWithSdp sets it before setRemoteAddress, so the RemoteTarget
     * is built with the negotiated codec.
     */
    private AudioCodec mAudioCodec;
    private boolean mSendEnabled = false;
    private boolean mRecvEnabled = false;

    public RtpSession(String localAddress, Context context) throws IOException {
        mContext = context;
        mPacketTime = DEFAULT_PTIME;
        mStarted = false;
        final InetAddress address = InetAddress.getByName(localAddress);
        // Starts with PCMU and a packet size of 60. A SocketException from binding the local
        // address propagates as this constructor's IOException.
        mRemoteSource = new RemoteSource(address, mPacketTime, PRECACHE_PACKETS, PCMU.PCMU);
        Log.i(TAG, "RtpSession(): " + localAddress + ":" + mRemoteSource.getLocalPort());
        // Without RECORD_AUDIO, mIncomingStream stays null, and start and setRecvEnabled then skip
        // receiving.
        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        {
            mIncomingStream = new Stream(new Source[]{mRemoteSource}, new Target[]{SpeakerTarget.getInstance()});
            mIncomingStream.open();
        }
    }

    public int getLocalPort() {
        return mRemoteSource.getLocalPort();
    }

    public synchronized void setRemoteAddress(InetAddress address, int port) {
        // Rebuilds only when the peer changes; the same address and port is a no-op, so
        // re-applying identical SDP leaves the running streams alone.
        if (mRemoteTarget == null ||
                !mRemoteTarget.getAddress().equals(address) ||
                    mRemoteTarget.getPort() != port) {
            Log.i(TAG, "setRemoteAddress(): " + address.getHostAddress() + ":" + port + " " + mAudioCodec);
            // The peer and the local address must be of the same IP family. For example, an IPv6
            // peer with an IPv4 local address throws.
            if ((!(address instanceof Inet4Address) || !(mRemoteSource.getAddress() instanceof Inet4Address)) &&
                    (!(address instanceof Inet6Address) || !(mRemoteSource.getAddress() instanceof Inet6Address))) {
                final String ip = address.getHostAddress();
                final String name = address.getHostName();
                throw new IllegalArgumentException("Unsupported address: IP: " + ip + "\nName: " + name);
            }

            if (port < 0 || port > 65535) {
                throw new IllegalArgumentException("Invalid port: " + port);
            }

            if (mOutgoingStream != null) {
                // The old outgoing stream is removed and closed after 60*2*2 = 240 ms at the
                // default packet time, not at once.
                Trbostreamer.removeLater(mOutgoingStream, mPacketTime * 2 * PRECACHE_PACKETS, Trbostreamer.CLOSE);
            }

            // The previous keep-alive target is stopped and closed before it is replaced, so only
            // one keep-alive timer ever runs.
            if (mRemoteKeepAliveTarget != null) {
                mRemoteKeepAliveTarget.stop();
                mRemoteKeepAliveTarget.close();
            }

            mRemoteKeepAliveTarget = new RemoteKeepAliveTarget(mRemoteSource, address, port);
            mRemoteKeepAliveTarget.open();

            // Built with the current codec, and with the packet time as its packet size.
            mRemoteTarget = new RemoteTarget(mRemoteSource, address, port, mPacketTime, mAudioCodec);
            if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                mOutgoingStream = new Stream(new Source[]{MicrophoneSource.getInstance()}, new Target[]{mRemoteTarget});
                mOutgoingStream.open();
            }

            // Before start nothing is activated; start does that. Once started, the new route goes
            // live at once: the outgoing stream if sending is enabled, otherwise keep-alives.
            if (isStarted()) {
                if (mSendEnabled && mOutgoingStream != null) {
                    Trbostreamer.add(mOutgoingStream);
                } else {
                    startKeepAlive();
                }
            }
        }
    }

    /**
     * Repeated calls do nothing. With sending off, a background thread runs run(), which bursts
     * keep-alives and then starts the periodic timer, so this method does not block.
     */
    public synchronized void start() {
        if (mStarted) {
            return;
        }

        if (mRecvEnabled && mIncomingStream != null) {
            Trbostreamer.add(mIncomingStream);
        }

        if (mSendEnabled && mOutgoingStream != null) {
            Trbostreamer.add(mOutgoingStream);
        }

        if (!mSendEnabled) {
            new Thread(this).start();
        }

        mStarted = true;
    }

    /**
     * Applied to both remote endpoints; the keep-alive target stays on PCMU.
     */
    public synchronized void setCodec(AudioCodec codec) {
        mAudioCodec = codec;
        if (mRemoteTarget != null) {
            mRemoteTarget.setAudioCodec(codec);
        }
        if (mRemoteSource != null) {
            mRemoteSource.setAudioCodec(codec);
        }
    }

    public AudioCodec getCodec() {
        return mAudioCodec;
    }

    public boolean isStarted() {
        return mStarted;
    }

    /**
     * Keeps all streams and targets so start can resume. At the default packet time the incoming
     * stream is removed after 480 ms and the outgoing one after 240 ms, without
     * Trbostreamer.CLOSE, unlike destroy.
     */
    public synchronized void stop() {
        Log.i(TAG, "stop()");
        if (mStarted) {
            if (mIncomingStream != null) {
                Trbostreamer.removeLater(mIncomingStream, mPacketTime * 2 * PRECACHE_PACKETS * 2);
            }
            if (mOutgoingStream != null) {
                Trbostreamer.removeLater(mOutgoingStream, mPacketTime * 2 * PRECACHE_PACKETS);
            }
            stopKeepAlive();
            mStarted = false;
        }
    }

    /**
     * Passes Trbostreamer.CLOSE so the streams are closed as well as removed. mRemoteSource and
     * mRemoteTarget are kept, so getLocalPort still works afterwards.
     */
    public synchronized void destroy() {
        Log.i(TAG, "release()");
        if (mIncomingStream != null) {
            Trbostreamer.removeLater(mIncomingStream, mPacketTime * 2 * PRECACHE_PACKETS * 2, Trbostreamer.CLOSE);
        }
        if (mOutgoingStream != null) {
            Trbostreamer.removeLater(mOutgoingStream, mPacketTime * 2 * PRECACHE_PACKETS, Trbostreamer.CLOSE);
        }
        if (mRemoteKeepAliveTarget != null) {
            mRemoteKeepAliveTarget.stop();
            mRemoteKeepAliveTarget.close();
        }
        mStarted = false;
        mIncomingStream = null;
        mOutgoingStream = null;
        mRemoteKeepAliveTarget = null;
    }

    /**
     * Trbostreamer is touched only when the session is started and the incoming stream exists. In
     * that case, with sending off, every change also starts a new run() thread.
     */
    public synchronized void setRecvEnabled(boolean recvEnabled) {
        if (recvEnabled != mRecvEnabled) {
            mRecvEnabled = recvEnabled;
            if (isStarted() && mIncomingStream != null) {
                if (mRecvEnabled) {
                    Trbostreamer.add(mIncomingStream);
                } else {
                    Trbostreamer.removeLater(mIncomingStream, mPacketTime * 2 * PRECACHE_PACKETS * 2);
                }
                if (!mSendEnabled) {
                    new Thread(this).start();
                }
            }
        }
    }

    /**
     * Sending and keep-alives take turns. Enabling sending adds the outgoing stream and stops the
     * keep-alive timer; disabling it removes the stream after 240 ms by default and restarts
     * keep-alives.
     */
    public synchronized void setSendEnabled(boolean sendEnabled) {
        if (sendEnabled != mSendEnabled) {
            mSendEnabled = sendEnabled;
            if (isStarted() && mOutgoingStream != null) {
                if (mSendEnabled) {
                    Trbostreamer.add(mOutgoingStream);
                    stopKeepAlive();
                } else {
                    Trbostreamer.removeLater(mOutgoingStream, mPacketTime * 2 * PRECACHE_PACKETS);
                    startKeepAlive();
                }
            }
        }
    }

    /**
     * Fractions are truncated, so 20.5 becomes 20. The value goes to the existing endpoints at
     * once, and a later setRemoteAddress builds its RemoteTarget with it.
     */
    public synchronized void setPacketTime(float packetTime) {
        if (packetTime <= 0) {
            throw new IllegalArgumentException("Invalid packet time");
        }

        mPacketTime = (int) packetTime;
        if (mRemoteTarget != null) {
            mRemoteTarget.setPacketSize(mPacketTime);
        }
        if (mRemoteSource != null) {
            mRemoteSource.setPacketSize(mPacketTime);
        }
    }

    public int getPacketTime() {
        return mPacketTime;
    }

    /**
     * Sends five keep-alives one packet time apart, 300 ms in all at 60 ms, then hands over to the
     * periodic timer. An interrupt is only printed and the loop goes on.
     */
    @Override
    public void run() {
        int i = 5;
        while (i-- > 0) {
            sendKeepAlive();
            try {
                Thread.sleep(mPacketTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        startKeepAlive();
    }

    /**
     * Describes only the local side: the RemoteSource address and port, no peer (null and 0), and
     * the current codec, packet time and direction flags.
     */
    public RtpSessionDescription createRtpSessionDescription() {
        return new RtpSessionDescription(mRemoteSource.getAddress().getHostAddress(),
                mRemoteSource.getLocalPort(),
                null, 0, mAudioCodec, mPacketTime,
                mSendEnabled, mRecvEnabled);
    }

    public String createSdpAnswer(long id, String sdp) throws SDPException, UnknownHostException {
        return createSdpAnswer(id, SDPFactory.parseSessionDescription(sdp));
    }

    /**
     * Builds the answer from the local endpoint and the offer. This method changes no field of the
     * session; initWithSdp must be called to apply the offer.
     */
    public String createSdpAnswer(long id, SessionDescription sdp) throws SDPException, UnknownHostException {
        return new RtpSessionDescription(mRemoteSource.getAddress().getHostAddress(),
                mRemoteSource.getLocalPort(),
                mContext, sdp).createSdp(id);
    }

    public String createSdpOffer(long id) throws SDPException {
        return createRtpSessionDescription().createSdpOffer(id, mContext);
    }

    /**
     * The setters run in order, so codec and packet time are in place before setRemoteAddress
     * builds the RemoteTarget. A non-null externalIP replaces the address taken from the SDP. Each
     * setter locks on its own, so the sequence as a whole is not atomic.
     */
    public void initWithSdp(SessionDescription sdp, String externalIP) throws SDPParseException, UnknownHostException {
        RtpSessionDescription rtpSdp = new RtpSessionDescription(mRemoteSource.getAddress().getHostAddress(),
                mRemoteSource.getLocalPort(),
                mContext, sdp);
        setSendEnabled(rtpSdp.isSendEnabled());
        setRecvEnabled(rtpSdp.isRecvEnabled());
        setPacketTime(rtpSdp.getPacketTime());
        setCodec(rtpSdp.getAudioCodec());
        setRemoteAddress(InetAddress.getByName(externalIP != null ? externalIP : rtpSdp.getRemoteAddress()), rtpSdp.getRemotePort());
    }

    public void initWithSdp(String sdp, String externalIP) throws SDPParseException, UnknownHostException {
        initWithSdp(SDPFactory.parseSessionDescription(sdp), externalIP);
    }

    public void initWithSdp(String sdp) throws SDPParseException, UnknownHostException {
        initWithSdp(sdp, null);
    }

    /**
     * Checks for null because the run() thread can call this after destroy has cleared the
     * keep-alive target.
     */
    private synchronized void sendKeepAlive() {
        if (mRemoteKeepAliveTarget != null) {
            mRemoteKeepAliveTarget.sendKeepAlive();
        }
    }

    private synchronized void startKeepAlive() {
        if (mRemoteKeepAliveTarget != null) {
            mRemoteKeepAliveTarget.start();
        }
    }

    private synchronized void stopKeepAlive() {
        if (mRemoteKeepAliveTarget != null) {
            mRemoteKeepAliveTarget.stop();
        }
    }
}
