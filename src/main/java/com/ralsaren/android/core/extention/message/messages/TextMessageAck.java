/*
 * Holds the ack's three values under the attribute names of the message format and carries them
 * between processes as a Parcelable. writeToParcel writes the base fields, then requestId, success
 * and reason, and the private constructor reads them back in that same order.
 */
package com.ralsaren.android.core.extention.message.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralsaren.android.core.extention.message.BaseMessage;
import com.ralsaren.android.core.extention.message.parameters.AttributeName;

/**
 * The server's answer on the delivery of a text sent with a request id: success 1, or the reason
 * why it failed.
 */
public final class TextMessageAck extends BaseMessage {

    public static final Parcelable.Creator<TextMessageAck> CREATOR = new Parcelable.Creator<TextMessageAck>() {
        @Override
        public TextMessageAck createFromParcel(Parcel in) {
            return new TextMessageAck(in);
        }

        @Override
        public TextMessageAck[] newArray(int size) {
            return new TextMessageAck[size];
        }
    };

    @AttributeName("requestId")
    private Integer mRequestId;

    @AttributeName("success")
    private int mSuccess;

    @AttributeName("reason")
    private String mReason;

    public TextMessageAck() {
    }

    public TextMessageAck(Integer requestId, int success, String reason) {
        mRequestId = requestId;
        mSuccess = success;
        mReason = reason;
    }

    private TextMessageAck(Parcel in) {
        super(in);
        // readValue and writeValue keep a null request id, which readInt could not carry.
        mRequestId = (Integer) in.readValue(Integer.class.getClassLoader());
        mSuccess = in.readInt();
        mReason = in.readString();
    }

    public Integer getRequestId() {
        return mRequestId;
    }

    public int getSuccess() {
        return mSuccess;
    }

    public String getReason() {
        return mReason;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeValue(mRequestId);
        parcel.writeInt(mSuccess);
        parcel.writeString(mReason);
    }
}
