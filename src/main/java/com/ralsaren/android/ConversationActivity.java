package com.ralsaren.android;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsaren.CallInvite;
import com.ralsaren.Log;
import com.ralsaren.Preferences;
import com.ralsaren.PttButton;
import com.ralsaren.SipService;
import com.ralsaren.android.chat.WriteMessageActivity;
import com.ralsaren.android.maps.MapFragmentConversation;
import com.ralsaren.android.maps.MapFragmentHelper;
import com.ralsaren.database.Dispatcher;
import com.ralsaren.database.Group;
import com.ralsaren.database.Radio;
import com.ralsaren.database.util.DatabaseHelper;

/**
 * Activity used to initiate PTT call to some Radio or Group or Dispatcher.
 */
public class ConversationActivity extends TrboActivity implements PttButton.Callbacks {

	public static final String TAG = ConversationActivity.class.getCanonicalName();

	public static final String EXTRA_INVITE = "com.ralsaren.extras.EXTRA_CALL_INVITE";
	public static final String EXTRA_MODE = "com.ralsaren.extras.EXTRA_MODE";
	public static final String EXTRA_ID = "com.ralsaren.extras.EXTRA_ID";
	public static final int MODE_DISPATCHER = 1;
	public static final int MODE_RADIO = 2;
	public static final int MODE_GROUP = 3;

	private KeyguardManager.KeyguardLock mKeyguardLock;
	private PowerManager.WakeLock mWakeLock;

	private CallInvite mInvite;
	private AudioManager mAudio;

	private ImageView mImageView1;
	private TextView mTextView1;
	private TalkButton mButton;
	private TextView mTextView2;
	private TextView mTextView3;

	private Radio mRadio;
	private Group mGroup;
	private Group mOldGroup;
	private Dispatcher mDispatcher;
	private int mMode;
	private long mId;

	private BroadcastReceiver mCallStatusBroadcastReceiver;
	private BroadcastReceiver mUpdaterBroadcastReceiver;

	private boolean mButtonPressed;

	private final long VIBRATION_DURATION = 100;
	private Vibrator mVibrator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");

		setContentView(R.layout.activity_conversation);

		mImageView1 = (ImageView) findViewById(R.id.imageView1);
		mTextView1 = (TextView) findViewById(R.id.textView1);
		mTextView2 = (TextView) findViewById(R.id.textView2);
		mTextView3 = (TextView) findViewById(R.id.textView3);

