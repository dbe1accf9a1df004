/*
 * Carries a list of NMEA sentence strings as a parcelable message. writeToParcel writes the list
 * after the base message's fields, and the private Parcel constructor, which CREATOR calls, reads
 * it back in the same order. Equality and hash look only at the list, so two messages with equal
 * sentences match whatever their base fields hold.
 */
package com.ralsaren.android.core.extention.message.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralsaren.android.core.extention.message.BaseMessage;
import com.ralsaren.android.core.extention.message.parameters.AttributeName;
import com.ralsaren.android.core.extention.message.parameters.Nmea;

import java.util.ArrayList;
import java.util.Arrays;

public final class LocationInfo extends BaseMessage {

    public static final Parcelable.Creator<LocationInfo> CREATOR = new Parcelable.Creator<LocationInfo>() {
        @Override
        public LocationInfo createFromParcel(Parcel in) {
            return new LocationInfo(in);
        }

        @Override
        public LocationInfo[] newArray(int size) {
            return new LocationInfo[size];
        }
    };

    @AttributeName("nmea")
    private ArrayList<String> mNmeas;

    public LocationInfo() {
    }

    public LocationInfo(String... nmeas) {
        // Copied into a new ArrayList because Arrays.asList alone is fixed-size. Calling this with
        // no arguments gives an empty list, while the no-arg constructor leaves the list null.
        mNmeas = new ArrayList<>(Arrays.asList(nmeas));
    }

    private LocationInfo(Parcel in) {
        super(in);
        mNmeas = in.readArrayList(Nmea.class.getClassLoader());
    }

    public ArrayList<String> getNmeas() {
        return mNmeas;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);

        parcel.writeList(mNmeas);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LocationInfo)) return false;

        LocationInfo that = (LocationInfo) o;

        return !(mNmeas != null ? !mNmeas.equals(that.mNmeas) : that.mNmeas != null);
    }

    @Override
    public int hashCode() {
        return mNmeas != null ? mNmeas.hashCode() : 0;
    }
}
