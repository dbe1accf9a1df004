/*
 * Runs the lifecycle of one call as a small state machine kept under this object's monitor. An
 * outgoing call goes from READY to CALLING and then to IN_CALL or ENDED, and an incoming one goes
 * from RINGING to ANSWERING to IN_CALL on the peer's ACK. Every session shares one static timer
 * thread that cancels an unanswered INVITE. State is checked and changed inside synchronized
 * blocks, but Listener callbacks run after the lock is released. The session adds itself to its
 * SipManager when a call is made and removes itself on every path that ends it, except close().
 */
package com.ns.sip.android.net.sip;

import com.ns.sip.ISipContent;
import com.ns.sip.InvitePendingResponse;
import com.ns.sip.PendingResponse;
import com.ns.sip.SipContent;
import com.ns.sip.SipMessage;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.RequestEvent;
import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.LoggerFactory;

/**
 * One call (an INVITE dialog) of a SipManager: made from here with makeCall, or taken from an
 * INVITE that rang here and answered with answerCall; ended with endCall or by the peer's BYE.
 * Other requests inside the dialog go both ways as custom messages.
 */
public class SipSession implements ISipSession {
    /**
     * All sessions share this one scheduler thread, so call timeouts run one after another on it.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor();

    /** Told what becomes of the session. */
    public static class Listener {
        public void onCalling(ISipSession session) {
        }

        public void onRingingBack(ISipSession session) {
        }

        /** The call is set up; the content is the peer's body (its SDP answer, or the offer taken here). */
        public void onCallEstablished(ISipSession session, ISipContent content) {
        }

        public void onCallEnded(ISipSession session) {
        }

        public void onCallBusy(ISipSession session) {
        }

        public void onError(SipSession session, int errorCode, String errorMessage) {
        }

        /**
         * By default a peer's in-dialog request gets a final 501 answer, so the peer is not left
         * waiting when the listener does not override this.
         */
        public void onCustomMessageReceived(ISipSession session, SipMessage sipMessage, PendingResponse pendingResponse) {
            try {
                pendingResponse.sendResponse(Response.NOT_IMPLEMENTED);
            } catch (javax.sip.SipException ex) {
                LoggerFactory.getLogger(getClass()).debug("", ex);
            }
        }

        public void onCustomMessageDelivered(ISipSession session, int responseCode, String errorMessage, SipMessage sipMessage) {
        }
    }

    /**
     * Once a session reaches ENDED it never leaves it, so a session cannot be reused for another
     * call.
     */
    private enum State { READY, CALLING, RINGING, ANSWERING, IN_CALL, ENDED }

    private final SipManager mManager;
    private final SipProfile mLocalProfile;
    private SipProfile mPeerProfile;
    /**
     * There is always a listener (a do-nothing one by default), so callbacks never need a null
     * check.
     */
    private Listener mListener = new Listener();
    private State mState = State.READY;
    private String mCallId;
    /**
     * mInvite is set for outgoing calls and mIncomingInvite for incoming ones; dialog() uses
     * whichever is present.
     */
    private ClientTransaction mInvite;
    private RequestEvent mIncomingInvite;
    private ISipContent mIncomingContent;
    /**
     * This is set only by makeCall, so it stays null for incoming sessions, which is why close()
     * checks it.
     */
    private ScheduledFuture<?> mTimeout;

    SipSession(SipManager manager, SipProfile localProfile) {
        mManager = manager;
        mLocalProfile = localProfile;
    }

    /** The session of an INVITE that rang here. */
    SipSession(SipManager manager, SipProfile localProfile, RequestEvent invite) {
        this(manager, localProfile);
        mIncomingInvite = invite;
        mIncomingContent = SipManager.contentOf(invite.getRequest());
        mCallId = ((CallIdHeader) invite.getRequest().getHeader(CallIdHeader.NAME)).getCallId();
        // The caller's profile takes its user and domain from the From address, but its port is
        // the local profile's port.
        mPeerProfile = SipManager.profileOf(((FromHeader) invite.getRequest().getHeader(FromHeader.NAME)).getAddress(),
                localProfile.getPort());
        // An incoming session starts in RINGING, so answerCall is allowed and makeCall is refused.
        mState = State.RINGING;
    }

