/*
 * Static helpers that log an activity lifecycle event at debug level and then log the top activity
 * class of each running task. Each write method logs the activity class and event, then calls
 * showStack. showStack asks ActivityManager for at most ten tasks and joins their class names
 * after "Stack: ".
 */
package com.ralsaren.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import org.slf4j.LoggerFactory;

public class LifeCycleUtils {

	/**
	 * Used as the logger name, so every message goes to one logger.
	 */
	private static final String TAG = "LifeCycleUtils";

	public static void writeOnPause(Activity activity) {
		LoggerFactory.getLogger(TAG).debug(activity.getClass() + " onPause");
		showStack(activity);
	}

	public static void writeOnStop(Activity activity) {
		LoggerFactory.getLogger(TAG).debug(activity.getClass() + " onStop");
		showStack(activity);
	}

	public static void writeOnResume(Activity activity) {
		LoggerFactory.getLogger(TAG).debug(activity.getClass() + " onResume");
		showStack(activity);
	}

	public static void writeOnDestroy(Activity activity) {
		LoggerFactory.getLogger(TAG).debug(activity.getClass().getName() + " onDestroy");
		showStack(activity);
	}

	private static void showStack(Context context) {
		final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// The argument 10 caps the task count, so at most ten names are logged.
		final int sizeStack = activityManager.getRunningTasks(10).size();
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Stack: ");
		for (int i = 0; i < sizeStack; i++) {
			// The list is fetched again on each pass; the top activity's class name is added,
			// followed by a space.
			final ComponentName name = activityManager.getRunningTasks(10).get(i).topActivity;

			stringBuilder.append(name.getClassName() + " ");
		}
		LoggerFactory.getLogger(TAG).debug(stringBuilder.toString());
	}

}
