/*
 * Tracks one group's subscription call and keeps the stored subscription state and broadcasts in
 * step with it. onCallEstablished accepts a call only when no group is stored as subscribed and
 * the call is the CallManager's active subscription. It then starts audio, stores the group and
 * system ids and broadcasts; any other established call is hung up and remembered. When an
 * accepted call ends or fails, the listener broadcasts, clears CallManager and Preferences, and
 * calls trySubscribe, which retries every INTERVAL milliseconds while another call is active. The
 * established, ended and error callbacks lock on the class object, so listeners of all groups take
 * turns.
 */
package com.ralsaren.sip;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.ralsaren.Log;
import com.ralsaren.Preferences;
import com.ralsaren.SipService;
import com.ralsaren.core.android.net.sip.SipAudioCall;
import com.ralsaren.core.android.net.sip.SipException;
import com.ralsaren.core.android.net.sip.SipProfile;
import com.ralsaren.database.Group;

public class SubscriptionListener extends SipAudioCall.Listener {

    /**
     * Carries the group id so log lines from several listeners can be told apart.
     */
    private final String LOG_TAG;
    private final Context mContext;
    private final long mGroupId;
    private final String mSystemId;
    private final Handler mHandler;
    private final Runnable mTrySubscribeRunnable;
    private final CallManager mCallManager;
    /**
     * Milliseconds between subscribe attempts, as passed to Handler.postDelayed.
     */
    private static final int INTERVAL = 250;
    /**
     * Call hung up in onCallEstablished because it was not accepted as this group's subscription.
     */
    private SipAudioCall mRejectedCall;

    public SubscriptionListener(Context context, CallManager callManager, long groupId, String systemId) {
        super();
        mContext = context;
        mCallManager = callManager;
        mGroupId = groupId;
        mSystemId = systemId;
        LOG_TAG = "SubscriptionCallListener:" + mGroupId;
        // A no-argument Handler binds to the constructing thread's Looper, so construction needs a
        // Looper thread and every retry runs on that thread.
        mHandler = new Handler();
        // Kept in a field so each retry reposts the same Runnable instance.
        mTrySubscribeRunnable = new Runnable() {
            @Override
            public void run() {
                trySubscribe();
            }
        };
    }

