/*
 * Runs a SIP push-to-talk call whose PTT changes travel as INVITEs carrying a VoiceCall message in
 * an application/mobile-extention body. makeExtensionAudioCall opens the call with SDP plus that
 * body, and sendPttMessage sends later PTT changes on the same session. transactOutgoingPtt maps
 * responses to outgoing PTT requests onto PttState values. Incoming PTT messages reach the inner
 * SipSessionListener, which answers 200 or 486 depending on processReceivedPttMessage. Each PTT
 * state change is broadcast as an Intent, and the static Listener handles a PTT that is already on
 * in an established call's body.
 */
package com.ralsaren.android.core.extention;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ns.android.streamer.rtp.RtpSession;
import com.ns.sip.ISipContent;
import com.ns.sip.IllegalPttTransactionException;
import com.ns.sip.PendingResponse;
import com.ns.sip.PttSipAudioCall;
import com.ns.sip.PttState;
import com.ns.sip.SipContent;
import com.ns.sip.SipMessage;
import com.ns.sip.SipMultipartContent;
import com.ns.sip.android.net.sip.ISipSession;
import com.ns.sip.android.net.sip.SipAudioCall;
import com.ns.sip.android.net.sip.SipException;
import com.ns.sip.android.net.sip.SipProfile;
import com.ns.sip.android.net.sip.SipSession;
import com.ns.sip.util.TalkPermitTone;
import com.ralsaren.android.ConversationActivity;
import com.ralsaren.android.core.TrboErrorHub;
import com.ralsaren.android.core.database.util.Subscriber;
import com.ralsaren.android.core.extention.message.TrboParser;
import com.ralsaren.android.core.extention.message.messages.VoiceCall;

import net.sourceforge.obriza.Attribute;
import net.sourceforge.obriza.MediaDescription;

import org.slf4j.LoggerFactory;

public abstract class TrboAudioCall extends PttSipAudioCall<Subscriber> {

    public TrboAudioCall(Context context, SipProfile localProfile, TalkPermitTone talkPermitTone, Subscriber subscriber, int state) {
        super(context, localProfile, talkPermitTone, subscriber, state);
    }

    /**
     * The lock on this object is held while the session and RTP session are set, so the
     * synchronized sendPttMessage cannot run against a half-set call. The listener is attached
     * before makeCall so responses to the INVITE reach it. Any failure is logged and rethrown
     * wrapped in SipException.
     */
    public void makeExtensionAudioCall(SipProfile peerProfile, SipSession sipSession, int timeout, Subscriber subscriber, boolean isPrivate, boolean openMic) throws SipException {

        LoggerFactory.getLogger(getClass()).debug("session="+sipSession+", timeout="+timeout+", subscriber="+subscriber);

        synchronized(this) {

            mSipSession = sipSession;

            try {
                // NOTE 120 is dynamic payload type (96-127)
                mRtpSession = new RtpSession(mContext, 120, openMic, getLocalIp());

                sipSession.setListener(createListener());

                // Only non-private calls ask for PTT on before the call is placed.
                if (!isPrivate) sendPtt(true);

                // The message carries the protocol's own Subscriber parameter built from the app
                // Subscriber, together with the call's system id and private flag.
                VoiceCall mobileExtension = new VoiceCall(new com.ralsaren.android.core.extention.message.parameters.Subscriber(subscriber), subscriber.getSystemId(), isPrivate);

                // The INVITE body has two parts: the SDP offer and the VoiceCall text under
                // application/mobile-extention.
                sipSession.makeCall(
                        peerProfile,
                        timeout,
                        new SipMultipartContent(createSdpSipContent(),
                                new SipContent("application", "mobile-extention", mobileExtension.toString())));

            } catch (Exception ex) {
                LoggerFactory.getLogger(getClass()).debug("", ex);
                throw new SipException("makeExtensionAudioCall()", ex);
            }
        }
    }

    @Override
    protected SipAudioCall.SipSessionListener createListener() {
        return new SipSessionListener();
    }

