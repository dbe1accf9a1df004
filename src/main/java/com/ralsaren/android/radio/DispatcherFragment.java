/*
 * Lists dispatchers from the database, building a new adapter from the given filter text each time
 * constructAdapter is called. The hosting activity is held as the selection callback from onAttach
 * to onDetach and handed to every adapter built in that window. The base class gets a filter with
 * only the dispatcher-registration action, and an empty-list message built from the lowercased
 * dispatchers label.
 */
package com.ralsaren.android.radio;

import android.app.Activity;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;

import com.ralsaren.android.MainActivityListFragment;
import com.ralsaren.android.R;
import com.ralsaren.android.SubscriberSelectFragment;
import com.ralsaren.android.core.database.Dispatcher;
import com.ralsaren.android.core.database.util.DatabaseHelper;

import java.util.List;

public class DispatcherFragment extends MainActivityListFragment {
	private SubscriberSelectFragment.Callbacks mListener;

	@Override
	protected RecyclerView.Adapter constructAdapter(String queryFilterText) {
		final List<Dispatcher> dispatchers = DatabaseHelper.get(getActivity()).getDispatcherList(queryFilterText);
		return new DispatcherAdapter(getActivity(), dispatchers, mListener);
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
		intentFilter.addAction("com.ralsaren.action.ACTION_REGISTER_DISPATCHER");
		return intentFilter;
	}

	@Override
	protected String getEmptyListText() {
		final String groupString = getString(R.string.dispatchers).toLowerCase();
		return getString(R.string.empty_list_view, groupString);
	}

}
