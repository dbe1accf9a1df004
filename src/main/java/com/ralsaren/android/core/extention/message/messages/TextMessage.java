/*
 * Represents a text message between subscribers, moves it across a Parcel, and converts it into a
 * mobile-client message, a database text message, attachment rows and, when the subject is tagged,
 * a job. buildJobEntity reads a tag from the end of the subject and an optional bracketed deadline
 * from the end of the text, then strips that deadline from mText. Because this changes the stored
 * text, any build method or getter called afterwards sees the shortened text. The requestId is
 * parcelled behind a presence flag so that null survives the round trip.
 */
package com.ralsaren.android.core.extention.message.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ralsaren.android.core.database.Job;
import com.ralsaren.android.core.database.SubscriberConfig;
import com.ralsaren.android.core.database.util.JobStatus;
import com.ralsaren.android.core.extention.message.BaseMessage;
import com.ralsaren.android.core.extention.message.MobileClientMessage;
import com.ralsaren.android.core.extention.message.parameters.Attachment;
import com.ralsaren.android.core.extention.message.parameters.AttributeName;
import com.ralsaren.android.core.extention.message.parameters.Subscriber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public final class TextMessage extends BaseMessage {

    /**
     * Matches a subject ending in "<JTS>#" plus one to eight letters or digits; group 1 is the
     * tag, so "Pickup <JTS>#A7" gives "A7". Anything after the tag stops the match.
     */
    private static final Pattern PATTERN_JTS_TITLE = Pattern.compile("<JTS>#([a-zA-Z0-9]{1,8})$");
    /**
     * Matches text ending in exactly ten digits inside square brackets and captures the digits,
     * which FORMAT_JTS_TIME reads as two digits each for year, month, day, hour and minute.
     */
    private static final Pattern PATTERN_JTS_TIME = Pattern.compile(".*\\[(\\d{2}\\d{2}\\d{2}\\d{2}\\d{2})\\]$");
    /**
     * Parses in the device's default time zone, since no zone is set.
     */
    private static final SimpleDateFormat FORMAT_JTS_TIME = new SimpleDateFormat("yyMMddHHmm", Locale.getDefault());

    public static final Parcelable.Creator<TextMessage> CREATOR = new Parcelable.Creator<TextMessage>() {
        @Override
        public TextMessage createFromParcel(Parcel $in) {
            return new TextMessage($in);
        }

        @Override
        public TextMessage[] newArray(int $size) {
            return new TextMessage[$size];
        }
    };

    @AttributeName("source")
    private Subscriber mSource;

    @AttributeName("target")
    private Subscriber mTarget;

    @AttributeName("targetSystem")
    private String mTargetSystem;

    @AttributeName("requestId")
    private Integer mRequestId;

    @AttributeName("subject")
    private String mSubject;

    @AttributeName("text")
    private String mText;

    @AttributeName("attach")
    private ArrayList<Attachment> mAttachments;

    public Subscriber getSource() {
        return mSource;
    }

    public TextMessage() {
    }

    public TextMessage(Subscriber target,
                       String targetSystem,
                       Integer requestId,
                       String subject,
                       String text,
                       ArrayList<Attachment> attachments) {
        mTarget = target;
        mTargetSystem = targetSystem;
        mRequestId = requestId;
        mSubject = subject;
        mText = text;
        mAttachments = attachments;
    }

    private TextMessage(final Parcel $in) {
        super($in);

        mSource = $in.readParcelable(Subscriber.class.getClassLoader());
        mTarget = $in.readParcelable(Subscriber.class.getClassLoader());
        mTargetSystem = $in.readString();

        // requestId
        final int isNull = $in.readInt();
        // A flag of 0 means a value follows; any other flag leaves mRequestId null, matching the 1
        // that writeToParcel writes for null.
        if (isNull == 0)
            mRequestId = $in.readInt();

        mSubject = $in.readString();
        mText = $in.readString();
        mAttachments = $in.readArrayList(Attachment.class.getClassLoader());
    }

    public boolean hasAttachments() {
        return mAttachments != null && !mAttachments.isEmpty();
    }

    public Subscriber getTarget() {
        return mTarget;
    }

    public String getTargetSystem() {
        return mTargetSystem;
    }

    public Integer getRequestId() {
        return mRequestId;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getText() {
        return mText;
    }

    /**
     * Returns a message entity suitable for sending to MobileClient
     */
    public MobileClientMessage buildMobileClientMessage() {
        // Uses the current mSubject and mText, so if buildJobEntity ran first, the deadline suffix
        // is already gone from the text.
        return MobileClientMessage.create(mSource, mSubject, mText);
    }

    /**
     * Returns a job entity suitable for insert into database
     */
    public Job buildJobEntity() {
        // A null or empty subject means no job; null is also returned when the subject lacks the
        // tag.
        if (TextUtils.isEmpty(mSubject)) return null;

        final Matcher jtsTitleMatcher = PATTERN_JTS_TITLE.matcher(mSubject);
        if (jtsTitleMatcher.find()) {
            final String jobTag = jtsTitleMatcher.group(1);
            LoggerFactory.getLogger(getClass()).debug("this is a job: '" + mSubject + "', " + jobTag);

            Date jobDeadline = null;
            // mText must be non-null once the subject has matched, since the matcher is built from
            // it.
            final Matcher jtsTimeMatcher = PATTERN_JTS_TIME.matcher(mText);
            if (jtsTimeMatcher.find()) {
                final String deadline = jtsTimeMatcher.group(1);
                // Removes the bracketed deadline from the end of the text and trims the rest,
                // overwriting mText so the stored text loses the suffix.
                mText = mText.replaceAll("(\\[" + deadline + "\\])$", "").trim();
                try {
                    jobDeadline = FORMAT_JTS_TIME.parse(deadline);
                    LoggerFactory.getLogger(getClass()).debug("with deadline: '" + deadline + "', " + FORMAT_JTS_TIME.format(jobDeadline));
                } catch (Exception ex) {
                    LoggerFactory.getLogger(getClass()).debug(mStringRepresentation, ex);
                }
            }

            // The job takes the tag, the assigned status, the possibly shortened text, the current
            // time and the deadline, which may be null.
            return new Job(null, jobTag, JobStatus.assigned.name(), mText, 0, Calendar.getInstance().getTime(), jobDeadline, false, null);
        }

        return null;
    }

    /**
     * Returns a List of Attachment entities suitable for inserting into the database
     */
    public List<com.ralsaren.android.core.database.Attachment> buildAttachmentsEntity() {
        List<com.ralsaren.android.core.database.Attachment> result;
        if (mAttachments != null) {
            result = new ArrayList<>(mAttachments.size());
            // Copies only the id and name from each wire attachment; every other column gets a
            // fixed default.
            for (Attachment e : mAttachments)
                result.add(new com.ralsaren.android.core.database.Attachment(null, e.getId(), e.getName(), false, false, null, (short) 0, false, false, 0L));
        } else {
            result = new ArrayList<>(0);
        }
        return result;
    }

    /**
     * Returns an entity suitable for inserting into the database
     */
    public com.ralsaren.android.core.database.TextMessage buildDatabaseEntity(SubscriberConfig config) {
        try {
            // A missing source is replaced by a fixed placeholder subscriber so the entity can
            // still be built.
            final Subscriber source = mSource != null ? mSource : new Subscriber(3, 0L, null);
            // With no target, the message is stored as addressed to its own source.
            final Subscriber target = mTarget != null ? mTarget : source;

            // The timestamp is taken at call time, not from the message. A null config throws
            // inside the try, and the method then returns null.
            return new com.ralsaren.android.core.database.TextMessage(null, target.getId(), target.getName(), target.getType(),
                    mTargetSystem, null, source.getId(), source.getName(), source.getType(),
                    mSubject, mText, Calendar.getInstance().getTime(), false, 0, null, null, null, config.getId());
        } catch (Exception ex) {
            // Any failure while building is logged with the message's string form, and the method
            // returns null, so callers must check the result.
            LoggerFactory.getLogger(getClass()).debug(mStringRepresentation, ex);
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);

        parcel.writeParcelable(mSource, flags);
        parcel.writeParcelable(mTarget, flags);
        parcel.writeString(mTargetSystem);

        // requestId
        if (mRequestId == null) parcel.writeInt(1);
        else {
            // A present value is written as flag 0 followed by the int; null writes only flag 1,
            // as the Parcel constructor expects.
            parcel.writeInt(0);
            parcel.writeInt(mRequestId);
        }

        parcel.writeString(mSubject);
        parcel.writeString(mText);
        parcel.writeList(mAttachments);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TextMessage)) return false;

        TextMessage that = (TextMessage) o;

        // mRequestId is compared neither here nor in hashCode, so messages that differ only by
        // request id are equal.
        if (mSource != null ? !mSource.equals(that.mSource) : that.mSource != null)
            return false;
        if (mTarget != null ? !mTarget.equals(that.mTarget) : that.mTarget != null)
            return false;
        if (mTargetSystem != null ? !mTargetSystem.equals(that.mTargetSystem) : that.mTargetSystem != null)
            return false;
        if (mSubject != null ? !mSubject.equals(that.mSubject) : that.mSubject != null)
            return false;
        if (mText != null ? !mText.equals(that.mText) : that.mText != null)
            return false;
        return !(mAttachments != null ? !mAttachments.equals(that.mAttachments) : that.mAttachments != null);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields as equals in the same order, counting null as 0, so equal
        // messages share a hash.
        int result = mSource != null ? mSource.hashCode() : 0;
        result = 31 * result + (mTarget != null ? mTarget.hashCode() : 0);
        result = 31 * result + (mTargetSystem != null ? mTargetSystem.hashCode() : 0);
        result = 31 * result + (mSubject != null ? mSubject.hashCode() : 0);
        result = 31 * result + (mText != null ? mText.hashCode() : 0);
        result = 31 * result + (mAttachments != null ? mAttachments.hashCode() : 0);
        return result;
    }
}
