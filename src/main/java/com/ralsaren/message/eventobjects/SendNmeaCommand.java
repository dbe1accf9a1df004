/*
 * Event object pairing a SIP peer profile, kept as the event source, with an nmea string that is
 * stored exactly as passed and returned by getNmea without parsing or checks.
 */
package com.ralsaren.message.eventobjects;

import com.ralsaren.core.android.net.sip.SipProfile;

import java.util.EventObject;

public class SendNmeaCommand extends EventObject {
	private static final long serialVersionUID = 1L;
	private String mNmea;

	public SendNmeaCommand(SipProfile peerProfile, String nmea) {
		super(peerProfile);
		mNmea = nmea;

	}

	public String getNmea() {
		return mNmea;
	}

	public SipProfile getPeerProfile() {
		return (SipProfile) getSource();
	}

}
