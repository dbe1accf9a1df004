package com.ralsaren.android.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralsaren.android.R;

/**
 * Shown instead of a map where the device has neither Google Play services nor its store: it
 * says that maps are not available.
 */
public class MapFragmentStub extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves adding the view to the container to the fragment manager. Attaching
        // it here as well would add it twice.
        return inflater.inflate(R.layout.fragment_map_stub, container, false);
    }
}
