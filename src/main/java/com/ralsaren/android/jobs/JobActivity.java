/*
 * Shows one job loaded from the database and lets the user move it to another status or delete it.
 * The job id comes from the saved state after recreation, or else from the launching intent. Each
 * button click may first pass a confirmation dialog, then reaches onClick2. onClick2 maps the
 * button to a JobStatus, sends the first command stored for that status through TrboService, and
 * writes the new status back to the database. updateStatuses then picks the visible buttons and
 * the status label for the current status. The two static helpers map a status string to a label
 * and a colour, and JobAdapter uses them too.
 */
package com.ralsaren.android.jobs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralsaren.android.R;
import com.ralsaren.android.TrboActivity;
import com.ralsaren.android.TrboService;
import com.ralsaren.android.core.database.Job;
import com.ralsaren.android.core.database.JobCommand;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.core.database.util.JobStatus;
import com.ralsaren.android.preferences.Preferences;

import java.text.SimpleDateFormat;

/**
 * Activity for single Job representation. State of current Job could be updated from here
 *
 */
public class JobActivity extends TrboActivity implements View.OnClickListener {
    /**
     * The canonical class name prefixes EXTRA_KEY_ID, so the extra key is unique to this class.
     */
    private static final String TAG = JobActivity.class.getCanonicalName();

    /**
     * Local key to get job identifier
     */
    public static final String EXTRA_KEY_ID = TAG + ".EXTRA_KEY_ID";

    /**
     * Current job identifier
     */
    private long mId;
    /**
     * Loaded once in onCreate. Status changes are written into this same object before it is
     * persisted, and updateStatuses reads its status from here.
     */
    private Job mJob;

    private TextView mTextViewId;
    private TextView mTextViewDate;
    private TextView mTextViewDeadline;
    private TextView mTextViewText;
    private TextView mTextViewStatus;
    /**
     * onClick2 tells buttons apart by reference comparison against these fields, so each must hold
     * the view found in onCreate.
     */
    private Button mButtonAccept;
    private Button mButtonReject;
    private Button mButtonComplete;
    private Button mButtonInProgress;
    private Button mButtonDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or every lookup below returns null.
        setContentView(R.layout.activity_job);

        mTextViewId = (TextView) findViewById(R.id.textView1);
        mTextViewDate = (TextView) findViewById(R.id.textView2);
        mTextViewDeadline = (TextView) findViewById(R.id.textView3);
        mTextViewText = (TextView) findViewById(R.id.textView4);
        mTextViewStatus = (TextView) findViewById(R.id.textView5);
        mButtonAccept = (Button) findViewById(R.id.button1);
        mButtonReject = (Button) findViewById(R.id.button2);
        mButtonComplete = (Button) findViewById(R.id.button3);
        mButtonInProgress = (Button) findViewById(R.id.button4);
        mButtonDelete = (Button) findViewById(R.id.button5);

        // Saved state comes before the intent, so a recreated activity keeps the job it showed.
        // Without the extra, the id defaults to -1.
        if (savedInstanceState != null) {
            mId = savedInstanceState.getLong(EXTRA_KEY_ID);
        } else {
            mId = getIntent().getLongExtra(EXTRA_KEY_ID, -1);
        }
        // The lines below dereference mJob right away, so onCreate needs getJob to return a job
        // for mId.
        mJob = DatabaseHelper.get(this).getJob(mId);

        mTextViewId.setText("#" + mJob.getTag());
        mTextViewDate.setText(SimpleDateFormat.getDateTimeInstance().format(mJob.getDate()));
        // A null deadline shows a placeholder string instead of being formatted.
        if (mJob.getDeadline() == null) {
            mTextViewDeadline.setText(R.string.job_no_deadline);
        } else {
            mTextViewDeadline.setText(SimpleDateFormat.getDateTimeInstance().format(mJob.getDeadline()));
        }
        mTextViewText.setText(mJob.getText());

