/*
 * Shows the settings screen, inflated from the preferences XML under a toolbar layout, and reacts
 * to some changes as they happen. Each preference is looked up by the same key resource that
 * Preferences reads, so a value saved here is what those getters return. Change listeners run
 * before the new value is saved, so they act on newValue: they start or stop file logging,
 * broadcast reporting start and stop actions, reregister the service with a new interval, and
 * toggle the keep-screen-on flag. The codecs listener blocks an empty selection. A broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, keeps the active radios entry
 * enabled only while the database lists radios.
 */
package com.ralsaren.android.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.ns.android.logger.Log;
import com.ralsaren.android.R;
import com.ralsaren.android.RadiosRangeSettingActivity;
import com.ralsaren.android.TrboActivity;
import com.ralsaren.android.TrboApplication;
import com.ralsaren.android.TrboService;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.view.RegistrationAnimator;
import com.ralsaren.android.view.StatusBarRegistrationAnimator;
import com.ralsaren.android.view.TaskDescriptionColorChanger;

import java.util.Set;

public class PreferencesActivity extends PreferenceActivity {
    private ListPreference mMapTypePreference;
    private Preference mActiveRadiosPreference;
    private ListPreference mRegisterIntervalPreference;
    private CheckBoxPreference mScreenOnPreference;
	private CheckBoxPreference mLoggingEnabledPreference;
	private CheckBoxPreference mAcraEnabledPreference;
	private TrboApplication mTrboApplication;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
         // The layout must be set before the toolbar can be found with findViewById.
         setContentView(R.layout.activity_preferences_toolbar);
         
         // Access the Toolbar which is defined in the layout. Set click listener and title.
         mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
         addPreferencesFromResource(R.xml.preferences);
         
         mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // The toolbar's navigation icon just closes this screen.
                 finish();
             }
         });
         
         mToolbar.setTitleTextColor(Color.WHITE);
         
         Drawable upArrow = mToolbar.getNavigationIcon();
         // Some themes give no navigation icon, so the icon is tinted white only when it exists.
         if (upArrow != null) upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
         
		mTrboApplication = ((TrboApplication)getApplication());
		
		// Each lookup can return null if the XML has no preference with that key, which is why
		// every listener below is attached inside a null check.
		mMapTypePreference = (ListPreference) findPreference(getString(R.string.preference_map_type));
		mRegisterIntervalPreference = (ListPreference) findPreference(getString(R.string.preference_registration_interval));
		mScreenOnPreference = (CheckBoxPreference) findPreference(getString(R.string.preference_keep_screen_on));
		mLoggingEnabledPreference = (CheckBoxPreference) findPreference(getString(R.string.preference_enable_logging));
		mAcraEnabledPreference = (CheckBoxPreference) findPreference(getString(R.string.preference_enable_reporting));
		mActiveRadiosPreference = (Preference) findPreference(getString(R.string.preference_active_radios));
		mCodecsPreference = (MultiSelectListPreference) findPreference(getString(R.string.preference_codecs));


        // Only on API levels above LOLLIPOP are the status bar animator and task colour changer
        // created. On older versions both stay null, and the window attach and detach callbacks
        // skip them.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            int colorActive = getResources().getColor(R.color.material_color_primary_dark);
            int colorInactive = getResources().getColor(R.color.material_color_grey_dark);

            mRegistrationAnimator = new StatusBarRegistrationAnimator(((TrboApplication)getApplication()), window, colorActive, colorInactive);
            mTaskDescriptionColorChanger = new TaskDescriptionColorChanger(this, mTrboApplication);
        }

		if (mAcraEnabledPreference != null) {
			mAcraEnabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// A CheckBoxPreference passes its new state as a Boolean. Returning true lets
					// the new value be saved.
					boolean val = (Boolean)newValue;
					if (val) {
			        	Intent intentAcra = new Intent(TrboActivity.ACTION_MINT_START);
			        	sendBroadcast(intentAcra);
					} else {
			        	Intent intentAcra = new Intent(TrboActivity.ACTION_MINT_CLOSE);
			        	sendBroadcast(intentAcra);
					}
					return true;
				}});
		}
		
		if (mLoggingEnabledPreference != null) {
			mLoggingEnabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@
	    		SuppressWarnings("deprecation")
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The new value has not been saved yet at this point, so the summary and the
					// file appender follow newValue, not Preferences.isLoggingEnabled.
					boolean val = (Boolean)newValue;
					if (val) {
						mLoggingEnabledPreference.setSummary(getString(R.string.pref_summary_enable_logging, 
								mTrboApplication.getLogFile().getAbsolutePath(), 
								Formatter.formatFileSize(PreferencesActivity.this, mTrboApplication.getLogFile().length())));
						// The directory is created first so the file appender has a place to
						// create the log file.
						mTrboApplication.getRalsarenDir().mkdirs();
						Log.addFileAppender(mTrboApplication.getLogFile().getAbsolutePath());
					} else {
						mLoggingEnabledPreference.setSummary(null);
						Log.removeFileAppender(mTrboApplication.getLogFile().getAbsolutePath());
					}
					return true;
				}
			});
			
			// Sets the initial summary from the saved value. The listener above updates it only
			// when the user changes the setting.
			if (Preferences.isLoggingEnabled(this)) {
				mLoggingEnabledPreference.setSummary(getString(R.string.pref_summary_enable_logging, 
						mTrboApplication.getLogFile().getAbsolutePath(), 
						Formatter.formatFileSize(this, mTrboApplication.getLogFile().length())));
			} else {
				mLoggingEnabledPreference.setSummary(null);
			}
		}
		
		if (mActiveRadiosPreference != null) {
			mActiveRadiosPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The radio range is edited on a separate screen, which presumably writes the
					// min and max active radio ids read by Preferences.
					Intent intent = new Intent(PreferencesActivity.this, RadiosRangeSettingActivity.class);
					startActivity(intent);
					
					return true;
				}
			});
		}
		
		if (mCodecsPreference != null) {
			mCodecsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean ok = false;
					// Returning false rejects the change, so an empty codec selection is never
					// saved and the previous selection stays.
					Set<String> codecsSet = (Set<String>)newValue;
					if (codecsSet.size() == 0) {
						Toast.makeText(getApplicationContext(), R.string.you_must_select_at_least_one_codec, Toast.LENGTH_SHORT).show();
					} else {
						ok = true;
					}
					return ok;
				}
			});
		}
		
		if (mRegisterIntervalPreference != null) {
			mRegisterIntervalPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The list entry's value is a string of seconds, as in
					// Preferences.getRegistrationInteval. The service is reregistered at once
					// rather than waiting for the next registration cycle.
					int interval = Integer.parseInt((String)newValue);
					TrboService.reregister(PreferencesActivity.this, interval);
					return true;
				}
			});
		}
		
		if (mScreenOnPreference != null) {
			mScreenOnPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean val = (Boolean)newValue;
					if (val) {
						// Applies the flag to this window straight away. onResume applies the
						// saved value again whenever the screen comes back.
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);						
					} else {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);						
					}
						
					return true;
				}
			});
		}

		// Sets the initial enabled state before the receiver starts delivering updates.
		updateActiveRadiosPreference();
		// The null check keeps a single receiver registered per activity instance.
		if (mBroadcastReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.ralsaren.action.ACTION_REGISTER_RADIO");
			mBroadcastReceiver = new UpdateActiveRadiosBroadcastReceiver();
			this.registerReceiver(mBroadcastReceiver, intentFilter);
		}
	
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Preferences.isKeepScreenOn(this)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);						
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);						
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBroadcastReceiver != null) {
			// Setting the field to null after unregistering stops a second unregister call.
			this.unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
	}

	/**
	 * The entry is disabled while the database has no radios, since there would be no range to
	 * choose.
	 */
	private void updateActiveRadiosPreference() {
		if (mActiveRadiosPreference != null) {
			mActiveRadiosPreference.setEnabled(!DatabaseHelper.get(this).getRadioList().isEmpty());
		}
	}
	
	/**
	 * Set only while registered between onCreate and onDestroy.
	 */
	private BroadcastReceiver mBroadcastReceiver;
	private MultiSelectListPreference mCodecsPreference;
	private RegistrationAnimator mRegistrationAnimator;
    private TaskDescriptionColorChanger mTaskDescriptionColorChanger;
    private Toolbar mToolbar;

	/**
	 * A non-static inner class, so it can call the activity's updateActiveRadiosPreference when a
	 * radio registration broadcast arrives.
	 */
	private class UpdateActiveRadiosBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateActiveRadiosPreference();
		}
		
	}

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both helpers are null on API levels at or below LOLLIPOP, so registration happens only
        // when they were created in onCreate.
        if (mRegistrationAnimator != null) {
            mRegistrationAnimator.register(this);
        }if (mTaskDescriptionColorChanger != null) {
            mTaskDescriptionColorChanger.register(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Mirrors onAttachedToWindow, so each helper that was registered is unregistered when the
        // window goes away.
        if (mRegistrationAnimator != null) {
            mRegistrationAnimator.unregister(this);
        }
        if (mTaskDescriptionColorChanger != null) {
            mTaskDescriptionColorChanger.unregister(this);
        }
    }
}
