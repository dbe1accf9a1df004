/*
 * Stand-in for Google Maps (a map renderer that can't be had here): the members that the program
 * calls. The map draws no tiles; it keeps the markers, camera and settings that the program gives
 * it, which is what a person would see on it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    private final CameraPosition mCameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        mCameraPosition = cameraPosition;
    }

    CameraPosition getCameraPosition() {
        return mCameraPosition;
    }
}
