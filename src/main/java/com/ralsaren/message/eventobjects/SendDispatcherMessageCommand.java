/*
 * Dispatcher variant of the send-message command that passes all four arguments unchanged to its
 * parent; only its type sets it apart.
 */
package com.ralsaren.message.eventobjects;

import com.ralsaren.core.android.net.sip.SipProfile;

public class SendDispatcherMessageCommand extends SendMessageCommand {
	private static final long serialVersionUID = 1L;

	public SendDispatcherMessageCommand(SipProfile peerProfile, String subject,
			String message, long radioId) {

		super(peerProfile, subject, message, radioId);

	}
}
