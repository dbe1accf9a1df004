/*
 * Owns one SIP account together with at most one private audio call and one group subscription.
 * init must run first: it builds the account profile from the constructor values, with
 * auto-registration and keep-alive on, and opens it on a SipManager that every later operation
 * uses. Starting a private call puts the subscription on hold first, and ending the call clears
 * the call slot before resuming the subscription. The message, alert and registration senders each
 * build a throwaway peer profile on the same server and port. Most failures are caught, printed
 * and often reported through Mint; only init and the hold helpers declare checked exceptions.
 */
package com.ralsaren.sip;

import android.app.PendingIntent;
import android.content.Context;

import com.splunk.mint.Mint;
import com.ralsaren.CallInvite;
import com.ralsaren.Log;
import com.ralsaren.core.android.net.sip.SipAudioCall;
import com.ralsaren.core.android.net.sip.SipException;
import com.ralsaren.core.android.net.sip.SipManager;
import com.ralsaren.core.android.net.sip.SipProfile;
import com.ralsaren.core.android.net.sip.SipRegistrationListener;

import java.text.ParseException;

public class CallManager {

    private static final String TAG = "CallManager";

    public static final String PROTOCOL_UDP = "UDP";

    /**
     * Passed unchanged as the timeout for answering, placing, holding and resuming calls; its unit
     * is whatever those SipAudioCall and SipManager methods expect.
     */
    public static final int TIMEOUT = 30;

    private String server;
    private String protocol;
    private String sipId;
    private String password;
    private int port;

    /**
     * Null until init runs, and set back to null once the unregistration started by destroy
     * reports back.
     */
    private SipManager mSipManager;
    private SipProfile mProfile;
    /**
     * The current private call, or null. The call methods start a new call only while this is
     * null, and CallListener compares its callbacks against it.
     */
    private SipAudioCall mActivePrivateCall;
    /**
     * The group subscription, itself a SipAudioCall; private calls put it on hold and resume it.
     */
    private SipAudioCall mActiveSubscription;

    public CallManager(String server, String sipId, String password, int port, String protocol) {
        this.server = server;
        this.sipId = sipId;
        this.password = password;
        this.port = port;
        this.protocol = protocol;
    }

    /**
     * Must come before any method that uses mSipManager or mProfile. The PendingIntents and
     * listener go straight to SipManager.open along with the built profile.
     */
    public void init(Context context, PendingIntent onIncomingCall, PendingIntent onConnectionLostReceived, SipRegistrationListener listener) throws ParseException, SipException {
        this.mSipManager = SipManager.newInstance(context);

        SipProfile.Builder builder = new SipProfile.Builder(String.valueOf(this.sipId), server);

        builder.setPassword(password);
        builder.setAutoRegistration(true);
        builder.setPort(port);
        builder.setSendKeepAlive(true);
        builder.setProtocol(protocol);

        mProfile = builder.build();

        this.mSipManager.open(mProfile, onIncomingCall, onConnectionLostReceived, listener);
    }

    public String getSipId() {
        return sipId;
    }

    /**
     * Takes the invite as a call with no listener, then ends and closes it at once, leaving
     * mActivePrivateCall unchanged.
     */
    public synchronized void rejectCall(CallInvite invite) {
        try {
            SipAudioCall audioCall = mSipManager.takeAudioCallExtention(invite, null);
            audioCall.endCall();
            audioCall.close();
        } catch (Exception e) {
            e.printStackTrace();
            Mint.logException(e);
        }
    }

    /**
     * When a private call already exists, this method does nothing with the invite.
     */
    public void tryTakeAudioCall(CallInvite callInvite, SipAudioCall.Listener listener) {
        if (mActivePrivateCall == null) {
            try {
                holdSubscription();

                Log.i(TAG, "Created a new call: tryTakeAudioCall");

                mActivePrivateCall = mSipManager.takeAudioCallExtention(callInvite, listener);
                mActivePrivateCall.answerCall(TIMEOUT);

                // The invite's mode and id are copied onto the call, so a later callDispatcher,
                // callRadio or callGroup request can match it and send PTT on it.
                mActivePrivateCall.setExtentionMode(callInvite.getMode());
                mActivePrivateCall.setExtentionTarget(callInvite.getId());
                mActivePrivateCall.setExtention(true);
            } catch (Exception e) {
                e.printStackTrace();
                Mint.logException(e);
            }
        }
    }

