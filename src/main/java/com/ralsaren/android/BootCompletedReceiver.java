/*
 * On any broadcast it receives, starts the Trbo service through TrboServiceForeignStarter, but
 * only when the run-on-startup preference is enabled.
 */
package com.ralsaren.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralsaren.android.preferences.Preferences;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Preferences.isRunOnStartup(context)) {
            TrboServiceForeignStarter.startTrboService(context);
        }
    }
}
