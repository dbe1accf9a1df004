/*
 * Stand-in for Splunk Mint, a crash-report service that can't be had here: it keeps whether a
 * session runs and writes what would be reported to the platform log, and sends nothing.
 */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public final class Mint {
    private static final String TAG = "Mint";
    private static boolean sSession;

    private Mint() {
    }

    /**
     * apiKey is ignored here; Splunk Mint reports the app's crashes under that key.
     */
    public static void initAndStartSession(Context context, String apiKey) {
        sSession = true;
    }

    public static void startSession(Context context) {
        sSession = true;
    }

    public static void closeSession(Context context) {
        sSession = false;
    }

    public static void enableLogging(boolean enable) {
    }

    public static void setLogging(int lines) {
    }

    public static void logEvent(String event, MintLogLevel level) {
        Log.i(TAG, level + ": " + event);
    }

    public static void logException(Exception exception) {
        Log.i(TAG, "exception", exception);
    }

    public static void logException(String key, String value, Exception exception) {
        Log.i(TAG, key + "=" + value, exception);
    }

    public static void logExceptionMessage(String key, String value, Exception exception) {
        Log.i(TAG, key + "=" + value, exception);
    }
}
