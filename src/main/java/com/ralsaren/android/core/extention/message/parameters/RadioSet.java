/*
 * Describes which radios are asked for: either all, or an inclusive id range, with one id stored
 * as a range whose ends are equal. The String constructor and toString convert between this and
 * "*", "id" or "min-max". Parcels carry the text.
 */
package com.ralsaren.android.core.extention.message.parameters;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The radios a client asks for: "*" for all, one id, or "min-max", e.g. "1000-1999".
 */
public class RadioSet extends AttributeType {

    public static final Parcelable.Creator<RadioSet> CREATOR = new Parcelable.Creator<RadioSet>() {
        @Override
        public RadioSet createFromParcel(Parcel in) {
            return new RadioSet(in.readString());
        }

        @Override
        public RadioSet[] newArray(int size) {
            return new RadioSet[size];
        }
    };

    /**
     * Both ends are null for all radios; otherwise both are set.
     */
    private final Long mMinId;
    private final Long mMaxId;

    public RadioSet() {
        mMinId = null;
        mMaxId = null;
    }

    public RadioSet(long radioId) {
        mMinId = radioId;
        mMaxId = radioId;
    }

    public RadioSet(long minId, long maxId) {
        mMinId = minId;
        mMaxId = maxId;
    }

    public RadioSet(String value) {
        if ("*".equals(value)) {
            mMinId = null;
            mMaxId = null;
        } else {
            int dash = value.indexOf('-');
            // Without a dash, one id fills both ends: "1500" gives 1500 to 1500, while "1000-1999"
            // gives 1000 and 1999. A negative single id such as "-5" has its dash at index 0 and
            // fails to parse the empty string.
            mMinId = Long.parseLong(dash < 0 ? value : value.substring(0, dash));
            mMaxId = dash < 0 ? mMinId : Long.parseLong(value.substring(dash + 1));
        }
    }

    /**
     * Null for all radios.
     */
    public Long getMinId() {
        return mMinId;
    }

    public Long getMaxId() {
        return mMaxId;
    }

    @Override
    public String toString() {
        if (mMinId == null)
            return "*";
        // Equal ends collapse back to the single form, so new RadioSet(7, 7) writes "7" and reads
        // back as an equal value.
        return mMinId.equals(mMaxId) ? String.valueOf(mMinId) : mMinId + "-" + mMaxId;
    }
}
