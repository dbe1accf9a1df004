/*
 * Keeps one subscriber's group subscription call alive. On establish, if this call is the
 * manager's active subscription, audio starts with the subscriber's volumes. The group id and
 * system are saved to preferences and the establish is broadcast. When the call ends or fails, the
 * manager's subscription is ended. The group is subscribed again if it is still the saved one.
 * While a private call is active, the retry is repeated every 500 ms on a Handler. Error -2
 * reports the message and clears the saved group; -9 stops without retry.
 */
package com.ralsaren.android.core.listener;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.ns.sip.ISipContent;
import com.ns.sip.android.net.sip.SipAudioCall;
import com.ns.sip.android.net.sip.SipException;
import com.ralsaren.android.TrboService;
import com.ralsaren.android.core.TrboErrorHub;
import com.ralsaren.android.core.TrboManager;
import com.ralsaren.android.core.database.util.Subscriber;
import com.ralsaren.android.preferences.Preferences;

import org.slf4j.LoggerFactory;

public class SubscriptionListener extends TrboCallListener {
	private final Subscriber mSubscriber;
	/**
	 * Delay in milliseconds between subscribe attempts while a private call is active.
	 */
	private static final int INTERVAL = 500;

	/**
	 * Created in the constructor, so it posts to the looper of the constructing thread, which must
	 * have one.
	 */
	private final Handler mHandler;

	public SubscriptionListener(Context context, TrboManager trboManager, Subscriber subscriber) {
		// The subscriber id is the log tag, so log lines tell subscriptions apart.
		super(context, trboManager, String.valueOf(subscriber.getId()));
		mSubscriber = subscriber;
		mHandler = new Handler();
	}

	@Override
	public void onCallEstablished(SipAudioCall call, ISipContent sipContent) {
		super.onCallEstablished(call, sipContent);

		if (call == getTrboManager().getActiveSubscription()) {
			call.startAudio();
			call.setIncomingVolume(Preferences.getSubscriberSpeakerVolume(getContext(), mSubscriber));
			call.setOutgoingVolume(Preferences.getSubscriberMicrophoneVolume(getContext(), mSubscriber));
			Intent intent = new Intent("com.ralsaren.action.ACTION_SUBSCR_ESTABLISHED");
			intent.putExtra("com.ralsaren.extras.EXTRA_SUBSCRIBER", mSubscriber);
			// These saved values are matched in onCallEnded to decide whether to subscribe again.
			Preferences.putSubscribedGroupId(getContext(), mSubscriber.getId());
			Preferences.putSubscribedGroupSystem(getContext(), mSubscriber.getSystemId());
			getContext().sendBroadcast(intent);
		} else {
			try {
				call.endCall();
			} catch (SipException ex) {
				LoggerFactory.getLogger(getClass()).debug("", ex);
			}
		}
	}

	/**
	 * A private call takes priority: while one is active, this reposts itself every INTERVAL ms
	 * with no limit until the call is gone, then subscribes.
	 */
	private void trySubscribe() {
		if (getTrboManager().getActiveCall() == null) {
			LoggerFactory.getLogger(getClass()).debug(mSubscriber.getId() + ": subscribing");
			TrboService.subscribe(getContext(), mSubscriber);
		} else {
			LoggerFactory.getLogger(getClass()).debug(mSubscriber.getId() + ": delaying");
			mHandler.postDelayed(mTrySubscribeRunnable, INTERVAL);
		}
	}

	@Override
	public void onCallEnded(SipAudioCall call) {
		super.onCallEnded(call);

		Intent intent = new Intent("com.ralsaren.action.ACTION_SUBSCR_ENDED");
		intent.putExtra("com.ralsaren.extras.EXTRA_SUBSCRIBER", mSubscriber);
		getContext().sendBroadcast(intent);

		// A newer subscription that replaced this call is left running.
		if (getTrboManager().getActiveSubscription() == call) {
			getTrboManager().endSubscription();
		}

		boolean paused = getTrboManager().isSubscriptionPaused();
		Long subsribedGroupId = Preferences.getSubscribedGroupId(getContext());
		String subscribedGroupSystem = Preferences.getSubscribedGroupSystem(getContext());
		// Worked case: saved group 12 on system "A", subscriber 12 on "A", not paused gives a
		// retry; if the saved group is 13 or null, or subscription is paused, nothing is retried.
		if (!paused && subsribedGroupId != null && subscribedGroupSystem != null &&
				subsribedGroupId.longValue() == mSubscriber.getId() && subscribedGroupSystem.equals(mSubscriber.getSystemId())) {

			trySubscribe();
		}
	}

	@Override
	public void onError(SipAudioCall call, int errorCode, String errorMessage) {
		super.onError(call, errorCode, errorMessage);

		LoggerFactory.getLogger(getClass()).error("errorCode=" + errorCode + " errorMsg=" +
				errorMessage);
		// The error is broadcast even when it comes from a stale call that is ignored below.
		TrboErrorHub.getInstance().broadcastSubscriptionError(getContext(), errorCode,
				errorMessage, mSubscriber);

		// An error from an old call neither ends nor replaces a newer active subscription.
		if (getTrboManager().getActiveSubscription() != null &&
				getTrboManager().getActiveSubscription() != call) {
			return;
		}

		getTrboManager().endSubscription();

		// -2 gives up on the group; -9 ends it silently; any other code retries.
		if (errorCode == -2) {
			TrboErrorHub.getInstance().broadcastStringError(getContext(), errorMessage);
			Preferences.putSubscribedGroup(getContext(), null);
		} else if (errorCode != -9) {
			trySubscribe();
		}
	}

	/**
	 * One instance is reused for every delayed retry posted by trySubscribe.
	 */
	private final Runnable mTrySubscribeRunnable = new Runnable() {
		@Override
		public void run() {
			trySubscribe();
		}
	};
}
