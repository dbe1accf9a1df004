package com.ns.sip.android.net.sip;

import com.ns.sip.SipMessage;

/**
 * One SIP dialog as its listeners see it.
 */
public interface ISipSession {
    /**
     * SIP Call-ID of the dialog; every request in the dialog carries the same one.
     */
    String getCallId();

    SipProfile getPeerProfile();

    /**
     * Sends a request inside the dialog; the answer comes to the listener's
     * onCustomMessageDelivered.
     */
    void sendSipMessage(SipMessage message);
}