    /**
     * Ends the private call, which resumes the subscription, then ends the subscription, then
     * unregisters. The SipManager is closed and dropped in the callback whether unregistration
     * succeeds or fails, so it stays set until that callback runs.
     */
    public void destroy() {
        this.endCall();
        this.endSubscription();
        if (mSipManager != null) {
            try {
                this.mSipManager.unregister(mProfile, new SipRegistrationListener() {
                    @Override
                    public void onRegistering(String localProfileUri) {
                    }

                    @Override
                    public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage) {
                        try {
                            mSipManager.close(mProfile.getUriString());
                            mSipManager = null;
                        } catch (SipException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onRegistrationDone(String localProfileUri, long expiryTime) {
                        try {
                            mSipManager.close(mProfile.getUriString());
                            mSipManager = null;
                        } catch (SipException e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (SipException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases PTT on the private call; the matching press is sendPtt(true) in the existing-call
     * branches of callDispatcher, callRadio and callGroup.
     */
    public synchronized void pttOff() {
        if (mActivePrivateCall != null) {
            mActivePrivateCall.sendPtt(false);
        }
    }

    public synchronized void endCall() {
        if (mActivePrivateCall != null) {
            try {
                // Hang-up and close are tried separately, so a failed hang-up still lets the call
                // be closed.
                mActivePrivateCall.endCall();
            } catch (SipException e) {
                e.printStackTrace();
            }
            try {
                mActivePrivateCall.close();
                Log.i(TAG, "Destroyed a call: endCall");
                // The slot is cleared before unholdSubscription because that method resumes only
                // while no private call exists; in the reverse order the subscription would stay
                // on hold. If close throws, both steps are skipped and the call stays in the slot.
                mActivePrivateCall = null;

                unholdSubscription();
            } catch (SipException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes body to SipManager.sendNmea for a peer at the configured server and port; errors are
     * only printed, not reported to Mint.
     */
    public void sendNmea(String peerSipId, String body) {
        try {
            SipProfile peer = new SipProfile.Builder(peerSipId, server).setPort(port).build();
            mSipManager.sendNmea(mProfile, peer, body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The three overloads differ only in the radio information they pass: a range from minRadioId
     * to maxRadioId, a single radioId, or none. Errors are only printed.
     */
    public void sendRegister(String peerSipId, Service[] services, long minRadioId, long maxRadioId) {
        try {
            SipProfile peer = new SipProfile.Builder(peerSipId, server).setPort(port).build();
            mSipManager.sendRegister(mProfile, peer, minRadioId, maxRadioId, services);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendRegister(String peerSipId, Service[] services, long radioId) {
        try {
            SipProfile peer = new SipProfile.Builder(peerSipId, server).setPort(port).build();
            mSipManager.sendRegister(mProfile, peer, radioId, services);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendRegister(String peerSipId, Service[] services) {
        try {
            SipProfile peer = new SipProfile.Builder(peerSipId, server).setPort(port).build();
            mSipManager.sendRegister(mProfile, peer, services);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The alert and message senders from here down share one shape: a fresh peer profile per call,
     * the account profile as sender, and any exception printed and reported to Mint.
     */
    public void sendDispatcherCallAlert(String peerSipId, long dispatcherId) {
        try {
            SipProfile peer = new SipProfile.Builder(peerSipId, server).setPort(port).build();
            mSipManager.sendDispatcherCallAlert(mProfile, peer, dispatcherId);
        } catch (Exception e) {
            e.printStackTrace();
            Mint.logException(e);
        }
    }

    public void sendRadioCallAlert(String peerSipId, long radioId) {
        try {
            SipProfile peer = new SipProfile.Builder(peerSipId, server).setPort(port).build();
            mSipManager.sendRadioCallAlert(mProfile, peer, radioId);
        } catch (Exception e) {
            e.printStackTrace();
            Mint.logException(e);
        }
    }

    public void sendDispatcherMessage(String peerSipId, long radioId, String subject, String body) {
        try {
            SipProfile peer = new SipProfile.Builder(peerSipId, server).setPort(port).build();
            mSipManager.sendDispatcherMessage(mProfile, peer, radioId, subject, body);
        } catch (Exception e) {
            e.printStackTrace();
            Mint.logException(e);
        }
    }

    public void sendRadioMessage(String peerSipId, long radioId, String subject, String body) {
        try {
            SipProfile peer = new SipProfile.Builder(peerSipId, server).setPort(port).build();
            mSipManager.sendRadioMessage(mProfile, peer, radioId, subject, body);
        } catch (Exception e) {
            e.printStackTrace();
            Mint.logException(e);
        }
    }

    public void sendGroupMessage(String peerSipId, long groupId, String subject, String body) {
        try {
            SipProfile peer = new SipProfile.Builder(peerSipId, server).setPort(port).build();
            mSipManager.sendGroupMessage(mProfile, peer, groupId, subject, body);
        } catch (Exception e) {
            e.printStackTrace();
            Mint.logException(e);
        }
    }

    /**
     * Takes no content arguments; only the peer is given to sendAlarmMessage.
     */
    public void sendAlarmMessage(String peerSipId) {
        try {
            SipProfile peer = new SipProfile.Builder(peerSipId, server).setPort(port).build();
            mSipManager.sendAlarmMessage(mProfile, peer);
        } catch (Exception e) {
            e.printStackTrace();
            Mint.logException(e);
        }
    }

    /**
     * This is the only call method that takes an int peer id and a caller-supplied listener. If a
     * call is already active it only logs and has no PTT path.
     */
    public synchronized void call(int peerSipId, SipAudioCall.Listener listener) {
        if (mActivePrivateCall == null) {
            try {
                holdSubscription();

                SipProfile peer = new SipProfile.Builder(String.valueOf(peerSipId), server).setPort(port).build();

                Log.i(TAG, "Created a new call: call");

                // If makeAudioCall throws, the subscription that holdSubscription has already
                // held is resumed in the catch below.
                mActivePrivateCall = mSipManager.makeAudioCall(mProfile, peer, listener, TIMEOUT);
            } catch (Exception e) {
                e.printStackTrace();
                Mint.logException(e);
                // Resumes the subscription that was held above; the helper swallows any failure of
                // its own.
                resumeSubscriptionAfterFailure();
            }
        } else {
            Log.e(this.getClass().getCanonicalName(), "mActiveCall != null");
        }
    }

    /**
     * With no private call, starts a dispatcher call using a new outgoing CallListener. Otherwise
     * the request counts as a PTT press on the existing call, if that call is an extension in
     * dispatcher mode for the same dispatcher. For example, a call taken from an invite with mode
     * 1 and target 9 gets sendPtt(true) for dispatcherId 9, while dispatcherId 10 is logged as a
     * wrong subscriber.
     */
    public synchronized void callDispatcher(Context context, String peerSipId, long dispatcherId) {
        if (mActivePrivateCall == null) {
            try {
                holdSubscription();

                SipProfile peer = new SipProfile.Builder(String.valueOf(peerSipId), server).setPort(port).build();

                Log.i(TAG, "Created a new call: callDispatcher");

                mActivePrivateCall = mSipManager.makeDispatcherAudioCall(mProfile,
                        peer, new CallListener(context, this, false), TIMEOUT,
                        dispatcherId);
            } catch (Exception e) {
                e.printStackTrace();
                Mint.logException(e);
                resumeSubscriptionAfterFailure();
            }
        } else {
            int mode = mActivePrivateCall.getExtentionMode();
            long id = mActivePrivateCall.getExtentionTarget();

            // extension mode 1 is a dispatcher call
            if (!mActivePrivateCall.isExtention()
                    || mode != 1
                    || id != dispatcherId) {
                Log.e(this.getClass().getCanonicalName(),
                        "wrong subscriber: " + "mode=" + mode + "(1), "
                                + "id=" + id + "(" + dispatcherId + ")");
            } else {
                mActivePrivateCall.sendPtt(true);
            }
        }
    }

    /**
     * Same pattern as callDispatcher, with mode 2 and the radio id as the target that must match.
     */
    public synchronized void callRadio(Context context, String peerSipId, long radioId) {
        if (mActivePrivateCall == null) {
            try {
                holdSubscription();

                SipProfile peer = new SipProfile.Builder(String.valueOf(peerSipId), server).setPort(port).build();

                Log.i(TAG, "Created a new call: callRadio");

                mActivePrivateCall = mSipManager.makeRadioAudioCall(mProfile,
                        peer, new CallListener(context, this, false), TIMEOUT,
                        radioId);
            } catch (Exception e) {
                e.printStackTrace();
                Mint.logException(e);
                resumeSubscriptionAfterFailure();
            }
        } else {
            // extension mode 2 is a radio call
            if (!mActivePrivateCall.isExtention()
                    || mActivePrivateCall.getExtentionMode() != 2
                    || mActivePrivateCall.getExtentionTarget() != radioId) {
                Log.e(this.getClass().getCanonicalName(),
                        "wrong subscriber");
            } else {
                mActivePrivateCall.sendPtt(true);
            }
        }
    }

    /**
     * Same pattern, with mode 3 and the group id as the target; systemId and subscribe are used
     * only when a new call is made.
     */
    public synchronized void callGroup(Context context, String peerSipId, long groupId, String systemId, boolean subscribe) {
        if (mActivePrivateCall == null) {
            try {
                holdSubscription();

                SipProfile peer = new SipProfile.Builder(String.valueOf(peerSipId), server).setPort(port).build();

                Log.i(TAG, "Created a new call: callGroup");

                mActivePrivateCall = mSipManager.makeGroupAudioCall(mProfile,
                        peer, new CallListener(context, this, false), TIMEOUT,
                        groupId, systemId, subscribe);
            } catch (Exception e) {
                e.printStackTrace();
                Mint.logException(e);
                resumeSubscriptionAfterFailure();
            }
        } else {
            // extension mode 3 is a group call
            if (!mActivePrivateCall.isExtention()
                    || mActivePrivateCall.getExtentionMode() != 3
                    || mActivePrivateCall.getExtentionTarget() != groupId) {
                Log.e(this.getClass().getCanonicalName(),
                        "wrong subscriber");
            } else {
                mActivePrivateCall.sendPtt(true);
            }
        }
    }

    /**
     * Opens the group subscription with a SubscriptionListener built from this manager, the group
     * and the system. While a subscription exists, a second request only logs a warning.
     */
    public synchronized void subscribeGroup(Context context, String peerSipId, long groupId, String systemId) {
        if (mActiveSubscription == null) {
            try {
                SipProfile peer = new SipProfile.Builder(String.valueOf(peerSipId), server).setPort(port).build();

                mActiveSubscription = mSipManager.subscribeGroup(mProfile,
                        peer, new SubscriptionListener(context, this, groupId, systemId), TIMEOUT, groupId, systemId);
            } catch (Exception e) {
                e.printStackTrace();
                Mint.logException(e);
            }
        } else {
            Log.w(this.getClass().getCanonicalName(),
                    "subscribeGroup: already have a subscription");
        }
    }

    public synchronized void endSubscription() {
        if (mActiveSubscription != null) {
            try {
                // Hang-up and close are attempted separately, and each failure is printed and
                // reported.
                mActiveSubscription.endCall();
            } catch (SipException e) {
                e.printStackTrace();
                Mint.logException(e);
            }
            try {
                mActiveSubscription.close();
            } catch (Exception e) {
                e.printStackTrace();
                Mint.logException(e);
            }
            // The field is cleared even if endCall or close throws.
            mActiveSubscription = null;
        }
    }

    /**
     * Holds the subscription only while it is in a call; otherwise does nothing. Exceptions
     * propagate to the catch blocks of the call methods.
     */
    public synchronized void holdSubscription() throws SipException {
        if (mActiveSubscription != null && mActiveSubscription.isInCall()) {
            mActiveSubscription.holdCall(TIMEOUT);
        }
    }

    /**
     * Resumes the subscription only when no private call exists, so it does nothing while a call
     * is active.
     */
    public synchronized void unholdSubscription() throws SipException {
        if (mActiveSubscription != null && mActivePrivateCall == null) {
            mActiveSubscription.continueCall(TIMEOUT);
        }
    }

    /**
     * Used in the call methods' catch blocks, which have already reported the original error; a
     * failure here is only printed.
     */
    private void resumeSubscriptionAfterFailure() {
        try {
            unholdSubscription();
        } catch (SipException e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-private; CallListener uses it to decide whether a callback belongs to the current
     * call.
     */
    SipAudioCall getActiveCall() {
        return mActivePrivateCall;
    }

    SipAudioCall getActiveSubscription() {
        return mActiveSubscription;
    }
}
