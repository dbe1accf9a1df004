/*
 * Pending response to an incoming INVITE that sends its reply through SipHelper.sendResponseExt,
 * adding the local profile and the external address and port. The one-argument sendResponse
 * delegates with null content, so both overloads take the same path.
 */
package com.ns.sip;

import com.ns.sip.android.net.sip.SipProfile;
import com.ns.sip.com.android.server.sip.SipHelper;

import javax.sip.RequestEvent;
import javax.sip.SipException;

public class InvitePendingResponse extends PendingResponse {

    private final String mExternalIp;
    private final int mExternalPort;
    private final SipProfile mLocalProfile;

    public InvitePendingResponse(RequestEvent requestEvent, SipHelper sipHelper, SipProfile localProfile, String externalIp, int externalPort) {
        super(requestEvent, sipHelper);
        mExternalIp = externalIp;
        mExternalPort = externalPort;
        mLocalProfile = localProfile;
    }

    @Override
    public void sendResponse(int responseCode) throws SipException {
        sendResponse(responseCode, null);
    }

    @Override
    public void sendResponse(int responseCode, SipContent sipContent) throws SipException {
        // The external address, port and trailing false flag are passed through unchanged; how
        // they are used is decided inside SipHelper.
        mSipHelper.sendResponseExt(mRequestEvent, responseCode, sipContent, mLocalProfile, mExternalIp, mExternalPort, false);
    }
}
