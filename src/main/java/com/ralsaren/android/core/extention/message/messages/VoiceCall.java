/*
 * Holds the voice call attributes and carries them across a Parcel. The constructors fill one of
 * two shapes: a target with its system and private flag, or only a PTT state. No constructor sets
 * the source; among the shown code, only the parcel constructor fills it.
 */
package com.ralsaren.android.core.extention.message.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralsaren.android.core.extention.message.BaseMessage;
import com.ralsaren.android.core.extention.message.parameters.AttributeName;
import com.ralsaren.android.core.extention.message.parameters.PttState;
import com.ralsaren.android.core.extention.message.parameters.Subscriber;

/**
 * Voice call extension: in an INVITE it names the called group or radio (private is 1 for a
 * private call); inside a call it carries a PTT request or the talker's PTT state.
 */
public final class VoiceCall extends BaseMessage {

    public static final Parcelable.Creator<VoiceCall> CREATOR = new Parcelable.Creator<VoiceCall>() {
        @Override
        public VoiceCall createFromParcel(Parcel in) {
            return new VoiceCall(in);
        }

        @Override
        public VoiceCall[] newArray(int size) {
            return new VoiceCall[size];
        }
    };

    @AttributeName("source")
    private Subscriber mSource;

    @AttributeName("target")
    private Subscriber mTarget;

    @AttributeName("targetSystem")
    private String mTargetSystem;

    /**
     * An Integer rather than a boolean so that a missing attribute stays null. isPrivate treats
     * null and any value other than 1 as false.
     */
    @AttributeName("private")
    private Integer mPrivate;

    @AttributeName("ptt")
    private PttState mPttState;

    public VoiceCall() {
    }

    public VoiceCall(Subscriber target, String targetSystem, boolean isPrivate) {
        mTarget = target;
        mTargetSystem = targetSystem;
        // Stored as 1 or 0, the values isPrivate compares against.
        mPrivate = isPrivate ? 1 : 0;
    }

    public VoiceCall(boolean pttOn) {
        mPttState = new PttState(pttOn);
    }

    private VoiceCall(Parcel in) {
        super(in);
        // Reads fields in the order writeToParcel writes them. The nullable Integer goes through
        // readValue so that null survives.
        mSource = in.readParcelable(Subscriber.class.getClassLoader());
        mTarget = in.readParcelable(Subscriber.class.getClassLoader());
        mTargetSystem = in.readString();
        mPrivate = (Integer) in.readValue(Integer.class.getClassLoader());
        mPttState = in.readParcelable(PttState.class.getClassLoader());
    }

    public Subscriber getSource() {
        return mSource;
    }

    public Subscriber getTarget() {
        return mTarget;
    }

    public String getTargetSystem() {
        return mTargetSystem;
    }

    public boolean isPrivate() {
        return mPrivate != null && mPrivate == 1;
    }

    /**
     * A message without a PTT state counts as PTT off.
     */
    public PttState getPttState() {
        // When none was set, a new PttState(false) is made on every call and not stored, so
        // mPttState stays null.
        return mPttState != null ? mPttState : new PttState(false);
    }

    /**
     * The subscriber that talks or calls; null when the message names none.
     */
    public com.ralsaren.android.core.database.util.Subscriber buildSubscriber() {
        // Converts the wire Subscriber in source into the database Subscriber type; the target is
        // not used here.
        return mSource != null ? mSource.buildSubscriber() : null;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeParcelable(mSource, flags);
        parcel.writeParcelable(mTarget, flags);
        parcel.writeString(mTargetSystem);
        // writeValue, unlike writeInt, accepts a null Integer.
        parcel.writeValue(mPrivate);
        parcel.writeParcelable(mPttState, flags);
    }
}
