/*
 * Text message addressed to a group with the "group:" prefix, which can also report what kind of
 * sender a received message came from.
 */
package com.ralsaren.message.text;

import java.util.HashMap;

public class GroupTextMessage extends TextMessage {
	public static final String TARGET_PREFIX = "group:";

	public static final int TYPE_RADIO = 1;
	public static final int TYPE_DISPATCHER = 2;
	private static final long serialVersionUID = 1L;

	public GroupTextMessage(String title, String text, long targetId) {
		super(title, text, TARGET_PREFIX, targetId);

	}

	public GroupTextMessage(HashMap<String, Object> map) {
		super(map);
	}

	/**
	 * Classifies by the prefix of the source text: "group:" gives 0, "dispatcher:" gives
	 * TYPE_DISPATCHER, "radio:" gives TYPE_RADIO, and a missing or other source gives -1.
	 */
	public int getType() {
		String source = (String) mMap.get(KEY_SOURCE);
		int result = -1;
		if (source != null) {
			if (source.startsWith(TARGET_PREFIX)) {
				result = 0;
			} else if (source.startsWith(DispatcherTextMessage.TARGET_PREFIX)) {
				result = TYPE_DISPATCHER;
			} else if (source.startsWith(RadioTextMessage.TARGET_PREFIX)) {
				result = TYPE_RADIO;
			}

		}
		return result;
	}

}
