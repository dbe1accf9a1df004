/*
 * Stand-in for Google Maps (a map renderer that can't be had here): the members that the program
 * calls. The map draws no tiles; it keeps the markers, camera and settings that the program gives
 * it, which is what a person would see on it.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions mOptions;
    private boolean mInfoWindowShown;

    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    public LatLng getPosition() {
        return mOptions.mPosition;
    }

    public String getTitle() {
        return mOptions.mTitle;
    }

    public BitmapDescriptor getIcon() {
        return mOptions.mIcon;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
