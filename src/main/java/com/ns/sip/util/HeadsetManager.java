/*
 * Listens for wired-headset plug and Bluetooth SCO audio state broadcasts, and turns the
 * speakerphone on only when neither a usable SCO link nor a headset is present. register()
 * installs this receiver for both actions and replays each sticky broadcast through onReceive() to
 * seed the cached fields. When the SCO preference is set, register() also starts SCO on a worker
 * thread, and unregister() reverses all of this. Every received event ends in onStartAudio(),
 * which reapplies the routing from the cached state. A static counter shared by all instances
 * pairs SCO starts with stops, so overlapping users keep the link up.
 */
package com.ns.sip.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.ns.sip.Preferences;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

public class HeadsetManager extends BroadcastReceiver {

    /**
     * Static, so it is shared by every HeadsetManager. For example, two registered instances bring
     * it to 2; the first unregister drops it to 1 and leaves SCO on, and the second reaches 0 and
     * stops it.
     */
    private static AtomicInteger mNumberOfScoRequests;

    private class StartBluetoothScoThread extends Thread {
        @Override
        public void run() {
            LoggerFactory.getLogger(HeadsetManager.class).debug("startBluetoothSco");
            // Counted before the start call, so a request still counts even when
            // startBluetoothSco() throws and is only logged.
            mNumberOfScoRequests.incrementAndGet();
            mAudioManager.setBluetoothScoOn(true);
            try {
                mAudioManager.startBluetoothSco();
            } catch (NullPointerException e) {
                LoggerFactory.getLogger(this.getClass()).debug("startBluetoothSco failed");
            }
        }
    };

    private class StopBluetoothScoThread extends Thread{
        @Override
        public void run() {
            LoggerFactory.getLogger(HeadsetManager.class).debug("stopBluetoothSco");
            // only the last outstanding request actually stops SCO
            if(mNumberOfScoRequests.decrementAndGet() == 0) {
                try {
                    mAudioManager.stopBluetoothSco();
                } catch (NullPointerException e) {
                    LoggerFactory.getLogger(this.getClass()).debug("stopBluetoothSco failed");
                }
                // The routing flag is cleared after the stop, and only when the last outstanding
                // request is released.
                mAudioManager.setBluetoothScoOn(false);
            }
        }
    };

    static {
        Logger logger = (Logger) LoggerFactory.getLogger(HeadsetManager.class);
        // Raises this class's logger to ERROR, so its debug lines are not emitted while that level
        // stands.
        logger.setLevel(Level.ERROR);
        mNumberOfScoRequests = new AtomicInteger();
    }

    private final Context mContext;
    private boolean mRegistered = false;
    private boolean mHeadsetEnabledPreference;
    private boolean mBluetoothScoEnabledPreference;
    private boolean mHeadsetConnected;
    private boolean mHeadsetHasMic;
    private int mBluetoothScoState;
    private int mBluetoothScoPreviousState;

    private final AudioManager mAudioManager;


    public HeadsetManager(Context context) {
        mAudioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        mHeadsetEnabledPreference  = Preferences.isHeadsetEnabled(context);
        mBluetoothScoEnabledPreference = Preferences.isScoEnabled(context);
        mContext = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent != null) {
            if(Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // Missing extras default to -1, which reads as not connected and no microphone.
                mHeadsetConnected = intent.getIntExtra("state", -1) == 1;
                mHeadsetHasMic = intent.getIntExtra("microphone", -1) == 1;
            }
            else if(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                mBluetoothScoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                mBluetoothScoPreviousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
                LoggerFactory.getLogger(HeadsetManager.class).debug(getScoAudioStateName(mBluetoothScoPreviousState) + " -> " + getScoAudioStateName(mBluetoothScoState));
            }
            // Runs for either action, so every plug or SCO change recomputes the speaker routing.
            onStartAudio();
        }
    }

    public void onStartAudio(){
        boolean shouldUseSco = mBluetoothScoEnabledPreference && mBluetoothScoState == AudioManager.SCO_AUDIO_STATE_CONNECTED;
        // Bluetooth A2DP counts as a headset too, but only when the headset preference is enabled.
        boolean shouldUseHeadset = mHeadsetEnabledPreference && (mHeadsetConnected || mAudioManager.isBluetoothA2dpOn());
        // Example: with the SCO preference on and the state CONNECTED, the speakerphone goes off;
        // with SCO still CONNECTING and no headset, it goes on.
        boolean shouldUseSpeakerphone = !shouldUseSco && !shouldUseHeadset;

        LoggerFactory.getLogger(HeadsetManager.class).debug("shouldUseSco: " + shouldUseSco + " (" + getScoAudioStateName(mBluetoothScoState) + ")" +
                ", shouldUseHeadset: " + shouldUseHeadset + ", shouldUseSpeakerphone: " + shouldUseSpeakerphone);

        mAudioManager.setMicrophoneMute(false);
        mAudioManager.setSpeakerphoneOn(shouldUseSpeakerphone);
    }

    public void onStopAudio(){
    }

    public void register() {
        if(!mRegistered) {
            Intent intent;
            IntentFilter headsetFilter = new IntentFilter();
            headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            // registerReceiver returns the last sticky broadcast for the filter, or null. Feeding
            // it to onReceive seeds the state without waiting for a new event, and the null check
            // there skips the case where no broadcast exists.
            intent = mContext.registerReceiver(this, headsetFilter);
            this.onReceive(mContext, intent);
            IntentFilter bscoFilter = new IntentFilter();
            bscoFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            intent = mContext.registerReceiver(this, bscoFilter);
            this.onReceive(mContext, intent);
            // Both filters share this receiver object, so the single unregisterReceiver call in
            // unregister() removes both.
            mRegistered = true;

            if(mBluetoothScoEnabledPreference) {
                new StartBluetoothScoThread().start();
            }
        }
    }

    public void unregister() {
        if(mRegistered) {
            // The flag makes repeated calls harmless: a second unregister without a register in
            // between does nothing.
            mContext.unregisterReceiver(this);
            mRegistered = false;

            if(mBluetoothScoEnabledPreference) {
                new StopBluetoothScoThread().start();
            }
        }
    }

    private String getScoAudioStateName(int state) {
        String stateName = null;

        if(state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            stateName = "SCO_AUDIO_STATE_CONNECTED";
        } else if(state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
            stateName = "SCO_AUDIO_STATE_CONNECTING";
        } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            stateName = "SCO_AUDIO_STATE_DISCONNECTED";
        }

        // Returns null for any other value, such as the -1 default, which then prints as "null" in
        // the log lines.
        return stateName;
    }
}
