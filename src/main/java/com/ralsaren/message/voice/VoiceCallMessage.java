/*
 * Key-value message for the "voiceCall" external service, kept in the inherited mMap. One
 * constructor writes a target string made of a prefix and a numeric id. Another writes a
 * push-to-talk state of "ON" or "OFF", and the map form wraps fields that were already received.
 * The readers turn these fields back into values: the PTT flag is compared case-insensitively, and
 * the source and target ids are parsed out of their prefixed strings. Both id readers return null
 * instead of throwing when the text does not fit.
 */
package com.ralsaren.message.voice;

import com.ralsaren.Log;
import com.ralsaren.message.Message;

import java.io.Serializable;
import java.util.HashMap;

public class VoiceCallMessage extends Message implements Serializable {

	private static final String TAG = VoiceCallMessage.class.getCanonicalName();
	
	private static final long serialVersionUID = 1L;
	
	public static final String VALUE_EXTERNAL_SERVICE = "voiceCall";
	
	public static final String KEY_PTT_STATE = "pttState";
	public static final String KEY_TARGET = "target";
	public static final String KEY_SOURCE = "source";
	
	/**
	 * Joins prefix and id with nothing between them, so "radio:" and 5 yield "radio:5"; the
	 * subclasses supply the prefix.
	 */
	protected VoiceCallMessage(String target, long targetId) {
		super(VALUE_EXTERNAL_SERVICE);
		mMap.put(KEY_TARGET, target + targetId);
	}
	
	public VoiceCallMessage(HashMap<String, Object> map) {
		super(map);
	}
	
	public VoiceCallMessage(boolean ptt) {
		super(VALUE_EXTERNAL_SERVICE);
		mMap.put(KEY_PTT_STATE, (ptt ? "ON" : "OFF"));	
	}

	public boolean isPttOn() {
		String isPttOn = (String)mMap.get(KEY_PTT_STATE);
		// A message with no PTT field counts as off.
		if (isPttOn == null) return false;
		
		return isPttOn.equalsIgnoreCase("ON");
	}
	
	//Source: <prefix>:<id>:..., the id is taken between the first and second colon
	public Long getSourceId() {
		String source = getString(KEY_SOURCE);
		if (source == null) return null;
		
		int separator0 = source.indexOf(":");
		int separator1 = (source.substring(separator0 + 1)).indexOf(":");
		
		// Both colons must exist. For "radio:5:x", separator0 is 5 and separator1 is 1, counted
		// within "5:x", so the id text is "5".
		if (separator0 != -1 && separator1 != -1) {
			String idString = source.substring(separator0+1, separator0 + 1 + separator1);
			try {
				return Long.parseLong(idString);				
			} catch (NumberFormatException nfe) {
				// A non-numeric id is logged here, then falls through to the general error log and
				// a null result.
				Log.e(TAG, idString);
			}
		}
		
		Log.e(TAG, "wrong message: target=" + source);
		
		return null;
	}

	//Target: <prefix>:<id>:..., the id is taken between the first and second colon
	public Long getTargetId() {
		String target = getString(KEY_TARGET);
		if (target == null) return null;
		
		int separator0 = target.indexOf(":");
		int separator1 = (target.substring(separator0 + 1)).indexOf(":");
		
		if (separator0 != -1 && separator1 != -1) {
			String idString = target.substring(separator0+1, separator0 + 1 + separator1);
			try {
				return Long.parseLong(idString);				
			} catch (NumberFormatException nfe) { }
		}
		
		Log.e(TAG, "wrong message: target=" + target);
		
		return null;
	}	
}
