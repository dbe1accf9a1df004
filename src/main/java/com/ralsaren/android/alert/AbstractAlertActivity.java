/*
 * Shows a full-screen alert for one subscriber, with accept and reject buttons, a header, and a
 * map fragment that is visible only for a radio with a legal location. onCreate reads the
 * subscriber from the saved state or from the launching intent, adds or restores the map fragment,
 * wires the buttons and calls update. update picks the map visibility and the toolbar colours,
 * then sets top paddings so the content starts below the toolbar. The ringtone and vibration run
 * from onResume to onPause. Subclasses supply the player, the string resources and the click
 * actions, and every click finishes the activity after its action.
 */
package com.ralsaren.android.alert;

import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ralsaren.android.R;
import com.ralsaren.android.core.database.Radio;
import com.ralsaren.android.core.database.util.Subscriber;
import com.ralsaren.android.maps.MapFragmentConversation;
import com.ralsaren.android.maps.MapFragmentHelper;
import com.ralsaren.android.view.PttBoxHeader;
import com.ralsaren.android.view.TrboRelativeLayout;
import com.ralsaren.android.view.TrboToolbar;

import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public abstract class AbstractAlertActivity extends WakeTrboActivity implements View.OnClickListener, MapFragmentConversation.Parent {
	/**
	 * The same key serves as the intent extra and as the saved-state key, so a recreated activity
	 * finds the subscriber where a fresh one does.
	 */
	private static final String EXTRA_SUBSCRIBER = "com.ralsaren.extras.EXTRA_SUBSCRIBER";

	@Bind(R.id.pttBoxHeader1) PttBoxHeader mPttBoxHeader;
	@Bind(R.id.toolbar_actionbar) TrboToolbar mToolbar;
	@Bind(R.id.button1) Button mButtonAccept;
	@Bind(R.id.button2) Button mButtonReject;
	@Bind(R.id.textView1) TextView mTextViewTitle;
	@Bind(R.id.linearLayout1) LinearLayout mLinearLayoutToolbarContainer;
	@Bind(R.id.trboRelativeLayout1) TrboRelativeLayout mTrboRelativeLayout1;

	@Bind(R.id.frameLayout2) FrameLayout mFrameLayoutFragmentContainer;

	/**
	 * When this is null, onCreate finishes the activity. update and getRadio dereference it
	 * without a check.
	 */
	private Subscriber mSubscriber;

	/**
	 * Created lazily in startRingtone. stopRingtone releases it and sets it to null only while it
	 * is playing.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * A non-null value marks vibration as running. startRingtone starts a new pattern only while
	 * this is null.
	 */
	private Vibrator mVibrator;
	private MapFragmentConversation mMapFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_call_alert2);

		ButterKnife.bind(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}

		// On recreation the fragment manager has already restored the map fragment, so the code
		// fetches it by key. Adding it again would put a second copy in the container.
		if (savedInstanceState != null) {
			mSubscriber = savedInstanceState.getParcelable(EXTRA_SUBSCRIBER);
			mMapFragment = (MapFragmentConversation)
					getSupportFragmentManager().getFragment(savedInstanceState, MapFragmentConversation.class.getCanonicalName());
		} else {
			mSubscriber = getIntent().getParcelableExtra(EXTRA_SUBSCRIBER);

			mMapFragment = new MapFragmentConversation();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.frameLayout2, mMapFragment)
					.commit();
		}

		// Without a subscriber there is nothing to show, so the activity closes. The map fragment
		// has already been added by this point on a fresh start.
		if (mSubscriber == null) {
			LoggerFactory.getLogger(getClass()).debug("" + mSubscriber);
			finish();
		} else {
			mButtonAccept.setOnClickListener(this);
			mButtonAccept.setText(getButtonAcceptText());

			mButtonReject.setOnClickListener(this);
			mButtonReject.setText(getButtonRejectText());

			mTextViewTitle.setText(getTitleText());

			setSupportActionBar(mToolbar);
			// Clearing the action bar title leaves mTextViewTitle as the only title on screen.
			getSupportActionBar().setTitle(null);

			update();
		}
	}

	/**
	 * Only a radio whose database record has a legal location, on a device where the map is not
	 * stubbed, shows the map and gets colours. Every other radio, group, dispatcher or unknown
	 * subscriber hides the map and passes 0 for both colours. A subscriber that matches none of
	 * the four checks leaves the map and colours as they were.
	 */
	private void update() {
		mPttBoxHeader.setSubscriber(mSubscriber);
		if (mSubscriber.isRadio()) {
			Radio radio = com.ralsaren.android.core.database.util.DatabaseHelper.get(this).getRadio(mSubscriber.getId());
			if (radio != null) {
				if (MapFragmentHelper.isLegalLocation(radio) && !MapFragmentHelper.shouldUseStub(this)) {
					View containerView = findViewById(R.id.frameLayout3);
					RelativeLayout.LayoutParams containerViewLayoutParams = (RelativeLayout.LayoutParams) containerView.getLayoutParams();
					// Changes the existing layout params of frameLayout3 in place so that it sits
					// under the toolbar.
					containerViewLayoutParams.addRule(RelativeLayout.BELOW, mToolbar.getId());

					mPttBoxHeader.setHideAndShowShadowOnly(true);
					getSupportFragmentManager().beginTransaction().show(mMapFragment).commit();
					mMapFragment.updateMarkers();

                    int offlineColor = getResources().getColor(R.color.material_color_grey);
					int onlineColor;

					// A radio with its alarm flag set gets the alarm colour. Otherwise the theme's
					// colorPrimary is used, and a.getColor(0, 0) falls back to 0 when that
					// attribute has no value.
					if (radio.getAlarm()) {
                        onlineColor = getResources().getColor(R.color.alarm);
                    } else {
						TypedValue colorPrimaryTypedValue = new TypedValue();
						TypedArray a = obtainStyledAttributes(colorPrimaryTypedValue.data, new int[]{R.attr.colorPrimary});
						onlineColor = a.getColor(0, 0);
						// The TypedArray must be recycled after its value has been read.
						a.recycle();
					}

					mToolbar.setTrboRegistrationColors(onlineColor, offlineColor);
					mTrboRelativeLayout1.setTrboRegistrationColors(onlineColor, offlineColor);
                } else {
					getSupportFragmentManager().beginTransaction().hide(mMapFragment).commit();
					mToolbar.setTrboRegistrationColors(0, 0);
					mTrboRelativeLayout1.setTrboRegistrationColors(0, 0);
					mPttBoxHeader.setHideAndShowShadowOnly(false);
				}

			} else {
				mToolbar.setTrboRegistrationColors(0, 0);
				mTrboRelativeLayout1.setTrboRegistrationColors(0, 0);
				mPttBoxHeader.setHideAndShowShadowOnly(false);
			}
		} else if (mSubscriber.isGroup()) {
			getSupportFragmentManager().beginTransaction().hide(mMapFragment).commit();
			mToolbar.setTrboRegistrationColors(0, 0);
			mTrboRelativeLayout1.setTrboRegistrationColors(0, 0);
			mPttBoxHeader.setHideAndShowShadowOnly(false);
		} else if (mSubscriber.isDispatcher()) {
			getSupportFragmentManager().beginTransaction().hide(mMapFragment).commit();
			mToolbar.setTrboRegistrationColors(0, 0);
			mTrboRelativeLayout1.setTrboRegistrationColors(0, 0);
			mPttBoxHeader.setHideAndShowShadowOnly(false);
		} else if (mSubscriber.isUnknown()) {
			getSupportFragmentManager().beginTransaction().hide(mMapFragment).commit();
			mToolbar.setTrboRegistrationColors(0, 0);
			mTrboRelativeLayout1.setTrboRegistrationColors(0, 0);
			mPttBoxHeader.setHideAndShowShadowOnly(false);
		}

		// Keeps the toolbar container drawn above the header and the map fragment, which share its
		// parent.
		mLinearLayoutToolbarContainer.bringToFront();

		int pttBoxHeaderTopPadding;
		// The top padding equals the toolbar height plus the status bar height. For example, 168
		// px plus 72 px gives 240 px. The toolbar's layout height must be a fixed pixel size,
		// because MATCH_PARENT or WRAP_CONTENT would add a negative constant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			pttBoxHeaderTopPadding = mToolbar.getLayoutParams().height + getStatusBarHeight();
			// Sizes this strip to the status bar so it fills the area behind the translucent
			// status bar that onCreate requested.
			mTrboRelativeLayout1.getLayoutParams().height = getStatusBarHeight();
			mTrboRelativeLayout1.setVisibility(View.VISIBLE);
		} else {
			pttBoxHeaderTopPadding = mToolbar.getLayoutParams().height;
			mTrboRelativeLayout1.setVisibility(View.GONE);
		}

		mPttBoxHeader.setPadding(
				mPttBoxHeader.getPaddingLeft(),
				pttBoxHeaderTopPadding,
				mPttBoxHeader.getPaddingRight(),
				mPttBoxHeader.getPaddingBottom()
		);

		// Uses the same padding as the header so the map content also starts below the toolbar.
		mFrameLayoutFragmentContainer.setPadding(
				mFrameLayoutFragmentContainer.getPaddingLeft(),
				pttBoxHeaderTopPadding,
				mFrameLayoutFragmentContainer.getPaddingRight(),
				mFrameLayoutFragmentContainer.getPaddingBottom()
		);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(EXTRA_SUBSCRIBER, mSubscriber);
		getSupportFragmentManager().putFragment(outState, MapFragmentConversation.class.getCanonicalName(), mMapFragment);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// stopRingtone clears the fields, so each return to the foreground starts the sound and
		// vibration again.
		startRingtone();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopRingtone();
	}

	/**
	 * May return null, and startRingtone then only vibrates.
	 */
	public abstract MediaPlayer prepareMediaPlayer();

	private void startRingtone() {
		if (mMediaPlayer == null) {
			mMediaPlayer = prepareMediaPlayer();
			// prepareMediaPlayer() may fail and return null
			if (mMediaPlayer != null) {
				mMediaPlayer.setVolume(1.0f, 1.0f);
				mMediaPlayer.setLooping(true);
				mMediaPlayer.start();
			}
		}

		if (mVibrator == null) {
			mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// The pattern waits 0 ms, vibrates 1000 ms and pauses 800 ms. Repeat index 0 loops it
			// until cancel is called.
			mVibrator.vibrate(new long[]{0, 1000, 800}, 0);
		}
	}

	/**
	 * Only a playing player is stopped, released and cleared. A player that is not playing stays
	 * in the field, and startRingtone then leaves it as it is.
	 */
	private void stopRingtone() {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
				mVibrator.cancel();
			}
		}

		// Vibration is cancelled and cleared whether or not a player exists.
		if (mVibrator != null) {
			mVibrator.cancel();
			mVibrator = null;
		}
	}

	@Override
	public void onClick(View v) {
		// Only the two buttons are registered with this listener, so identity comparison is enough
		// to tell them apart.
		if (v == mButtonReject) {
			onButtonRejectClick();
		} else if (v == mButtonAccept) {
			onButtonAcceptClick();
		}

		finish();
	}

	public abstract void onButtonRejectClick();

	public abstract void onButtonAcceptClick();

	public abstract int getButtonAcceptText();

	public abstract int getButtonRejectText();

	public abstract int getTitleText();

	protected Subscriber getSubscriber() {
		return mSubscriber;
	}

	/**
	 * Looks up the platform dimension by name. getIdentifier returns 0 when it is absent, and the
	 * method then returns 0.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Reads the database on each call. Returns null for a non-radio subscriber or for a radio with
	 * no record.
	 */
	@Override
	public Radio getRadio() {
		return mSubscriber.isRadio()
				? com.ralsaren.android.core.database.util.DatabaseHelper.get(this).getRadio(mSubscriber.getId())
				: null;
	}

}
