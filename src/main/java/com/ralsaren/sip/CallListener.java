/*
 * Reacts to SIP audio call events on behalf of a CallManager and reports them to the rest of the
 * app as broadcast intents. The establish, end and error callbacks lock on the class, so all
 * listeners, incoming or outgoing, handle them one at a time. They act only when the call is the
 * manager's active call and hang up any other call. The remaining callbacks only log, except PTT
 * changes, which become ON or OFF broadcasts.
 */
package com.ralsaren.sip;

import android.content.Context;
import android.content.Intent;

import com.ralsaren.SipService;
import com.ralsaren.core.android.net.sip.SipAudioCall;
import com.ralsaren.core.android.net.sip.SipException;
import com.ralsaren.core.android.net.sip.SipProfile;
import com.ralsaren.core.gov.nist.javax.sip.address.SipUri;

public class CallListener extends SipAudioCall.Listener {
	
	private final Context mContext;
	private final CallManager mCallManager;
	private final boolean mIncoming;
	private final String LOG_TAG;
	
	public CallListener(Context context, CallManager callManager, boolean incoming) {
		super();

		mContext = context;
		mCallManager = callManager;
		mIncoming = incoming;
		
		// The direction chosen at construction fixes both the log tag and the outgoing flag sent
		// on establish.
		LOG_TAG = incoming ? "CallListener:Incoming" : "CallListener:Outgoing";
	}
	
	@Override
	public void onCallEstablished(SipAudioCall call) {
		super.onCallEstablished(call);
		// The lock is shared by every instance rather than held per listener, so callbacks from
		// different calls cannot interleave between reading the active call and acting on it.
		synchronized (CallListener.class) {
			
			com.ralsaren.Log.d(LOG_TAG, "onCallEstablished");

			if (call == mCallManager.getActiveCall()) {
				
				// Audio starts only if the call is not already in call; speaker mode is switched
				// on either way.
				if (!call.isInCall())
					call.startAudio();
				com.ralsaren.Log.d(LOG_TAG, "startAudio");	
				
				call.setSpeakerMode(true);
				
				Intent intent = new Intent("com.ralsaren.action.ACTION_CALL_ESTABLISH");
				
				// The caller id is the user part of the peer's SIP URI; the cast requires the peer
				// address to be a SipUri.
				intent.putExtra("com.ralsaren.extras.EXTRA_CALLER_ID", ((SipUri)call.getPeerProfile().getSipAddress().getURI()).getAuthority().getUser());
				intent.putExtra("com.ralsaren.extras.EXTRA_OUTGOING", !mIncoming);
				
				mContext.sendBroadcast(intent);
				
			} else {
				// An established call that is not the manager's active one is hung up instead of
				// getting audio.
				try {
					call.endCall();
				} catch (SipException e) {
					e.printStackTrace();
				}	
			}
		}
	}
	
	@Override
	public void onCallEnded(SipAudioCall call) {
		super.onCallEnded(call);
		synchronized (CallListener.class) {
			
			com.ralsaren.Log.d(LOG_TAG, "onCallEnded");

			if (call == mCallManager.getActiveCall()) {
				// The ended broadcast goes out before the manager closes the call and resumes any
				// held group subscription.
				mContext.sendBroadcast(new Intent("com.ralsaren.action.ACTION_CALL_ENDED"));
				mCallManager.endCall();
			} else {
				try {
					call.endCall();
				} catch (SipException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
    public void onError(SipAudioCall call, int errorCode, String errorMessage) {
		super.onError(call, errorCode, errorMessage);
		synchronized (CallListener.class) {
			
			com.ralsaren.Log.d(LOG_TAG, "onError : #" + errorCode + ", " + errorMessage);
			
			if (call == mCallManager.getActiveCall()) {					
				// SipService.buildErrorIntent packs the code and message into the intent, and then
				// the manager tears the call down just as on a normal end.
				mContext.sendBroadcast(SipService.buildErrorIntent("com.ralsaren.action.ACTION_CALL_ERROR", errorCode, errorMessage));
				mCallManager.endCall();
			} else {
				try {
					call.endCall();
				} catch (SipException e) {
					e.printStackTrace();
				}	
			}
		}
	}
	
	/**
	 * The busy, held, calling, ready-to-call, ringing and ringing-back callbacks only log; they
	 * take no lock and change no call state.
	 */
	@Override
	public void onCallBusy(SipAudioCall call) {
		super.onCallBusy(call);
		com.ralsaren.Log.d(LOG_TAG, "onCallBusy");
	}
	
	@Override
	public void onCallHeld(SipAudioCall call) {
		super.onCallHeld(call);
		com.ralsaren.Log.d(LOG_TAG, "onCallHeld");
	}
	
	@Override
	public void onCalling(SipAudioCall call) {
		super.onCalling(call);
		com.ralsaren.Log.d(LOG_TAG, "onCalling");
	}
	
	@Override
	public void onReadyToCall(SipAudioCall call) {
		super.onReadyToCall(call);
		com.ralsaren.Log.d(LOG_TAG, "onReadyToCall");		
	}	
	
	@Override
	public void onRinging(SipAudioCall call, SipProfile caller) {
		super.onRinging(call, caller);
		com.ralsaren.Log.d(LOG_TAG, "onRinging " + caller.getUriString());
	}	
	
	@Override
	public void onRingingBack(SipAudioCall call) {
		super.onRingingBack(call);
		com.ralsaren.Log.d(LOG_TAG, "onRingingBack");		
	}	
	
	@Override
	public void onPttReceived(SipAudioCall call, boolean pttOn) {
		super.onPttReceived(call, pttOn);
		com.ralsaren.Log.d(LOG_TAG, "onPttReceived : " + pttOn);
		
		// PTT broadcasts go out for any call this listener is attached to, without the active-call
		// check or the lock used above.
		if(pttOn)
			mContext.sendBroadcast(new Intent("com.ralsaren.action.ACTION_CALL_PTT_ON"));		
		else 
			mContext.sendBroadcast(new Intent("com.ralsaren.action.ACTION_CALL_PTT_OFF"));		
	}	
}
