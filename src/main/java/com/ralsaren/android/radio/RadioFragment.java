/*
 * Lists radios from the database, building a new adapter from the given filter text each time
 * constructAdapter is called. The host activity serves as the selection callback between onAttach
 * and onDetach and is passed to every adapter built then. Only the radio-registration action goes
 * into the filter given to the base class, and an empty list shows the lowercased radio label.
 */
package com.ralsaren.android.radio;

import android.app.Activity;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;

import com.ralsaren.android.MainActivityListFragment;
import com.ralsaren.android.R;
import com.ralsaren.android.SubscriberSelectFragment;
import com.ralsaren.android.core.database.Radio;
import com.ralsaren.android.core.database.util.DatabaseHelper;

import java.util.List;

public class RadioFragment extends MainActivityListFragment {
	
	private SubscriberSelectFragment.Callbacks mListener; 
	
	@Override
	protected RecyclerView.Adapter constructAdapter(String queryFilterText) {
		final List<Radio> radios = DatabaseHelper.get(getActivity()).getRadioList(queryFilterText);
		return new RadioAdapter(getActivity(), radios, mListener);
	}

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the activity does not implement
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
		intentFilter.addAction("com.ralsaren.action.ACTION_REGISTER_RADIO");
		return intentFilter;
	}

	@Override
	protected String getEmptyListText() {
		final String radioString = getString(R.string.radio).toLowerCase();
		return getString(R.string.empty_list_view, radioString);
	}

}
