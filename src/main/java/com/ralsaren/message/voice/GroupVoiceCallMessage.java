/*
 * Voice-call message aimed at a group: the target is "group:" plus the id, such as "group:12", and
 * the given system string is also stored under "targetSystem".
 */
package com.ralsaren.message.voice;

import java.util.HashMap;

public class GroupVoiceCallMessage extends VoiceCallMessage {

	private static final long serialVersionUID = 1L;
	
	public static final String TARGET_PREFIX = "group:";
	public static final String KEY_SYSTEM_PREFIX = "targetSystem";
	
	public GroupVoiceCallMessage(long targetId, String system) {
		super(TARGET_PREFIX, targetId);
		mMap.put(KEY_SYSTEM_PREFIX, system);
	}
	
	public GroupVoiceCallMessage(HashMap<String, Object> map) {
		super(map);
	}
}
