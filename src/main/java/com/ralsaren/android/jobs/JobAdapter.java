package com.ralsaren.android.jobs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralsaren.android.R;
import com.ralsaren.database.Job;
import com.ralsaren.database.util.DatabaseHelper;

import java.text.DateFormat;
import java.util.List;

/**
 * Helper ArrayAdapter to display Jobs in a list. Instantly mark shown Jobs as read
 *
 */
public class JobAdapter extends ArrayAdapter<Job> {

    /**
     * One formatter per adapter, reused for every row, in the device's default date-time style.
     */
    private DateFormat mDateFormat = DateFormat.getDateTimeInstance();

    public JobAdapter(Context context, List<Job> data) {
        // The layout passed here is never inflated, because getView inflates its own row layout.
        super(context, R.layout.row_chat, data);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Rows are recycled; views found below are overwritten on every call, so no old content is
        // kept.
        if (v == null) {
            v = inflater.inflate(R.layout.row_job, parent, false);
        }

        TextView textView1 = (TextView) v.findViewById(R.id.textView1);
        TextView textView2 = (TextView) v.findViewById(R.id.textView2);
        TextView textView3 = (TextView) v.findViewById(R.id.textView3);
        TextView textView4 = (TextView) v.findViewById(R.id.textView4);

        textView1.setText("#" + getItem(position).getTag());
        textView4.setText(mDateFormat.format(getItem(position).getDate()));
        textView3.setText(JobActivity.getTextResourceForStatus(getItem(position).getStatus()));
        textView3.setTextColor(JobActivity.getColorForStatus(getItem(position).getStatus(), getContext()));
        textView2.setText(getItem(position).getText());

        // Marks job as read as soon as it was shown in the list
        if (!getItem(position).getRead()) {
            getItem(position).setRead(true);
            DatabaseHelper.get(getContext()).update(getItem(position));
        }

        return v;
    }
}
