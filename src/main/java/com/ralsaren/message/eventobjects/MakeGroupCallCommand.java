/*
 * Event object holding what is needed to place a group call to a SIP peer. The peer profile
 * travels as the event source. The session description, timeout, group id, system id and subscribe
 * flag are fields set once in the constructor and exposed by plain getters.
 */
package com.ralsaren.message.eventobjects;

import com.ralsaren.core.android.net.sip.SipProfile;

import java.util.EventObject;

public class MakeGroupCallCommand extends EventObject {
	private static final long serialVersionUID = 1L;
	private String mSessionDescription;
	private int mTimeout;
	private long mGroupId;
	private String mSystemId;
	private boolean mSubscribe;

	public MakeGroupCallCommand(SipProfile peerProfile,
			String sessionDescription, int timeout, long groupId,
			String systemId, boolean subscribe) {
		// EventObject rejects a null source with IllegalArgumentException, so a peer profile is
		// required.
		super(peerProfile);
		mSessionDescription = sessionDescription;
		mTimeout = timeout;
		mGroupId = groupId;
		mSystemId = systemId;
		mSubscribe = subscribe;

	}

	public SipProfile getPeerProfile() {
		return (SipProfile) getSource();
	}

	public String getSessionDescription() {
		return mSessionDescription;
	}

	public int getTimeout() {
		return mTimeout;
	}

	public long getGroupId() {
		return mGroupId;
	}

	public String getSystemId() {
		return mSystemId;
	}

	public boolean isSubscribe() {
		return mSubscribe;
	}

}