    public void setListener(Listener listener) {
        // A null listener is replaced by the do-nothing default.
        mListener = listener != null ? listener : new Listener();
    }

    @Override
    public String getCallId() {
        return mCallId;
    }

    @Override
    public SipProfile getPeerProfile() {
        return mPeerProfile;
    }

    public SipProfile getLocalProfile() {
        return mLocalProfile;
    }

    /** The local address of the SIP port, which the call's audio also uses. */
    public String getLocalIp() {
        return mManager.getLocalIp();
    }

    /** The body of the INVITE that rang here. */
    public ISipContent getIncomingContent() {
        return mIncomingContent;
    }

    public synchronized boolean isInCall() {
        return mState == State.IN_CALL;
    }

    /**
     * Sends the INVITE; without a final answer within timeout seconds the call is cancelled and
     * ends with ERROR_TIME_OUT.
     */
    public void makeCall(SipProfile peerProfile, int timeout, ISipContent content) throws SipException {
        // The state is checked and moved to CALLING under one lock, so a second makeCall on the
        // same session fails instead of sending another INVITE.
        synchronized (this) {
            if (mState != State.READY)
                throw new SipException("Session in use: " + mState);
            mPeerProfile = peerProfile;
            mState = State.CALLING;
            try {
                CallIdHeader callId = mManager.getSipHelper().newCallId();
                mCallId = callId.getCallId();
                // The session is added to the manager before the INVITE is sent.
                mManager.addSession(this);
                // The INVITE starts its dialog with CSeq 1.
                Request request = mManager.getSipHelper().createRequest(Request.INVITE, mLocalProfile, peerProfile, callId, 1, content);
                mInvite = mManager.send(request, new InviteListener());
            } catch (Exception ex) {
                mState = State.ENDED;
                mManager.removeSession(this);
                throw new SipException("makeCall " + peerProfile, ex);
            }
            // The timer is started only after the INVITE was sent. onCallTimeout does nothing
            // unless the call is still in CALLING by then.
            mTimeout = TIMER.schedule(new Runnable() {
                @Override
                public void run() {
                    onCallTimeout();
                }
            }, timeout, TimeUnit.SECONDS);
        }
        // onCalling runs outside the lock, after the timer is set.
        mListener.onCalling(this);
    }

    synchronized void onRetry(ClientTransaction retry) {
        // The replacement transaction is the one later CANCELs and dialog() will use.
        mInvite = retry;
    }

    /**
     * This can be reached from the timer or from the transaction's own timeout. Only the first
     * call while in CALLING cancels the call; any later call returns at once because the state is
     * ENDED.
     */
    private void onCallTimeout() {
        synchronized (this) {
            if (mState != State.CALLING)
                return;
            cancel();
            mState = State.ENDED;
        }
        mManager.removeSession(this);
        mListener.onError(this, SipManager.ERROR_TIME_OUT, "The call was not answered in time");
    }

    private void cancel() {
        try {
            // The CANCEL is built from the current INVITE transaction. Failures are only logged,
            // so the session still ends.
            mManager.getSipHelper().getSipProvider().getNewClientTransaction(mInvite.createCancel()).sendRequest();
        } catch (Exception ex) {
            LoggerFactory.getLogger(getClass()).debug("CANCEL", ex);
        }
    }

