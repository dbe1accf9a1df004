/*
 * Subclass of Error, so callers need not catch or declare it.
 */
package com.ns.android.streamer;

public class OpenSLException extends Error {

    public OpenSLException(String detailMessage) {
        super(detailMessage);
    }

}
