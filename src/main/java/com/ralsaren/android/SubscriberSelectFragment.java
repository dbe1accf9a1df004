package com.ralsaren.android;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralsaren.android.core.database.Dispatcher;
import com.ralsaren.android.core.database.Group;
import com.ralsaren.android.core.database.Radio;
import com.ralsaren.android.radio.DispatcherFragment;
import com.ralsaren.android.radio.GroupFragment;
import com.ralsaren.android.radio.RadioFragment;

/**
 * The radio section: groups, radios and dispatchers under three tabs. The host activity is told
 * which one the user picks, and the search view filters the list of the tab shown.
 */
public class SubscriberSelectFragment extends Fragment implements SearchView.OnQueryTextListener,
		SearchView.OnCloseListener, TabLayout.OnTabSelectedListener {

	public static final String EXTRA_SHOW_BUTTONS = String.valueOf(SubscriberSelectFragment.class) + ".EXTRA_SHOW_BUTTONS";
	private static final String EXTRA_TAB = SubscriberSelectFragment.class.getCanonicalName() + ".EXTRA_TAB";
	private static final String[] TAGS = {GroupFragment.class.getName(), RadioFragment.class.getName(),
			DispatcherFragment.class.getName()};

	public static interface Callbacks {
		public void onGroupSelected(Group data);	
		public void onRadioSelected(Radio data);
		public void onDispatcherSelected(Dispatcher data);
	}

	private TabLayout mTabLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_subscriber_select, container, false);
		mTabLayout = (TabLayout) view.findViewById(R.id.tabLayout1);
		mTabLayout.addTab(mTabLayout.newTab().setText(R.string.groups));
		mTabLayout.addTab(mTabLayout.newTab().setText(R.string.radio));
		mTabLayout.addTab(mTabLayout.newTab().setText(R.string.dispatchers));
		if (savedInstanceState == null) {
			getChildFragmentManager().beginTransaction()
					.add(R.id.frameLayout3, new GroupFragment(), TAGS[0])
					.add(R.id.frameLayout3, new RadioFragment(), TAGS[1])
					.add(R.id.frameLayout3, new DispatcherFragment(), TAGS[2])
					.commitNow();
		}
		int tab = savedInstanceState != null ? savedInstanceState.getInt(EXTRA_TAB) : 0;
		mTabLayout.getTabAt(tab).select();
		show(tab);
		mTabLayout.addOnTabSelectedListener(this);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mTabLayout != null) {
			outState.putInt(EXTRA_TAB, mTabLayout.getSelectedTabPosition());
		}
	}

	private void show(int tab) {
		android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		for (int i = 0; i < TAGS.length; i++) {
			Fragment fragment = getChildFragmentManager().findFragmentByTag(TAGS[i]);
			if (i == tab) {
				transaction.show(fragment);
			} else {
				transaction.hide(fragment);
			}
		}
		transaction.commitNow();
	}

	private Fragment getShownFragment() {
		return getChildFragmentManager().findFragmentByTag(TAGS[mTabLayout.getSelectedTabPosition()]);
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		show(tab.getPosition());
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {
	}

	/** The group list shows or hides the systems' names with the setting. */
	public void notifyHideGroupSystemChanged() {
		GroupFragment groups = (GroupFragment) getChildFragmentManager().findFragmentByTag(TAGS[0]);
		if (groups != null) {
			groups.notifyHideGroupSystemChanged();
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return ((SearchView.OnQueryTextListener) getShownFragment()).onQueryTextSubmit(query);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return ((SearchView.OnQueryTextListener) getShownFragment()).onQueryTextChange(newText);
	}

	@Override
	public boolean onClose() {
		return ((SearchView.OnCloseListener) getShownFragment()).onClose();
	}
}
