/*
 * Maps callbacks from the base multi-button receiver onto the app. PTT down and up are rebroadcast
 * as app key actions, an SOS click sends an alarm through TrboService, and SOS down and up do
 * nothing.
 */
package com.ralsaren.android;

import android.content.Context;
import android.content.Intent;

import com.ns.sip.BaseMultiPttButtonBroadcastReceiver;

import org.slf4j.LoggerFactory;

public class MultiPttButtonReceiver extends BaseMultiPttButtonBroadcastReceiver {

    @Override
    public void onPttUp(Context context) {
        LoggerFactory.getLogger(MultiPttButtonReceiver.class).debug("");
        // Forwarded as a broadcast, which TrboService turns into the PTT of the call or the
        // subscribed group.
        context.sendBroadcast(new Intent("com.ralsaren.action.ACTION_PTT_KEY_UP"));
    }

    @Override
    public void onPttDown(Context context) {
        LoggerFactory.getLogger(MultiPttButtonReceiver.class).debug("");
        context.sendBroadcast(new Intent("com.ralsaren.action.ACTION_PTT_KEY_DOWN"));
    }


    /**
     * Only the completed SOS click raises the alarm; the separate down and up edges are ignored,
     * so holding the button sends nothing extra.
     */
    @Override
    public void onSosUp(Context context) {
    }

    @Override
    public void onSosDown(Context context) {
    }

    @Override
    public void onSosClicked(Context context) {
        LoggerFactory.getLogger(MultiPttButtonReceiver.class).debug("");
        TrboService.sendAlarm(context);
    }
}
