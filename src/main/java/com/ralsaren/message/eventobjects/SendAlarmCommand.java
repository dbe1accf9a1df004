/*
 * Event object asking for an alarm to be sent to a SIP peer, whose profile is kept as the event
 * source and read back by getPeerProfile.
 */
package com.ralsaren.message.eventobjects;

import com.ralsaren.core.android.net.sip.SipProfile;

import java.util.EventObject;

public class SendAlarmCommand extends EventObject {
	private static final long serialVersionUID = 1L;

	public SendAlarmCommand(SipProfile peerProfile) {
		super(peerProfile);

	}

	public SipProfile getPeerProfile() {
		return (SipProfile) getSource();
	}
}
