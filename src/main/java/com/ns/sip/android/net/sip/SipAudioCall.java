/*
 * Couples a SipSession with an RtpSession for one call. For an outgoing call, makeCall stores the
 * session, builds the RtpSession on the SIP local address and sends its SDP offer; the session
 * listener keeps the peer's SDP answer in mPeerSd when the call is established. For an incoming
 * call, attachCall stores the peer's offer in mPeerSd and builds the RtpSession, and answerCall
 * then sends the SDP answer. startAudio needs both mPeerSd and mRtpSession. close(true) releases
 * the RTP side when endCall runs or when the session reports an end or an error.
 */
package com.ns.sip.android.net.sip;

import android.content.Context;

import com.ns.android.streamer.rtp.RtpSession;
import com.ns.sip.ISipContent;
import com.ns.sip.SipContent;

import net.sourceforge.obriza.NewSDPFactory;
import net.sourceforge.obriza.SessionDescription;

import org.slf4j.LoggerFactory;

/**
 * An audio call over a SipSession: the SDP offer and answer come from its RtpSession, which
 * carries the audio once startAudio() is called (as the listener does when the call is
 * established), sending and receiving as mSendEnabled and mRecvEnabled say.
 */
public class SipAudioCall {
    /** The jitter the audio may have, in milliseconds. */
    private static final int RECEIVE_BUFFER_MS = 120;

    /** Told what becomes of the call. */
    public static class Listener {
        /**
         * Every callback is empty, so a subclass overrides only the ones it needs.
         */
        public void onReadyToCall(SipAudioCall call) {
        }

        public void onCalling(SipAudioCall call) {
        }

        public void onRinging(SipAudioCall call, SipProfile caller) {
        }

        public void onRingingBack(SipAudioCall call) {
        }

        /**
         * content is the body of the peer's final answer and may be null; any SDP in it has
         * already been stored in mPeerSd.
         */
        public void onCallEstablished(SipAudioCall call, ISipContent content) {
        }

        public void onCallEnded(SipAudioCall call) {
        }

        public void onCallBusy(SipAudioCall call) {
        }