    @Override
    public void onCallEstablished(SipAudioCall call) {
        super.onCallEstablished(call);
        // The lock is the class object, shared by every listener instance, not just this one.
        synchronized (SubscriptionListener.class) {
            Log.i(LOG_TAG, "onCallEstablished");
            Group label = Preferences.getSubscribedGroup(mContext);
            // Both tests must pass: a non-null stored group means another subscription already
            // holds the slot, and a call that CallManager does not hold as active subscription is
            // refused.
            if (label == null && call == mCallManager.getActiveSubscription()) {
                // Audio is started only when the call is neither in progress nor held, so an
                // already running call is left as is.
                if (!call.isInCall() && !call.isOnHold()) {
                    call.startAudio();
                }
                call.setMuted(true);
                call.setSpeakerMode(true);
                Intent intent = new Intent("com.ralsaren.action.ACTION_SUBSCRIPTION_ESTABLISHED");
                intent.putExtra("com.ralsaren.extras.EXTRA_SIP_ID", mGroupId);
                intent.putExtra("com.ralsaren.extras.EXTRA_GR_SYS_ID", mSystemId);
                // Preferences are written before the broadcast, so receivers that read them see
                // the new group.
                Preferences.putSubscribedGroupId(mContext, mGroupId);
                Preferences.putSubscribedGroupSystem(mContext, mSystemId);
                mContext.sendBroadcast(intent);
            } else {
                // Recorded before endCall so the onCallEnded this hang-up produces matches it and
                // skips teardown.
                mRejectedCall = call;
                try {
                    call.endCall();
                } catch (SipException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Subscribes only when no call is active; otherwise it reposts itself with no retry limit. For
     * example, an active call lasting one second causes about four delayed checks before
     * subscribing.
     */
    private void trySubscribe() {
        if (mCallManager.getActiveCall() == null) {
            Log.i(LOG_TAG, "trySubscribe(): subscribing");
            SipService.subscribe(mContext, mGroupId, mSystemId);
        } else {
            Log.i(LOG_TAG, "trySubscribe(): delaying");
            mHandler.postDelayed(mTrySubscribeRunnable, INTERVAL);
        }
    }

    @Override
    public void onCallEnded(SipAudioCall call) {
        super.onCallEnded(call);
        synchronized (SubscriptionListener.class) {
            Log.i(LOG_TAG, "onCallEnded");
            // A rejected call ending must not tear down the accepted subscription, so it is
            // cleared and ignored.
            if (call == mRejectedCall) {
                mRejectedCall = null;
                return;
            }
            Intent intent = new Intent("com.ralsaren.action.ACTION_SUBSCRIPTION_ENDED");
            mContext.sendBroadcast(intent);
            // CallManager and Preferences are cleared before trySubscribe, so the same group is
            // subscribed again from a clean state.
            mCallManager.endSubscription();
            Preferences.putSubscribedGroup(mContext, null);
            trySubscribe();
        }
    }

    @Override
    public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        super.onError(call, errorCode, errorMessage);
        synchronized (SubscriptionListener.class) {
            Log.i(LOG_TAG, "onError : #" + errorCode + ", " + errorMessage);
            // Same teardown as onCallEnded, but the broadcast carries the error code and message.
            Intent intent = SipService.buildErrorIntent("com.ralsaren.action.ACTION_SUBSCRIPTION_ERROR", errorCode, errorMessage);
            mContext.sendBroadcast(intent);
            mCallManager.endSubscription();
            Preferences.putSubscribedGroup(mContext, null);
            trySubscribe();
        }
    }

    @Override
    public void onCallBusy(SipAudioCall call) {
        super.onCallBusy(call);
        Log.i(LOG_TAG, "onCallBusy");
    }

    @Override
    public void onCallHeld(SipAudioCall call) {
        super.onCallHeld(call);
        Log.i(LOG_TAG, "onCallHeld");
    }

    @Override
    public void onCalling(SipAudioCall call) {
        super.onCalling(call);
        Log.i(LOG_TAG, "onCalling");
    }

    @Override
    public void onReadyToCall(SipAudioCall call) {
        super.onReadyToCall(call);
        Log.i(LOG_TAG, "onReadyToCall");
    }

    @Override
    public void onRinging(SipAudioCall call, SipProfile caller) {
        super.onRinging(call, caller);
        Log.i(LOG_TAG, "onRinging " + caller.getUriString());
    }

    @Override
    public void onRingingBack(SipAudioCall call) {
        super.onRingingBack(call);
        Log.i(LOG_TAG, "onRingingBack");
    }

    @Override
    public void onPttReceived(SipAudioCall call, boolean on) {
        super.onPttReceived(call, on);
        Log.i(LOG_TAG, "onPttReceived : " + on);
        // Unlike the callbacks above this runs without the class lock; a PTT event on any other
        // call hangs that call up.
        if (call == mCallManager.getActiveSubscription()) {
            if (!call.isInCall() && !call.isOnHold()) {
                call.startAudio();
            }
        } else {
            try {
                call.endCall();
            } catch (SipException e) {
                e.printStackTrace();
            }
        }
        // The on or off broadcast is sent whichever branch ran above, including for a call just
        // ended.
        if (on) {
            Intent intent = new Intent("com.ralsaren.action.ACTION_SUBSCRIPTION_PTT_ON");
            mContext.sendBroadcast(intent);
        } else {
            Intent intent = new Intent("com.ralsaren.action.ACTION_SUBSCRIPTION_PTT_OFF");
            mContext.sendBroadcast(intent);
        }
    }
}
