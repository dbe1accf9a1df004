/*
 * Binds a list of jobs to RecyclerView rows, one row per list element. Each row shows the tag,
 * text, status label and colour, and date. Tapping a row opens JobActivity for that job's id.
 * Binding a row also marks its job as read and stores that at once.
 */
package com.ralsaren.android.jobs;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsaren.android.R;
import com.ralsaren.android.core.database.Job;
import com.ralsaren.android.core.database.util.DatabaseHelper;

import java.text.DateFormat;
import java.util.List;

/**
 * Helper adapter to display Jobs in a list; a tap opens the job. Instantly mark shown Jobs as read
 *
 */
public class JobAdapter extends RecyclerView.Adapter<JobAdapter.ViewHolder> {
    /**
     * Uses the default locale's date-time style and is created once per adapter instance.
     */
    private DateFormat mDateFormat = DateFormat.getDateTimeInstance();
    private final Context mContext;
    /**
     * Held as given, so its size and order decide the rows.
     */
    private final List<Job> mJobs;

    /**
     * Caches the four text views of a row so binding does not look them up again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textView1;
        final TextView textView2;
        final TextView textView3;
        final TextView textView4;

        ViewHolder(View v) {
            super(v);
            textView1 = (TextView) v.findViewById(R.id.textView1);
            textView2 = (TextView) v.findViewById(R.id.textView2);
            textView3 = (TextView) v.findViewById(R.id.textView3);
            textView4 = (TextView) v.findViewById(R.id.textView4);
        }
    }

    public JobAdapter(Context context, List<Job> data) {
        mContext = context;
        mJobs = data;
    }

    @Override
    public int getItemCount() {
        return mJobs.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_job, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Job job = mJobs.get(position);
        holder.textView1.setText("#" + job.getTag());
        holder.textView4.setText(mDateFormat.format(job.getDate()));
        // Reuses JobActivity's helpers so the list and the detail screen agree on label and
        // colour.
        holder.textView3.setText(JobActivity.getTextResourceForStatus(job.getStatus()));
        holder.textView3.setTextColor(JobActivity.getColorForStatus(job.getStatus(), mContext));
        holder.textView2.setText(job.getText());
        // The listener is set on every bind because holders are reused for other positions. The
        // captured job keeps the click tied to the row's current job.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, JobActivity.class);
                // Only the id is passed. JobActivity loads the job again from the database.
                intent.putExtra(JobActivity.EXTRA_KEY_ID, job.getId());
                mContext.startActivity(intent);
            }
        });
        // Marks job as read as soon as it was shown in the list
        if (!job.getRead()) {
            job.setRead(true);
            DatabaseHelper.get(mContext).update(job);
        }
    }
}
