package com.ralsaren.android;

import android.support.v4.app.Fragment;

import com.ralsaren.android.core.database.Dispatcher;
import com.ralsaren.android.core.database.Group;
import com.ralsaren.android.core.database.Radio;
import com.ralsaren.android.radio.DispatcherFragment;
import com.ralsaren.android.radio.GroupFragment;
import com.ralsaren.android.radio.RadioFragment;

/**
 * The radio section: groups, radios and dispatchers under three tabs. The host activity is told
 * which one the user picks, and the search view filters the lists of all three.
 */
public class SubscriberSelectFragment extends TabbedListsFragment {

	public static final String EXTRA_SHOW_BUTTONS = String.valueOf(SubscriberSelectFragment.class) + ".EXTRA_SHOW_BUTTONS";

	public static interface Callbacks {
		public void onGroupSelected(Group data);	
		public void onRadioSelected(Radio data);
		public void onDispatcherSelected(Dispatcher data);
	}

	public SubscriberSelectFragment() {
		super(new int[] {R.string.groups, R.string.radio, R.string.dispatchers}, new String[] {GroupFragment.class.getName(),
				RadioFragment.class.getName(), DispatcherFragment.class.getName()});
	}

	@Override
	protected Fragment createList(int tab) {
		return tab == 0 ? new GroupFragment() : tab == 1 ? new RadioFragment() : new DispatcherFragment();
	}

	/** The group list shows or hides the systems' names with the setting. */
	public void notifyHideGroupSystemChanged() {
		GroupFragment groups = (GroupFragment) getList(0);
		if (groups != null) {
			groups.notifyHideGroupSystemChanged();
		}
	}
}
