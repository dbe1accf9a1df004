package com.ralsaren.android.jobs;

import android.support.v4.app.Fragment;

import com.ralsaren.android.R;
import com.ralsaren.android.TabbedListsFragment;

/**
 * The jobs section: the current jobs and the log of finished ones under two tabs; the search view
 * filters both.
 */
public class JobsFragment extends TabbedListsFragment {

    public JobsFragment() {
        // Titles and tags pair by index: tab 0 is "current" and tab 1 is "log", matching
        // createList.
        super(new int[] {R.string.jobs, R.string.job_log}, new String[] {"current", "log"});
    }

    @Override
    protected Fragment createList(int tab) {
        // Any tab other than 0 gives the log list.
        return tab == 0 ? JobListFragment.createJobListCurrentFragment() : JobListFragment.createJobListLogFragment();
    }
}
