/*
 * Holds one position sample as plain mutable fields: a timestamp, latitude, longitude, altitude,
 * speed, an integer status and the NMEA text. LocationDataDao reads and writes these fields. The
 * no-argument and id-only constructors leave date and nmea null, and the DAO writes both without a
 * null check, so they must be set before saving.
 */
package com.ralsaren.android.core.database;

/**
 * Location entity: a position waiting to be sent to the server as its NMEA sentence.
 */
public class LocationData {
    /**
     * Null until the row is inserted, when the DAO stores the SQLite row id here.
     */
    private Long id;
    private java.util.Date date;
    private double latitude;
    private double longitude;
    private double altitude;
    /**
     * The numeric fields are primitives, so the no-argument constructor leaves them at 0.0 or 0
     * rather than null.
     */
    private double speed;
    private int status;
    /**
     * Must be non-null, and it must differ from the NMEA of every other saved row, because the
     * table column is UNIQUE.
     */
    private String nmea;

    public LocationData() {
    }

    public LocationData(Long id) {
        this.id = id;
    }

    public LocationData(Long id, java.util.Date date, double latitude, double longitude, double altitude, double speed, int status, String nmea) {
        this.id = id;
        this.date = date;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.status = status;
        this.nmea = nmea;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getNmea() {
        return nmea;
    }

    public void setNmea(String nmea) {
        this.nmea = nmea;
    }

}
