/*
 * Reads and writes two boolean switches, file logging and Mint reporting, in the default shared
 * preferences, with keys and fallback values taken from string and boolean resources; a getter
 * returns the resource default until a value has been stored.
 */
package com.ns.android.logger.preferences;

import android.content.Context;
import android.preference.PreferenceManager;

import com.ns.android.logger.R;
import com.ns.android.logger.mint.MintHelper;

public class LoggingPreferences {

    public static boolean isFileLoggingEnabled(Context context) {

        boolean enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.ns_logger_preference_key_file_logging),
                context.getResources().getBoolean(R.bool.ns_logger_default_preference_file_logging));
        return enabled;
    }

    public static void setFileLoggingEnabled(Context context, boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(context.getString(R.string.ns_logger_preference_key_file_logging), enable)
                .apply();
    }

    public static boolean isMintEnabled(Context context) {
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.ns_logger_preference_key_mint),
                context.getResources().getBoolean(R.bool.ns_logger_default_preference_mint));
        return enabled;
    }

    public static void setMintEnabled(Context context, boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(context.getString(R.string.ns_logger_preference_key_mint), enable)
                .apply();
        // The broadcast comes after apply, which updates the in-memory preferences at once, so
        // MintHelper.start, which rereads the preference on an enable, sees the new value.
        MintHelper.notifyEnabledChanged(context, enable);
    }
}
