/*
 * Turns a comma separated list of service names into License values and back. The String
 * constructor keeps each trimmed piece that equals a License constant's name exactly. toString
 * joins the array with commas, and parcels carry that joined text.
 */
package com.ralsaren.android.core.extention.message.parameters;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ralsaren.android.core.extention.License;

import java.util.ArrayList;
import java.util.List;

/**
 * The services the client asks for and the server grants, comma separated, e.g. "Voice,Text".
 * Names the client does not know are left out.
 */
public class Licenses extends AttributeType {

    public static final Parcelable.Creator<Licenses> CREATOR = new Parcelable.Creator<Licenses>() {
        @Override
        public Licenses createFromParcel(Parcel in) {
            return new Licenses(in.readString());
        }

        @Override
        public Licenses[] newArray(int size) {
            return new Licenses[size];
        }
    };

    private final License[] mLicenses;

    public Licenses(License... licenses) {
        // The array is stored as passed, so an array given directly is shared rather than copied.
        mLicenses = licenses;
    }

    public Licenses(String value) {
        List<License> licenses = new ArrayList<>();
        // Names are kept in the text's order, unknown ones are dropped, and a repeated name is
        // added twice. An empty string splits into one empty piece that matches no constant, so
        // the result is an empty array.
        for (String name : value.split(",")) {
            for (License license : License.values()) {
                if (license.name().equals(name.trim()))
                    licenses.add(license);
            }
        }
        mLicenses = licenses.toArray(new License[licenses.size()]);
    }

    public License[] getLicenses() {
        return mLicenses;
    }

    @Override
    public String toString() {
        // Each element is written with its own toString, so the text reads back here only if that
        // equals the constant's name.
        return TextUtils.join(",", mLicenses);
    }
}
