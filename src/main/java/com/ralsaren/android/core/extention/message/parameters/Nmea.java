/*
 * Wraps one NMEA sentence and derives a position and validity from it, plus a date and speed when
 * built from a device fix. The String constructor checks the text with the marine API's validator
 * and parses it with its SentenceFactory. The Location constructor goes the other way, filling an
 * RMC sentence from the fix. buildDatabaseEntity turns the result into a location_data row.
 * toString returns the sentence text that parcels carry, so a parcelled Location-built object is
 * parsed again and loses its date and speed.
 */
package com.ralsaren.android.core.extention.message.parameters;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ralsaren.android.core.database.LocationData;
import com.ralsaren.android.core.database.util.DatabaseContstants;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.sf.marineapi.nmea.parser.DataNotAvailableException;
import net.sf.marineapi.nmea.parser.SentenceFactory;
import net.sf.marineapi.nmea.sentence.GGASentence;
import net.sf.marineapi.nmea.sentence.GLLSentence;
import net.sf.marineapi.nmea.sentence.RMCSentence;
import net.sf.marineapi.nmea.sentence.Sentence;
import net.sf.marineapi.nmea.sentence.SentenceValidator;
import net.sf.marineapi.nmea.sentence.TalkerId;
import net.sf.marineapi.nmea.util.DataStatus;
import net.sf.marineapi.nmea.util.Position;
import net.sf.marineapi.nmea.util.Time;

/**
 * One NMEA sentence. A GGA, RMC or GLL sentence gives a position; its validity is
 * DatabaseContstants.GPS_OK or GPS_VOID (RMC by its status field), and GPS_NONE with no position
 * when the sentence is empty, invalid or of another type.
 */
public class Nmea extends AttributeType {

    public static final Parcelable.Creator<Nmea> CREATOR = new Parcelable.Creator<Nmea>() {
        @Override
        public Nmea createFromParcel(Parcel in) {
            return new Nmea(in.readString());
        }

        @Override
        public Nmea[] newArray(int size) {
            return new Nmea[size];
        }
    };

    /**
     * Kept as given or built, so toString and the stored row give back exactly this sentence.
     */
    private final String mSentence;
    private Position mPosition;
    /**
     * Stays GPS_NONE unless a position is found, so for parsed text a null mPosition always goes
     * with GPS_NONE.
     */
    private int mValidity = DatabaseContstants.GPS_NONE;
    private Date mDate;
    private double mSpeed;

    public Nmea(String sentence) {
        mSentence = sentence;
        // Null or empty text and text the validator rejects skip parsing entirely, leaving no
        // position.
        if (!TextUtils.isEmpty(sentence) && SentenceValidator.isValid(sentence)) {
            Sentence parsed = SentenceFactory.getInstance().createParser(sentence);
            // A sentence of any type other than the three leaves mPosition null.
            // DataNotAvailableException from getPosition, thrown when position fields are empty,
            // is caught so the object is built without a position instead of failing.
            try {
                if (parsed instanceof GGASentence) {
                    mPosition = ((GGASentence) parsed).getPosition();
                } else if (parsed instanceof RMCSentence) {
                    mPosition = ((RMCSentence) parsed).getPosition();
                } else if (parsed instanceof GLLSentence) {
                    mPosition = ((GLLSentence) parsed).getPosition();
                }
            } catch (DataNotAvailableException e) {
                mPosition = null;
            }
            if (mPosition != null) {
                mValidity = DatabaseContstants.GPS_OK;
                // RMC carries its own status field, and any status but ACTIVE marks the position
                // GPS_VOID. GGA and GLL positions are always GPS_OK here.
                if (parsed instanceof RMCSentence && ((RMCSentence) parsed).getStatus() != DataStatus.ACTIVE)
                    mValidity = DatabaseContstants.GPS_VOID;
            }
        }
    }

    /**
     * Builds an RMC sentence from a location fix, its time and date in UTC as NMEA has them.
     */
    public Nmea(Location location) {
        RMCSentence s = (RMCSentence) SentenceFactory.getInstance().createParser(TalkerId.GP, "RMC");
        // The calendar is set to UTC, so the date and time fields read below are UTC rather than
        // device local time.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(new Date(location.getTime()));
        mPosition = new Position(location.getLatitude(), location.getLongitude(), location.getAltitude());
        s.setPosition(mPosition);
        // m/s to knots
        s.setSpeed(location.getSpeed() * 1.9438444F);
        // ACTIVE status means that parsing this sentence again also gives GPS_OK, matching
        // mValidity below.
        s.setStatus(DataStatus.ACTIVE);
        // Calendar months start at 0, hence the +1: a fix in March gives Calendar.MONTH 2 and NMEA
        // month 3.
        s.setDate(new net.sf.marineapi.nmea.util.Date(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH)));
        s.setTime(new Time(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
        mSentence = s.toSentence();
        mValidity = DatabaseContstants.GPS_OK;
        mDate = c.getTime();
        // mSpeed keeps metres per second while the sentence holds knots: 10 m/s is written as
        // about 19.44 knots.
        mSpeed = location.getSpeed();
    }

    /**
     * Boxed so that a missing position gives null rather than 0.
     */
    public Double getLatitude() {
        return mPosition != null ? mPosition.getLatitude() : null;
    }

    public Double getLongitude() {
        return mPosition != null ? mPosition.getLongitude() : null;
    }

    public int getValidity() {
        return mValidity;
    }

    /**
     * A row for the location_data table, which holds only positions; null without one.
     */
    public LocationData buildDatabaseEntity() {
        if (mPosition == null)
            return null;
        // A sentence parsed from text has no date, so its row is stamped with the current time and
        // a speed of 0.
        return new LocationData(null, mDate != null ? mDate : new Date(), mPosition.getLatitude(), mPosition.getLongitude(),
                mPosition.getAltitude(), mSpeed, mValidity, mSentence);
    }

    @Override
    public String toString() {
        return mSentence;
    }
}
