/*
 * Turns PTT button broadcasts into press and release callbacks for subclasses. isPressed drops
 * repeated downs and repeated ups, so each press gives one onButtonPress followed by one
 * onButtonRelease. Two down actions are recognised, but getFilter lists only the standard down and
 * up actions.
 */
package com.ralsaren.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class MotoPttButtonReceiver extends BroadcastReceiver {

    private static final String INTENT_PTT_DOWN = "android.intent.action.ACTION_PTT_BUTTON_DOWN";
    private static final String INTENT_PTT_UP = "android.intent.action.ACTION_PTT_BUTTON_UP";
    private static final String INTENT_PTT2_DOWN = "com.dfl.f034.pttdown";

    /**
     * Starts false, so an up that arrives before any down is ignored.
     */
    private boolean isPressed;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (INTENT_PTT_DOWN.equals(action) || INTENT_PTT2_DOWN.equals(action)) {
            if (!isPressed) {
                isPressed = true;
                onButtonPress(context);
            }
        } else if (INTENT_PTT_UP.equals(action)) {
            if (isPressed) {
                isPressed = false;
                onButtonRelease(context);
            }
        }
    }

    public IntentFilter getFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_PTT_DOWN);
        intentFilter.addAction(INTENT_PTT_UP);
        return intentFilter;
    }

    public void onButtonPress(Context context) {
    }

    public void onButtonRelease(Context context) {
    }
}
