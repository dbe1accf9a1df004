/*
 * An alarm message carrying a single source subscriber. It travels as text through its
 * AttributeName-annotated source field and as a Parcel through CREATOR.
 */
package com.ralsaren.android.core.extention.message.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralsaren.android.core.extention.message.BaseMessage;
import com.ralsaren.android.core.extention.message.parameters.AttributeName;
import com.ralsaren.android.core.extention.message.parameters.Subscriber;

public final class Alarm extends BaseMessage {
    @AttributeName("source")
    private Subscriber mSource;
    
	/**
	 * TrboParser.parse needs this public no-argument constructor to create the class by name.
	 */
	public Alarm () {
		super();
	}
    
    /**
     * Reads the cached text first through super, then the source, matching the order in
     * writeToParcel.
     */
    private Alarm(Parcel in) {
        super(in);
        mSource = in.readParcelable(Subscriber.class.getClassLoader());
    }

    public Subscriber getSource() {
        return mSource;
    }
	
	@Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeParcelable(mSource, flags);
    }

    public static final Parcelable.Creator<Alarm> CREATOR =
            new Parcelable.Creator<Alarm>() {

				@Override
                public Alarm createFromParcel (Parcel in) {
					return new Alarm(in);
				}

				@Override
                public Alarm[] newArray (int size) {
					return new Alarm[size];
				}

    };
    
    @Override
  	public boolean equals (Object o)
  	{
  		if (this == o)
  			return true;
  		if (!(o instanceof Alarm))
  			return false;
  		Alarm that = (Alarm) o;
  		// Two alarms are equal when both sources are null or the sources are equal; the cached
  		// text is not compared.
  		return !(mSource != null ? !mSource.equals(that.mSource) : that.mSource != null);
  	}

  	@Override
  	public int hashCode ()
  	{
  		return mSource != null ? mSource.hashCode() : 0;
  	}
}
