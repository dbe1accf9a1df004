/*
 * Stand-in for Google Maps (a map renderer that can't be had here): the members that the program
 * calls. The map draws no tiles; it keeps the markers, camera and settings that the program gives
 * it, which is what a person would see on it.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng mPosition;
    String mTitle;
    BitmapDescriptor mIcon;
    boolean mDraggable;
    boolean mFlat;

    /**
     * Null is kept here; Google Maps throws IllegalArgumentException.
     */
    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        mDraggable = draggable;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        mFlat = flat;
        return this;
    }
}
