/*
 * Handles Sonim key callbacks. Each PTT edge both tells TrboService directly (true for down, false
 * for up) and rebroadcasts a Sonim-specific key action. An SOS click sends an alarm, and SOS down
 * and up do nothing.
 */
package com.ralsaren.android;

import android.content.Context;
import android.content.Intent;

import com.ns.sip.SonimBroadcastReceiver;

public class SonimPttReceiver extends SonimBroadcastReceiver {

    @Override
    public void onPttDown(Context context) {
        TrboService.sendPtt(context, true);
        context.sendBroadcast(new Intent("com.ralsaren.action.ACTION_SONIM_PTT_KEY_DOWN"));
    }

    @Override
    public void onPttUp(Context context) {
        TrboService.sendPtt(context, false);
        context.sendBroadcast(new Intent("com.ralsaren.action.ACTION_SONIM_PTT_KEY_UP"));
    }

    @Override
    public void onSosDown(Context context) {
    }

    @Override
    public void onSosUp(Context context) {
    }

    @Override
    public void onSosClicked(Context context) {
        TrboService.sendAlarm(context);
    }

    /**
     * Defers entirely to the base class's enable check.
     */
    @Override
    public boolean isEnabled() {
        return super.isEnabled();
    }

}
