/*
 * Holds a text message as a key-value map with service value "textMessage": subject, text, a
 * target made of prefix plus id, and a random request id. Subclasses choose the prefix when
 * composing an outgoing message. The map constructor wraps a received message, whose source and
 * target the getters parse back into numbers.
 */
package com.ralsaren.message.text;

import com.ralsaren.message.Message;
import com.ralsaren.util.Utils;

import java.io.Serializable;
import java.util.HashMap;

public class TextMessage extends Message implements Serializable {
	public static final String VALUE_EXTERNAL_SERVICE = "textMessage";
	private static final long serialVersionUID = 1L;
	private static final String TAG = TextMessage.class.getCanonicalName();

	public static final String KEY_SUBJECT = "subject";
	public static final String KEY_TEXT = "text";
	public static final String KEY_TARGET = "target";
	public static final String KEY_SOURCE = "source";
	public static final String KEY_REQUEST_ID = "requestId";

	protected TextMessage(String subject, String text, String targetPrefix,
			long targetId) {
		super(VALUE_EXTERNAL_SERVICE);
		// Plain concatenation, so "group:" with id 5 gives "group:5".
		mMap.put(KEY_TARGET, targetPrefix + targetId);
		// A fresh random request id is drawn for each message built here, while messages from the
		// map constructor keep whatever their map holds.
		mMap.put(KEY_REQUEST_ID, Utils.randInt(1, Integer.MAX_VALUE));
		// A null subject or text leaves its key out rather than storing null.
		if (subject != null) {
			mMap.put(KEY_SUBJECT, subject);
		}
		if (text != null) {
			mMap.put(KEY_TEXT, text);
		}

	}

	public TextMessage(HashMap<String, Object> map) {
		super(map);
	}

	public String getSubject() {
		return getString(KEY_SUBJECT);
	}

	public String getText() {
		return getString(KEY_TEXT);
	}

	public String getRequestId() {
		return getString(KEY_REQUEST_ID);
	}

	public Long getSourceId() {
		Long result = null;
		String source = getString(KEY_SOURCE);
		if (source != null) {
			// The id sits between the first and second colons, so "radio:12:x" gives 12. A missing
			// source, fewer than two colons or a non-numeric middle all give null, and unlike the
			// call-alert version nothing is logged.
			int pos = source.indexOf(":");
			int pos1 = source.substring(pos + 1).indexOf(":");
			if (pos != -1 && pos1 != -1) {
				String sourceId = source.substring(pos + 1, pos + 1 + pos1);

				try {
					result = Long.parseLong(sourceId);
				} catch (NumberFormatException e) {
				}

			}
		}
		return result;
	}

	public Long getTargetId() {
		Long result = null;
		String target = getString(KEY_TARGET);
		if (target != null) {
			// Parsed the same way as the source, so target text with only one colon, such as
			// "radio:5", yields null.
			int pos = target.indexOf(":");
			int pos1 = target.substring(pos + 1).indexOf(":");
			if (pos != -1 && pos1 != -1) {
				String targetId = target.substring(pos + 1, pos + 1 + pos1);

				try {
					result = Long.parseLong(targetId);
				} catch (NumberFormatException e) {
				}

			}
		}
		return result;
	}
}