    @Override
    public void onPttStateChanged(Subscriber sender, int pttState) {
        LoggerFactory.getLogger(TrboAudioCall.class)
                .debug(" sender="+sender+ " pttState="+PttState.toString(pttState)+ " ptt=" + mPendingPttCommand);

        // Receivers get the new state, the event time in milliseconds, the sender and this call's
        // dialog subscriber; both subscribers travel as Parcelables.
        Intent intent = new Intent("com.ralsaren.action.ACTION_CALL_PTT_CHANGED");
        intent.putExtra("com.ralsaren.extras.EXTRA_PTT_STATE", pttState);
        intent.putExtra("com.ralsaren.extras.EXTRA_EVENT_INSTANT", System.currentTimeMillis());
        intent.putExtra("com.ralsaren.extras.EXTRA_EVENT_SENDER", sender);
        intent.putExtra("com.ralsaren.extras.EXTRA_EVENT_DIALOG", getSubscriber());
        mContext.sendBroadcast(intent);
    }

    @Override
    protected synchronized void sendPttMessage(boolean pttOn) {

        // Each PTT change is a new INVITE on the existing session that holds only the PTT flag, so
        // mSipSession must already be set, as makeExtensionAudioCall does.
        SipMessage newMsg = new SipMessage(
                "INVITE",
                new SipContent("application", "mobile-extention",
                        new VoiceCall(pttOn).toString()
                ));

        mSipSession.sendSipMessage(newMsg);
    }

    @Override
    protected void onError(int responseCode, String message) {
        TrboErrorHub.getInstance().broadcastCallSipErrorCode(mContext, responseCode, message);
    }

    @Override
    protected boolean shouldSendOutgoingPtt(boolean ptt, int state) {
        // QUEUING sends in either direction, NONE sends only a press, and TALK sends only a
        // release; for example, a press while LISTEN is not sent.
        return (state == PttState.QUEUING) || (state == PttState.NONE && ptt) || (state == PttState.TALK && !ptt);
    }

    @Override
    protected int transactIncomingPtt(boolean ptt, int state) {
        // The new state depends only on the PTT flag: on gives LISTEN and off gives NONE, whatever
        // the current state.
        return ptt ? PttState.LISTEN : PttState.NONE;
    }

    @Override
    protected int transactOutgoingPtt(int errorCode, String message, Boolean ptt, int prevState) throws IllegalPttTransactionException {

        LoggerFactory.getLogger(TrboAudioCall.class)
                .error("errorCode="+errorCode+" errorMsg="+message+" state="+PttState.toString(prevState));

        // Code 100, and 200 without a PTT flag, leave the previous state. Any code not listed
        // throws IllegalPttTransactionException.
        int currentState = prevState;

        switch (errorCode) {
            case 200:
                // OK. Waiting for granted message
                if (ptt != null) {
                    // Code 200 turns a press into TALK and a release into NONE.
                    currentState = (ptt ? PttState.TALK : PttState.NONE);
                }
                break;

            case 100:
                break;

            // Code 486 is reported. Outside a call the call is ended and the state becomes
            // QUEUING; inside a call the state becomes ERROR.
            case 486:
                onError(errorCode, message);

                if (!isInCall()) {
                    try {
                        endCall();
                    } catch (SipException ex) {
                        LoggerFactory.getLogger(getClass()).debug("", ex);
                    }
                    currentState = PttState.QUEUING;
                } else {
                    currentState = PttState.ERROR;
                }

                break;

            // Codes 603 and 481 both report the error, end the call and go to QUEUING. An endCall
            // failure is only logged, so the state still changes.
            case 603:

                onError(errorCode, message);
                try {
                    this.endCall();
                } catch (SipException ex) {
                    LoggerFactory.getLogger(getClass()).debug("", ex);
                }
                LoggerFactory.getLogger(TrboAudioCall.class)
                        .error("Response.DECLINE=" + errorCode + " errorMsg=" + message + " state=" + PttState.toString(currentState));
                currentState = PttState.QUEUING;

                break;

            case 481:
                onError(errorCode, message);
                try {
                    this.endCall();
                } catch (SipException ex) {
                    LoggerFactory.getLogger(getClass()).debug("", ex);
                }
                currentState = PttState.QUEUING;

                break;

            default:
                throw new IllegalPttTransactionException(errorCode, message);
        }
        return currentState;
    }

