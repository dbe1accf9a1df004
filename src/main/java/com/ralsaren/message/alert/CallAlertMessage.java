/*
 * Holds a call alert as a key-value map whose service value is "callAlert", with the addressee
 * stored under "target" as a prefix joined to a numeric id. Subclasses supply the prefix when
 * building an outgoing alert. The map constructor wraps a received alert, and the getters read the
 * number back out of "target" or "source".
 */
package com.ralsaren.message.alert;

import com.ralsaren.Log;
import com.ralsaren.message.Message;

import java.io.Serializable;
import java.util.HashMap;

public class CallAlertMessage extends Message implements Serializable {
	public static final String VALUE_EXTERNAL_SERVICE = "callAlert";

	private static final String TAG = CallAlertMessage.class.getCanonicalName();

	public static final String KEY_SOURCE = "source";
	public static final String KEY_TARGET = "target";
	private static final long serialVersionUID = 1L;

	/**
	 * Builds the target by plain concatenation, so prefix "radio:" and id 42 give "radio:42". The
	 * source key is not set here.
	 */
	protected CallAlertMessage(String targetPrefix, long targetId) {
		super(VALUE_EXTERNAL_SERVICE);
		mMap.put(KEY_TARGET, targetPrefix + targetId);

	}

	public CallAlertMessage(HashMap<String, Object> map) {
		super(map);
	}

	public Long getTargetId() {
		Long result = null;
		String target = getString(KEY_TARGET);
		if (target != null) {
			// The id is read from between the first and second colons, so "radio:42:x" yields 42.
			// Text with no second colon, or with a non-numeric middle, yields null and an error
			// log.
			int pos = target.indexOf(":");
			int pos1 = target.substring(pos + 1).indexOf(":");
			if (pos != -1 && pos1 != -1) {
				String targetId = target.substring(pos + 1, pos + 1 + pos1);

				try {
					result = Long.parseLong(targetId);
				} catch (NumberFormatException e) {
				}

			}
			if (result == null) {
				Log.e(TAG, "wrong message: target=" + target);

			}
		}
		return result;
	}

	public Long getSourceId() {
		Long result = null;
		String source = getString(KEY_SOURCE);
		if (source != null) {
			int pos = source.indexOf(":");
			int pos1 = source.substring(pos + 1).indexOf(":");
			if (pos != -1 && pos1 != -1) {
				String sourceId = source.substring(pos + 1, pos + 1 + pos1);
				try {
					result = Long.parseLong(sourceId);
				} catch (NumberFormatException e) {
					// A non-numeric middle part is logged on its own before the general error
					// below.
					Log.e(TAG, sourceId);

				}

			}
			if (result == null) {
				Log.e(TAG, "wrong message: target=" + source);

			}
		}
		return result;
	}

}
