/*
 * A call variant that accepts every incoming PTT message whatever its flag or the current state,
 * unlike the private call, which can refuse one.
 */
package com.ralsaren.android.core.extention;

import android.content.Context;

import com.ns.sip.android.net.sip.SipProfile;
import com.ns.sip.util.TalkPermitTone;
import com.ralsaren.android.core.database.util.Subscriber;

public class TrboGroupCall extends TrboAudioCall {

    public TrboGroupCall(Context context, SipProfile localProfile, TalkPermitTone talkPermitTone, Subscriber subscriber, int state) {
        super(context, localProfile, talkPermitTone, subscriber, state);
    }

    @Override
    protected boolean shouldAcceptIncomingPtt(boolean ptt, int state) {
        return true;
    }
}
