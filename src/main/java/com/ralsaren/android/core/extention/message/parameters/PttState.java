/*
 * Holds whether PTT is pressed, and converts that to and from the text ON or OFF. Parcels carry
 * that text.
 */
package com.ralsaren.android.core.extention.message.parameters;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The PTT state of a voice call message: "ON" or "OFF", read case-insensitively.
 */
public class PttState extends AttributeType {

    public static final Parcelable.Creator<PttState> CREATOR = new Parcelable.Creator<PttState>() {
        @Override
        public PttState createFromParcel(Parcel in) {
            return new PttState(in.readString());
        }

        @Override
        public PttState[] newArray(int size) {
            return new PttState[size];
        }
    };

    private final boolean mPttOn;

    public PttState(boolean pttOn) {
        mPttOn = pttOn;
    }

    public PttState(String value) {
        // Any value other than ON in some letter case reads as off, including OFF, an unknown word
        // and null, so parsing never throws.
        mPttOn = "ON".equalsIgnoreCase(value);
    }

    public boolean isPttOn() {
        return mPttOn;
    }

    @Override
    public String toString() {
        return mPttOn ? "ON" : "OFF";
    }
}
