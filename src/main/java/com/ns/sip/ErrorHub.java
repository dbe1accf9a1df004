/*
 * Funnels errors into three abstract broadcast overloads, tagging each with a category from Type:
 * authentication, call or general. Each convenience method picks the category and the matching
 * overload. The two methods that take an exception log it at debug level first. Subclasses decide
 * how a broadcast is actually delivered.
 */
package com.ns.sip;

import android.content.Context;

import org.slf4j.LoggerFactory;

public abstract class ErrorHub {

    public void broadcastStringError(Context context, String error) {
        broadcast(Type.GENERAL, context, error);
    }

    public void broadcastException(Context context, Exception exception) {
        LoggerFactory.getLogger(this.getClass()).debug("", exception);
        broadcast(Type.GENERAL, context, exception);
    }

    public void broadcastSipErrorCode(Context context, int code, String errorMessage) {
        broadcast(Type.GENERAL, context, code, errorMessage);
    }

    public void broadcastAuthException(Context context, Exception exception) {
        LoggerFactory.getLogger(this.getClass()).debug("", exception);
        broadcast(Type.AUTH, context, exception);
    }

    public void broadcastAuthSipErrorCode(Context context, int code, String errorMessage) {
        broadcast(Type.AUTH, context, code, errorMessage);
    }

    public void broadcastCallSipErrorCode(Context context, int code, String errorMessage) {
        broadcast(Type.CALL, context, code, errorMessage);
    }

    public abstract void broadcast(int type, Context context, Exception exception);
    public abstract void broadcast(int type, Context context, String error);
    public abstract void broadcast(int type, Context context, int code, String errorMessage);

    /**
     * Public key names that this class never reads; any use of them lies with subclasses and
     * callers.
     */
    public static final String EXTRA_ERROR_CODE = "ErrorHub:CODE";
    public static final String EXTRA_ERROR_MSG  = "ErrorHub:MSG";
    public static final String EXTRA_ERROR_TYPE = "ErrorHub:TYPE";

    /**
     * Plain int constants rather than an enum, passed as the type argument of every broadcast
     * overload.
     */
    public static class Type {
        public static final int AUTH = 1;
        public static final int CALL = 2;
        public static final int GENERAL = 3;
    }
}
