/*
 * A Parcelable message with no fields of its own. CREATOR rebuilds it by passing the parcel to the
 * BaseMessage constructor.
 */
package com.ralsaren.android.core.extention.message.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralsaren.android.core.extention.message.BaseMessage;

/**
 * The server's notice that it dropped the client's registration; it carries no values.
 */
public final class Unregister extends BaseMessage {

    public static final Parcelable.Creator<Unregister> CREATOR = new Parcelable.Creator<Unregister>() {
        @Override
        public Unregister createFromParcel(Parcel in) {
            return new Unregister(in);
        }

        @Override
        public Unregister[] newArray(int size) {
            return new Unregister[size];
        }
    };

    /**
     * Public no-argument constructor; the parcel constructor is private and used only by CREATOR.
     */
    public Unregister() {
    }

    private Unregister(Parcel in) {
        super(in);
    }
}
