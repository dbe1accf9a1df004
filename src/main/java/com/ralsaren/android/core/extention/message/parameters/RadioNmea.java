/*
 * Pairs a radio id with an Nmea parsed from the quoted sentence. toString rebuilds id "sentence",
 * and parcels carry that text.
 */
package com.ralsaren.android.core.extention.message.parameters;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A radio's position: radio id and the quoted NMEA sentence, e.g. 5 "$GPGGA,...".
 */
public class RadioNmea extends AttributeType {

    public static final Parcelable.Creator<RadioNmea> CREATOR = new Parcelable.Creator<RadioNmea>() {
        @Override
        public RadioNmea createFromParcel(Parcel in) {
            return new RadioNmea(in.readString());
        }

        @Override
        public RadioNmea[] newArray(int size) {
            return new RadioNmea[size];
        }
    };

    /**
     * The sentence group is greedy to the last quote, so everything between the first and last
     * quote becomes the Nmea text. An empty pair of quotes still matches and gives an Nmea without
     * a position.
     */
    private static final Pattern PATTERN = Pattern.compile("^(\\d+) \"(.*)\"$");

    private final long mId;
    private final Nmea mNmea;

    public RadioNmea(String value) {
        Matcher matcher = PATTERN.matcher(value);
        if (!matcher.matches())
            throw new IllegalArgumentException(value);
        mId = Long.parseLong(matcher.group(1));
        // Always constructed, even for an unusable sentence, so getNmea never returns null; check
        // its validity or coordinates instead.
        mNmea = new Nmea(matcher.group(2));
    }

    public long getId() {
        return mId;
    }

    public Nmea getNmea() {
        return mNmea;
    }

    @Override
    public String toString() {
        return mId + " \"" + mNmea + "\"";
    }
}
