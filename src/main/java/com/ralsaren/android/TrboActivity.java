/*
 * Base screen for the app's activities. It starts and closes crash-reporting sessions when the
 * preference allows. While the screen is in the foreground, it shows dialogs for error and
 * disconnect broadcasts. It makes the volume keys change the voice-call stream and passes its
 * getters through to the shared application object. The receiver is registered in onResume and
 * unregistered in onPause, so only the resumed screen reacts; onCreate must run first because the
 * receiver and the getters read mApplication, which it sets.
 */
package com.ralsaren.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.splunk.mint.Mint;
import com.ns.sip.ErrorHub;
import com.ralsaren.android.core.TrboErrorHub;
import com.ralsaren.android.preferences.Preferences;
import com.ralsaren.sip.Service;

import java.util.List;

public class TrboActivity extends AppCompatActivity {
    /** Sent when crash reporting is switched on or off; the next screen to resume or stop follows the setting. */
    public static final String ACTION_MINT_START = "com.ralsaren.action.ACTION_MINT_START";
    public static final String ACTION_MINT_CLOSE = "com.ralsaren.action.ACTION_MINT_CLOSE";
    private TrboApplication mApplication;
    /**
     * Any action other than the disconnect is treated as an error broadcast carrying a message and
     * a code.
     */
    private BroadcastReceiver mErrorReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Only the actions registered in onResume arrive here: the error hub's errors, and the
            // disconnect.
            if (!intent.getAction().equals("com.ralsaren.action.ACTION_BROADCAST_DISCONNECT")) {
                String errorMessage = intent.getStringExtra(ErrorHub.EXTRA_ERROR_MSG);
                // A missing code reads as 0, which is not in the ignored set, so such a broadcast
                // still opens a dialog such as "Error #0:" followed by the message, or by "null"
                // when the message extra is absent.
                int errorCode = intent.getIntExtra(ErrorHub.EXTRA_ERROR_CODE, 0);
                //TODO: fix errors handling
                if (errorCode != 200 && errorCode != 401 && errorCode != 403 && errorCode != 404) {
                    new AlertDialog.Builder(context)
                        .setTitle(mApplication.getAppName())
                        .setMessage("Error #" + errorCode + ":\n" + errorMessage)
                        .setNeutralButton("Ok", null)
                        .show();
                }
            } else {
                // On disconnect the Ok button sends the user to the home screen; this activity is
                // not finished.
                new AlertDialog.Builder(context)
                .setTitle(mApplication.getAppName())
                .setMessage("Connection to the RalsaRen server has been lost.")
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .show();
            }
        }
    };
    private AudioManager mAudio;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up only if the preference is on when the screen is created;
        // onResume and onStop open and close sessions under the same check.
        if (Preferences.isReportingEnabled(this)) {
            Mint.initAndStartSession(this, TrboApplication.SPLUNK_MINT_API_KEY);
        }
        // The cast throws ClassCastException unless the application object is a TrboApplication.
        mApplication = (TrboApplication)getApplication();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.purple_solid_selected));
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (Preferences.isReportingEnabled(this)) {
            Mint.startSession(this);
        }
        // The error, auth error, call error and disconnect actions all go to the one receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(TrboErrorHub.ACTION_BROADCAST_ERROR);
        filter.addAction(TrboErrorHub.ACTION_AUTH_ERROR);
        filter.addAction(TrboErrorHub.ACTION_CALL_ERROR);
        filter.addAction("com.ralsaren.action.ACTION_BROADCAST_DISCONNECT");
        registerReceiver(mErrorReceiver, filter);
    }

    @Override protected void onStop() {
        super.onStop();
        if (Preferences.isReportingEnabled(this)) {
            Mint.closeSession(this);
        }
    }

    /**
     * Both volume keys are consumed here and change the voice-call stream with the system volume
     * panel shown, whatever stream would otherwise be adjusted; every other key goes to the
     * default handling and its result is returned.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // The audio service is looked up once, on the first key press.
        if (mAudio == null) mAudio = (AudioManager)getSystemService(AUDIO_SERVICE);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: mAudio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI); break;
            case KeyEvent.KEYCODE_VOLUME_DOWN: mAudio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI); break;
            default: result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; without it a paused screen would go on raising
        // dialogs and the receiver would leak.
        unregisterReceiver(mErrorReceiver);
    }

    public TrboApplication getTrboApplication() {
        return mApplication;
    }

    public String getAppName() {
        return mApplication.getAppName();
    }

    public String getAppVersion() {
        return mApplication.getAppVersion();
    }

    public List<Service> getServices() {
        return mApplication.getServices();
    }

}