		mButton = (TalkButton) findViewById(R.id.button1);
		mButton.setCallbacks(this);
		// The clutter filter is turned off for the talk button on this screen.
		mButton.setClutterFilterEnabled(false);

		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle(R.string.title_activity_call_alert);
		}

		IntentFilter intf = new IntentFilter();
		intf.addAction("com.ralsaren.action.ACTION_CALL_ESTABLISH");
		intf.addAction("com.ralsaren.action.ACTION_CALL_ENDED");
		intf.addAction("com.ralsaren.action.ACTION_CALL_ERROR");
		intf.addAction("com.ralsaren.action.ACTION_CALL_PTT_ON");
		intf.addAction("com.ralsaren.action.ACTION_CALL_PTT_OFF");
		mCallStatusBroadcastReceiver = new CallStatusBroadcastReceiver();
		registerReceiver(mCallStatusBroadcastReceiver, intf);

		intf = new IntentFilter();
		intf.addAction("com.ralsaren.action.ACTION_GOT_REGISTER_CHANGED");
		mUpdaterBroadcastReceiver = new UpdaterBroadcastReceiver();
		registerReceiver(mUpdaterBroadcastReceiver, intf);

		// An incoming invite means this screen was opened to answer a call; it is answered at
		// once, and its presence later makes ACTION_CALL_ENDED close the screen.
		mInvite = (CallInvite) getIntent().getSerializableExtra(EXTRA_INVITE);

		if (mInvite != null) {
			SipService.takeAudioCall(this, mInvite);
		}

		mAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The audio stays in call mode for as long as the activity is visible; onStop sets it back
		// to normal.
		mAudio.setMode(AudioManager.MODE_IN_CALL);

		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// After recreation, mode and id come from the saved state and are not rechecked. A fresh
		// launch must supply both extras, and a missing one (-1) fails immediately.
		if (savedInstanceState != null) {
			mMode = savedInstanceState.getInt(EXTRA_MODE);
			mId = savedInstanceState.getLong(EXTRA_ID);
		} else {
			mMode = getIntent().getIntExtra(EXTRA_MODE, -1);
			mId = getIntent().getLongExtra(EXTRA_ID, -1);

			if (mMode == -1 || mId == -1) {
				throw new IllegalArgumentException();
			}
		}

		update(true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.v(TAG, "onNewIntent");

		int mode = intent.getIntExtra(EXTRA_MODE, -1);
		long id = intent.getLongExtra(EXTRA_ID, -1);

		// A redelivered intent only makes sense for an activity that already has a mode and id; an
		// intent that carries neither is rejected outright rather than treated as a new target.
		if (mMode == -1 || mId == -1 || mode == -1 || id == -1) {
			throw new IllegalStateException();
		} else {
			CallInvite invite = (CallInvite) intent.getSerializableExtra(EXTRA_INVITE);

			// An invite for the same target as this screen is answered here; an invite for any
			// other radio, group or dispatcher is rejected, because a single activity instance
			// shows only one conversation.
			if (mMode == mode && mId == id) {
				SipService.takeAudioCall(this, invite);
			} else {
				SipService.rejectCall(this, invite);
			}
		}
	}

	private void update(boolean recreate) {
		if (mMode == MODE_RADIO) {
			mRadio = DatabaseHelper.get(this).getRadioById(mId);

			if (mRadio == null) {
				// Looks like the Radio has been removed, so just finish this activity 
				finish();
				return;
			}

			// The map fragment is added only on the first build (recreate true) and only when the
			// radio has both coordinates. Later refreshes from the register-changed broadcast keep
			// the existing fragment and load only the icon.
			if (mRadio.getLat() != null && mRadio.getLng() != null && recreate
					&& !MapFragmentHelper.shouldUseStub(this)) {
				mImageView1.setVisibility(View.GONE);

				MapFragmentConversation fragment = new MapFragmentConversation();

				Bundle arguments = new Bundle();
				arguments.putLong(MapFragmentConversation.EXTRA_RADIO, mId);
				fragment.setArguments(arguments);
				getFragmentManager().beginTransaction()
						.replace(R.id.frameLayout2, fragment)
						.commit();
			} else {
				TrboApplication.getImageCache(this)
						.loadTo(mRadio, mImageView1,
								getResources().getDimensionPixelSize(R.dimen.ptt_box_icon));
			}

			mTextView1.setText(mRadio.getDisplayName());
		} else if (mMode == MODE_GROUP) {
			mGroup = DatabaseHelper.get(this).getGroupById(mId);

			if (mGroup == null) {
				// Looks like the Group has been removed, so just finish this activity 
				finish();
				return;
			}

			TrboApplication.getImageCache(this)
					.loadTo(mGroup, mImageView1,
							getResources().getDimensionPixelSize(R.dimen.ptt_box_icon));
			mTextView1.setText(mGroup.getName());
		} else if (mMode == MODE_DISPATCHER) {
			mDispatcher = DatabaseHelper.get(this).getDispatcherById(mId);

			if (mDispatcher == null) {
				// Looks like the Dispatcher has been removed, so just finish this activity 
				finish();
				return;
			}

			TrboApplication.getImageCache(this)
					.loadTo(mDispatcher, mImageView1,
							getResources().getDimensionPixelSize(R.dimen.ptt_box_icon));
			mTextView1.setText(mDispatcher.getDisplayName());
		} else {
			throw new IllegalStateException();
		}

		// Entering a group conversation switches the subscription to this group, but only if some
		// group was already subscribed. The previous group is kept in mOldGroup so cleanUpCall can
		// subscribe it again.
		if (mMode == MODE_GROUP) {
			Group intentGroup = Preferences.getSubscribedGroup(this);

			if (intentGroup != null) {
				mOldGroup = intentGroup;

				SipService.unsubscribe(this);
				SipService.subscribe(this, mGroup);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(EXTRA_MODE, mMode);
		outState.putLong(EXTRA_ID, mId);
	}

	private MenuItem mMenuItemAlarm;
	private MenuItem mMenuItemMessage;
	private MenuItem mMenuItemCall;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ptt_box, menu);

		mMenuItemAlarm = menu.findItem(R.id.action_send_alarm);
		mMenuItemMessage = menu.findItem(R.id.action_add_chat);
		mMenuItemCall = menu.findItem(R.id.action_send_call);
		TrboApplication.getImageCache(this).loadActionBarIcon(
				"actionbar/alarm.svg",
				getResources().getColor(R.color.alert_background), mMenuItemAlarm, this);

		if (mMode == MODE_GROUP) {
			mMenuItemCall.setVisible(false);
		} else {
			TrboApplication.getImageCache(this).loadActionBarIcon(
					"actionbar/call.svg", null, mMenuItemCall, this);
		}

		TrboApplication.getImageCache(this).loadActionBarIcon(
				"actionbar/text.svg", null, mMenuItemMessage, this);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

		if (item.getItemId() == android.R.id.home) {
			finish();
			ret = true;
		} else if (item.getItemId() == R.id.action_send_alarm) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.alarm_confirmation)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SipService.sendAlarm(ConversationActivity.this);
						}
					})
					.setNegativeButton(R.string.no, null)
					.show();

			ret = true;
		} else if (item.getItemId() == R.id.action_add_chat) {
			Intent intent = new Intent(this, WriteMessageActivity.class);

			// Chat with a group is addressed by the group's own group id, not by the database id
			// held in mId; radios and dispatchers use mId directly.
			if (mMode == MODE_GROUP) {
				// We need ID of the Group
				intent.putExtra(WriteMessageActivity.EXTRA_RECEPIENT_ID, mGroup.getGroupId());
			} else {
				intent.putExtra(WriteMessageActivity.EXTRA_RECEPIENT_ID, mId);
			}

			intent.putExtra(WriteMessageActivity.EXTRA_MODE, mMode);

			startActivity(intent);

			ret = true;
		} else if (item.getItemId() == R.id.action_send_call) {
			// The call menu item is hidden in group mode, so only a radio or dispatcher target is
			// expected here.
			if (mRadio != null) {
				SipService.sendCallAlert(this, mRadio);
			} else if (mDispatcher != null) {
				SipService.sendCallAlert(this, mDispatcher);
			}
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	private void vibrate() {
		if (mVibrator != null) {
			mVibrator.vibrate(VIBRATION_DURATION);
		}
	}

	/**
	 * This expects the object for the current mode to be loaded; update finishes the activity when
	 * that object is missing.
	 */
	private void updateSender() {
		if (mMode == MODE_RADIO) {
			mTextView3.setText(getString(R.string.format_sender, mRadio.getDisplayName()));
		} else if (mMode == MODE_GROUP) {
			mTextView3.setText(getString(R.string.format_sender, mGroup.getName()));
		} else if (mMode == MODE_DISPATCHER) {
			mTextView3.setText(getString(R.string.format_sender, mDispatcher.getDisplayName()));
		}
	}

	/**
	 * Pressing the talk button marks the press first, so the ACTION_CALL_ESTABLISH that follows is
	 * treated as this user's own transmission.
	 */
	@Override
	public void onConnectCommand(PttButton button) {
		mButtonPressed = true;

		mTextView3.setText(getString(R.string.format_sender, getString(R.string.you)));

		if (mRadio != null) {
			SipService.call(this, mRadio);
		} else if (mGroup != null) {
			SipService.call(this, mGroup);
		} else if (mDispatcher != null) {
			SipService.call(this, mDispatcher);
		}
	}

	/**
	 * Releasing the button clears the sender line and cancels the call; the button's final state
	 * is set later by the ACTION_CALL_ENDED broadcast.
	 */
	@Override
	public void onCancelCommand(PttButton button) {
		mButtonPressed = false;
		mTextView3.setText(getString(R.string.format_sender, ""));
		SipService.cancelCall(this);

		if (mButton.getState() == 2) {
			// PTT State is managed by CallStatusBroadcastReciever (ACTION_CALL_ENDED)
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v(TAG, "onStop");

		if (mAudio == null) {
			mAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}

		mAudio.setMode(AudioManager.MODE_NORMAL);

		// Each receiver is set to null after it is unregistered, so this block never unregisters
		// the same receiver twice.
		if (mCallStatusBroadcastReceiver != null) {
			unregisterReceiver(mCallStatusBroadcastReceiver);
			mCallStatusBroadcastReceiver = null;
		}

		if (mUpdaterBroadcastReceiver != null) {
			unregisterReceiver(mUpdaterBroadcastReceiver);
			mUpdaterBroadcastReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy");

		cleanUpCall();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		cleanUpCall();
	}

	/**
	 * This is reached from both onBackPressed and onDestroy. The null checks in releaseWakeLock
	 * and the clearing of mOldGroup make a second call skip the release and the resubscribe.
	 */
	private void cleanUpCall() {
		SipService.clearCall(this);
		releaseWakeLock();

		if (mMode == MODE_GROUP) {
			if (mOldGroup != null) {
				// Restore the group that was subscribed before this conversation
				SipService.unsubscribe(this);
				SipService.subscribe(this, mOldGroup);
				mOldGroup = null;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");

		// The target is loaded again on each resume so that a radio, group or dispatcher deleted
		// while the screen was hidden closes the conversation instead of calling a stale id.
		if (mRadio == null && mGroup == null && mDispatcher == null) {
			// Nothing has been loaded, so just finish this activity 
			finish();
			return;
		} else if (mRadio != null
				&& DatabaseHelper.get(this).getRadioById(mRadio.getId()) == null) {
			// Looks like the Radio has been removed, so just finish this activity 
			finish();
			return;
		} else if (mGroup != null
				&& DatabaseHelper.get(this).getGroupById(mGroup.getId()) == null) {
			// Looks like the Group has been removed, so just finish this activity 
			finish();
			return;
		} else if (mDispatcher != null &&
				DatabaseHelper.get(this).getDispatcherById(mDispatcher.getId()) == null) {
			// Looks like the Dispatcher has been removed, so just finish this activity 
			finish();
			return;
		}

		// This runs only after the target has been confirmed to still exist, so the screen is
		// woken and unlocked for a live conversation.
		turnScreenOn();
	}

	public Radio getRadio() {
		return mRadio;
	}

	public Group getGroup() {
		return mGroup;
	}

	public Dispatcher getDispatcher() {
		return mDispatcher;
	}

	public int getMode() {
		return mMode;
	}

	private final class UpdaterBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "BroadcastReceiver : onReceive");
			update(false);
		}
	}

	private final class CallStatusBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "CallStatusReceiver : onReceive : " + intent.getAction());

			if (intent.getAction().equals("com.ralsaren.action.ACTION_CALL_ESTABLISH")) {
				boolean outgoing = intent.getBooleanExtra("com.ralsaren.extras.EXTRA_OUTGOING",
						false);

				if (mMode == MODE_GROUP) {
					mTextView2.setText(R.string.session_group_call);
				} else {
					mTextView2.setText(R.string.session_private_call);
				}

				// A call set up by this user's press updates the button state. An incoming call
				// that was not started here disables the button and shows the remote sender.
				if (mButtonPressed) {
					if (mButton != null) {
						mButton.setState(2);
					}
				} else if (!outgoing) {
					mButton.setEnabled(false);

					updateSender();
				}
			} else if (intent.getAction().equals("com.ralsaren.action.ACTION_CALL_ENDED")) {
				mButton.setEnabled(true);
				mTextView2.setText(R.string.session_free_channel);

				if (mButton != null) {
					mButton.setState(0);
				}

				// A screen opened to answer an invite closes when that call ends; a screen opened
				// by the user stays open for the next press.
				if (mInvite != null) {
					finish();
				}
			} else if (intent.getAction().equals("com.ralsaren.action.ACTION_CALL_ERROR")) {
				mButton.setEnabled(true);
				mTextView2.setText(R.string.session_free_channel);

				// The error state is shown only if this user was pressing; the channel is marked
				// free either way.
				if (mButton != null && mButtonPressed) {
					mButton.setState(3);
				}
			} else if (intent.getAction().equals("com.ralsaren.action.ACTION_CALL_PTT_ON")) {
				mButton.setEnabled(false);

				updateSender();
			} else if (intent.getAction().equals("com.ralsaren.action.ACTION_CALL_PTT_OFF")) {
				mButton.setEnabled(true);
				mTextView3.setText(getString(R.string.format_sender, ""));
			} else {
				Log.v(this.getClass().getCanonicalName(), "unkown action: " + intent.getAction());
			}
		}
	}

	/**
	 * Every resume calls this, so locks from an earlier resume are released first; otherwise a
	 * second wake lock would be acquired and the first reference lost.
	 */
	private void turnScreenOn() {
		// Release locks held from a previous resume before acquiring new ones
		releaseWakeLock();

		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		mKeyguardLock = keyguardManager.newKeyguardLock("MyKeyguardLock");
		mKeyguardLock.disableKeyguard();

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ON_AFTER_RELEASE keeps the screen lit for a short while after release instead of turning
		// it off at once.
		mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
		mWakeLock.acquire();
	}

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
}
