/*
 * A call variant that accepts an incoming PTT only when the current state allows it.
 */
package com.ralsaren.android.core.extention;

import android.content.Context;

import com.ns.sip.PttState;
import com.ns.sip.android.net.sip.SipProfile;
import com.ns.sip.util.TalkPermitTone;
import com.ralsaren.android.core.database.util.Subscriber;

public class TrboPrivateCall extends TrboAudioCall {

    public TrboPrivateCall(Context context, SipProfile localProfile, TalkPermitTone talkPermitTone, Subscriber subscriber, int state) {
        super(context, localProfile, talkPermitTone, subscriber, state);
    }

    @Override
    protected boolean shouldAcceptIncomingPtt(boolean ptt, int state) {

        boolean accept = true;

        // A release while TALK or QUEUING makes this side release too and is accepted. Otherwise a
        // PTT is accepted only from NONE, or as a release during LISTEN; for example, a press
        // during LISTEN returns false.
        if (!ptt && (state == PttState.TALK || state == PttState.QUEUING)) {
            sendPtt(false);

        } else {
            accept = ((state == PttState.NONE) || (!ptt && state == PttState.LISTEN));
        }

        return accept;
    }
}
