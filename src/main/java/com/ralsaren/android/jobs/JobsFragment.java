package com.ralsaren.android.jobs;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralsaren.android.R;

/**
 * The jobs section: the current jobs and the log of finished ones under two tabs; the search view
 * filters the list shown.
 */
public class JobsFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        TabLayout.OnTabSelectedListener {
    private static final String[] TAGS = {"current", "log"};

    private TabLayout mTabLayout;

    public JobsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscriber_select, container, false);
        mTabLayout = (TabLayout) view.findViewById(R.id.tabLayout1);
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.jobs));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.job_log));
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.frameLayout3, JobListFragment.createJobListCurrentFragment(), TAGS[0])
                    .add(R.id.frameLayout3, JobListFragment.createJobListLogFragment(), TAGS[1])
                    .commitNow();
        }
        show(0);
        mTabLayout.addOnTabSelectedListener(this);
        return view;
    }

    private void show(int tab) {
        android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < TAGS.length; i++) {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(TAGS[i]);
            if (i == tab)
                transaction.show(fragment);
            else
                transaction.hide(fragment);
        }
        transaction.commitNow();
    }

    private JobListFragment getShownFragment() {
        return (JobListFragment) getChildFragmentManager().findFragmentByTag(TAGS[mTabLayout.getSelectedTabPosition()]);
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

    @Override
    public boolean onQueryTextSubmit(String query) {
        return getShownFragment().onQueryTextSubmit(query);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return getShownFragment().onQueryTextChange(newText);
    }

    @Override
    public boolean onClose() {
        return getShownFragment().onClose();
    }
}
