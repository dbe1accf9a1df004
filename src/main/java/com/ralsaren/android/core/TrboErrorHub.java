/*
 * Turns error reports into broadcast Intents so that interested components can react to errors.
 * Each broadcast overload reduces its input to a message and an optional code, then the
 * four-argument form picks an action from the type and attaches the message, code and type as
 * extras. A single shared instance is exposed through getInstance, and a helper builds a
 * user-facing text for call failures.
 */
package com.ralsaren.android.core;

import android.content.Context;
import android.content.Intent;

import com.ns.sip.ErrorHub;
import com.ns.sip.util.JavaUtils;
import com.ralsaren.android.R;
import com.ralsaren.android.core.database.util.Subscriber;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class TrboErrorHub extends ErrorHub {
    /**
     * Adds SUBSCRIPTION as type 4, which broadcast maps to ACTION_SUBSCRIPTION_ERROR.
     */
    public static final class Type extends ErrorHub.Type {
        public static final int SUBSCRIPTION = 4;
    }

    public final static String ACTION_SUBSCRIPTION_ERROR = "com.ralsaren.action.error.ACTION_SUBSCRIPTION_ERROR";
    public final static String ACTION_AUTH_ERROR = "com.ralsaren.action.error.ACTION_AUTH";
    public final static String ACTION_CALL_ERROR = "com.ralsaren.action.error.ACTION_CALL";
    public final static String ACTION_BROADCAST_ERROR = "com.ralsaren.action.error.ACTION_GENERAL";

    private static TrboErrorHub INSTANCE = new TrboErrorHub();

    private TrboErrorHub() {
    }

    public static TrboErrorHub getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TrboErrorHub();
        }
        return INSTANCE;
    }

    @Override
    public void broadcast(int type, Context context, String msg) {
        broadcast(type, context, null, msg);
    }

    @Override
    public void broadcast(int type, Context context, Exception e) {
        // For an InvocationTargetException the wrapped exception's message is used when present,
        // since the wrapper's own message is usually not informative.
        String errMsg = e.getLocalizedMessage();
        if (e instanceof InvocationTargetException) {
            Throwable be = ((InvocationTargetException)e).getTargetException();
            if (be != null) {
                errMsg = be.getLocalizedMessage();
            }
        }
        broadcast(type, context, null, errMsg);
    }

    @Override
    public void broadcast(int type, Context context, int code, String msg) {
        broadcast(type, context, Integer.valueOf(code), msg);
    }

    /**
     * Types 1, 2, 3 and SUBSCRIPTION map to auth, call, general and subscription actions; any
     * other type sends an Intent with no action.
     */
    public void broadcast(int type, Context context, Integer icall, String msg) {
        Intent intent = new Intent();
        if (type == 1) {
            intent.setAction(ACTION_AUTH_ERROR);
        } else if (type == 2) {
            intent.setAction(ACTION_CALL_ERROR);
        } else if (type == 3) {
            intent.setAction(ACTION_BROADCAST_ERROR);
        } else if (type == Type.SUBSCRIPTION) {
            intent.setAction(ACTION_SUBSCRIPTION_ERROR);
        }
        intent.putExtra("ErrorHub:MSG", msg);
        // The code extra is written only when a code was given, so receivers must treat it as
        // optional.
        if (icall != null) {
            intent.putExtra("ErrorHub:CODE", icall.intValue());
        }
        intent.putExtra("ErrorHub:TYPE", type);
        context.sendBroadcast(intent);
    }

    /**
     * Builds the same extras as broadcast with type SUBSCRIPTION, but always includes the result
     * code.
     */
    public void broadcastSubscriptionError(Context context, int resultCode, String description, Subscriber subscriber) {
        Intent intent = new Intent(ACTION_SUBSCRIPTION_ERROR);
        intent.putExtra("ErrorHub:MSG", description);
        intent.putExtra("ErrorHub:CODE", resultCode);
        intent.putExtra("ErrorHub:TYPE", Type.SUBSCRIPTION);
        context.sendBroadcast(intent);
    }

    public static String getCallExceptionDescription(Exception e, Context context) {
        String errMsg;
        Throwable localE = JavaUtils.getRootCause(e);
        // Any I/O failure at the root is reported as a network problem; other causes use their own
        // message inside the same format string.
        if (localE instanceof IOException) {
            errMsg = context.getString(R.string.format_error_making_call, context.getString(R.string.error_please_check_your_network_connection));
        } else {
            errMsg = context.getString(R.string.format_error_making_call, localE.getMessage());
        }
        return errMsg;
    }
}
