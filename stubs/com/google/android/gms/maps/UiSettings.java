/*
 * Stand-in for Google Maps (a map renderer that can't be had here): the members that the program
 * calls. The map draws no tiles; it keeps the markers, camera and settings that the program gives
 * it, which is what a person would see on it.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mGestures = true;
    private boolean mMyLocationButton = true;
    private boolean mCompass = true;

    public void setAllGesturesEnabled(boolean enabled) {
        mGestures = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButton = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        mCompass = enabled;
    }
}
