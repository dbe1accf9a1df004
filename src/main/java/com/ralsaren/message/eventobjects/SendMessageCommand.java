/*
 * Event object carrying a text for a SIP peer, with subject, body and radio id fixed in the
 * constructor and the peer profile as the event source.
 */
package com.ralsaren.message.eventobjects;

import com.ralsaren.core.android.net.sip.SipProfile;

import java.util.EventObject;

public class SendMessageCommand extends EventObject {
	private static final long serialVersionUID = 1L;
	private String mMessage;
	private long mRadioId;
	private String mSubject;

	public SendMessageCommand(SipProfile peerProfile, String subject,
			String message, long radioId) {
		// EventObject's source field is transient, so getPeerProfile returns null on a
		// deserialized copy even though the other fields survive.
		super(peerProfile);
		mMessage = message;
		mRadioId = radioId;
		mSubject = subject;

	}

	public long getRadioId() {
		return mRadioId;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getSubject() {
		return mSubject;
	}

	public SipProfile getPeerProfile() {
		return (SipProfile) getSource();
	}

}
