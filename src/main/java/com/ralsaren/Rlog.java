/*
 * Routes calls to android.util.Log only while AppConfig.RlogEnabled is true. When the flag is off,
 * each logging call returns 0 without writing anything, and isLoggable returns false. When it is
 * on, the tag gets a fixed prefix, and the Throwable overloads append a newline and the stack
 * trace to the message.
 */
package com.ralsaren;

import android.util.Log;

/**
 * Replacement for Log class that short-circuits if RlogEnabled is not set.
 */
public class Rlog {
	/**
	 * Evaluates to "[RLOG] ", so a tag "Net" is logged as "[RLOG] Net" and such entries can be
	 * filtered together.
	 */
	private static final String RLOG_PREFIX = "[" + "RLOG" + "] ";

	public static int v(String tag, String msg) {
		if (AppConfig.RlogEnabled)
			return Log.v(RLOG_PREFIX + tag, msg);
		else
			return 0;
	}

	/**
	 * The Throwable overloads send one message: msg, a newline, then Log.getStackTraceString(tr).
	 * The return value is whatever the matching Log call returns.
	 */
	public static int v(String tag, String msg, Throwable tr) {
		if (AppConfig.RlogEnabled)
			return Log.v(RLOG_PREFIX + tag, msg + "\n"
					+ Log.getStackTraceString(tr));
		else
			return 0;
	}

	public static int d(String tag, String msg) {
		if (AppConfig.RlogEnabled)
			return Log.d(RLOG_PREFIX + tag, msg);
		else
			return 0;
	}

	public static int d(String tag, String msg, Throwable tr) {
		if (AppConfig.RlogEnabled)
			return Log.d(RLOG_PREFIX + tag, msg + "\n"
					+ Log.getStackTraceString(tr));
		else
			return 0;
	}

	public static int i(String tag, String msg) {
		if (AppConfig.RlogEnabled)
			return Log.i(RLOG_PREFIX + tag, msg);
		else
			return 0;
	}

	public static int i(String tag, String msg, Throwable tr) {
		if (AppConfig.RlogEnabled)
			return Log.i(RLOG_PREFIX + tag, msg + "\n"
					+ Log.getStackTraceString(tr));
		else
			return 0;
	}

	public static int w(String tag, String msg) {
		if (AppConfig.RlogEnabled)
			return Log.w(RLOG_PREFIX + tag, msg);
		else
			return 0;
	}

	public static int w(String tag, String msg, Throwable tr) {
		if (AppConfig.RlogEnabled)
			return Log.w(RLOG_PREFIX + tag, msg + "\n"
					+ Log.getStackTraceString(tr));
		else
			return 0;
	}

	/**
	 * With no message, only the stack trace text is logged under the prefixed tag.
	 */
	public static int w(String tag, Throwable tr) {
		if (AppConfig.RlogEnabled)
			return Log.w(RLOG_PREFIX + tag, Log.getStackTraceString(tr));
		else
			return 0;
	}

	public static int e(String tag, String msg) {
		if (AppConfig.RlogEnabled)
			return Log.e(RLOG_PREFIX + tag, msg);
		else
			return 0;
	}

	public static int e(String tag, String msg, Throwable tr) {
		if (AppConfig.RlogEnabled)
			return Log.e(RLOG_PREFIX + tag, msg + "\n"
					+ Log.getStackTraceString(tr));
		else
			return 0;
	}

	/**
	 * The priority is passed through unchanged, so callers supply one of the Log level constants.
	 */
	public static int println(int priority, String tag, String msg) {
		if (AppConfig.RlogEnabled)
			return Log.println(priority, RLOG_PREFIX + tag, msg);
		else
			return 0;
	}

	/**
	 * The tag is passed to Log.isLoggable as given, without the prefix. Returning false while
	 * disabled lets callers skip building costly messages.
	 */
	public static boolean isLoggable(String tag, int level) {
		if (AppConfig.RlogEnabled)
			return Log.isLoggable(tag, level);
		else
			return false;
	}
}
