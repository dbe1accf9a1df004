/*
 * Call alert addressed with the "radio:" prefix, so id 7 becomes target "radio:7". The map
 * constructor wraps a received alert unchanged.
 */
package com.ralsaren.message.alert;

import java.io.Serializable;
import java.util.HashMap;

public class RadioCallAlertMessage extends CallAlertMessage implements
		Serializable {

	public static final String TARGET_PREFIX = "radio:";
	private static final long serialVersionUID = 1L;

	public RadioCallAlertMessage(long targetId) {
		super(TARGET_PREFIX, targetId);
	}

	public RadioCallAlertMessage(HashMap<String, Object> map) {
		super(map);
	}

}
