/*
 * Lists groups from the database and lets a tapped group toggle the voice subscription through
 * TrboService. mSubscribingGroup holds the group whose subscription has been requested. A
 * receiver, registered on the activity in onCreate and unregistered in onDestroy, clears that
 * field on subscription broadcasts and redraws the list. Each adapter gets this fragment as its
 * Parent, the activity callback, and one enabled flag computed when the adapter is built.
 */
package com.ralsaren.android.radio;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;

import com.ralsaren.android.MainActivityListFragment;
import com.ralsaren.android.R;
import com.ralsaren.android.SubscriberSelectFragment;
import com.ralsaren.android.TrboService;
import com.ralsaren.android.core.database.Group;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.core.extention.License;
import com.ralsaren.android.preferences.Preferences;

import java.util.List;

import org.slf4j.LoggerFactory;

public class GroupFragment extends MainActivityListFragment implements GroupAdapter.Parent {
	/**
	 * Set in subscribe for a new group and cleared on toggle-off or by the receiver; GroupAdapter
	 * reads it through getSubscribingGroup.
	 */
	private Group mSubscribingGroup = null;

	private SubscriptionBroadcastReceiver mSubscriptionBroadcastReceiver = null;
	private SubscriberSelectFragment.Callbacks mListener;

	private class SubscriptionBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// An error is only logged here, then handled like any other action below, so it also
			// clears the pending group.
			if ("com.ralsaren.action.error.ACTION_SUBSCRIPTION_ERROR".equals(action)) {
				final int errorCode = intent.getIntExtra("ErrorHub:CODE", -1);
				final String errorMsg = intent.getStringExtra("ErrorHub:MSG");
				LoggerFactory.getLogger(getClass()).debug("errorCode=" + errorCode + " errorMsg=" + errorMsg);

			}
			// Broadcasts can arrive while the fragment is detached; with no activity there is
			// nothing to refresh.
			if (getActivity() == null)
				return;

			// ENDED keeps the pending group, so an ENDED that may follow the unsubscribe call in
			// subscribe does not wipe the group being subscribed; ESTABLISHED and ERROR clear it.
			if (!intent.getAction().equals("com.ralsaren.action.ACTION_SUBSCR_ENDED")) {
				mSubscribingGroup = null;
			}

			// The view or its adapter may not exist yet, so each is checked before redrawing.
			final RecyclerView rv = getRecyclerView();
			if (rv == null) {
				return;
			}
			final RecyclerView.Adapter rvAdapter = rv.getAdapter();
			if (rvAdapter == null) {
				return;
			}
			rvAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected RecyclerView.Adapter constructAdapter(String queryFilterText) {
		final List<Group> files = DatabaseHelper.get(getActivity()).getGroupList(queryFilterText);
		// The adapter is enabled only if all three checks pass; connected and licensed but without
		// RECORD_AUDIO gives false.
		final boolean recordAudioPermission = ActivityCompat.checkSelfPermission(getContext(),
				Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
		final boolean licenseAllowed = getTrboApplication().isLicenseAllowed(License.Voice);
		final boolean isConnected = getTrboApplication().isConnected();
		return new GroupAdapter(getActivity(), files, this, recordAudioPermission && licenseAllowed && isConnected,
				mListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The null check keeps this instance from registering its receiver twice.
		if (mSubscriptionBroadcastReceiver == null) {
			mSubscriptionBroadcastReceiver = new GroupFragment.SubscriptionBroadcastReceiver();

			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.ralsaren.action.ACTION_SUBSCR_ESTABLISHED");
			intentFilter.addAction("com.ralsaren.action.ACTION_SUBSCR_ENDED");
			intentFilter.addAction("com.ralsaren.action.error.ACTION_SUBSCRIPTION_ERROR");
			getActivity().registerReceiver(mSubscriptionBroadcastReceiver, intentFilter);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// SubscriberSelectFragment.Callbacks.
		mListener = (SubscriberSelectFragment.Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	protected IntentFilter getAdapterUpdateActions() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ralsaren.action.ACTION_REGISTER_GROUP");
		// Connection actions sit alongside group registration, since constructAdapter reads
		// isConnected only when it builds an adapter.
		intentFilter.addAction("com.ralsaren.action.ACTION_GOT_SERVICES");
		intentFilter.addAction("com.ralsaren.action.ACTION_BROADCAST_DISCONNECT");
		return intentFilter;
	}

	@Override
	public void subscribe(final Group group) {
		LoggerFactory.getLogger(getClass()).debug(group.getName());
		// The current group is matched by reference, so only the same instance stored in
		// Preferences takes the unsubscribe branch; any other object subscribes.
		final Group subscribedGroup = Preferences.getSubscribedGroup(getActivity());
		// current group selected - unsubscribing
		if (subscribedGroup != null && subscribedGroup == group) {
			mSubscribingGroup = null;
			TrboService.unsubscribe(getActivity());
		}
		// another group selected - subscribing new
		else {
			// The pending group is set first, and any existing subscription is dropped before the
			// new one is requested.
			mSubscribingGroup = group;
			TrboService.unsubscribe(getActivity());
			subscribeGroup(group);
		}
	}

	private void subscribeGroup(final Group group) {
		// subscribing
		TrboService.subscribe(getActivity(), group);
	}

	@Override
	public Group getSubscribingGroup() {
		return mSubscribingGroup;
	}

	/**
	 * When open/closed group the system groups should be added/removed from view
	 */
	public void notifyHideGroupSystemChanged() {
		if (getRecyclerView() == null || getRecyclerView().getAdapter() == null) {
			return;
		}
		getRecyclerView().getAdapter().notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check and the reset afterwards keep unregisterReceiver to one call; it uses the
		// activity the receiver was registered on.
		if (mSubscriptionBroadcastReceiver != null) {
			getActivity().unregisterReceiver(mSubscriptionBroadcastReceiver);
			mSubscriptionBroadcastReceiver = null;
		}
	}

	@Override
	protected String getEmptyListText() {
		// Unlike the dispatcher and radio lists, the label is not lowercased.
		final String groupString = getString(R.string.groups);
		return getString(R.string.empty_list_view, groupString);
	}

}
