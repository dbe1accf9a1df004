/*
 * Parses a roster radio line into an id, a name and an optional online state, position and icon
 * id. toString rebuilds the same layout, leaving out each optional part that is null. The position
 * text goes to Nmea, and its coordinates and validity fill the database Radio row from
 * buildDatabaseEntity. buildSubscriber gives the radio's id and name as a message subscriber of
 * the radio type.
 */
package com.ralsaren.android.core.extention.message.parameters;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A radio of the roster: id, quoted name, then optionally Online or Offline, the quoted NMEA
 * sentence of its position and its icon id, e.g.
 * 1001 "Radio 1001" Online "$GPGGA,..." 00000000-0000-0000-0000-000000000002.
 */
public class Radio extends AttributeType {

    public static final Parcelable.Creator<Radio> CREATOR = new Parcelable.Creator<Radio>() {
        @Override
        public Radio createFromParcel(Parcel in) {
            return new Radio(in.readString());
        }

        @Override
        public Radio[] newArray(int size) {
            return new Radio[size];
        }
    };

    /**
     * The name must be non-empty and is lazy. The optional parts must come in this order, each
     * after one space. The icon id is accepted only in the 8-4-4-4-12 hex form. For example, 1001
     * "R" Offline gives group 3 Offline, with groups 4 and 5 null.
     */
    private static final Pattern PATTERN = Pattern.compile("^(\\d+) \"(.+?)\"(?: (Offline|Online))?(?: \"(.*)\")?(?: "
            + "([a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}))?$");

    private final long mId;
    private final String mName;
    private final String mOnline;
    private final Nmea mNmea;
    private final String mIconUUID;

    public Radio(String value) {
        Matcher matcher = PATTERN.matcher(value);
        if (!matcher.matches())
            throw new IllegalArgumentException(value);
        mId = Long.parseLong(matcher.group(1));
        mName = matcher.group(2);
        mOnline = matcher.group(3);
        // A quoted sentence is kept even when Nmea finds no position in it; it then gives null
        // coordinates and GPS_NONE.
        mNmea = matcher.group(4) != null ? new Nmea(matcher.group(4)) : null;
        mIconUUID = matcher.group(5);
    }

    public long getId() {
        return mId;
    }

    public com.ralsaren.android.core.database.Radio buildDatabaseEntity() {
        // Without a sentence, validity 0 is stored. A missing or Offline state stores the radio as
        // not online. The two flags and the trailing null are fixed for every radio.
        return new com.ralsaren.android.core.database.Radio(mId, mName, mIconUUID,
                mNmea != null ? mNmea.getLatitude() : null, mNmea != null ? mNmea.getLongitude() : null,
                mNmea != null ? mNmea.getValidity() : 0, "Online".equals(mOnline), true, false, null);
    }

    public com.ralsaren.android.core.database.util.Subscriber buildSubscriber() {
        return new com.ralsaren.android.core.database.util.Subscriber(mId,
                com.ralsaren.android.core.database.util.Subscriber.TYPE_RADIO, null, mName);
    }

    @Override
    public String toString() {
        return mId + " \"" + mName + "\"" + (mOnline != null ? " " + mOnline : "")
                + (mNmea != null ? " \"" + mNmea + "\"" : "") + (mIconUUID != null ? " " + mIconUUID : "");
    }
}
