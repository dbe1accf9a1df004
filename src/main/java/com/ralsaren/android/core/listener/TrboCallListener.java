/*
 * Base call listener that logs every call event under a per-listener tag and gives subclasses the
 * shared context and manager. Each override calls the superclass handler first and then logs.
 * Subclasses call super before their own handling so the log comes before their effects.
 */
package com.ralsaren.android.core.listener;

import android.content.Context;

import com.ns.sip.ISipContent;
import com.ns.sip.android.net.sip.SipAudioCall;
import com.ns.sip.android.net.sip.SipProfile;
import com.ralsaren.android.core.TrboManager;
import com.ralsaren.android.core.extention.TrboAudioCall;

import org.slf4j.LoggerFactory;

public class TrboCallListener extends TrboAudioCall.Listener {
	private final Context mContext;
	private final TrboManager mTrboManager;
	/**
	 * Prefix for every log line; CallListener passes the direction, SubscriptionListener the
	 * subscriber id.
	 */
	private final String mLogTag;

	public TrboCallListener(Context context, TrboManager trboManager, String logTag) {
		mContext = context;
		mTrboManager = trboManager;
		mLogTag = logTag;
	}

	@Override
	public void onCallEstablished(SipAudioCall call, ISipContent sipContent) {
		super.onCallEstablished(call, sipContent);

		LoggerFactory.getLogger(getClass()).debug(mLogTag);
	}

	@Override
	public void onCallEnded(SipAudioCall call) {
		super.onCallEnded(call);

		LoggerFactory.getLogger(getClass()).debug(mLogTag);
	}

	@Override
	public void onError(SipAudioCall call, int errorCode, String errorMessage) {
		super.onError(call, errorCode, errorMessage);

		LoggerFactory.getLogger(getClass()).debug(mLogTag + " : #" + errorCode + ", " + errorMessage);
	}

	@Override
	public void onCallBusy(SipAudioCall call) {
		super.onCallBusy(call);

		LoggerFactory.getLogger(getClass()).debug(mLogTag);
	}

	@Override
	public void onCallHeld(SipAudioCall call) {
		super.onCallHeld(call);

		LoggerFactory.getLogger(getClass()).debug(mLogTag);
	}

	@Override
	public void onCalling(SipAudioCall call) {
		super.onCalling(call);

		LoggerFactory.getLogger(getClass()).debug(mLogTag);
	}

	@Override
	public void onReadyToCall(SipAudioCall call) {
		super.onReadyToCall(call);

		LoggerFactory.getLogger(getClass()).debug(mLogTag);
	}

	@Override
	public void onRinging(SipAudioCall call, SipProfile caller) {
		super.onRinging(call, caller);

		// Reads the caller's URI, so a null caller throws here.
		LoggerFactory.getLogger(getClass()).debug(mLogTag + ":"+ caller.getUriString());
	}

	@Override
	public void onRingingBack(SipAudioCall call) {
		super.onRingingBack(call);

		LoggerFactory.getLogger(getClass()).debug(mLogTag);
	}

	/**
	 * Final so subclasses all reach the same context and manager given at construction.
	 */
	protected final Context getContext() {
		return mContext;
	}
	protected final TrboManager getTrboManager() {
		return mTrboManager;
	}
}