        // All five buttons share this activity as listener, and onClick2 works out which one was
        // pressed.
        mButtonAccept.setOnClickListener(this);
        mButtonReject.setOnClickListener(this);
        mButtonComplete.setOnClickListener(this);
        mButtonInProgress.setOnClickListener(this);
        mButtonDelete.setOnClickListener(this);

        // Display the Home button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Runs last because it needs both mJob and the button fields set.
        updateStatuses();
    }

    /**
     * Save current job identifier during the orientation change. Required to do not lose job
     * identifier
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is kept. The job itself is read from the database again in onCreate, so
        // status changes already stored by update carry over.
        outState.putLong(EXTRA_KEY_ID, mId);
    }

    @Override
    public void onClick(final View view) {
        // With confirmations on, nothing changes until "Yes" is pressed, and "No" has a null
        // listener that only dismisses the dialog. The view parameter is final so the dialog's
        // listener can pass it on.
        if (Preferences.isJobUpdateConfirmations(this)) {
            new AlertDialog.Builder(this).setTitle(R.string.app_name).
                    setMessage("Are you sure you want to update the job status?").
                    setNegativeButton("No", null).
                    setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onClick2(view);
                        }
                    }).show();
        } else {
            onClick2(view);
        }
    }

    /**
     * Example: pressing the accept button while the job is assigned sends the first command stored
     * for accepted, stores "accepted", and then shows only reject and in-progress.
     */
    private void onClick2(View view) {
        JobStatus status;
        if (view == mButtonAccept) {
            status = JobStatus.accepted;
        } else if (view == mButtonReject) {
            status = JobStatus.rejected;
        } else if (view == mButtonComplete) {
            status = JobStatus.completed;
        } else if (view == mButtonInProgress) {
            status = JobStatus.inprogress;
        } else if (view == mButtonDelete) {
            // Delete sends no command to the service. It returns right after finish so
            // updateStatuses never runs on the removed job.
            DatabaseHelper.get(this).delete(mJob);
            finish();
            return;
        } else {
            // Clicks from any other view are ignored.
            return;
        }

        // If no command is stored for the status, the status is neither sent nor changed locally;
        // only an alert is shown.
        JobCommand jobCommand = DatabaseHelper.get(this).getFirstCommandByStatus(status);
        if (jobCommand != null) {
            // The command is sent before the local status changes, so the server request is made
            // for the job as it was.
            TrboService.updateJobStatus(this, mJob, jobCommand);
            // Status is stored as the enum name, which is the form that updateStatuses and the
            // static helpers compare against.
            mJob.setStatus(status.name());
            DatabaseHelper.get(this).update(mJob);
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.app_name).
                    setMessage("Job status list is empty. Please check your RalsaRen server configuration.").
                    setNeutralButton("Ok", null).show();
        }

        // Update buttons and status
        updateStatuses();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        // The Up arrow in the action bar just finishes, which returns to whatever activity is
        // below.
        if (item.getItemId() == android.R.id.home) {
            // When Home (Up) button is pressed in the Action Bar,
            // finish current activity and return to the previous one
            finish();
            consumed = true;
        } else {
            // Otherwise use default behavior
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Visible actions follow the job's progress. Assigned offers accept and reject. Accepted
     * offers reject and in progress. In progress offers reject and complete. Completed, cancelled
     * and rejected offer only delete. A status matching none of these leaves visibility as it was.
     * getStatus must not be null, since equals is called on it.
     */
    private void updateStatuses() {
        if (mJob.getStatus().equals(JobStatus.completed.name()) || mJob.getStatus().equals(JobStatus.cancelled.name())) {
            mButtonAccept.setVisibility(View.GONE);
            mButtonReject.setVisibility(View.GONE);
            mButtonComplete.setVisibility(View.GONE);
            mButtonInProgress.setVisibility(View.GONE);
            mButtonDelete.setVisibility(View.VISIBLE);
        } else if (mJob.getStatus().equals(JobStatus.accepted.name())) {
            mButtonAccept.setVisibility(View.GONE);
            mButtonReject.setVisibility(View.VISIBLE);
            mButtonComplete.setVisibility(View.GONE);
            mButtonInProgress.setVisibility(View.VISIBLE);
            mButtonDelete.setVisibility(View.GONE);
        } else if (mJob.getStatus().equals(JobStatus.inprogress.name())) {
            mButtonAccept.setVisibility(View.GONE);
            mButtonReject.setVisibility(View.VISIBLE);
            mButtonComplete.setVisibility(View.VISIBLE);
            mButtonInProgress.setVisibility(View.GONE);
            mButtonDelete.setVisibility(View.GONE);
        } else if (mJob.getStatus().equals(JobStatus.assigned.name())) {
            mButtonAccept.setVisibility(View.VISIBLE);
            mButtonReject.setVisibility(View.VISIBLE);
            mButtonComplete.setVisibility(View.GONE);
            mButtonInProgress.setVisibility(View.GONE);
            mButtonDelete.setVisibility(View.GONE);
        } else if (mJob.getStatus().equals(JobStatus.rejected.name())) {
            mButtonAccept.setVisibility(View.GONE);
            mButtonReject.setVisibility(View.GONE);
            mButtonComplete.setVisibility(View.GONE);
            mButtonInProgress.setVisibility(View.GONE);
            mButtonDelete.setVisibility(View.VISIBLE);
        }

        // Uses the same helpers as the job list, so the detail view and the list show matching
        // label and colour.
        mTextViewStatus.setText(getTextResourceForStatus(mJob.getStatus()));
        mTextViewStatus.setTextColor(getColorForStatus(mJob.getStatus(), this));
    }

    /**
     * Convert Job status to string resource representation
     *
     * @param status Job status
     * @return Job status string resource
     */
    public static int getTextResourceForStatus(String status) {
        // The in-progress text is the starting value, so the inprogress branch needs no
        // assignment. Any status not listed falls to the platform's untitled string. Example:
        // "assigned" gives job_status_new. status must not be null.
        int result = R.string.job_status_in_progress;

        // Completed and cancelled share the same "done" label.
        if (status.equals(JobStatus.completed.name()) || status.equals(JobStatus.cancelled.name())) {
            result = R.string.job_status_done;
        } else if (status.equals(JobStatus.accepted.name())) {
            result = R.string.job_status_accepted;
        } else if (status.equals(JobStatus.inprogress.name())) {
            // keeps the in-progress text
        } else if (status.equals(JobStatus.assigned.name())) {
            result = R.string.job_status_new;
        } else if (status.equals(JobStatus.rejected.name())) {
            result = R.string.job_status_rejected;
        } else if (status.equals(JobStatus.inprogress.name())) {
            // keeps the in-progress text
        } else {
            result = android.R.string.untitled;
        }

        return result;
    }

    /**
     * Convert Job status to color representation
     *
     * @param status Job status
     * @return Job status color
     */
    public static int getColorForStatus(String status, Context context) {
        // Example: "rejected" gives gray and "assigned" gives blue. Accepted and inprogress share
        // the purple_dark resource, and any unknown status gives black. The context is used only
        // to read that resource colour.
        int result = Color.BLACK;

        if (status.equals(JobStatus.completed.name()) || status.equals(JobStatus.cancelled.name())) {
            result = Color.GREEN;
        } else if (status.equals(JobStatus.accepted.name())) {
            result = context.getResources().getColor(R.color.purple_dark);
        } else if (status.equals(JobStatus.inprogress.name())) {
            result = context.getResources().getColor(R.color.purple_dark);
        } else if (status.equals(JobStatus.inprogress.name())) {
            result = context.getResources().getColor(R.color.purple_dark);
        } else if (status.equals(JobStatus.assigned.name())) {
            result = Color.BLUE;
        } else if (status.equals(JobStatus.rejected.name())) {
            result = Color.GRAY;
        } else {
            result = Color.BLACK;
        }

        return result;
    }

}
