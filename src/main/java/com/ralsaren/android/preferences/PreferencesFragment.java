/*
 * Builds the app's settings screen from the preferences XML and reacts to changes as they are
 * made. onCreate looks up each preference by key, drops the positioning and map-type entries from
 * the general category, and attaches change listeners. Those listeners forward hide-group-system
 * and map-type changes to the host activity, toggle keep-screen-on on the host window, and start
 * or close the Mint session. The active-radios entry is enabled only while the radio list is
 * non-empty, checked on resume and on each matching broadcast received while resumed. onAttach
 * must succeed before the forwarding listeners run, since they read the callback it stores.
 */
package com.ralsaren.android.preferences;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.WindowManager;

import com.splunk.mint.Mint;
import com.ralsaren.android.R;
import com.ralsaren.android.core.database.util.DatabaseHelper;

public class PreferencesFragment extends PreferenceFragment {

    private PreferenceCategory mGeneralCategory;
    /**
     * These preferences are found by key in onCreate and stay null when the inflated hierarchy has
     * no such key, so each is null-checked before use.
     */
    private CheckBoxPreference mAcraEnabledPreference;
    private CheckBoxPreference mHideGroupSystemPreference;
    private ListPreference mPositioningPreference;
    private ListPreference mMapTypePreference;
    private CheckBoxPreference mScreenOnPreference;
    private Preference mActiveRadiosPreference;

    /** Container Activity must implement this interface */
    public interface OnHideGroupSystemChangedListener {
        /**
         * Receives the new checkbox value of the hide-group-system preference.
         */
        public void onHideGroupSystemChanged(boolean hideGroupSystem);
        /**
         * Receives the chosen map-type entry value parsed to an int.
         */
        public void onMapTypeChanged(int mapType);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed here because the receiver is not registered while paused, so changes made in
        // that time would otherwise be missed.
        updateActiveRadiosPreference();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralsaren.action.ACTION_GOT_REGISTER_CHANGED");
        // Registered only while resumed; onPause undoes this, so the two calls must stay paired.
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this relies on onResume having run first.
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the lookups below, which return null until the hierarchy exists.
        addPreferencesFromResource(R.xml.preferences);
        mGeneralCategory = (PreferenceCategory)findPreference(getString(R.string.preference_category_general));
        mMapTypePreference = (ListPreference)findPreference(getString(R.string.preference_map_type));
        mPositioningPreference = (ListPreference)findPreference(getString(R.string.preference_positioning));
        mScreenOnPreference = (CheckBoxPreference)findPreference(getString(R.string.preference_keep_screen_on));
        mAcraEnabledPreference = (CheckBoxPreference)findPreference(getString(R.string.preference_enable_acra));
        mHideGroupSystemPreference = (CheckBoxPreference)findPreference(getString(R.string.preference_hide_group_system));
        mActiveRadiosPreference = (Preference)findPreference(getString(R.string.preference_active_radios));

        if (mPositioningPreference != null) {
            // Removed from the general category, so the entry is not shown there.
            mGeneralCategory.removePreference(mPositioningPreference);
        }

        if (mMapTypePreference != null) {
            mGeneralCategory.removePreference(mMapTypePreference);
            mMapTypePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // List entries carry string values, e.g. "2" becomes 2; a non-numeric value
                    // throws NumberFormatException.
                    int mapType = Integer.parseInt((String)newValue);
                    if (mCallback != null) mCallback.onMapTypeChanged(mapType);
                    // Returning true lets the preference save the new value.
                    return true;
                }
            });
        }

        if (mHideGroupSystemPreference != null) {
            mHideGroupSystemPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean hide = (Boolean)newValue;
                    if (mCallback != null) mCallback.onHideGroupSystemChanged(hide);
                    return true;
                }
            });
        }

        if (mScreenOnPreference != null) {
            mScreenOnPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean enabled = (Boolean)newValue;
                    if (enabled) {
                        // Takes effect at once on the host activity's window only.
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    return true;
                }
            });
        }

        if (mAcraEnabledPreference != null) {
            mAcraEnabledPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean enabled = (Boolean)newValue;
                    // Sessions start only if the user enables reporting; otherwise the session is
                    // closed.
                    if (enabled) {
                        Mint.startSession(getActivity());
                    } else {
                        Mint.closeSession(getActivity());
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Fails with ClassCastException when the host does not implement the listener
            // interface.
            mCallback = (OnHideGroupSystemChangedListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Any broadcast with the registered action re-checks whether the active-radios entry should be
     * enabled.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateActiveRadiosPreference();
        }
    };

    private void updateActiveRadiosPreference() {
        if (mActiveRadiosPreference != null) {
            // Queries the database on each call; a size of 0 disables the entry, while 3 enables
            // it.
            if (DatabaseHelper.get(getActivity()).getRadioList().size() <= 0) {
                mActiveRadiosPreference.setEnabled(false);
            } else {
                mActiveRadiosPreference.setEnabled(true);
            }
        }
    }

    // Use this instance of the interface to deliver action events
    private OnHideGroupSystemChangedListener mCallback;
}
