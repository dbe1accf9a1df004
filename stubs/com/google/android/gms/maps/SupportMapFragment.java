/*
 * Stand-in for Google Maps (a map renderer that can't be had here): the members that the program
 * calls. The map draws no tiles; it keeps the markers, camera and settings that the program gives
 * it, which is what a person would see on it.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * Never null here; Google Maps can return null.
     */
    public final GoogleMap getMap() {
        return mMap;
    }
}
