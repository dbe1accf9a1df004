package com.ralsaren.android;

import android.app.Activity;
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
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ns.android.logger.Log;
import com.ns.sip.PttState;
import com.ns.sip.view.BasePttButton;
import com.ralsaren.android.chat.WriteMessageActivity;
import com.ralsaren.android.core.TrboErrorHub;
import com.ralsaren.android.core.database.Dispatcher;
import com.ralsaren.android.core.database.Group;
import com.ralsaren.android.core.database.Radio;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.core.database.util.Subscriber;
import com.ralsaren.android.maps.MapFragmentConversation;
import com.ralsaren.android.maps.MapFragmentHelper;
import com.ralsaren.android.preferences.Preferences;
import com.ralsaren.android.view.SimplePttButton;

/**
 * Activity used to initiate PTT call to some Radio or Group or Dispatcher: the PTT box. It is
 * started for a subscriber, or by an incoming call (ACTION_GOT_INCOMING_CALL with EXTRA_INCOMING
 * and EXTRA_SUBSCRIBER). The talk button calls the subscriber (a group call asks for the floor as
 * it starts; a second press in the call asks again), and the subscription resumes after the call.
 */
public class ConversationActivity extends TrboActivity implements SimplePttButton.SimplePttButtonListener,
		MapFragmentConversation.Parent {

	public static final String TAG = ConversationActivity.class.getCanonicalName();

	/** Marks the debug log lines of the PTT path, from this screen to the calls. */
	public static final String TAG_DEBUG = "[PTT]";

	public static final int MODE_DISPATCHER = 1;
	public static final int MODE_RADIO = 2;
	public static final int MODE_GROUP = 3;

	private KeyguardManager.KeyguardLock mKeyguardLock;
	private PowerManager.WakeLock mWakeLock;

	private boolean mIncoming;
	private Subscriber mSubscriber;
	private AudioManager mAudio;

	private ImageView mImageView1;
	private TextView mTextView1;
	private SimplePttButton mButton;
	private TextView mTextView2;
	private TextView mTextView3;

	private Radio mRadio;
	private Group mGroup;
	private Group mOldGroup;
	private Dispatcher mDispatcher;
	private int mMode;

	private BroadcastReceiver mCallStatusBroadcastReceiver;
	private BroadcastReceiver mUpdaterBroadcastReceiver;

	private boolean mButtonPressed;

	/** Opens the PTT box for the subscriber. */
	public static void start(Context context, Subscriber subscriber) {
		Intent intent = new Intent(context, ConversationActivity.class);
		intent.putExtra(TrboService.EXTRA_SUBSCRIBER, subscriber);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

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

		mButton = (SimplePttButton) findViewById(R.id.button1);
		mButton.setListener(this);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar_actionbar));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.title_activity_call_alert);
		}

		// An incoming call has been answered by the service before this screen opens; its end
		// later makes ACTION_CALL_ENDED close the screen.
		mIncoming = getIntent().getBooleanExtra(TrboService.EXTRA_INCOMING, false);

		mAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// After recreation, the subscriber comes from the saved state and is not rechecked. A
		// fresh launch must supply it, and a missing one fails immediately.
		if (savedInstanceState != null) {
			mSubscriber = savedInstanceState.getParcelable(TrboService.EXTRA_SUBSCRIBER);
		} else {
			mSubscriber = getIntent().getParcelableExtra(TrboService.EXTRA_SUBSCRIBER);

			if (mSubscriber == null) {
				throw new IllegalArgumentException();
			}
		}
		mMode = mSubscriber.isGroup() ? MODE_GROUP : mSubscriber.isDispatcher() ? MODE_DISPATCHER : MODE_RADIO;

		update(true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.v(TAG, "onNewIntent");

		Subscriber subscriber = intent.getParcelableExtra(TrboService.EXTRA_SUBSCRIBER);

		// A single activity instance shows only one conversation: an incoming call from another
		// subscriber is ended, since this screen cannot show it.
		if (subscriber != null && !subscriber.equals(mSubscriber)
				&& intent.getBooleanExtra(TrboService.EXTRA_INCOMING, false)) {
			TrboService.endCall(this);
		}
	}

	private void update(boolean recreate) {
		if (mMode == MODE_RADIO) {
			mRadio = DatabaseHelper.get(this).getRadio(mSubscriber.getId());

			if (mRadio == null) {
				// Looks like the Radio has been removed, so just finish this activity 
				finish();
				return;
			}

			// The map fragment is added only on the first build (recreate true) and only when the
			// radio has both coordinates. Later refreshes from the register-changed broadcast keep
			// the existing fragment and load only the icon.
			if (MapFragmentHelper.isLegalLocation(mRadio) && recreate
					&& !MapFragmentHelper.shouldUseStub(this)) {
				mImageView1.setVisibility(View.GONE);

				MapFragmentConversation fragment = new MapFragmentConversation();

				getSupportFragmentManager().beginTransaction()
						.replace(R.id.frameLayout2, fragment)
						.commit();
			} else {
				TrboApplication.getImageCache(this)
						.loadTo(mRadio, mImageView1,
								getResources().getDimensionPixelSize(R.dimen.ptt_box_icon));
			}

			mTextView1.setText(mRadio.getDisplayName());
		} else if (mMode == MODE_GROUP) {
			mGroup = DatabaseHelper.get(this).getGroup(mSubscriber.getId(), mSubscriber.getSystemId());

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
			mDispatcher = DatabaseHelper.get(this).getDispatcher(mSubscriber.getId());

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

		// Entering a group conversation subscribes to this group. Another group subscribed before
		// is kept in mOldGroup so cleanUpCall can subscribe it again.
		if (mMode == MODE_GROUP && recreate) {
			Group intentGroup = Preferences.getSubscribedGroup(this);

			if (intentGroup == null || intentGroup.getGroupId() != mGroup.getGroupId()
					|| !intentGroup.getSystemId().equals(mGroup.getSystemId())) {
				mOldGroup = intentGroup;

				TrboService.unsubscribe(this);
				TrboService.subscribe(this, mGroup);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(TrboService.EXTRA_SUBSCRIBER, mSubscriber);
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
							TrboService.sendAlarm(ConversationActivity.this);
						}
					})
					.setNegativeButton(R.string.no, null)
					.show();

			ret = true;
		} else if (item.getItemId() == R.id.action_add_chat) {
			// A group is addressed by its group id, radios and dispatchers by their own id; the
			// modes of both screens have the same values.
			WriteMessageActivity.start(this, mMode, mSubscriber.getId());

			ret = true;
		} else if (item.getItemId() == R.id.action_send_call) {
			// The call menu item is hidden in group mode, so only a radio or dispatcher target is
			// expected here.
			TrboService.sendCallAlert(this, mSubscriber);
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
	public void onConnectCommand(BasePttButton button) {
		mButtonPressed = true;

		mTextView3.setText(getString(R.string.format_sender, getString(R.string.you)));

		TrboService.call(this, mSubscriber, false);
	}

	/**
	 * Releasing the button clears the sender line and releases the floor; the button's final
	 * state is set later by the ACTION_CALL_PTT_CHANGED broadcast.
	 */
	@Override
	public void onCancelCommand(BasePttButton button) {
		mButtonPressed = false;
		mTextView3.setText(getString(R.string.format_sender, ""));
		TrboService.sendPtt(this, false);
	}

	@Override
	public void onCommandEnd() {
		mButtonPressed = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v(TAG, "onStart");

		IntentFilter intf = new IntentFilter();
		intf.addAction(TrboService.ACTION_CALL_ESTABLISHED);
		intf.addAction(TrboService.ACTION_CALL_ENDED);
		intf.addAction(TrboErrorHub.ACTION_CALL_ERROR);
		intf.addAction(TrboService.ACTION_CALL_PTT_CHANGED);
		intf.addAction(TrboService.ACTION_SUBSCR_ESTABLISHED);
		intf.addAction(TrboService.ACTION_SUBSCR_ENDED);
		mCallStatusBroadcastReceiver = new CallStatusBroadcastReceiver();
		registerReceiver(mCallStatusBroadcastReceiver, intf);

		intf = new IntentFilter();
		intf.addAction(TrboService.ACTION_REGISTER_RADIO);
		intf.addAction(TrboService.ACTION_REGISTER_GROUP);
		intf.addAction(TrboService.ACTION_REGISTER_DISPATCHER);
		mUpdaterBroadcastReceiver = new UpdaterBroadcastReceiver();
		registerReceiver(mUpdaterBroadcastReceiver, intf);

		// The audio stays in call mode for as long as the activity is visible; onStop sets it back
		// to normal.
		mAudio.setMode(AudioManager.MODE_IN_CALL);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v(TAG, "onStop");

		if (mAudio == null) {
			mAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}

		mAudio.setMode(AudioManager.MODE_NORMAL);
		releaseWakeLock();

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
		TrboService.endCall(this);
		releaseWakeLock();

		if (mMode == MODE_GROUP) {
			if (mOldGroup != null) {
				// Restore the group that was subscribed before this conversation
				TrboService.unsubscribe(this);
				TrboService.subscribe(this, mOldGroup);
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
				&& DatabaseHelper.get(this).getRadio(mRadio.getId()) == null) {
			// Looks like the Radio has been removed, so just finish this activity 
			finish();
			return;
		} else if (mGroup != null
				&& DatabaseHelper.get(this).getGroup(mGroup.getGroupId(), mGroup.getSystemId()) == null) {
			// Looks like the Group has been removed, so just finish this activity 
			finish();
			return;
		} else if (mDispatcher != null &&
				DatabaseHelper.get(this).getDispatcher(mDispatcher.getId()) == null) {
			// Looks like the Dispatcher has been removed, so just finish this activity 
			finish();
			return;
		}

		// This runs only after the target has been confirmed to still exist, so the screen is
		// woken and unlocked for a live conversation.
		turnScreenOn();
	}

	@Override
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

			if (intent.getAction().equals(TrboService.ACTION_CALL_ESTABLISHED)
					|| intent.getAction().equals(TrboService.ACTION_SUBSCR_ESTABLISHED)) {
				if (mMode == MODE_GROUP) {
					mTextView2.setText(R.string.session_group_call);
				} else {
					mTextView2.setText(R.string.session_private_call);
				}
			} else if (intent.getAction().equals(TrboService.ACTION_CALL_ENDED)
					|| intent.getAction().equals(TrboService.ACTION_SUBSCR_ENDED)) {
				mButton.setEnabled(true);
				mTextView2.setText(R.string.session_free_channel);

				if (mButton != null) {
					mButton.setPttState(PttState.NONE);
				}

				// A screen opened for an incoming call closes when that call ends; a screen opened
				// by the user stays open for the next press.
				if (mIncoming && intent.getAction().equals(TrboService.ACTION_CALL_ENDED)) {
					finish();
				}
			} else if (intent.getAction().equals(TrboErrorHub.ACTION_CALL_ERROR)) {
				mButton.setEnabled(true);
				mTextView2.setText(R.string.session_free_channel);

				// The error state is shown only if this user was pressing; the channel is marked
				// free either way.
				if (mButton != null && mButtonPressed) {
					mButton.setPttState(PttState.ERROR);
				}
			} else if (intent.getAction().equals(TrboService.ACTION_CALL_PTT_CHANGED)) {
				int pttState = intent.getIntExtra(TrboService.EXTRA_PTT_STATE, PttState.NONE);
				Subscriber sender = intent.getParcelableExtra(TrboService.EXTRA_EVENT_SENDER);
				mButton.setPttState(pttState);

				// Someone else holds the floor while this one listens; the line names the talker.
				if (pttState == PttState.LISTEN && sender != null && sender.getName() != null) {
					mTextView3.setText(getString(R.string.format_sender, sender.getName()));
				} else if (pttState == PttState.LISTEN) {
					updateSender();
				} else if (pttState == PttState.TALK) {
					mTextView3.setText(getString(R.string.format_sender, getString(R.string.you)));
				} else if (pttState == PttState.NONE) {
					mTextView3.setText(getString(R.string.format_sender, ""));
				}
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
