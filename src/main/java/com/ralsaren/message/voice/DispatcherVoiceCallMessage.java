/*
 * Voice-call message aimed at a dispatcher: the id constructor stores the target as "dispatcher:"
 * plus the id, so 7 gives "dispatcher:7".
 */
package com.ralsaren.message.voice;

import java.util.HashMap;

public class DispatcherVoiceCallMessage extends VoiceCallMessage {

	private static final long serialVersionUID = 1L;

	public static final String TARGET_PREFIX = "dispatcher:";
	
	public DispatcherVoiceCallMessage(long targetId) {
		super(TARGET_PREFIX, targetId);
	}	
	
	public DispatcherVoiceCallMessage(HashMap<String, Object> map) {
		super(map);
	}
}
