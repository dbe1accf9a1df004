/*
 * Event object asking for a call alert to a SIP peer. The peer profile is the event source, and
 * the radio id is a field fixed at construction; the radio and dispatcher variants extend it.
 */
package com.ralsaren.message.eventobjects;

import com.ralsaren.core.android.net.sip.SipProfile;

import java.util.EventObject;

public class SendCallAlertCommand extends EventObject {
	private static final long serialVersionUID = 1L;
	private long mRadioId;

	public SendCallAlertCommand(SipProfile peerProfile, long radioId) {
		super(peerProfile);
		mRadioId = radioId;

	}

	public long getRadioId() {
		return mRadioId;
	}

	public SipProfile getPeerProfile() {
		return (SipProfile) getSource();
	}

}
