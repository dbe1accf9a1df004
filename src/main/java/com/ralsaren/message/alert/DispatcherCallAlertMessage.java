/*
 * Call alert addressed with the "dispatcher:" prefix, so id 7 becomes target "dispatcher:7". The
 * map constructor wraps a received alert without adding any prefix.
 */
package com.ralsaren.message.alert;

import java.io.Serializable;
import java.util.HashMap;

public class DispatcherCallAlertMessage extends CallAlertMessage implements
		Serializable {

	public static final String TARGET_PREFIX = "dispatcher:";
	private static final long serialVersionUID = 1L;

	public DispatcherCallAlertMessage(long targetId) {
		super(TARGET_PREFIX, targetId);
	}

	public DispatcherCallAlertMessage(HashMap<String, Object> map) {
		super(map);
	}

}
