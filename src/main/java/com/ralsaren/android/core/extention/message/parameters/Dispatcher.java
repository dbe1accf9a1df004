/*
 * Holds a roster dispatcher's numeric id and name, parsed from and written back to the text id
 * "name". buildDatabaseEntity turns it into a database Dispatcher row. Parcels carry the text and
 * rebuild the object through the String constructor.
 */
package com.ralsaren.android.core.extention.message.parameters;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A dispatcher of the roster: id and quoted name, e.g. 1 "Dispatcher 1".
 */
public class Dispatcher extends AttributeType {

    public static final Parcelable.Creator<Dispatcher> CREATOR = new Parcelable.Creator<Dispatcher>() {
        @Override
        public Dispatcher createFromParcel(Parcel in) {
            return new Dispatcher(in.readString());
        }

        @Override
        public Dispatcher[] newArray(int size) {
            return new Dispatcher[size];
        }
    };

    /**
     * The id group takes digits only, so a negative id fails to match. Long.parseLong can still
     * throw NumberFormatException for a run of digits longer than a long holds.
     */
    private static final Pattern PATTERN = Pattern.compile("^(\\d+) \"(.*)\"$");

    private final long mId;
    private final String mName;

    public Dispatcher(long id, String name) {
        mId = id;
        mName = name;
    }

    public Dispatcher(String value) {
        Matcher matcher = PATTERN.matcher(value);
        if (!matcher.matches())
            throw new IllegalArgumentException(value);
        mId = Long.parseLong(matcher.group(1));
        mName = matcher.group(2);
    }

    public com.ralsaren.android.core.database.Dispatcher buildDatabaseEntity() {
        // The third argument of the database row is always passed as null here.
        return new com.ralsaren.android.core.database.Dispatcher(mId, mName, null);
    }

    @Override
    public String toString() {
        return mId + " \"" + mName + "\"";
    }
}
