/*
 * Reads the user's settings for the talk-permit tone, headset and SCO from the default shared
 * preferences. String resources give the keys and resource values give the defaults; the
 * preferences object is fetched once and cached for every later call.
 */
package com.ns.sip;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {
  
  
  private static SharedPreferences mPrefs = null;
  
  
  /**
   * Uses the application context so that the static cache keeps no reference to an activity or
   * other short-lived Context passed in.
   */
  private static SharedPreferences getPrefs(Context context) {
    if(mPrefs == null) {
      mPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }
    return mPrefs;
  }
  

  public static boolean isTalkPermitEnabled(Context context) {
    return getPrefs(context).getBoolean(
      context.getResources().getString(R.string.preference_talk_permit_enable),
      context.getResources().getBoolean(R.bool.preference_default_talk_permit_enable));
  }
  
  
  /**
   * The volume is stored as a string, so a saved value that is not a decimal integer makes
   * parseInt throw NumberFormatException.
   */
  public static int getTalkPermitVolume(Context context) {
    return Integer.parseInt(getPrefs(context).getString(
      context.getResources().getString(R.string.preference_talk_permit_volume),
      context.getResources().getString(R.string.preference_default_talk_permit_volume)));
  }
  
  
  public static boolean isHeadsetEnabled(Context context) {
    return getPrefs(context).getBoolean(
      context.getResources().getString(R.string.preference_headset_enable),
      context.getResources().getBoolean(R.bool.preference_default_headset_enable));
  }
  
  
  public static boolean isScoEnabled(Context context) {
    return getPrefs(context).getBoolean(
      context.getResources().getString(R.string.preference_sco_enable),
      context.getResources().getBoolean(R.bool.preference_default_sco_enable));
  }
}
