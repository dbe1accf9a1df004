/*
 * Shows a single radio's position on a map that does not respond to gestures. The radio is first
 * loaded in onCreate from the id in the saved state or the fragment arguments. updateMarkers then
 * replaces it with the host activity's radio whenever that activity implements Parent.
 * updateMarkers clears the map, adds one marker with its info window open, and centres the camera
 * there at zoom 15. It runs from onStart and whenever the receiver, registered from onResume to
 * onPause, gets one of two broadcast actions.
 */
package com.ralsaren.android.maps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ns.android.logger.Log;
import com.ralsaren.android.preferences.Preferences;
import com.ralsaren.android.R;
import com.ralsaren.android.TrboApplication;
import com.ralsaren.android.core.database.Radio;
import com.ralsaren.android.core.database.util.DatabaseHelper;

public class MapFragmentConversation extends SupportMapFragment {
	
	/**
	 * Tag for log output.
	 */
	private static final String TAG = MapFragmentConversation.class.getCanonicalName();
	
	/**
	 * The same key serves as the fragment-argument key and the saved-state key.
	 */
	public static final String EXTRA_RADIO = MapFragmentConversation.class.getCanonicalName() + ".EXTRA_RADIO";

	/** The activity that shows this map tells which radio it is about. */
	public interface Parent {
		/**
		 * Called on every marker refresh, and its result replaces mRadio, even if it is null.
		 */
		Radio getRadio();
	}
	
	/**
	 * Stays null when no id was given, and isLegalLocation then leaves the map empty.
	 */
	private Radio mRadio;
	
    /**
     * Redraws the marker when a radio registration or location-change broadcast arrives, but only
     * while the fragment is between onResume and onPause.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.i(TAG, "BroadcastReceiver : onReceive");
        	
    		updateMarkers();        	
        }
    };
    
	public void updateMarkers() {
		// A host that implements Parent always wins over the copy loaded in onCreate. Otherwise
		// that loaded copy is shown as it was read.
		if (getActivity() instanceof Parent) {
			mRadio = ((Parent) getActivity()).getRadio();
		}
		// getMap can return null before the map is ready, and then nothing is drawn.
		GoogleMap map = getMap();
		if (map != null) {
			// Clearing first keeps the map at one marker at most across repeated refreshes.
			map.clear();
			// A radio without a stored position (or with zero coordinates, which stand for none)
			// leaves the map empty and the camera unmoved.
			if(MapFragmentHelper.isLegalLocation(mRadio)) {
				LatLng azelLatLng = new LatLng(mRadio.getLat(), mRadio.getLng());
				addMarker(mRadio, azelLatLng);

				CameraPosition cameraPosition = new CameraPosition.Builder().target(azelLatLng).zoom(15).build();
				getMap().moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Map setup is skipped when Play Services are missing, need an update, or are disabled.
		// Other result codes carry on.
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		if (errorCode == ConnectionResult.SERVICE_MISSING
				|| errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| errorCode == ConnectionResult.SERVICE_DISABLED) {
			return;
		}
		
		if (getMap() == null) {
			return;
		}
		
		// Preference codes 1 to 4 select normal, satellite, terrain and hybrid. Any other value
		// keeps the map's current type.
		if(Preferences.getMapType(getActivity()) == 1) {
			getMap().setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL);
		} else if(Preferences.getMapType(getActivity()) == 2) {
			getMap().setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE);
		} else if(Preferences.getMapType(getActivity()) == 3) {
			getMap().setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_TERRAIN);
		} else if(Preferences.getMapType(getActivity()) == 4) {
			getMap().setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_HYBRID);
		}
		
		// The own-location dot is shown, but gestures, the my-location button and the compass are
		// off, so the camera stays on the radio.
		getMap().setMyLocationEnabled(true);
		getMap().getUiSettings().setAllGesturesEnabled(false);
		getMap().getUiSettings().setMyLocationButtonEnabled(false);
		getMap().getUiSettings().setCompassEnabled(false);

		updateMarkers();
	}
	
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralsaren.action.ACTION_REGISTER_RADIO");
        intentFilter.addAction("com.ralsaren.action.ACTION_GOT_LOCATION_CHANGED");
        // This must stay paired with the unregister call in onPause. Unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
    }
	
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Restores the shown radio from the saved state or from the fragment arguments.
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// -1 means no radio, and it is also the fallback when the key is absent.
		long radioId = -1;
		if (savedInstanceState != null) {
			radioId = savedInstanceState.getLong(EXTRA_RADIO, -1);
		} else if (getArguments() != null) {
			radioId = getArguments().getLong(EXTRA_RADIO, -1);
		}
		
		// Skipping the lookup for -1 leaves mRadio null until a Parent host supplies one.
		if (radioId != -1) {
			mRadio = DatabaseHelper.get(getActivity()).getRadio(radioId);
		}
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		// The id is saved only when a radio is known. Otherwise a recreated fragment reads -1.
		if (mRadio != null) {
			outState.putLong(EXTRA_RADIO, mRadio.getId());
		}
    }
	
    /**
     * Adds a marker for the radio and shows its info window.
     */
    private void addMarker(Radio radio, LatLng latLng) {
    	// Needs a radio with both coordinates. The marker icon comes from the application's image
    	// cache, sized by the map_marker_size dimension.
    	if(radio != null && radio.getLat() != null && radio.getLng() != null) {
	        Marker marker = getMap().addMarker(new MarkerOptions()
	                .draggable(false)
	                .flat(true)
	                .position(latLng)
	                .title(radio.getDisplayName())
	                .icon(BitmapDescriptorFactory.fromBitmap(TrboApplication.getImageCache(getActivity()).loadMarker(radio, getActivity(), getResources().getDimensionPixelSize(R.dimen.map_marker_size))))
	        );
	        // The info window opens right away, so the radio's name shows without a tap.
	        marker.showInfoWindow();
    	}
    }
}