    /**
     * Returns false while more answers are expected and true once this listener is done with the
     * INVITE.
     */
    private class InviteListener implements SipManager.ResponseListener {
        @Override
        public boolean onResponse(int statusCode, String reasonPhrase, ISipContent content) {
            synchronized (SipSession.this) {
                // Answers that arrive after a timeout, endCall or an earlier final answer are
                // dropped and end listening.
                if (mState != State.CALLING)
                    return true;
                // A final answer stops the timer. For example, 200 gives IN_CALL, while 486 gives
                // ENDED followed by onCallBusy and then onError(486).
                if (statusCode >= 200) {
                    mTimeout.cancel(false);
                    mState = statusCode < 300 ? State.IN_CALL : State.ENDED;
                }
            }
            // Only 180 and 183 are reported as ringing back. Other 1xx answers, such as 100, are
            // waited through without a callback.
            if (statusCode == Response.RINGING || statusCode == Response.SESSION_PROGRESS) {
                mListener.onRingingBack(SipSession.this);
                return false;
            } else if (statusCode < 200) {
                return false;
            } else if (statusCode < 300) {
                mListener.onCallEstablished(SipSession.this, content);
            } else {
                mManager.removeSession(SipSession.this);
                // A busy answer fires both onCallBusy and onError.
                if (statusCode == Response.BUSY_HERE || statusCode == Response.BUSY_EVERYWHERE)
                    mListener.onCallBusy(SipSession.this);
                mListener.onError(SipSession.this, statusCode, reasonPhrase);
            }
            return true;
        }

        @Override
        public void onTimeout() {
            onCallTimeout();
        }
    }

    /** Answers the INVITE that rang here with the content (e.g. the SDP answer). */
    public void answerCall(SipContent answer, int timeout) throws SipException {
        synchronized (this) {
            // Only an incoming call that is still ringing can be answered. ANSWERING becomes
            // IN_CALL when the peer's ACK arrives in processRequest.
            if (mState != State.RINGING)
                throw new SipException("Not ringing: " + mState);
            mState = State.ANSWERING;
        }
        try {
            // The 200 carries a Contact at the local IP and the UDP listening port, and
            // terminate=false keeps the dialog open.
            mManager.getSipHelper().sendResponseExt(mIncomingInvite, Response.OK, answer, mLocalProfile,
                    mManager.getLocalIp(), mManager.getSipHelper().getListeningPoint().getPort(), false);
        } catch (javax.sip.SipException ex) {
            throw new SipException("answerCall", ex);
        }
    }

    /** Ends the call in whatever state it is: cancels, rejects or hangs up. */
    public void endCall() throws SipException {
        State state;
        // Reading the old state and setting ENDED happen together, so a second endCall, a late
        // timeout or a later peer BYE or CANCEL cannot end the call twice.
        synchronized (this) {
            state = mState;
            mState = State.ENDED;
        }
        try {
            // The action depends on the old state: CALLING stops the timer and sends CANCEL,
            // RINGING answers 603, and ANSWERING or IN_CALL sends BYE. READY or ENDED only removes
            // the session. The listener is not told in any of these cases.
            if (state == State.CALLING) {
                mTimeout.cancel(false);
                cancel();
            } else if (state == State.RINGING) {
                mManager.getSipHelper().sendResponse(mIncomingInvite, Response.DECLINE);
            } else if (state == State.IN_CALL || state == State.ANSWERING) {
                Dialog dialog = dialog();
                // No BYE is sent on a dialog that is missing or already terminated.
                if (dialog != null && dialog.getState() != DialogState.TERMINATED) {
                    Request bye = dialog.createRequest(Request.BYE);
                    dialog.sendRequest(mManager.getSipHelper().getSipProvider().getNewClientTransaction(bye));
                }
            }
        } catch (Exception ex) {
            throw new SipException("endCall", ex);
        } finally {
            // The session leaves the manager even when sending failed.
            mManager.removeSession(this);
        }
    }

    private Dialog dialog() {
        // The outgoing INVITE's dialog is used first, then the dialog of the incoming INVITE's
        // server transaction, and null when there is neither.
        return mInvite != null ? mInvite.getDialog()
                : mIncomingInvite != null && mIncomingInvite.getServerTransaction() != null
                        ? mIncomingInvite.getServerTransaction().getDialog() : null;
    }

