/*
 * Holds a message's source or target as a type code, a numeric id and an optional name. It
 * converts them to and from type:id:name using the type name lookups of the database util
 * Subscriber. It can also be built from that database Subscriber or turned into one, whose third
 * argument is then null.
 */
package com.ralsaren.android.core.extention.message.parameters;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message's source or target: "type:id:name", e.g. "radio:3924072:GPS" or "dispatcher:2725:".
 * The type is one of the names of com.ralsaren.android.core.database.util.Subscriber.
 */
public class Subscriber extends AttributeType {

    public static final Parcelable.Creator<Subscriber> CREATOR = new Parcelable.Creator<Subscriber>() {
        @Override
        public Subscriber createFromParcel(Parcel in) {
            return new Subscriber(in.readString());
        }

        @Override
        public Subscriber[] newArray(int size) {
            return new Subscriber[size];
        }
    };

    private final int mType;
    private final long mId;
    private final String mName;

    public Subscriber(int type, long id, String name) {
        mType = type;
        mId = id;
        mName = name;
    }

    public Subscriber(com.ralsaren.android.core.database.util.Subscriber subscriber) {
        this(subscriber.getType(), subscriber.getId(), subscriber.getName());
    }

    public Subscriber(String value) {
        // A limit of 3 keeps further colons in the name: "radio:5:A:B" gives name A:B. Both
        // "radio:5" and "radio:5:" give a null name, which toString writes as "radio:5:". A text
        // with no second part throws ArrayIndexOutOfBoundsException, and an id that is not numeric
        // throws NumberFormatException.
        String[] parts = value.split(":", 3);
        // What an unknown type name yields depends on getTypeFromName.
        mType = com.ralsaren.android.core.database.util.Subscriber.getTypeFromName(parts[0]);
        mId = Long.parseLong(parts[1]);
        mName = parts.length > 2 && !parts[2].isEmpty() ? parts[2] : null;
    }

    public int getType() {
        return mType;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public com.ralsaren.android.core.database.util.Subscriber buildSubscriber() {
        return new com.ralsaren.android.core.database.util.Subscriber(mId, mType, null, mName);
    }

    @Override
    public String toString() {
        return com.ralsaren.android.core.database.util.Subscriber.getTypeName(mType) + ":" + mId + ":"
                + (mName != null ? mName : "");
    }
}
