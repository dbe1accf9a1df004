/*
 * Incoming-call variant of the alert screen. It plays the default ringtone, or the default alarm
 * sound when no ringtone is set. Accept opens a conversation, and reject sends a CALL_REJECTED
 * message to the subscriber through TrboService.
 */
package com.ralsaren.android.alert;

import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import com.ralsaren.android.ConversationActivity;
import com.ralsaren.android.R;
import com.ralsaren.android.TrboService;
import com.ralsaren.android.core.extention.message.MobileClientMessage;

@SuppressWarnings("WeakerAccess")
public class CallAlertActivity extends AbstractAlertActivity {

	@Override
	public MediaPlayer prepareMediaPlayer() {
		// getActualDefaultRingtoneUri returns null when no default of that type is set.
		// MediaPlayer.create also returns null when it fails.
		Uri notification = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
		if (notification == null) {
			notification = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
		}

		// With neither sound set there is nothing to play (the caller only vibrates).
		return notification != null ? MediaPlayer.create(this, notification) : null;
	}

	@Override
	public void onButtonAcceptClick() {
		ConversationActivity.start(this, getSubscriber());
	}

	@Override
	public void onButtonRejectClick() {
		TrboService.sendMessage(this, getSubscriber(), MobileClientMessage.CALL_REJECTED, true);
	}

	@Override
	public int getButtonAcceptText() {
		return R.string.call_alert_accept;
	}

	@Override
	public int getButtonRejectText() {
		return R.string.call_alert_reject;
	}

	@Override
	public int getTitleText() {
		return R.string.title_activity_call_alert;
	}

}
