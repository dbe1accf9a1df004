/*
 * A location update message holding a list of RadioNmea values. It is exchanged as text through
 * TrboParser and as a Parcel through CREATOR.
 */
package com.ralsaren.android.core.extention.message.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralsaren.android.core.extention.message.BaseMessage;
import com.ralsaren.android.core.extention.message.parameters.AttributeName;
import com.ralsaren.android.core.extention.message.parameters.RadioNmea;

import java.util.ArrayList;

public final class LocationChanged extends BaseMessage {
    @AttributeName("nmea")
    private ArrayList<RadioNmea> mNmeas;
    
	public LocationChanged () {
		super();
	}
    
    private LocationChanged(Parcel in) {
        super(in);
        // Reads back what writeList wrote after the cached text, using RadioNmea's class loader
        // for the elements.
        mNmeas = in.readArrayList(RadioNmea.class.getClassLoader());
    }

    public ArrayList<RadioNmea> getNmeas() {
        return mNmeas;
    }
	
	@Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeList(mNmeas);
    }

    public static final Parcelable.Creator<LocationChanged> CREATOR =
            new Parcelable.Creator<LocationChanged>() {

				@Override
                public LocationChanged createFromParcel (Parcel in) {
					return new LocationChanged(in);
				}

				@Override
                public LocationChanged[] newArray (int size) {
					return new LocationChanged[size];
				}

    };

    @Override
	public boolean equals (Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof LocationChanged))
			return false;
		LocationChanged that = (LocationChanged) o;
		// The lists are compared element by element in order, null-aware; the cached text is
		// ignored.
		return !(mNmeas != null ? !mNmeas.equals(that.mNmeas) : that.mNmeas != null);
	}

	@Override
	public int hashCode ()
	{
		return mNmeas != null ? mNmeas.hashCode() : 0;
	}
}
