/*
 * Checked exception carrying an error code and text in its own fields; no message is passed to
 * Exception, so getMessage() returns null.
 */
package com.ns.sip;

public class IllegalPttTransactionException extends Exception {
    private final int mErrorCode;
    private final String mErrorString;

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorString() {
        return mErrorString;
    }

    public IllegalPttTransactionException(final int errorCode, final String errorString) {
        mErrorCode = errorCode;
        mErrorString = errorString;
    }
}
