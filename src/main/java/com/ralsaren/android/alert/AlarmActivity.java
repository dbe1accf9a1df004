/*
 * Alarm variant of the alert screen, which loops the bundled alarm.mp3 asset. Both buttons clear
 * the radio's alarm flag in the database, and accept also opens a conversation with the
 * subscriber.
 */
package com.ralsaren.android.alert;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.ralsaren.android.ConversationActivity;
import com.ralsaren.android.R;
import com.ralsaren.android.core.database.Radio;

import java.io.IOException;

import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public class AlarmActivity extends AbstractAlertActivity {

	@Override
	public MediaPlayer prepareMediaPlayer() {
		MediaPlayer player = new MediaPlayer();
		AssetFileDescriptor afd;
		try {
			afd = getAssets().openFd("sounds/alarm.mp3");
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			player.prepare();
		} catch (IOException exception) {
            LoggerFactory.getLogger(getClass()).debug("", exception);
			// Any IOException from opening or preparing the asset yields null, so the base
			// activity only vibrates.
			player = null;
		}

		return player;
	}

	@Override
	public void onButtonAcceptClick() {
		clearAlert();
		ConversationActivity.start(this, getSubscriber());
	}

	@Override
	public void onButtonRejectClick() {
		clearAlert();
	}

	@Override
	public int getButtonAcceptText() {
		return R.string.alarm_open_ptt_box;
	}

	@Override
	public int getButtonRejectText() {
		return R.string.alarm_cancel;
	}

	@Override
	public int getTitleText() {
		return R.string.title_activity_alarm;
	}

	/**
	 * Nothing is written when the subscriber is not a radio or has no database record.
	 */
	private void clearAlert() {
		Radio radio = getRadio();
		if (radio != null) {
            radio.setAlarm(false);
            com.ralsaren.android.core.database.util.DatabaseHelper.get(this).insertOrReplace(radio);
		}
	}
}
