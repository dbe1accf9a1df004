/*
 * Event object asking to register with a SIP peer for an array of services. The array reference is
 * kept and returned as is, so later changes by the caller show through getServices. Subclasses
 * narrow it to one id or a range.
 */
package com.ralsaren.message.eventobjects;

import com.ralsaren.core.android.net.sip.SipProfile;
import com.ralsaren.sip.Service;

import java.util.EventObject;

public class SendRegisterCommand extends EventObject {
	private static final long serialVersionUID = 1L;
	private Service[] mServices;

	public SendRegisterCommand(SipProfile peerProfile, Service[] services) {
		super(peerProfile);
		mServices = services;

	}

	public Service[] getServices() {
		return mServices;
	}

	public SipProfile getPeerProfile() {
		return (SipProfile) getSource();
	}

}
