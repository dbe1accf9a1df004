/*
 * Holds the first and last byte offset of a missing file range, and converts them to and from the
 * text from-to. Parcels carry that text.
 */
package com.ralsaren.android.core.extention.message.parameters;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A range of a file that did not arrive: first and last byte offset, e.g. "4096-8191".
 */
public class LostData extends AttributeType {

    public static final Parcelable.Creator<LostData> CREATOR = new Parcelable.Creator<LostData>() {
        @Override
        public LostData createFromParcel(Parcel in) {
            return new LostData(in.readString());
        }

        @Override
        public LostData[] newArray(int size) {
            return new LostData[size];
        }
    };

    private final long mFrom;
    private final long mTo;

    public LostData(long from, long to) {
        mFrom = from;
        mTo = to;
    }

    public LostData(String value) {
        // Splits at the first dash: "4096-8191" gives 4096 and 8191. With no dash, indexOf returns
        // -1 and substring(0, -1) throws. A negative first offset such as "-5-9" splits at index 0
        // and fails to parse the empty string.
        int dash = value.indexOf('-');
        mFrom = Long.parseLong(value.substring(0, dash));
        mTo = Long.parseLong(value.substring(dash + 1));
    }

    public long getFrom() {
        return mFrom;
    }

    public long getTo() {
        return mTo;
    }

    @Override
    public String toString() {
        return mFrom + "-" + mTo;
    }
}
