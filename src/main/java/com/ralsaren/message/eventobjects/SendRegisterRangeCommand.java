/*
 * Registration command narrowed to ids from minId to maxId, which are stored alongside the peer
 * profile and services held by the parent. The bounds are kept as given, with no check of their
 * order.
 */
package com.ralsaren.message.eventobjects;

import com.ralsaren.core.android.net.sip.SipProfile;
import com.ralsaren.sip.Service;

public class SendRegisterRangeCommand extends SendRegisterCommand {
	private static final long serialVersionUID = 1L;
	private long mMinId;
	private long mMaxId;

	public SendRegisterRangeCommand(SipProfile peerProfile, long minId,
			long maxId, Service[] services) {
		super(peerProfile, services);
		mMinId = minId;
		mMaxId = maxId;

	}

	public long getMaxId() {
		return mMaxId;
	}

	public long getMinId() {
		return mMinId;
	}

}
