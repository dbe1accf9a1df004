/*
 * Text message addressed with the "dispatcher:" prefix, so id 9 gives target "dispatcher:9". The
 * map constructor wraps a received message.
 */
package com.ralsaren.message.text;

import java.util.HashMap;

public class DispatcherTextMessage extends TextMessage {
	public static final String TARGET_PREFIX = "dispatcher:";
	private static final long serialVersionUID = 1L;

	public DispatcherTextMessage(String title, String text, long targetId) {
		super(title, text, TARGET_PREFIX, targetId);

	}

	public DispatcherTextMessage(HashMap<String, Object> map) {
		super(map);
	}

}
