/*
 * Radio variant of the call-alert command with no state of its own; only its type tells it apart
 * from the dispatcher variant.
 */
package com.ralsaren.message.eventobjects;

import com.ralsaren.core.android.net.sip.SipProfile;

public class SendRadioCallAlertCommand extends SendCallAlertCommand {
	private static final long serialVersionUID = 1L;

	public SendRadioCallAlertCommand(SipProfile peerProfile, long radioId) {
		super(peerProfile, radioId);

	}

}
