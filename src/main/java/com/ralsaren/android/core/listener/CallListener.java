/*
 * Handles the events of one private SIP audio call, incoming or outgoing, once it is set up. When
 * a call is established and it is the manager's active call, audio starts, the subscriber's saved
 * volumes are applied, the call screen opens and an establish broadcast goes out. Any other call
 * that reports an event here is hung up instead. End and error events for the active call end it
 * in the manager and notify receivers. Error codes other than -9 also go to the error hub and play
 * a tone. The base class logs each event under the tag "incoming" or "outgoing".
 */
package com.ralsaren.android.core.listener;

import android.content.Context;
import android.content.Intent;

import com.ns.sip.ISipContent;
import com.ns.sip.android.net.sip.SipAudioCall;
import com.ns.sip.android.net.sip.SipException;
import com.ralsaren.android.core.TrboErrorHub;
import com.ralsaren.android.core.TrboManager;
import com.ralsaren.android.core.database.util.Subscriber;
import com.ralsaren.android.core.extention.TrboAudioCall;
import com.ralsaren.android.preferences.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallListener extends TrboCallListener {
	/**
	 * Direction fixed at construction; sent as EXTRA_INCOMING, inverted as EXTRA_OUTGOING, and
	 * written into the error logs.
	 */
	private final boolean mIncoming;

	public CallListener(Context context, TrboManager trboManager, boolean incoming) {
		super(context, trboManager, incoming ? "incoming" : "outgoing");
		mIncoming = incoming;
	}

	@Override
	public void onCallEstablished(SipAudioCall call, ISipContent sipContent) {
		super.onCallEstablished(call, sipContent);

		// Reference comparison: only the exact call object the manager holds as active gets audio
		// and UI, so a stale or competing call goes to the hang-up branch.
		if (call == getTrboManager().getActiveCall()) {
			// Stays null for a call that is not a TrboAudioCall, so the default volumes are kept
			// and the activity receives a null subscriber extra.
			Subscriber subscriber = null;
			call.startAudio();
			if (call instanceof TrboAudioCall) {
				TrboAudioCall trboCall = (TrboAudioCall) call;
				subscriber = trboCall.getSubscriber();
				call.setIncomingVolume(Preferences.getSubscriberSpeakerVolume(getContext(), subscriber));
				call.setOutgoingVolume(Preferences.getSubscriberMicrophoneVolume(getContext(), subscriber));
			}

			Intent intentActivity = new Intent("com.ralsaren.action.ACTION_GOT_INCOMING_CALL");
			intentActivity.putExtra("com.ralsaren.extras.EXTRA_INCOMING", mIncoming);
			intentActivity.putExtra("com.ralsaren.extras.EXTRA_SUBSCRIBER", subscriber);
			// NEW_TASK is needed because the context here is not necessarily an activity;
			// EXCLUDE_FROM_RECENTS keeps the call screen out of the recent tasks list.
			intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentActivity.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			getContext().startActivity(intentActivity);

			//send to everyone who need to know
			Intent intentEstablished = new Intent("com.ralsaren.action.ACTION_CALL_ESTABLISH");
			intentEstablished.putExtra("com.ralsaren.extras.EXTRA_OUTGOING", !mIncoming);
			getContext().sendBroadcast(intentEstablished);

		} else {
			try {
				call.endCall();
			} catch (SipException ex) {
				// A failure to hang up a stray call is only logged; the event is otherwise
				// dropped.
				LoggerFactory.getLogger(getClass()).debug("", ex);
			}
		}
	}

	@Override
	public void onCallEnded(SipAudioCall call) {
		super.onCallEnded(call);

		// The manager ends its call before the broadcast, so receivers hear of the end only after
		// the manager has handled it.
		getTrboManager().endCall();

		getContext().sendBroadcast(new Intent("com.ralsaren.action.ACTION_CALL_ENDED"));
	}

	@Override
	public void onError(SipAudioCall call, int errorCode, String errorMessage) {
		super.onError(call, errorCode, errorMessage);

		Logger log = LoggerFactory.getLogger(CallListener.class);
		log.debug("incomming=" + mIncoming + " errorCode=" + errorCode + " message=" + errorMessage);
		if (call == getTrboManager().getActiveCall()) {
			log.debug("incomming=" + mIncoming + " call is active");
			getTrboManager().endCall();
			log.debug("incomming=" + mIncoming + " end call");
			// The ended broadcast is sent here only when the call no longer reports being in a
			// call.
			if (!call.isInCall()) {
				getContext().sendBroadcast(new Intent("com.ralsaren.action.ACTION_CALL_ENDED"));
				log.debug("incomming=" + mIncoming + " not in call, send ACTION_CALL_ENDED");
			}
			// Code -9 is ended quietly: no error broadcast and no tone.
			if (errorCode != -9) {
				TrboErrorHub.getInstance().broadcastCallSipErrorCode(getContext(), errorCode, errorMessage);
				if (call instanceof TrboAudioCall) {
					((TrboAudioCall) call).playErrorTone(null);
				}
			}
		} else {
			try {
				call.endCall();
			} catch (SipException ex) {
				LoggerFactory.getLogger(getClass()).debug("", ex);
			}
		}
	}

	@Override
	public void onRingingBack(SipAudioCall call) {
		super.onRingingBack(call);

		LoggerFactory.getLogger(CallListener.class).debug("");
	}

}
