/*
 * Radio variant of the send-message command that passes all four arguments unchanged to its
 * parent; only its type marks the difference.
 */
package com.ralsaren.message.eventobjects;

import com.ralsaren.core.android.net.sip.SipProfile;

public class SendRadioMessageCommand extends SendMessageCommand {
	private static final long serialVersionUID = 1L;

	public SendRadioMessageCommand(SipProfile peerProfile, String subject,
			String message, long radioId) {

		super(peerProfile, subject, message, radioId);

	}
}
