package com.ralsaren.android.core.extention.message.parameters;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Base of the values of message fields: TrboParser writes a value with toString() and reads it
 * back through the subclass's public (String) constructor. A value travels in parcels as that same
 * text, and two values are equal when their texts are.
 */
public abstract class AttributeType implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Subclass CREATORs read this text back through the String constructor, so toString() must
        // always produce text that constructor accepts.
        parcel.writeString(toString());
    }

    @Override
    public boolean equals(Object o) {
        // Values built from fields and values parsed from text are equal when they print the same.
        return o != null && o.getClass() == getClass() && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        // Hashes the same text equals() compares, which keeps the two consistent.
        return toString().hashCode();
    }

}