    @Override
    public void sendSipMessage(final SipMessage message) {
        // Any failure while building or sending is reported through onCustomMessageDelivered with
        // ERROR_PEER_NOT_REACHABLE and the exception's text, not thrown.
        try {
            Dialog dialog = dialog();
            Request request = dialog.createRequest(message.getMethod());
            if (message.getSipContent() != null)
                message.getSipContent().assign(request, mManager.getSipHelper().getHeaderFactory());
            ClientTransaction transaction = mManager.getSipHelper().getSipProvider().getNewClientTransaction(request);
            transaction.setApplicationData(new SipManager.ResponseListener() {
                @Override
                public boolean onResponse(int statusCode, String reasonPhrase, ISipContent content) {
                    // Provisional answers are ignored and false keeps the transaction waiting. The
                    // first final answer, or a timeout reported as 408, reaches the listener once.
                    if (statusCode < 200)
                        return false;
                    mListener.onCustomMessageDelivered(SipSession.this, statusCode, reasonPhrase, message);
                    return true;
                }

                @Override
                public void onTimeout() {
                    mListener.onCustomMessageDelivered(SipSession.this, Response.REQUEST_TIMEOUT, "Request Timeout", message);
                }
            });
            dialog.sendRequest(transaction);
        } catch (Exception ex) {
            LoggerFactory.getLogger(getClass()).debug("", ex);
            mListener.onCustomMessageDelivered(this, SipManager.ERROR_PEER_NOT_REACHABLE, String.valueOf(ex), message);
        }
    }

    /** A request of the peer inside this dialog. */
    void processRequest(RequestEvent event) throws javax.sip.SipException {
        Request request = event.getRequest();
        String method = request.getMethod();
        // An ACK completes an answered call only once. A repeated ACK finds the state already past
        // ANSWERING and is ignored.
        if (Request.ACK.equals(method)) {
            boolean established;
            synchronized (this) {
                established = mState == State.ANSWERING;
                if (established)
                    mState = State.IN_CALL;
            }
            if (established)
                mListener.onCallEstablished(this, mIncomingContent);
        } else if (Request.BYE.equals(method)) {
            // The BYE is answered 200 first, then the call ends; if it had already ended, only the
            // 200 is sent.
            mManager.getSipHelper().sendResponse(event, Response.OK);
            endedByPeer();
        } else if (Request.CANCEL.equals(method)) {
            // The CANCEL itself always gets 200. Only a call that is still ringing also answers
            // its INVITE with 487 and ends; once it is answered, the call goes on.
            mManager.getSipHelper().sendResponse(event, Response.OK);
            synchronized (this) {
                if (mState != State.RINGING)
                    return;
            }
            mManager.getSipHelper().sendResponse(mIncomingInvite, Response.REQUEST_TERMINATED);
            endedByPeer();
        } else {
            // Every other method, a re-INVITE included, goes to the listener as a custom message.
            // An INVITE gets an InvitePendingResponse built with the local profile, IP and
            // listening port.
            SipMessage message = new SipMessage(method, SipManager.contentOf(request),
                    (CallIdHeader) request.getHeader(CallIdHeader.NAME));
            PendingResponse response = Request.INVITE.equals(method)
                    ? new InvitePendingResponse(event, mManager.getSipHelper(), mLocalProfile, mManager.getLocalIp(),
                            mManager.getSipHelper().getListeningPoint().getPort())
                    : new PendingResponse(event, mManager.getSipHelper());
            mListener.onCustomMessageReceived(this, message, response);
        }
    }

    private void endedByPeer() {
        // Ensures onCallEnded is reported at most once and never after the session ended another
        // way.
        synchronized (this) {
            if (mState == State.ENDED)
                return;
            mState = State.ENDED;
        }
        mManager.removeSession(this);
        mListener.onCallEnded(this);
    }

    /** Drops the session without telling the peer, as when the manager closes. */
    synchronized void close() {
        mState = State.ENDED;
        if (mTimeout != null)
            mTimeout.cancel(false);
    }

    @Override
    public String toString() {
        return "SipSession{" + mCallId + ", " + mState + "}";
    }
}
