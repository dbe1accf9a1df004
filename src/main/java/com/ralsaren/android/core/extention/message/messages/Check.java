/*
 * A Parcelable message with no fields of its own. CREATOR rebuilds it by passing the parcel to the
 * BaseMessage constructor.
 */
package com.ralsaren.android.core.extention.message.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralsaren.android.core.extention.message.BaseMessage;

/**
 * The server's check that the client is still there; it carries no values.
 */
public final class Check extends BaseMessage {

    public static final Parcelable.Creator<Check> CREATOR = new Parcelable.Creator<Check>() {
        @Override
        public Check createFromParcel(Parcel in) {
            return new Check(in);
        }

        @Override
        public Check[] newArray(int size) {
            return new Check[size];
        }
    };

    /**
     * Public no-argument constructor; the parcel constructor is private and used only by CREATOR.
     */
    public Check() {
    }

    private Check(Parcel in) {
        super(in);
    }
}
