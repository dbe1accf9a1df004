/*
 * Represents an alarm message, either built empty for sending with the "alarm" service value or
 * wrapped around a parsed key map. Its only reader pulls the numeric id out of the middle field of
 * the colon-separated source line.
 */
package com.ralsaren.message;

import com.ralsaren.Log;

import java.util.HashMap;

public class AlarmMessage extends Message {

    private static final long serialVersionUID = 1L;

    private static final String TAG = AlarmMessage.class.getCanonicalName();

    public static final String VALUE_EXTERNAL_SERVICE = "alarm";

    public static final String KEY_SOURCE = "source";

    public AlarmMessage() {
        super(VALUE_EXTERNAL_SERVICE);
    }

    AlarmMessage(HashMap<String, Object> map) {
        super(map);
    }

    public Long getSourceId() {
        Long result = null;

        // source=radio:3924072:GPS
        String source = getString(KEY_SOURCE);
        if (source != null) {
            int startIndex = source.indexOf(":");
            // For "radio:3924072:GPS", startIndex is 5 and the next colon lies 7 characters past
            // index 6, so s is "3924072". A non-numeric middle field is logged, then also reported
            // as a wrong message, and null is returned.
            int stopIndex = source.substring(startIndex + 1).indexOf(":");
            if (startIndex != -1 && stopIndex != -1) {
                String s = source.substring(startIndex + 1, startIndex + 1 + stopIndex);
                try {
                    return Long.parseLong(s);
                } catch (NumberFormatException e) {
                    Log.e(TAG, s);
                }
            }
            Log.e(TAG, "wrong message: target=" + source);
        }

        return result;
    }

}
