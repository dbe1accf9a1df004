/*
 * Builds a registration message that holds a protocol version, a radio id range, a set of licenses
 * and an optional location interval, and moves it across a Parcel. The three value constructors
 * differ only in how the RadioSet is made: empty, from one id, or from a min–max pair. None of
 * them sets the location interval, so it stays null unless it is read from a Parcel. writeToParcel
 * and the private Parcel constructor must use the same field order, which differs from the
 * declaration order.
 */
package com.ralsaren.android.core.extention.message.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralsaren.android.core.extention.License;
import com.ralsaren.android.core.extention.message.BaseMessage;
import com.ralsaren.android.core.extention.message.parameters.AttributeName;
import com.ralsaren.android.core.extention.message.parameters.Licenses;
import com.ralsaren.android.core.extention.message.parameters.RadioSet;

public final class Register extends BaseMessage {

    public static final Parcelable.Creator<Register> CREATOR = new Parcelable.Creator<Register>() {
        @Override
        public Register createFromParcel(Parcel in) {
            return new Register(in);
        }

        @Override
        public Register[] newArray(int size) {
            return new Register[size];
        }
    };

    @AttributeName("protocolVersion")
    private Integer mProtocolVersion;

    @AttributeName("radioRange")
    private RadioSet mRadioRange;

    @AttributeName("registerServices")
    private Licenses mLicenses;

    @AttributeName("locationInterval")
    private Integer mLocationInterval;

    /**
     * Leaves every field null; equals and hashCode treat two null fields as equal and hash a null
     * field as 0.
     */
    public Register() {
    }

    public Register(int protocolVersion,
                    License... licenses) {
        mProtocolVersion = protocolVersion;
        // An argument-less RadioSet is stored rather than null, so a message built this way
        // carries a non-null range.
        mRadioRange = new RadioSet();
        mLicenses = new Licenses(licenses);
    }

    public Register(int protocolVersion,
                    long radioId,
                    License... licenses) {
        mProtocolVersion = protocolVersion;
        mRadioRange = new RadioSet(radioId);
        mLicenses = new Licenses(licenses);
    }

    public Register(int protocolVersion,
                    long radioMinId,
                    long radioMaxId,
                    License... licenses) {
        mProtocolVersion = protocolVersion;
        mRadioRange = new RadioSet(radioMinId, radioMaxId);
        mLicenses = new Licenses(licenses);
    }

    /**
     * Reads after the base fields in the exact order writeToParcel writes them: version, licenses,
     * interval, radio range. Reordering either side shifts every later value.
     */
    private Register(Parcel in) {
        super(in);
        mProtocolVersion = in.readInt();
        mLicenses = in.readParcelable(Licenses.class.getClassLoader());
        // Read as a nullable value so an unset interval comes back as null.
        mLocationInterval = (Integer) in.readValue(Integer.class.getClassLoader());
        mRadioRange = in.readParcelable(RadioSet.class.getClassLoader());
    }

    public Integer getProtocolVersion() {
        return mProtocolVersion;
    }

    public Licenses getLicenses() {
        return mLicenses;
    }

    public Integer getLocationInterval() {
        return mLocationInterval;
    }

    public RadioSet getRadioRange() {
        return mRadioRange;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // Auto-unboxing of mProtocolVersion here needs it to be set before the message is
        // parcelled; the location interval is written as a nullable value.
        parcel.writeInt(mProtocolVersion);
        parcel.writeParcelable(mLicenses, flags);
        parcel.writeValue(mLocationInterval);
        parcel.writeParcelable(mRadioRange, flags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Register)) return false;

        Register register = (Register) o;

        // Each field is compared null-safely: two nulls match, but a null and a non-null do not.
        // Fields of the base message are not compared.
        if (mProtocolVersion != null ? !mProtocolVersion.equals(register.mProtocolVersion) : register.mProtocolVersion != null)
            return false;
        if (mLicenses != null ? !mLicenses.equals(register.mLicenses) : register.mLicenses != null)
            return false;
        if (mLocationInterval != null ? !mLocationInterval.equals(register.mLocationInterval) : register.mLocationInterval != null)
            return false;
        return !(mRadioRange != null ? !mRadioRange.equals(register.mRadioRange) : register.mRadioRange != null);
    }

    @Override
    public int hashCode() {
        // Combines the four fields in the same order as equals, using multiplier 31 and counting
        // null as 0. For example, version 2 with all else null gives 2, then 62, then 1922, then
        // 59582.
        int result = mProtocolVersion != null ? mProtocolVersion.hashCode() : 0;
        result = 31 * result + (mLicenses != null ? mLicenses.hashCode() : 0);
        result = 31 * result + (mLocationInterval != null ? mLocationInterval.hashCode() : 0);
        result = 31 * result + (mRadioRange != null ? mRadioRange.hashCode() : 0);
        return result;
    }
}
