/*
 * Event object pairing a SIP peer profile, held as the event source, with a single ptt flag that
 * is fixed at construction and read through getPtt.
 */
package com.ralsaren.message.eventobjects;

import com.ralsaren.core.android.net.sip.SipProfile;

import java.util.EventObject;

public class SendPttCommand extends EventObject {
	private static final long serialVersionUID = 1L;
	private boolean mPtt;

	public SendPttCommand(SipProfile peerProfile, boolean ptt) {
		super(peerProfile);
		mPtt = ptt;

	}

	public boolean getPtt() {
		return mPtt;
	}

	public SipProfile getPeerProfile() {
		return (SipProfile) getSource();
	}

}
