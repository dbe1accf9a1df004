/*
 * Shows a full-screen alarm for a radio, group or dispatcher record chosen by a mode and id pair.
 * onCreate takes the pair from saved state or the launching intent, and update() loads the record,
 * fills the image or map and name, or finishes if the record is gone. It then wakes the screen,
 * lifts the keyguard, loops an alarm sound from assets and starts a repeating vibration. onStop
 * undoes these, and either button clears a radio's alarm flag and closes the screen, with accept
 * first opening ConversationActivity for the same record.
 */
package com.ralsaren.android;

import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsaren.android.maps.MapFragmentConversation;
import com.ralsaren.android.maps.MapFragmentHelper;
import com.ralsaren.database.Dispatcher;
import com.ralsaren.database.Group;
import com.ralsaren.database.Radio;
import com.ralsaren.database.util.DatabaseHelper;

import java.io.IOException;

public class AlarmActivity extends TrboActivity implements OnClickListener {
	private KeyguardLock mKeyguardLock;
	private WakeLock mWakeLock;
	private MediaPlayer mMediaPlayer;
	private Vibrator mVibrator;

	private ImageView mImageView1;
	private TextView mTextView1;
	private Button mButtonAccept;
	private Button mButtonReject;

	/**
	 * Holds one of the MODE_ constants. Together with mId it survives recreation through
	 * onSaveInstanceState.
	 */
	private int mMode;
	/**
	 * Database id of the record selected by mMode.
	 */
	private long mId;

