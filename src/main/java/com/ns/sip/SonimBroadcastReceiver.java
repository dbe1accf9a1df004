/*
 * Turns a device vendor's PTT and SOS key broadcasts into subclass callbacks and tracks which keys
 * are held. The state lives in static fields because each broadcast may reach a different receiver
 * instance; the latest context and instance are kept so the delayed handler can call back. Holding
 * the SOS key for 900 ms without releasing it triggers onSosClicked, and releasing it earlier
 * cancels that.
 */
package com.ns.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import org.slf4j.LoggerFactory;

public abstract class SonimBroadcastReceiver extends BroadcastReceiver {
  
  
  private static final int HANDLER_WHAT = 0;
  private static final String SONIM_MANUFACTURER  = "Sonimtech";
  private static final String SONIM_MODEL_XP7700 = "XP7700";
  private static final String SONIM_MODEL_XP6700 = "XP6700";
  private static final String INTENT_ACTION_PTT_KEY_DOWN = "com.sonim.intent.action.PTT_KEY_DOWN";
  private static final String INTENT_ACTION_PTT_KEY_UP   = "com.sonim.intent.action.PTT_KEY_UP";
  private static final String INTENT_ACTION_SOS_KEY_DOWN = "com.sonim.intent.action.SOS_KEY_DOWN";
  private static final String INTENT_ACTION_SOS_KEY_UP   = "com.sonim.intent.action.SOS_KEY_UP";
  
  
  /**
   * The no-argument Handler binds to the Looper of the thread that first loads this class, so that
   * thread must have one.
   */
  private static final Handler handler = new SosHandler();
  private static boolean pttPressed = false;
  private static boolean sosPressed = false;
  private static boolean enabled = true;
  private static Context context = null;
  private static SonimBroadcastReceiver self = null;

  
  
  @Override
  public final void onReceive(Context context_, Intent intent) {

    final String action = intent.getAction();
    LoggerFactory.getLogger(getClass()).debug(action);
    
    context = context_;
    self = this;
    
    // While disabled, every key broadcast is ignored and the pressed flags keep their last values;
    // the context and the instance are still recorded.
    if(isEnabled()) {
      if(INTENT_ACTION_PTT_KEY_DOWN.equals(action)) {
        onPttDown(context);
        // The flag is set after the callback, so isPttPressed still returns the earlier value
        // during onPttDown; the other keys follow the same order.
        pttPressed = true;
      } else if(INTENT_ACTION_PTT_KEY_UP.equals(action)) {
        onPttUp(context);
        pttPressed = false;
      } else if(INTENT_ACTION_SOS_KEY_DOWN.equals(action)) {
        Message msg = handler.obtainMessage();
        msg.what = HANDLER_WHAT;
        // For example, a release after 500 ms removes this message before it runs, while a release
        // after 1000 ms comes after onSosClicked has already fired.
        handler.sendMessageDelayed(msg, 900);
        onSosDown(context);
        sosPressed = true;
      } else if(INTENT_ACTION_SOS_KEY_UP.equals(action)) {
        handler.removeMessages(HANDLER_WHAT);
        onSosUp(context);
        sosPressed = false;
      }
    }
  }
  
  
  public abstract void onPttDown(final Context context);
  
  public abstract void onPttUp(final Context context);
  
  public abstract void onSosDown(final Context context);
  
  public abstract void onSosUp(final Context context);
  
  public abstract void onSosClicked(final Context context);
  
  
  public static boolean isSonimWithPttButton() {
    // Every comparison is exact and case-sensitive against the build's manufacturer and model
    // strings.
    return    SONIM_MANUFACTURER.equals(Build.MANUFACTURER)
           && (   SONIM_MODEL_XP7700.equals(Build.MODEL)
               || SONIM_MODEL_XP6700.equals(Build.MODEL)
              );
  }
  
  
  public static void enable() {
    enabled = true;
  }
  
  
  public static void disable() {
    enabled = false;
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
  
  
  private static class SosHandler extends Handler {
    
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == HANDLER_WHAT) {
        LoggerFactory.getLogger(getClass()).debug("");
        self.onSosClicked(context);
      }
    }
  }
}
