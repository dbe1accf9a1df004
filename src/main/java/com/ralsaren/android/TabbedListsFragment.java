/*
 * Shows one child fragment per tab and routes search events to all of them. onCreateView builds
 * the tabs from mTitles, adds one list per tag on first creation only, and shows the selected
 * list; onTabSelected calls show, which hides every other list. mTitles and mTags are indexed by
 * tab position, and getList finds each list again by its tag, so lists restored by the child
 * fragment manager are reused.
 */
package com.ralsaren.android;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A section of MainActivity with a list under each tab (SubscriberSelectFragment, JobsFragment):
 * the tab chosen shows its list, and the search view's callbacks go to every list, so that a tab
 * chosen later shows the same search.
 */
public abstract class TabbedListsFragment extends Fragment implements SearchView.OnQueryTextListener,
		SearchView.OnCloseListener, TabLayout.OnTabSelectedListener {

	/**
	 * Key under which the selected tab position is saved.
	 */
	private static final String EXTRA_TAB = TabbedListsFragment.class.getCanonicalName() + ".EXTRA_TAB";

	private final int[] mTitles;
	private final String[] mTags;
	private TabLayout mTabLayout;

	/** The tabs' titles, and the tags of their lists. */
	protected TabbedListsFragment(int[] titles, String[] tags) {
		mTitles = titles;
		mTags = tags;
	}

	/** The list of the tab. */
	protected abstract Fragment createList(int tab);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_subscriber_select, container, false);
		mTabLayout = (TabLayout) view.findViewById(R.id.tabLayout1);
		for (int title : mTitles) {
			mTabLayout.addTab(mTabLayout.newTab().setText(title));
		}
		// After a recreation, the child fragment manager already holds the lists under their tags,
		// and adding them again would duplicate them.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			for (int i = 0; i < mTags.length; i++) {
				transaction.add(R.id.frameLayout3, createList(i), mTags[i]);
			}
			// commitNow, so that show, just below, finds the lists by tag at once.
			transaction.commitNow();
		}
		// With no saved state, the first tab is shown.
		int tab = savedInstanceState != null ? savedInstanceState.getInt(EXTRA_TAB) : 0;
		mTabLayout.getTabAt(tab).select();
		show(tab);
		// The listener is added after the first select, and show is called directly for that first
		// tab instead.
		mTabLayout.addOnTabSelectedListener(this);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This is null when the view was never created; then nothing is saved, and the next view
		// opens on tab 0.
		if (mTabLayout != null) {
			outState.putInt(EXTRA_TAB, mTabLayout.getSelectedTabPosition());
		}
	}

	private void show(int tab) {
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		for (int i = 0; i < mTags.length; i++) {
			Fragment fragment = getList(i);
			if (i == tab) {
				transaction.show(fragment);
			} else {
				transaction.hide(fragment);
			}
		}
		transaction.commitNow();
	}

	protected Fragment getList(int tab) {
		return getChildFragmentManager().findFragmentByTag(mTags[tab]);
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

	/**
	 * Each list must implement OnQueryTextListener and OnCloseListener, or these casts throw
	 * ClassCastException. Returning true marks the event as handled.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		for (int i = 0; i < mTags.length; i++) {
			((SearchView.OnQueryTextListener) getList(i)).onQueryTextSubmit(query);
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		for (int i = 0; i < mTags.length; i++) {
			((SearchView.OnQueryTextListener) getList(i)).onQueryTextChange(newText);
		}
		return true;
	}

	@Override
	public boolean onClose() {
		for (int i = 0; i < mTags.length; i++) {
			((SearchView.OnCloseListener) getList(i)).onClose();
		}
		return true;
	}
}
