/*
 * Voice-call message aimed at a radio: the target is "radio:" plus the id, such as "radio:5"; the
 * map constructor wraps existing fields.
 */
package com.ralsaren.message.voice;

import java.util.HashMap;

public class RadioVoiceCallMessage extends VoiceCallMessage {

	private static final long serialVersionUID = 1L;
	
	public static final String TARGET_PREFIX = "radio:";
	
	public RadioVoiceCallMessage(long targetId) {
		super(TARGET_PREFIX, targetId);
	}
	
	public RadioVoiceCallMessage(HashMap<String, Object> map) {
		super(map);
	}	
}
