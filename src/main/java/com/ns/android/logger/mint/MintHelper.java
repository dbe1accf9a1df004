/*
 * Starts and stops a Mint session for an application according to the stored Mint preference, and
 * follows later changes to that preference through a local broadcast. attach starts a session when
 * the preference allows it and registers an inner receiver for the enabled-changed action;
 * notifyEnabledChanged sends that action with a boolean extra, and the receiver turns it into
 * start or stop. The mMintInitialized flag, shared by start and stop, keeps a repeated enable from
 * reinitializing and a repeated disable from closing twice.
 */
package com.ns.android.logger.mint;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ns.android.logger.preferences.LoggingPreferences;
import com.splunk.mint.Mint;

public class MintHelper {

    private static final String ACTION_ENABLED_CHANGED = "com.ns.android.logger.mint.ACTION_ENABLED_CHANGED";
    private static final String EXTRA_ENABLED = "enabled";

    private MintBroadcastReceiver mBroadcastReceiver;
    private final String mApiKey;
    private boolean mMintInitialized;

    public MintHelper(String apiKey) {
        mMintInitialized = false;
        mApiKey = apiKey;
    }

    public void attach(Application application) {
        start(application);

        // register for notifications of change.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new MintBroadcastReceiver();
            LocalBroadcastManager.getInstance(application).registerReceiver(
                    mBroadcastReceiver, new IntentFilter(ACTION_ENABLED_CHANGED));
        }
    }

    public void detach(Application application) {
        stop(application);

        // unregister for notifications of change.
        if (mBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(application).unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * start reads the preference again rather than using the broadcast value, so an enable only
     * opens a session if the stored value is already true.
     */
    private void start(Context context) {
        if (!mMintInitialized) {
            boolean enabled = LoggingPreferences.isMintEnabled(context);
            if (enabled) {
                Mint.initAndStartSession(context, mApiKey);
                Mint.enableLogging(true);
                Mint.setLogging(200);
                // Set only after initialization succeeds, so the flag stays false if any of the
                // calls above throws.
                mMintInitialized = true;
            }
        }
    }

    private void stop(Context context) {
        if (mMintInitialized) {
            Mint.closeSession(context);
            mMintInitialized = false;
        }
    }

    public static void notifyEnabledChanged(Context context, boolean enabled) {
        // notifies the change to the receiver.
        Intent intent = new Intent(ACTION_ENABLED_CHANGED);
        intent.putExtra(EXTRA_ENABLED, enabled);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private class MintBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // A broadcast without the enabled extra leaves the session as it is.
            if (extras.containsKey(EXTRA_ENABLED)) {
                boolean enabled = intent.getBooleanExtra(EXTRA_ENABLED, false);
                if (enabled) {
                    start(context);
                } else {
                    stop(context);
                }
            }
        }
    };
}
