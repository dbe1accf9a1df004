/*
 * Text message addressed with the "radio:" prefix, so id 3 gives target "radio:3". The map
 * constructor wraps a received message.
 */
package com.ralsaren.message.text;

import java.util.HashMap;

public class RadioTextMessage extends TextMessage {
	public static final String TARGET_PREFIX = "radio:";
	private static final long serialVersionUID = 1L;

	public RadioTextMessage(String title, String text, long targetId) {
		super(title, text, TARGET_PREFIX, targetId);

	}

	public RadioTextMessage(HashMap<String, Object> map) {
		super(map);
	}

}
