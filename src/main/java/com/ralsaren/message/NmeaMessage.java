/*
 * An outgoing or received location-info message carrying one NMEA sentence under the "nmea" key.
 */
package com.ralsaren.message;

import java.io.Serializable;
import java.util.HashMap;

public class NmeaMessage extends Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = NmeaMessage.class.getCanonicalName();

    public static final String VALUE_EXTERNAL_SERVICE = "locationInfo";

    private static final String KEY_NMEA = "nmea";

    /**
     * Sets both the "locationInfo" service value and the sentence, ready for toString.
     */
    public NmeaMessage(String nmea) {
        super(VALUE_EXTERNAL_SERVICE);
        mMap.put(KEY_NMEA, nmea);
    }

    NmeaMessage(HashMap<String, Object> map) {
        super(map);
    }

    public String getNmea() {
        return getString(KEY_NMEA);
    }
}
