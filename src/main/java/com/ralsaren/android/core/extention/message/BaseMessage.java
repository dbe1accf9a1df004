/*
 * Base for extension messages sent either as Parcels or as text. The text form is cached in
 * mStringRepresentation, which is read from a Parcel, set by TrboParser.parse, or composed on the
 * first toString call.
 */
package com.ralsaren.android.core.extention.message;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public abstract class BaseMessage implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	protected String mStringRepresentation;
	
	public BaseMessage(Parcel in) {
		mStringRepresentation = in.readString();
	}

	public BaseMessage() {
		super();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(mStringRepresentation);
	}
	
	@Override
    public int describeContents() {
            return 0;
    }
	
	@Override 
	public String toString() {
	    // The text is composed only once; later calls return the cached text even after fields
	    // change.
	    if (mStringRepresentation == null)
	        mStringRepresentation = TrboParser.getInstance().compose(this); 
	    return mStringRepresentation;        
	}
}
