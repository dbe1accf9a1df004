/*
 * A main-activity list fragment showing jobs, either the active set or the log. One flag picks the
 * set; the factory methods set it, and the saved state restores it after recreation.
 * constructAdapter queries the database with the search text and the status display names built in
 * onCreate. getAdapterUpdateActions names the job broadcasts the base class uses to refresh the
 * adapter.
 */
package com.ralsaren.android.jobs;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.ralsaren.android.MainActivityListFragment;
import com.ralsaren.android.R;
import com.ralsaren.android.core.database.Job;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.core.database.util.JobStatus;

import java.util.List;

public class JobListFragment extends MainActivityListFragment {
    /**
     * The key is prefixed with the canonical class name so it cannot clash with other keys in the
     * same Bundle.
     */
    private static final String DATA_KEY_LOG = JobListFragment.class.getCanonicalName() + ".DATA_KEY_LOG";

    /**
     * Indexed by JobStatus ordinal and filled in onCreate, so constructAdapter relies on onCreate
     * having run first.
     */
    private String[] mJobStatusDisplayNames;
    private boolean mLog;

    @Override
    protected RecyclerView.Adapter constructAdapter(String search) {
        List<Job> jobs;
        if (mLog) {
            jobs = DatabaseHelper.get(getActivity()).getJobList(mJobStatusDisplayNames, search, JobStatus.LOG);
        } else {
            jobs = DatabaseHelper.get(getActivity()).getJobList(mJobStatusDisplayNames, search, JobStatus.ACTIVE);
        }

        return new JobAdapter(getActivity(), jobs);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mJobStatusDisplayNames = new String[JobStatus.values().length];
        for (JobStatus jobStatus : JobStatus.values()) {
            // Indexing by ordinal keeps the names in enum order; the third constant lands at index
            // 2.
            mJobStatusDisplayNames[jobStatus.ordinal()] = getString(JobActivity.getTextResourceForStatus(jobStatus.name()));
        }

        // A fragment rebuilt by the system loses the flag set by the factory, so it is read back
        // here. On first creation it keeps the factory value.
        if (savedInstanceState != null) {
            mLog = savedInstanceState.getBoolean(DATA_KEY_LOG);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(DATA_KEY_LOG, mLog);
    }

    @Override
    protected IntentFilter getAdapterUpdateActions() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralsaren.action.ACTION_GOT_JOBS_MESSAGE");
        intentFilter.addAction("com.ralsaren.action.ACTION_UPDATE_JOBS_MESSAGE");
        return intentFilter;
    }

    public static JobListFragment createJobListCurrentFragment() {
        JobListFragment fragment = new JobListFragment();
        fragment.mLog = false;
        return fragment;
    }

    public static JobListFragment createJobListLogFragment() {
        JobListFragment fragment = new JobListFragment();
        fragment.mLog = true;
        return fragment;
    }

    @Override
    protected String getEmptyListText() {
        // The lowercased jobs title is inserted into the shared empty-list message.
        return getString(R.string.empty_list_view, getString(R.string.jobs).toLowerCase());
    }
}
