/*
 * Turns the disconnect and got-services broadcasts into two hook methods, onRalsarenDisconnected
 * and onRalsarenRegistered, which subclasses override; both are empty here. register and
 * unregister attach it to a context and detach it again, and the registered flag turns repeated
 * calls into no-ops. The same context should be passed to both calls.
 */
package com.ralsaren.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ConnectionStateReceiver extends BroadcastReceiver {

    /**
     * Prevents unregisterReceiver from running when the receiver is not registered, since the
     * platform throws IllegalArgumentException in that case.
     */
    private boolean registered;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.ralsaren.action.ACTION_BROADCAST_DISCONNECT")) {
            onRalsarenDisconnected();
        } else if (intent.getAction().equals("com.ralsaren.action.ACTION_GOT_SERVICES")) {
            onRalsarenRegistered();
        }
    }

    public void onRalsarenRegistered() {
    }

    public void onRalsarenDisconnected() {
    }

    public void register(Context context) {
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ralsaren.action.ACTION_BROADCAST_DISCONNECT");
            filter.addAction("com.ralsaren.action.ACTION_GOT_SERVICES");
            context.registerReceiver(this, filter);
            registered = true;
        }
    }

    public void unregister(Context context) {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }
}
