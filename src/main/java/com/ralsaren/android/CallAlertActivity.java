/*
 * Announces an incoming call for a radio, group or dispatcher record chosen by a mode and id pair,
 * taken from saved state or the intent. onCreate loads the record through update(), which finishes
 * the activity when the record is missing. It then wakes the screen, lifts the keyguard, plays the
 * default ringtone and starts a repeating vibration. onStop releases the locks and stops the
 * ringtone and vibration. Accept opens ConversationActivity in a new task, reject only closes, and
 * neither changes the record.
 */
package com.ralsaren.android;

import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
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

public class CallAlertActivity extends TrboActivity implements OnClickListener {
	private KeyguardLock mKeyguardLock;
	private WakeLock mWakeLock;
	private Ringtone mRingtone;
	private Vibrator mVibrator;

	private ImageView mImageView1;
	private TextView mTextView1;
	private Button mButtonAccept;
	private Button mButtonReject;

	private int mMode;
	private long mId;

	public static final int MODE_DISPATCHER = 1;
	public static final int MODE_RADIO = 2;
	public static final int MODE_GROUP = 3;
	/**
	 * The log tag is taken from ConversationActivity's canonical name.
	 */
	public static final String TAG = ConversationActivity.class.getCanonicalName();

	private Dispatcher mDispatcher;
	private Radio mRadio;
	private Group mGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_alert);

		mImageView1 = (ImageView) findViewById(R.id.imageView1);
		mTextView1 = (TextView) findViewById(R.id.textView1);
		mButtonAccept = (Button) findViewById(R.id.button1);
		mButtonReject = (Button) findViewById(R.id.button2);
		mButtonAccept.setOnClickListener(this);
		mButtonReject.setOnClickListener(this);

		// Restored state wins over the intent. A fresh launch without both extras throws
		// IllegalArgumentException.
		if (savedInstanceState != null) {
			mMode = savedInstanceState.getInt("com.ralsaren.extras.EXTRA_MODE");
			mId = savedInstanceState.getLong("com.ralsaren.extras.EXTRA_ID");
		} else {
			mMode = getIntent().getIntExtra("com.ralsaren.extras.EXTRA_MODE", -1);
			mId = getIntent().getLongExtra("com.ralsaren.extras.EXTRA_ID", -1L);
			if (mMode == -1 || mId == -1L) {
				throw new IllegalArgumentException();
			}
		}

		// Loads the contact before the screen is woken. A missing record finishes the activity
		// here, before any lock, ringtone or vibration is taken that onStop would not release.
		update(true);
		if (isFinishing()) {
			return;
		}

		// getActionBar() may be null, so the title is set only when an action bar exists.
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle(R.string.title_activity_call_alert);
		}

		// The screen is woken only after the record has loaded.
		turnScreenOn();

		// Resolves the user's default ringtone setting rather than a bundled sound.
		Uri defaultRingtone = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		// getRingtone returns null when no default ringtone is set; then only the vibration runs.
		mRingtone = RingtoneManager.getRingtone(getApplicationContext(),
				defaultRingtone);
		if (mRingtone != null) {
			mRingtone.play();
		}

		// Pattern {0, 1000, 800} with repeat index 0: vibrate 1000 ms, pause 800 ms, repeating
		// until onStop cancels it.
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mVibrator.vibrate(new long[] { 0, 1000, 800 }, 0);
	}

	/**
	 * Fills the image, or map, and name for mMode from the record with id mId. A missing record
	 * calls finish(), and an unknown mode throws IllegalStateException.
	 */
	private void update(boolean createFragment) {
		if (mMode == MODE_RADIO) {
			mRadio = DatabaseHelper.get(this).getRadioById(mId);
			if (mRadio == null) {
				finish();
			} else {
				// The map fragment replaces the image only when both coordinates exist,
				// createFragment is true and no stub is requested.
				if (mRadio.getLat() != null && mRadio.getLng() != null
						&& createFragment
						&& !MapFragmentHelper.shouldUseStub(this)) {
					mImageView1.setVisibility(View.GONE);
					MapFragmentConversation fragment = new MapFragmentConversation();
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

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("com.ralsaren.extras.EXTRA_MODE", mMode);
		outState.putLong("com.ralsaren.extras.EXTRA_ID", mId);
	}

	/**
	 * The null checks matter because onCreate returns early after finish(), leaving the ringtone
	 * and vibrator unset.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		releaseWakeLock();

		if (mRingtone != null) {
			mRingtone.stop();
		}
		
		if (mVibrator != null) {
			mVibrator.cancel();
		}
	}

	/**
	 * Lifts the keyguard and acquires a full wake lock that turns the screen on as soon as it is
	 * acquired.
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
	 * Clearing each field after release makes a second call a no-op.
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
		// FLAG_ACTIVITY_NEW_TASK starts the conversation in its own task. Both buttons then close
		// this screen.
		if (v == mButtonReject) {
			/* Do nothing. */
		} else if (v == mButtonAccept) {
			Intent intent = new Intent(this, ConversationActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("com.ralsaren.extras.EXTRA_MODE", mMode);
			intent.putExtra("com.ralsaren.extras.EXTRA_ID", mId);
			startActivity(intent);
		}

		finish();
	}
}
