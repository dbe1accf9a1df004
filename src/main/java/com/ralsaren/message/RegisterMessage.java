/*
 * Builds the registration request that names the services to subscribe to and the radio range, and
 * reads the protocol version, services and location interval back from a received one.
 */
package com.ralsaren.message;

import com.ralsaren.sip.Service;

import java.io.Serializable;
import java.util.HashMap;

public class RegisterMessage extends Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = RegisterMessage.class.getCanonicalName();

    public static final String VALUE_EXTERNAL_SERVICE = "register";

    public static final String KEY_PROTOCOL_VERSION = "protocolVersion";

    public static final String KEY_REGISTER_SERVICES = "registerServices";

    public static final String KEY_RADIO_RANGE = "radioRange";

    public static final String KEY_LOCATION_INTERVAL = "locationInterval";

    public RegisterMessage(Service... services) {
        super(VALUE_EXTERNAL_SERVICE);
        mMap.put(KEY_PROTOCOL_VERSION, String.valueOf(PROTOCOL_VERSION));
        mMap.put(KEY_REGISTER_SERVICES, Service.arrayToString(services));
        // "*" is the default range; the other constructors overwrite it, giving "100-200" for 100
        // and 200, or "3924072" for a single id.
        mMap.put(KEY_RADIO_RANGE, "*");
    }

    public RegisterMessage(long minRadioId, long maxRadioId, Service... services) {
        this(services);
        mMap.put(KEY_RADIO_RANGE, minRadioId + "-" + maxRadioId);
    }

    public RegisterMessage(long radioId, Service... services) {
        this(services);
        mMap.put(KEY_RADIO_RANGE, String.valueOf(radioId));
    }

    RegisterMessage(HashMap<String, Object> map) {
        super(map);
    }

    public int getProtocolVersion() {
        // Throws NumberFormatException when the key is absent or not numeric.
        return Integer.parseInt(getString(KEY_PROTOCOL_VERSION));
    }

    public Service[] getServices() {
        return Service.stringToArray(getString(KEY_REGISTER_SERVICES));
    }

    public Integer getLocationInterval() {
        String intervalString = getString(KEY_LOCATION_INTERVAL);
        // Null when the key is absent; a non-numeric value throws.
        return intervalString != null ? Integer.parseInt(intervalString) : null;
    }

}
