package com.ralsaren.android.core.extention;

import android.content.Context;

import com.ns.sip.PttState;
import com.ns.sip.android.net.sip.SipAudioCall;
import com.ns.sip.android.net.sip.SipException;
import com.ns.sip.android.net.sip.SipManager;
import com.ns.sip.android.net.sip.SipProfile;
import com.ns.sip.android.net.sip.SipSession;
import com.ns.sip.util.TalkPermitTone;
import com.ralsaren.android.core.database.util.Subscriber;
import com.ralsaren.android.core.extention.message.messages.VoiceCall;

import net.sourceforge.obriza.SessionDescription;

import java.io.IOException;

/**
 * The program's SipManager: its calls are push-to-talk calls carrying the voiceCall extension, a
 * TrboGroupCall for a group and a TrboPrivateCall for a radio or a dispatcher, which share one
 * talk permit tone.
 */
public class TrboSipManager extends SipManager {
    private static final String TALK_TONE = "sounds/talk_permit.wav";
    private static final String ERROR_TONE = "sounds/talk_error.wav";

    /**
     * Created on first use and then shared by every call this manager makes.
     */
    private TalkPermitTone mTalkPermitTone;

    protected TrboSipManager(Context context) {
        super(context);
    }

    public static TrboSipManager newInstance(Context context) {
        return new TrboSipManager(context);
    }

    /**
     * Synchronized so that concurrent calls create only one tone. A load failure leaves the field
     * null, so the next call tries again. The IOException is rethrown as a SipException.
     */
    private synchronized TalkPermitTone getTalkPermitTone() throws SipException {
        if (mTalkPermitTone == null) {
            try {
                mTalkPermitTone = new TalkPermitTone(mContext, TALK_TONE, ERROR_TONE);
            } catch (IOException ex) {
                throw new SipException("talk permit tone", ex);
            }
        }
        return mTalkPermitTone;
    }

    /**
     * Calls the subscriber through the dispatch center (the peer). A subscription listens to its
     * group; only a group call made by pressing PTT asks for the floor as it starts. The
     * microphone is opened when the call may talk (withPtt).
     */
    public SipAudioCall makeExtensionCall(SipProfile localProfile, SipProfile peerProfile, SipAudioCall.Listener listener,
                                          int timeout, Subscriber subscriber, boolean isPurposeSubscription, boolean withPtt)
            throws SipException {
        // A group subscriber gets a group call and anyone else a private call. Both start in
        // PttState.NONE.
        TrboAudioCall call = subscriber.isGroup()
                ? new TrboGroupCall(mContext, localProfile, getTalkPermitTone(), subscriber, PttState.NONE)
                : new TrboPrivateCall(mContext, localProfile, getTalkPermitTone(), subscriber, PttState.NONE);
        call.setListener(listener);
        SipSession session = createSipSession(localProfile);
        // This flag is true for every private call and for a group subscription. It is false only
        // for a group call that is not a subscription.
        call.makeExtensionAudioCall(peerProfile, session, timeout, subscriber,
                !subscriber.isGroup() || isPurposeSubscription, withPtt);
        return call;
    }

    /** Takes a private call that rings here from the subscriber that its voiceCall names. */
    public SipAudioCall takeAudioCallExtention(String callId, SessionDescription offer, VoiceCall voiceCall,
                                               SipAudioCall.Listener listener) throws SipException {
        // An incoming call is always built as a private call. Its subscriber is the voiceCall's
        // source, which is null when the message names none.
        return takeAudioCall(callId, offer, new TrboPrivateCall(mContext, getLocalProfile(), getTalkPermitTone(),
                voiceCall.buildSubscriber(), PttState.NONE), listener);
    }
}
