/*
 * Registration command aimed at one id, kept next to the peer profile and services that the parent
 * holds; getId returns it unchanged.
 */
package com.ralsaren.message.eventobjects;

import com.ralsaren.core.android.net.sip.SipProfile;
import com.ralsaren.sip.Service;

public class SendRegisterSpecificCommand extends SendRegisterCommand {
	private static final long serialVersionUID = 1L;
	private long mId;

	public SendRegisterSpecificCommand(SipProfile peerProfile, long id,
			Service[] services) {
		super(peerProfile, services);
		mId = id;

	}

	public long getId() {
		return mId;
	}
}
