/*
 * Base broadcast receiver that turns hardware push-to-talk and SOS key intents into callbacks for
 * subclasses. onReceive matches the intent action against four fixed action lists, calls
 * onPttDown, onPttUp, onSosDown or onSosUp, and records the pressed state in static flags. An SOS
 * press also arms a delayed message that leads to onSosClicked. The pressed flags, the enabled
 * switch and the last receiver and context live in static fields, so all instances share them.
 * getIntentFilter builds a filter covering every action the receiver matches.
 */
package com.ns.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import org.slf4j.LoggerFactory;

public abstract class BaseMultiPttButtonBroadcastReceiver extends BroadcastReceiver {

    private static final String SONIM_MANUFACTURER = "Sonimtech";
    private static final String SONIM_MODEL_XP7700 = "XP7700";
    private static final String SONIM_MODEL_XP6700 = "XP6700";
    /**
     * Last receiver and context seen by onReceive; the SOS handler reads them to deliver
     * onSosClicked, so the click goes to whichever instance received most recently.
     */
    private static BaseMultiPttButtonBroadcastReceiver self = null;
    private static Context context = null;
    /**
     * Static, so disable() and enable() switch every instance at once.
     */
    private static boolean enabled = true;
    private static boolean pttPressed = false;
    private static boolean sosPressed = false;
    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that first
     * initialises this class.
     */
    private static final Handler handler = new SosHandler();
    private static final int HANDLER_WHAT = 0;

    private String[] actionsPttUpArray = new String[]{
            "android.intent.action.ACTION_PTT_BUTTON_UP",
            "com.sonim.intent.action.PTT_KEY_UP",
            "android.intent.action.PTT.up",
            "com.runbo.ptt.key.up"

    };

    private String[] actionsPttDownArray = new String[]{
            "android.intent.action.ACTION_PTT_BUTTON_DOWN",
            "com.dfl.f034.pttdown",
            "com.sonim.intent.action.PTT_KEY_DOWN",
            "android.intent.action.PTT.down",
            "com.runbo.ptt.key.down"
    };

    private String[] actionsSosUpArray = new String[]{
            "com.sonim.intent.action.SOS_KEY_UP"
    };

    private String[] actionsSosDownArray = new String[]{
            "com.sonim.intent.action.SOS_KEY_DOWN"
    };

    private String supportedModelArray[] = new String[]{
            SONIM_MANUFACTURER, SONIM_MODEL_XP7700, SONIM_MODEL_XP6700
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        LoggerFactory.getLogger(getClass()).debug("action = " + action);
        // Stored before the enabled check, so even intents ignored while disabled update the
        // shared receiver and context.
        BaseMultiPttButtonBroadcastReceiver.context = context;
        self = this;
        if (isEnabled()) {
            // Flags are updated after the callback, so inside onPttUp isPttPressed() still returns
            // true and inside onPttDown it still shows the previous state.
            if (isActionPttUp(action)) {
                onPttUp(context);
                pttPressed = false;
            } else if (isActionPttDown(action)) {
                onPttDown(context);
                pttPressed = true;
            } else if (isActionSosUp(action)) {
                // Runs before onSosUp so the handler cannot deliver a click for this press after
                // the release has been reported.
                handler.removeMessages(HANDLER_WHAT);
                onSosUp(context);
                sosPressed = false;
            } else if (isActionSosDown(action)) {
                // A held SOS key is reported as a click after the delay unless released first
                final Message msg = handler.obtainMessage();
                msg.what = HANDLER_WHAT;
                // A second down with no up in between posts another message; the next up removes
                // every pending one at once, since removeMessages matches by the what code.
                handler.sendMessageDelayed(msg, 900);
                onSosDown(context);
                sosPressed = true;
            }
        }

    }

    public boolean isEnabled() {
        return enabled;
    }

    public static boolean isPttPressed() {
        return pttPressed;
    }

    public static boolean isSosPressed() {
        return sosPressed;
    }

    public static void disable() {
        enabled = false;
    }

    public static void enable() {
        enabled = true;
    }

    /**
     * True only when the manufacturer and one of the two model strings both match the build values
     * exactly, case-sensitively.
     */
    public static boolean isWithPttButton() {
        if (SONIM_MANUFACTURER.equals(Build.MANUFACTURER) && (SONIM_MODEL_XP7700.equals(Build.MODEL) || SONIM_MODEL_XP6700.equals(Build.MODEL))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Linear scan with an exact, case-sensitive match; the four matchers differ only in the array
     * they search.
     */
    private boolean isActionPttUp(String incomAction) {
        boolean result = false;
        for (String action : actionsPttUpArray) {
            if (incomAction.equals(action)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean isActionPttDown(String incomAction) {
        boolean result = false;
        for (String action : actionsPttDownArray) {
            if (incomAction.equals(action)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean isActionSosUp(String incomAction) {
        boolean result = false;
        for (String action : actionsSosUpArray) {
            if (incomAction.equals(action)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean isActionSosDown(String incomAction) {
        boolean result = false;
        for (String action : actionsSosDownArray) {
            if (incomAction.equals(action)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Adds every action from all four arrays, so a receiver registered with this filter gets
     * exactly the intents onReceive can match.
     */
    public IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        for (String action : actionsPttDownArray) {
            intentFilter.addAction(action);
        }
        for (String action : actionsPttUpArray) {
            intentFilter.addAction(action);
        }
        for (String action : actionsSosUpArray) {
            intentFilter.addAction(action);
        }
        for (String action : actionsSosDownArray) {
            intentFilter.addAction(action);
        }
        return intentFilter;
    }

    private void playTone(Context context){
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
            r.play();
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    public abstract void onPttDown(Context context);

    public abstract void onPttUp(Context context);

    public abstract void onSosClicked(Context context);

    public abstract void onSosDown(Context context);

    public abstract void onSosUp(Context context);

    /**
     * Static nested class, so it holds no receiver reference of its own and reaches the receiver
     * through the static self field.
     */
    private static class SosHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_WHAT) {
                self.onSosClicked(context);
            }
        }
    }
}
