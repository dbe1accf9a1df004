/*
 * Acknowledges a call alert with a numeric success flag, a reason text and a source subscriber.
 * TrboParser parses it from text, and it is carried as a Parcel through CREATOR.
 */
package com.ralsaren.android.core.extention.message.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralsaren.android.core.extention.message.BaseMessage;
import com.ralsaren.android.core.extention.message.parameters.AttributeName;
import com.ralsaren.android.core.extention.message.parameters.Subscriber;

public final class CallAlertAck extends BaseMessage {
    /**
     * Stored as an int so that TrboParser parses it with Integer.parseInt; isSuccess counts only
     * the value 1 as success.
     */
    @AttributeName("success")
    private int mSuccess;
    @AttributeName("reason")
    private String mReason;
    @AttributeName("source")
    private Subscriber mSource;
    
	public CallAlertAck () {
		super();
	}
    
    /**
     * After the cached text, the Parcel order is source, success, reason, mirroring writeToParcel;
     * changing only one side breaks reading.
     */
    private CallAlertAck(Parcel in) {
        super(in);
        mSource = in.readParcelable(Subscriber.class.getClassLoader());
        mSuccess = in.readInt();
        mReason = in.readString();
    }
	
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeParcelable(mSource, flags);
        parcel.writeInt(mSuccess);
        parcel.writeString(mReason);
    }

    public static final Parcelable.Creator<CallAlertAck> CREATOR =
            new Parcelable.Creator<CallAlertAck>() {

				@Override
                public CallAlertAck createFromParcel (Parcel in) {
					return new CallAlertAck(in);
				}

				@Override
                public CallAlertAck[] newArray (int size) {
					return new CallAlertAck[size];
				}

    };
    
	public boolean isSuccess () {
		// A success=1 line gives true, while 0, 2 or a missing line (which leaves the default 0)
		// give false.
		return mSuccess == 1;
	}

	public String getReason () {
		return mReason;
	}

	@Override
	public boolean equals (Object o) {
		if (this == o)
			return true;
		if (!(o instanceof CallAlertAck))
			return false;
		CallAlertAck that = (CallAlertAck) o;
		// All three fields must match for equality; the cached text is not compared.
		return mSuccess == that.mSuccess && !(mSource != null ? !mSource.equals(that.mSource) : that.mSource != null) && !(mReason != null ? !mReason.equals(that.mReason) : that.mReason != null);
	}

	@Override
	public int hashCode () {
		int result = mSource != null ? mSource.hashCode() : 0;
		result = 31 * result + mSuccess;
		result = 31 * result + (mReason != null ? mReason.hashCode() : 0);
		return result;
	}
}
