/*
 * Base for screens that must appear over the lock screen. Once attached to its window, it adds
 * flags that dismiss the keyguard, show the window when locked, turn the screen on and keep it on
 * while the window is visible.
 */
package com.ralsaren.android.alert;

import android.view.WindowManager;

import com.ralsaren.android.TrboActivity;

@SuppressWarnings("WeakerAccess")
public class WakeTrboActivity extends TrboActivity {
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
