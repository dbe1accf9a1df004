package com.ns.sip.android.net.sip;

/**
 * A failure of the SIP layer.
 */
public class SipException extends Exception {
    /**
     * The message names the failing step, as in "makeCall()".
     */
    public SipException(String message) {
        super(message);
    }

    public SipException(String message, Throwable cause) {
        super(message, cause);
    }
}
