package com.ralsaren.android.core.extention.message.parameters;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A job status of the roster: the quoted command text that moves a job to the status, and the
 * quoted status name, e.g. "3062" "Completed".
 */
public class JobStatus extends AttributeType {

    public static final Parcelable.Creator<JobStatus> CREATOR = new Parcelable.Creator<JobStatus>() {
        @Override
        public JobStatus createFromParcel(Parcel in) {
            return new JobStatus(in.readString());
        }

        @Override
        public JobStatus[] newArray(int size) {
            return new JobStatus[size];
        }
    };

    /**
     * The first group is greedy, so the split falls at the last '" "'. For example, "a" "b" "c"
     * gives command a" "b and status c.
     */
    private static final Pattern PATTERN = Pattern.compile("^\"(.*)\" \"(.*)\"$");

    private final String mCommand;
    private final String mStatus;

    /**
     * Only text builds a JobStatus. Text that does not match throws IllegalArgumentException.
     */
    public JobStatus(String value) {
        Matcher matcher = PATTERN.matcher(value);
        if (!matcher.matches())
            throw new IllegalArgumentException(value);
        mCommand = matcher.group(1);
        mStatus = matcher.group(2);
    }

    /**
     * The status is stored as the name of core.database.util.JobStatus ("In Progress" gives
     * "inprogress"), which is what the job queries compare with.
     */
    public com.ralsaren.android.core.database.JobCommand buildDatabaseEntity() {
        return new com.ralsaren.android.core.database.JobCommand(null, mCommand,
                mStatus.replace(" ", "").toLowerCase(Locale.ENGLISH));
    }

    @Override
    public String toString() {
        return "\"" + mCommand + "\" \"" + mStatus + "\"";
    }
}
