/*
 * Turns the system's call broadcasts into call events: onReceive maps each PHONE_STATE broadcast
 * to a TelephonyManager state and keeps the latest number, then onCallStateChanged compares that
 * state with the previous one to pick one of the five abstract callbacks. All state sits in static
 * fields, so it is shared by every instance and subclass and carries over between broadcasts even
 * when each broadcast reaches a new receiver object.
 */
package com.ns.sip.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Follows the phone's cellular calls (PHONE_STATE and NEW_OUTGOING_CALL broadcasts) and tells
 * its subclass when one starts, ends, or rang unanswered.
 */
public abstract class TelephonyStateReceiver extends BroadcastReceiver {
    /**
     * Changes only on a real transition, so a repeated broadcast of the same state produces no
     * event.
     */
    private static int sLastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date sCallStart;
    private static boolean sIncoming;
    private static String sNumber;

    public static IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The dialed number arrives before the state change; it is kept for the OFFHOOK that
        // follows, and no event is sent yet.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            sNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            return;
        }
        String stateName = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // A missing or unknown state name counts as IDLE.
        int state = TelephonyManager.EXTRA_STATE_RINGING.equals(stateName) ? TelephonyManager.CALL_STATE_RINGING
                : TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateName) ? TelephonyManager.CALL_STATE_OFFHOOK
                : TelephonyManager.CALL_STATE_IDLE;
        // Without this extra, the number from an earlier broadcast stays in use.
        if (intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER))
            sNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        onCallStateChanged(context, state, sNumber);
    }

    private void onCallStateChanged(Context context, int state, String number) {
        if (state == sLastState)
            return;
        // Trace of an answered incoming call: IDLE to RINGING starts it, RINGING to OFFHOOK sends
        // nothing, and OFFHOOK to IDLE ends it as incoming because sIncoming is true.
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            sIncoming = true;
            sCallStart = new Date();
            onIncomingCallStarted(context, number, sCallStart);
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            // Off hook without ringing first is a call made here.
            if (sLastState != TelephonyManager.CALL_STATE_RINGING) {
                sIncoming = false;
                sCallStart = new Date();
                onOutgoingCallStarted(context, number, sCallStart);
            }
        } else if (sLastState == TelephonyManager.CALL_STATE_RINGING) {
            // RINGING straight to IDLE means the call was never picked up.
            onMissedCall(context, number, sCallStart);
        } else if (sIncoming) {
            onIncomingCallEnded(context, number, sCallStart, new Date());
        } else {
            onOutgoingCallEnded(context, number, sCallStart, new Date());
        }
        sLastState = state;
    }

    protected abstract void onIncomingCallStarted(Context context, String number, Date start);

    protected abstract void onOutgoingCallStarted(Context context, String number, Date start);

    protected abstract void onIncomingCallEnded(Context context, String number, Date start, Date end);

    protected abstract void onOutgoingCallEnded(Context context, String number, Date start, Date end);

    protected abstract void onMissedCall(Context context, String number, Date start);
}
