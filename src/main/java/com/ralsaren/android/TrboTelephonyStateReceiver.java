/*
 * Reacts to phone calls. When an incoming or outgoing call starts, it ends the current call and
 * pauses the subscription through TrboService. When either kind of call ends, or a call is missed,
 * only the subscription is resumed.
 */
package com.ralsaren.android;

import android.content.Context;

import com.ns.sip.util.TelephonyStateReceiver;

import java.util.Date;

public class TrboTelephonyStateReceiver extends TelephonyStateReceiver {

    /**
     * Public no-argument constructor, which the system needs to instantiate the class as a
     * receiver.
     */
    public TrboTelephonyStateReceiver() {
    }

    @Override
    protected void onIncomingCallStarted(Context context, String number, Date start) {
        // Pause on phone calls
        stopAllRalsarenCalls(context);
    }

    @Override
    protected void onOutgoingCallStarted(Context context, String number, Date start) {
        stopAllRalsarenCalls(context);
    }

    @Override
    protected void onIncomingCallEnded(Context context, String number, Date start, Date end) {
        // Resume on phone calls ended
        restartAllRalsarenCalls(context);
    }

    @Override
    protected void onOutgoingCallEnded(Context context, String number, Date start, Date end) {
        restartAllRalsarenCalls(context);
    }

    @Override
    protected void onMissedCall(Context context, String number, Date start) {
        restartAllRalsarenCalls(context);
    }

    /**
     * Ends the call before pausing, so nothing stays open while the subscription is paused.
     */
    private void stopAllRalsarenCalls(Context context) {
        TrboService.endCall(context);
        TrboService.pauseSubscription(context);
    }

    /**
     * Only the subscription is resumed; a call ended by endCall stays ended.
     */
    private void restartAllRalsarenCalls(Context context) {
        TrboService.resumeSubscription(context);
    }

}
