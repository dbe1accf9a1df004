package com.ns.sip.listeners;

import com.ns.sip.ISipContent;
import com.ns.sip.android.net.sip.SipProfile;

/**
 * Told of calls that come in: the call rings until it is taken or rejected through the manager by
 * its call id, or the caller cancels it.
 */
public interface INewCallListener {
    void onRinging(String callId, SipProfile caller, ISipContent content);

    /**
     * The call id is the one earlier passed to onRinging.
     */
    void onCancelled(String callId);
}
