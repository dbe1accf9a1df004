/*
 * A plain mutable bean for one radio record: its id, display name, icon reference, an optional
 * position and status flags, with no logic beyond getters and setters.
 */
package com.ralsaren.android.core.database;

public class Radio {
    /**
     * Primitive, so it is never null; a Radio built with the no-argument constructor has id 0
     * until it is set.
     */
    private long id;
    private String displayName;
    private String iconUUID;
    /**
     * Boxed Double, so lat and lng can be null, unlike the primitive fields, which default to 0 or
     * false.
     */
    private Double lat;
    private Double lng;
    private int validity;
    private boolean online;
    private boolean gpsEnabled;
    private boolean alarm;
    private String searcher;

    public Radio() {
    }

    public Radio(long id) {
        this.id = id;
    }

    /**
     * The arguments go straight into the fields in declaration order with no checks, and nulls are
     * kept as given.
     */
    public Radio(long id, String displayName, String iconUUID, Double lat, Double lng, int validity, boolean online, boolean gpsEnabled, boolean alarm, String searcher) {
        this.id = id;
        this.displayName = displayName;
        this.iconUUID = iconUUID;
        this.lat = lat;
        this.lng = lng;
        this.validity = validity;
        this.online = online;
        this.gpsEnabled = gpsEnabled;
        this.alarm = alarm;
        this.searcher = searcher;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getIconUUID() {
        return iconUUID;
    }

    public void setIconUUID(String iconUUID) {
        this.iconUUID = iconUUID;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public int getValidity() {
        return validity;
    }

    public void setValidity(int validity) {
        this.validity = validity;
    }

    public boolean getOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean getGpsEnabled() {
        return gpsEnabled;
    }

    public void setGpsEnabled(boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    public boolean getAlarm() {
        return alarm;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public String getSearcher() {
        return searcher;
    }

    public void setSearcher(String searcher) {
        this.searcher = searcher;
    }

}