        public void onCallHeld(SipAudioCall call) {
        }

        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        }
    }

    protected final Context mContext;
    protected final SipProfile mLocalProfile;
    protected SipSession mSipSession;
    protected RtpSession mRtpSession;
    /**
     * Set by attachCall from the offer, or by the session listener from the answer. startAudio
     * does nothing until it is set.
     */
    protected SessionDescription mPeerSd;
    /**
     * These two flags reach the RtpSession only through updateRtpSessionStreams, which startAudio
     * calls. A change made during a call needs another call to updateRtpSessionStreams.
     */
    protected boolean mSendEnabled = true;
    protected boolean mRecvEnabled = true;
    /**
     * One id per call, taken from the millisecond clock and used as the SDP session id in both the
     * offer and the answer.
     */
    private final long mSdpSessionId = System.currentTimeMillis();
    private Listener mListener = new Listener();

    public SipAudioCall(Context context, SipProfile localProfile) {
        mContext = context;
        mLocalProfile = localProfile;
    }

    public void setListener(Listener listener) {
        // A null listener becomes an empty Listener, so mListener is never null and callbacks need
        // no check.
        mListener = listener != null ? listener : new Listener();
    }

    public boolean isInCall() {
        // False until makeCall or attachCall has given the call a session.
        return mSipSession != null && mSipSession.isInCall();
    }

    protected String getLocalIp() {
        // Needs mSipSession to be set, which is why makeCall and attachCall assign it before they
        // build the RtpSession.
        return mSipSession.getLocalIp();
    }

    protected SipSessionListener createListener() {
        return new SipSessionListener();
    }

    /** The SDP offer of the call's RtpSession. */
    protected ISipContent createSdpSipContent() throws Exception {
        // Needs mRtpSession; makeCall creates it just before this is called.
        return new SipContent("application", "sdp", mRtpSession.createSdpOffer(mSdpSessionId));
    }

    /** Calls the peer through the session. */
    public void makeCall(SipProfile peerProfile, SipSession sipSession, int timeout) throws SipException {
        synchronized (this) {
            mSipSession = sipSession;
            try {
                // The RTP socket uses the same local address as the SIP port, with a 120 ms
                // receive buffer.
                mRtpSession = new RtpSession(mContext, RECEIVE_BUFFER_MS, true, getLocalIp());
                // The listener is set before the INVITE goes out, so that answers which arrive
                // quickly are not missed.
                sipSession.setListener(createListener());
                sipSession.makeCall(peerProfile, timeout, createSdpSipContent());
            } catch (SipException ex) {
                // A SipException passes through unchanged, while any other failure is wrapped, so
                // callers catch a single type.
                throw ex;
            } catch (Exception ex) {
                throw new SipException("makeCall()", ex);
            }
        }
    }

    /** Takes the session of a call that rings here, with the peer's SDP offer. */
    public void attachCall(SipSession sipSession, SessionDescription offer) throws SipException {
        synchronized (this) {
            mSipSession = sipSession;
            mPeerSd = offer;
            sipSession.setListener(createListener());
            try {
                mRtpSession = new RtpSession(mContext, RECEIVE_BUFFER_MS, true, getLocalIp());
            } catch (Exception ex) {
                throw new SipException("attachCall()", ex);
            }
        }
    }

    /** Answers the call taken here with the SDP answer to its offer. */
    public void answerCall(int timeout) throws SipException {
        try {
            // Needs attachCall first, which sets both the session and the offer. The answer uses
            // the same session id as an offer from this call would.
            mSipSession.answerCall(new SipContent("application", "sdp", mRtpSession.createSdpAnswer(mSdpSessionId, mPeerSd)),
                    timeout);
        } catch (SipException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SipException("answerCall()", ex);
        }
    }

    public void endCall() throws SipException {
        try {
            if (mSipSession != null)
                mSipSession.endCall();
        } finally {
            // In finally, so the RTP side is released even when the session fails to end the call
            // or there is no session.
            close(true);
        }
    }

    /** Starts the audio with the peer's SDP. */
    public void startAudio() {
        synchronized (this) {
            // Does nothing until both exist: an outgoing call that has not been answered yet has
            // no mPeerSd.
            if (mRtpSession == null || mPeerSd == null)
                return;
            try {
                mRtpSession.initWithSdp(mPeerSd, null);
            } catch (Exception ex) {
                // When the peer's SDP cannot be applied, the failure is logged at debug level, the
                // audio stays off and no listener is told.
                LoggerFactory.getLogger(getClass()).debug("", ex);
                return;
            }
            // The send and receive flags are applied before start, so streaming begins in the
            // requested directions.
            updateRtpSessionStreams();
            mRtpSession.start();
        }
    }

    /**
     * Stop comes before release. Setting the field to null makes later volume calls and startAudio
     * do nothing, and makes a repeated close harmless.
     */
    protected synchronized void close(boolean closeRtp) {
        if (closeRtp && mRtpSession != null) {
            mRtpSession.stop();
            mRtpSession.release();
            mRtpSession = null;
        }
    }

    protected synchronized void updateRtpSessionStreams() {
        if (mRtpSession != null) {
            mRtpSession.setSendEnabled(mSendEnabled);
            mRtpSession.setRecvEnabled(mRecvEnabled);
        }
    }

    /**
     * Ignored when there is no RtpSession, that is, before makeCall or attachCall and after close.
     */
    public synchronized void setIncomingVolume(int volume) {
        if (mRtpSession != null)
            mRtpSession.setIncomingVolume(volume);
    }

    public synchronized void setOutgoingVolume(int volume) {
        if (mRtpSession != null)
            mRtpSession.setOutgoingVolume(volume);
    }

    /** Passes what becomes of the session on to the call's listener. */
    protected class SipSessionListener extends SipSession.Listener {
        @Override
        public void onCalling(ISipSession session) {
            mListener.onCalling(SipAudioCall.this);
        }

        @Override
        public void onRingingBack(ISipSession session) {
            mListener.onRingingBack(SipAudioCall.this);
        }

        @Override
        public void onCallEstablished(ISipSession session, ISipContent content) {
            // With no content, or no SDP part in it, mPeerSd keeps its old value; for an incoming
            // call that is the offer given to attachCall.
            String sdp = content != null ? content.getBodyForType("application", "sdp") : null;
            if (sdp != null) {
                try {
                    // If parsing fails, the SDP text is logged at debug level and mPeerSd is left
                    // as it was. The listener is still told of the established call.
                    mPeerSd = NewSDPFactory.parseSessionDescription(sdp);
                } catch (Exception ex) {
                    LoggerFactory.getLogger(getClass()).debug(sdp, ex);
                }
            }
            mListener.onCallEstablished(SipAudioCall.this, content);
        }

        @Override
        public void onCallEnded(ISipSession session) {
            // The RTP side is released before the listener hears of the end.
            close(true);
            mListener.onCallEnded(SipAudioCall.this);
        }

        @Override
        public void onCallBusy(ISipSession session) {
            mListener.onCallBusy(SipAudioCall.this);
        }

        @Override
        public void onError(SipSession session, int errorCode, String errorMessage) {
            // As on a normal end, the RTP side is released before the error is passed on.
            close(true);
            mListener.onError(SipAudioCall.this, errorCode, errorMessage);
        }
    }
}
