/*
 * Event object asking to subscribe to a group on a SIP peer. It holds the same session
 * description, timeout, group id and system id as the group-call command, but no subscribe flag.
 * The peer profile is the event source and must not be null, since EventObject rejects a null
 * source.
 */
package com.ralsaren.message.eventobjects;

import com.ralsaren.core.android.net.sip.SipProfile;

import java.util.EventObject;

public class SubscribeGroupCommand extends EventObject {
	private static final long serialVersionUID = 1L;
	private String mSessionDescription;
	private int mTimeout;
	private long mGroupId;
	private String mSystemId;

	public SubscribeGroupCommand(SipProfile peerProfile,
			String sessionDescription, int timeout, long groupId, String systemId) {
		super(peerProfile);
		mSessionDescription = sessionDescription;
		mTimeout = timeout;
		mGroupId = groupId;
		mSystemId = systemId;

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

}
