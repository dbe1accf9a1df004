/*
 * Builds SIP requests and responses with the NIST address, header and message factories and sends
 * them through one SipProvider on its UDP listening point. createRequest puts together a complete
 * out-of-dialog request with From, To, Via, Contact and optional User-Agent and body. The
 * sendResponseExt overloads answer a received request, adding a To tag, an optional Contact and
 * body, and optionally ending the dialog. Callers send requests themselves; this class only sends
 * responses.
 */
package com.ns.sip.com.android.server.sip;

import com.ns.sip.ISipContent;
import com.ns.sip.SipContent;
import com.ns.sip.android.net.sip.SipProfile;

import java.text.ParseException;
import java.util.Collections;
import java.util.UUID;

import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

/**
 * Builds and sends the SIP messages of one SIP provider (one local UDP listening point): requests
 * outside a dialog, from a local profile to a peer profile at the server, and responses to received
 * requests.
 */
public class SipHelper {
    private final SipProvider mSipProvider;
    private final AddressFactory mAddressFactory;
    private final HeaderFactory mHeaderFactory;
    private final MessageFactory mMessageFactory;
    private final String mUserAgent;

    public SipHelper(SipProvider sipProvider, String userAgent) {
        mSipProvider = sipProvider;
        // The factories are created here rather than taken from the provider's stack.
        mAddressFactory = new AddressFactoryImpl();
        mHeaderFactory = new HeaderFactoryImpl();
        mMessageFactory = new MessageFactoryImpl();
        mUserAgent = userAgent;
    }

    public SipProvider getSipProvider() {
        return mSipProvider;
    }

    public HeaderFactory getHeaderFactory() {
        return mHeaderFactory;
    }

    public ListeningPoint getListeningPoint() {
        // Only the "udp" listening point is used, for Via, Contact and responses alike.
        return mSipProvider.getListeningPoint("udp");
    }

    public Address createAddress(SipProfile profile) throws ParseException {
        // The address has no port, so From and To carry only user and domain.
        SipURI uri = mAddressFactory.createSipURI(profile.getUserName(), profile.getSipDomain());
        return mAddressFactory.createAddress(uri);
    }

    public ContactHeader createContactHeader(SipProfile localProfile, String ip, int port) throws ParseException {
        // The Contact uses the given IP and port instead of the profile's domain, so the peer can
        // reach this host directly.
        SipURI uri = mAddressFactory.createSipURI(localProfile.getUserName(), ip);
        uri.setPort(port);
        return mHeaderFactory.createContactHeader(mAddressFactory.createAddress(uri));
    }

    public CallIdHeader newCallId() {
        return mSipProvider.getNewCallId();
    }

    /**
     * A request outside a dialog to the peer, e.g. REGISTER (the peer is the local profile) or
     * MESSAGE, with the given Call-ID and CSeq; the body, if any, sets its own Content-Type.
     */
    public Request createRequest(String method, SipProfile localProfile, SipProfile peerProfile, CallIdHeader callId,
                                 long cseq, ISipContent content) throws ParseException, SipException, javax.sip.InvalidArgumentException {
        ListeningPoint lp = getListeningPoint();
        // REGISTER is addressed to the domain without a user part. For a peer "bob" at "host" on
        // port 5060, INVITE goes to sip:bob@host:5060 and REGISTER to sip:host:5060.
        SipURI requestUri = Request.REGISTER.equals(method)
                ? mAddressFactory.createSipURI(null, peerProfile.getSipDomain())
                : mAddressFactory.createSipURI(peerProfile.getUserName(), peerProfile.getSipDomain());
        requestUri.setPort(peerProfile.getPort());
        // The From tag is the first 8 characters of a random UUID and the To tag is left empty for
        // the peer to set. There is one UDP Via at the listening point and Max-Forwards is 70.
        Request request = mMessageFactory.createRequest(requestUri, method, callId,
                mHeaderFactory.createCSeqHeader(cseq, method),
                mHeaderFactory.createFromHeader(createAddress(localProfile), UUID.randomUUID().toString().substring(0, 8)),
                mHeaderFactory.createToHeader(createAddress(peerProfile), null),
                Collections.singletonList(mHeaderFactory.createViaHeader(lp.getIPAddress(), lp.getPort(), "udp", null)),
                mHeaderFactory.createMaxForwardsHeader(70));
        // The Contact points at the listening point's own address and port.
        request.addHeader(createContactHeader(localProfile, lp.getIPAddress(), lp.getPort()));
        if (mUserAgent != null)
            request.addHeader(mHeaderFactory.createUserAgentHeader(Collections.singletonList(mUserAgent)));
        if (content != null)
            content.assign(request, mHeaderFactory);
        return request;
    }

    public void sendResponse(RequestEvent event, int statusCode) throws SipException {
        // This sends an answer without a body or Contact and leaves the dialog as it is.
        sendResponseExt(event, statusCode, null);
    }

    public void sendResponseExt(RequestEvent event, int statusCode, SipContent content) throws SipException {
        sendResponseExt(event, statusCode, content, null, null, 0, false);
    }

    /**
     * Answers the request with the status code and body; with a local profile, the answer carries
     * a Contact at the given (external) address and port, as the answer to an INVITE must. With
     * terminate, the dialog of the request ends with the answer.
     */
    public void sendResponseExt(RequestEvent event, int statusCode, SipContent content, SipProfile localProfile,
                                String externalIp, int externalPort, boolean terminate) throws SipException {
        try {
            Response response = mMessageFactory.createResponse(statusCode, event.getRequest());
            ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
            // Every answer except 100 gets a To tag when it lacks one. The dialog's local tag is
            // reused so answers in the same dialog match; otherwise a random 8-character tag is
            // used.
            if (to.getTag() == null && statusCode != Response.TRYING)
                to.setTag(event.getDialog() != null && event.getDialog().getLocalTag() != null
                        ? event.getDialog().getLocalTag() : UUID.randomUUID().toString().substring(0, 8));
            if (localProfile != null)
                response.addHeader(createContactHeader(localProfile, externalIp, externalPort));
            if (content != null)
                content.assign(response, mHeaderFactory);
            // The answer goes through the request's server transaction when there is one and is
            // otherwise sent statelessly by the provider.
            ServerTransaction transaction = event.getServerTransaction();
            if (transaction != null)
                transaction.sendResponse(response);
            else
                mSipProvider.sendResponse(response);
            // The dialog is deleted only after the answer has been sent.
            if (terminate && event.getDialog() != null)
                event.getDialog().delete();
        } catch (ParseException | javax.sip.InvalidArgumentException ex) {
            // Parse and argument errors are wrapped with the status code; a SipException from
            // sending passes through unchanged.
            throw new SipException("sendResponse " + statusCode, ex);
        }
    }
}
