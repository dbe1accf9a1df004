/*
 * Wraps a location-change notice whose "nmea" entries each hold a numeric id and a quoted NMEA
 * sentence, and converts one entry by index into an id with latitude and longitude.
 */
package com.ralsaren.message;

import com.ralsaren.util.Utils;

import java.io.Serializable;
import java.util.HashMap;

import net.sf.marineapi.nmea.util.Position;

public class LocationChangedMessage extends Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = RegisterChangedMessage.class.getCanonicalName();

    public static final String VALUE_EXTERNAL_SERVICE = "locationChanged";

    private static final String KEY_NMEA = "nmea";

    LocationChangedMessage(HashMap<String, Object> map) {
        super(map);
        // Normalising makes "nmea" always a list, so getSize is 0 when the key is absent and 1
        // when it appeared once.
        correctValue(KEY_NMEA);
    }

    public int getSize() {
        return getList(KEY_NMEA).size();
    }

    public Nmea getNmea(int i) {
        // <id> "<nmea sentence>"
        String string = getList(KEY_NMEA).get(i);
        int start = string.indexOf(' ');
        int id = Integer.parseInt(string.substring(0, start));
        // For 12 "$GPRMC,...", the first space is at 2, so id is 12 and the sentence runs from
        // index 4, past the space and opening quote, to the last quote; an entry without a space
        // or quote throws.
        String nmea = string.substring(start + 2, string.lastIndexOf('"'));
        return new Nmea(id, nmea);
    }

    public static class Nmea {

        private int mId;
        private Position mPosition;

        public Nmea(int id, String nmea) {
            mId = id;
            mPosition = Utils.parseNmea(nmea);
        }

        public int getId() {
            return mId;
        }

        /**
         * Latitude and longitude are null when Utils.parseNmea produced no position.
         */
        public Double getLatitude() {
            return mPosition != null ? mPosition.getLatitude() : null;
        }

        public Double getLongitude() {
            return mPosition != null ? mPosition.getLongitude() : null;
        }

    }

}
