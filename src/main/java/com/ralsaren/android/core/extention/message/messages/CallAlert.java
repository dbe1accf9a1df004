/*
 * A call alert message between a source and a target subscriber. TrboParser converts it to text
 * through its annotated fields, and CREATOR handles the Parcel form.
 */
package com.ralsaren.android.core.extention.message.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralsaren.android.core.extention.message.BaseMessage;
import com.ralsaren.android.core.extention.message.parameters.AttributeName;
import com.ralsaren.android.core.extention.message.parameters.Subscriber;

public final class CallAlert extends BaseMessage {
	@AttributeName("source")
	private Subscriber mSource;
    @AttributeName("target")
    private Subscriber mTarget;
    
	/**
	 * Sets only the target; the source stays null and is therefore left out when the message is
	 * composed.
	 */
	public CallAlert (Subscriber contact) {
		super();
		mTarget = contact;
	}

	/**
	 * TrboParser.parse creates message classes by name through their public no-argument
	 * constructor, so this constructor is required.
	 */
	public CallAlert ()
    {
		super();
    }
    
    /**
     * Reads the cached text, the source and the target in the same order that writeToParcel writes
     * them.
     */
    private CallAlert(Parcel in) {
        super(in);
        mSource = in.readParcelable(Subscriber.class.getClassLoader());
        mTarget = in.readParcelable(Subscriber.class.getClassLoader());
    }

    public Subscriber getSource() {
        return mSource;
    }
    
    public Subscriber getTarget() {
        return mTarget;
    }
	
	@Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeParcelable(mSource, flags);
        parcel.writeParcelable(mTarget, flags);
    }

    public static final Parcelable.Creator<CallAlert> CREATOR =
            new Parcelable.Creator<CallAlert>() {

				@Override
                public CallAlert createFromParcel (Parcel in) {
					return new CallAlert(in);
				}

				@Override
                public CallAlert[] newArray (int size) {
					return new CallAlert[size];
				}

    };

    
  	@Override
    public boolean equals(Object o) {
  		if (this == o)
  			return true;
  		if (!(o instanceof CallAlert))
  			return false;
  		CallAlert callAlert = (CallAlert) o;
  		// Compares source and target with null-aware equality and ignores the cached text form.
  		return !(mSource != null ? !mSource.equals(callAlert.mSource) : callAlert.mSource != null) && !(mTarget != null ? !mTarget.equals(callAlert.mTarget) : callAlert.mTarget != null);
  	}

  	@Override
    public int hashCode() {
  		int result = mSource != null ? mSource.hashCode() : 0;
  		// Combines both hashes with a multiplier of 31; for example, a source hash of 2 and a null
  		// target give 62.
  		result = 31 * result + (mTarget != null ? mTarget.hashCode() : 0);
  		return result;
  	}
}