	public static final int MODE_DISPATCHER = 1;
	public static final int MODE_RADIO = 2;
	public static final int MODE_GROUP = 3;
	public static final String TAG = AlarmActivity.class.getCanonicalName(); 
	private Dispatcher mDispatcher;
	private Radio mRadio;
	private Group mGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);

		mImageView1 = (ImageView) findViewById(R.id.imageView1);
		mTextView1 = (TextView) findViewById(R.id.textView1);
		mButtonAccept = (Button) findViewById(R.id.button1);
		mButtonReject = (Button) findViewById(R.id.button2);
		mButtonAccept.setOnClickListener(this);
		mButtonReject.setOnClickListener(this);

		// Restored state takes priority over the intent, so a recreated activity keeps the record
		// it was showing.
		if (savedInstanceState != null) {
			mMode = savedInstanceState.getInt("com.ralsaren.extras.EXTRA_MODE");
			mId = savedInstanceState.getLong("com.ralsaren.extras.EXTRA_ID");
		} else {
			mMode = getIntent().getIntExtra("com.ralsaren.extras.EXTRA_MODE", -1);
			mId = getIntent().getLongExtra("com.ralsaren.extras.EXTRA_ID", -1L);
			// A missing extra falls back to -1, so an intent lacking either the mode or the id
			// fails fast here.
			if (mMode == -1 || mId == -1L) {
				throw new IllegalArgumentException();
			}
		}

		// If the record is gone, update() calls finish() and onCreate ends here, as onStop would
		// not run to end sound, vibration and locks.
		update(true);
		if (isFinishing()) {
			return;
		}

		// getActionBar() can return null, for example under a theme without an action bar, hence
		// the guard.
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle(R.string.title_activity_alarm);
			getActionBar().setBackgroundDrawable(
					new ColorDrawable(getResources().getColor(R.color.alarm)));
		}

		turnScreenOn();

		// The player is created only while the field is null. onStop sets it back to null after
		// releasing it.
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			// An IOException from opening the asset or preparing is only printed. The volume,
			// looping and start calls below still run.
			try {
				AssetFileDescriptor descriptor = getAssets().openFd(
						"sounds/alarm.mp3");
				mMediaPlayer.setDataSource(descriptor.getFileDescriptor(),
						descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();

				mMediaPlayer.prepare();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Full volume on both channels. Looping keeps the sound going until onStop stops the
			// player.
			mMediaPlayer.setVolume(1f, 1f);
			mMediaPlayer.setLooping(true);
			mMediaPlayer.start();
		}

		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Repeat index 0 restarts the pattern from the beginning: no delay, vibrate 1000 ms, pause
		// 800 ms, and again until cancel().
		mVibrator.vibrate(new long[] { 0, 1000, 800 }, 0);
	}

	/**
	 * Looks up the record for mMode by mId and calls finish() if it is null. An unknown mode
	 * throws IllegalStateException. createFragment permits the map fragment in radio mode.
	 */
	private void update(boolean createFragment) {
		if (mMode == MODE_RADIO) {
			mRadio = DatabaseHelper.get(this).getRadioById(mId);
			if (mRadio == null) {
				finish();
			} else {
				// The map is used only when the radio has both coordinates, a fragment is allowed
				// and the helper does not ask for a stub. Otherwise the radio's image is loaded at
				// the ptt_box_icon size.
				if (mRadio.getLat() != null && mRadio.getLng() != null && createFragment && !MapFragmentHelper.shouldUseStub(this)) {
					mImageView1.setVisibility(View.GONE);
					MapFragmentConversation fragment = new MapFragmentConversation();
					// The fragment finds the radio through its id under EXTRA_RADIO.
					Bundle args = new Bundle();
					args.putLong(MapFragmentConversation.EXTRA_RADIO, mId);
					fragment.setArguments(args);
					getFragmentManager()
							.beginTransaction()
							.replace(R.id.frameLayout2, fragment)
							.commit();
				} else {
					TrboApplication.getImageCache(this).loadTo(mRadio,
							mImageView1,
							getResources().getDimensionPixelSize(R.dimen.ptt_box_icon));
				}
				mTextView1.setText(mRadio.getDisplayName());
			}
		} else if (mMode == MODE_GROUP) {
			mGroup = DatabaseHelper.get(this).getGroupById(mId);
			if (mGroup == null) {
				finish();
			} else {
				TrboApplication.getImageCache(this).loadTo(mGroup,
						mImageView1,
						getResources().getDimensionPixelSize(R.dimen.ptt_box_icon));
				mTextView1.setText(mGroup.getName());
			}
		} else if (mMode == MODE_DISPATCHER) {
			mDispatcher = DatabaseHelper.get(this).getDispatcherById(mId);
			if (mDispatcher == null) {
				finish();
			} else {
				TrboApplication.getImageCache(this).loadTo(mDispatcher,
						mImageView1,
						getResources().getDimensionPixelSize(R.dimen.ptt_box_icon));
				mTextView1.setText(mDispatcher.getDisplayName());
			}
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Uses the same keys onCreate reads back from savedInstanceState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("com.ralsaren.extras.EXTRA_MODE", mMode);
		outState.putLong("com.ralsaren.extras.EXTRA_ID", mId);
	}

	/**
	 * The wake lock and keyguard are released first. The player is stopped, released and cleared
	 * only if it is still playing, and the vibration is cancelled in that same branch.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		releaseWakeLock();

		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			mVibrator.cancel();
		}
	}

	/**
	 * Disabling the keyguard lets the alarm show over the lock screen. The wake lock flags turn
	 * the screen on at acquire time, and ON_AFTER_RELEASE keeps it lit briefly after release.
	 */
	private void turnScreenOn() {
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		mKeyguardLock = km.newKeyguardLock("MyKeyguardLock");
		mKeyguardLock.disableKeyguard();

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
		mWakeLock.acquire();
	}

	/**
	 * Each lock is released and its field cleared, so repeated calls, such as a second onStop, do
	 * nothing.
	 */
	private void releaseWakeLock() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}

		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
	}

	@Override
	public void onClick(View v) {
		// mRadio is set only in MODE_RADIO; in the other modes it is still null here.
		if (mRadio != null) {
			mRadio.setAlarm(false);
			mRadio.update();
		}
		
		// Both buttons end in finish(). Only accept opens the conversation, passing the same mode
		// and id under the same extra keys.
		if (v == mButtonReject) {
			// Do nothing.
		} else if (v == mButtonAccept) {
			Intent intent = new Intent(this, ConversationActivity.class);
			intent.putExtra("com.ralsaren.extras.EXTRA_MODE", mMode);
			intent.putExtra("com.ralsaren.extras.EXTRA_ID", mId);
			startActivity(intent);
		}
		
		finish();
	}
}