    @Override
    public void startAudio() {
        // For each peer audio stream over RTP/AVP with a positive port, all four direction
        // attributes are removed first so only inactive remains. A failure to add it is only
        // logged, and audio still starts.
        for (MediaDescription md : mPeerSd.getMediaDescriptions()) {
            if ((md.getMedia().getPort() > 0)
                    && ("audio".equals(md.getMedia().getMediaType()))
                    && ("RTP/AVP".equals(md.getMedia().getProtocol()))) {

                md.removeAttribute("sendrecv");
                md.removeAttribute("sendonly");
                md.removeAttribute("recvonly");
                md.removeAttribute("inactive");

                try {
                    md.addAttribute(new Attribute("inactive"));
                } catch(Exception ex) {
                    LoggerFactory.getLogger(getClass()).debug("", ex);
                }
            }
        }
        super.startAudio();
    }

    protected class SipSessionListener extends com.ns.sip.android.net.sip.SipAudioCall.SipSessionListener {

        /**
         * The body is parsed as a VoiceCall, and its sender and PTT flag go to
         * processReceivedPttMessage. The reply is 200 when that accepts and 486 otherwise; a
         * failure to send the reply is only printed.
         */
        @Override
        public void onCustomMessageReceived(ISipSession session, SipMessage sipMessage, PendingResponse pendingResponse) {
            LoggerFactory.getLogger(getClass()).debug("session="+session);

            LoggerFactory.getLogger(TrboAudioCall.class)
                    .debug(ConversationActivity.TAG_DEBUG +  "sipMessage="+sipMessage+" pendingResponce="+pendingResponse);

                ISipContent sipContent = sipMessage.getSipContent();

                VoiceCall voiceCallMessage = (VoiceCall) TrboParser.getInstance().parse(sipContent);

                boolean ptt = voiceCallMessage.getPttState().isPttOn();
                boolean accept = TrboAudioCall.this.processReceivedPttMessage(voiceCallMessage.buildSubscriber(), ptt);

                int response = (accept) ? 200 : 486;

                try {
                    pendingResponse.sendResponse(response);

                } catch (javax.sip.SipException e) {
                    e.printStackTrace();
                }
        }

        /**
         * The response code and text for a delivered PTT INVITE go to processDeliveredPttMessage.
         */
        @Override
        public void onCustomMessageDelivered(ISipSession session, int responseCode, String errorMessage, SipMessage sipMessage) {

            LoggerFactory.getLogger(getClass()).debug("session="+session+", ["+responseCode+"] "+errorMessage+" callId="+sipMessage.getCallId());

            TrboAudioCall.this.processDeliveredPttMessage(responseCode, errorMessage);
        }

        /**
         * Base handling runs first; the error is then only logged.
         */
        @Override
        public void onError(SipSession session, int error, String message) {
            super.onError(session, error, message);
            LoggerFactory.getLogger(TrboAudioCall.class).debug("session="+session+ " error="+error+" message="+message);
        }
    }


    /**************************************************************************/
    /* Handle call state change */

    public static class Listener extends SipAudioCall.Listener {

        /**
         * Only TrboAudioCall instances with a non-empty mobile-extention part are examined. A PTT
         * on in that body is handled like a received PTT message and a PTT off is ignored; the
         * base handler always runs last.
         */
        @Override
        public void onCallEstablished(SipAudioCall call, ISipContent body) {
            if (call instanceof TrboAudioCall) {
                TrboAudioCall trboCall = (TrboAudioCall) call;

                String mobielExtensionJson = body.getBodyForType("application", "mobile-extention");

                if (!TextUtils.isEmpty(mobielExtensionJson)) {

                    VoiceCall voiceCallMessage = (VoiceCall) TrboParser.getInstance().parse(mobielExtensionJson);
                    boolean ptt = voiceCallMessage.getPttState().isPttOn();

                    if (ptt) {
                        trboCall.processReceivedPttMessage(voiceCallMessage.buildSubscriber(), ptt);
                    }
                }
            }

            super.onCallEstablished(call, body);
        }

    }

}
