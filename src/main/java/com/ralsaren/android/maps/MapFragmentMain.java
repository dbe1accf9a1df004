/*
 * Main map with one marker for each stored radio that passes the user's filter preference. mMap
 * links every marker to its radio. A tap on a marker's info window uses it to open a conversation,
 * and picking a search suggestion uses it to open the matching marker's window. Markers are
 * rebuilt in onStart and on each broadcast the receiver gets between onResume and onPause. Search
 * text queries the radios with GPS and hands a cursor adapter to MainActivity. Suggestion
 * positions index the list kept from that query.
 */
package com.ralsaren.android.maps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.provider.BaseColumns;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;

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
import com.ralsaren.android.ConversationActivity;
import com.ralsaren.android.MainActivity;
import com.ralsaren.android.R;
import com.ralsaren.android.TrboApplication;
import com.ralsaren.android.core.database.Radio;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.core.database.util.Subscriber;

import java.util.HashMap;
import java.util.List;

public class MapFragmentMain extends SupportMapFragment implements GoogleMap.OnInfoWindowClickListener,
		SearchView.OnQueryTextListener, SearchView.OnCloseListener {
	/**
	 * Tag for log output.
	 */
	private static final String TAG = MapFragmentMain.class.getCanonicalName();

    /**
     * Rebuilds all markers when a radio registration or location-change broadcast arrives.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.i(TAG, "BroadcastReceiver : onReceive");
        	
    		updateMarkers();        	
        }
    };
	
	/**
	 * Keys are the Marker objects that addMarker returns. The map is cleared together with the
	 * GoogleMap so no entry outlives its marker.
	 */
	private HashMap<Marker, Radio> mMap = new HashMap<Marker, Radio>();
    
	/**
	 * Without a ready map, neither markers nor mMap change.
	 */
	private void updateMarkers() {
		GoogleMap map = getMap();
		if (map != null) {
			
			// Clear all markers
			map.clear();
			
			// Clear map list
			mMap.clear();
			
			// Request filter from user preferences
			int filter = Preferences.getMapFilter(getActivity());

			// Add corresponding marker to the map
			List<Radio> list = DatabaseHelper.get(getActivity()).getRadioList();
			// The filter is a bit set. Bit 4 shows offline radios, bit 2 shows online radios
			// without GPS, and bit 1 shows online radios with GPS. Example: filter 5 (4 + 1) shows
			// offline radios and online radios with GPS, and hides online radios without GPS.
			for(Radio radio : list) {
				if(!radio.getOnline() && (filter & 4) == 4) {
					addMarker(radio);
				} else if(radio.getOnline() && !radio.getGpsEnabled() && (filter & 2) == 2) {
					addMarker(radio);
				} else if(radio.getOnline() && radio.getGpsEnabled() && (filter & 1) == 1) {
					addMarker(radio);
				}
			}

			// Set on each refresh while a map exists, so info-window taps reach onInfoWindowClick.
			map.setOnInfoWindowClickListener(this);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Setup is skipped when Play Services are missing, need an update, or are disabled.
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		if (errorCode == ConnectionResult.SERVICE_MISSING
				|| errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| errorCode == ConnectionResult.SERVICE_DISABLED) {
			return;
		}
		
		if (getMap() == null) {
			return;
		}
		
		getMap().setMyLocationEnabled(true);

		// Applies the stored type through setMapType, so codes outside 1 to 4 leave the default
		// type.
		setMapType(Preferences.getMapType(getActivity()));
		
		LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Uses the passive provider's last fix without asking for a new one. A null fix leaves the
		// camera where it is.
		Location location = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		if(location != null) {
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			
			// Zoom 17 matches moveTo, used by showMyLocation and suggestion picks.
			CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(17).build();
			getMap().moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}

		// Markers are drawn after the camera move and do not move the camera themselves.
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
     * Adds a marker for the radio and remembers which radio it belongs to.
     */
    private void addMarker(Radio radio) {
    	// Radios lacking either coordinate get no marker. Zero coordinates are still drawn here,
    	// unlike the isLegalLocation check used by the single-radio map.
    	if(radio != null && radio.getLat() != null && radio.getLng() != null) {
	        Marker marker = getMap().addMarker(new MarkerOptions()
	                .draggable(false)
	                .flat(true)
	                .position(new LatLng(radio.getLat(), radio.getLng()))
	                .title(radio.getDisplayName())
	                .icon(BitmapDescriptorFactory.fromBitmap(TrboApplication.getImageCache(getActivity()).loadMarker(radio, getActivity(), getResources().getDimensionPixelSize(R.dimen.map_marker_size))))
	        );
	        // Records which radio the marker stands for, for info-window taps and suggestion
	        // lookups.
	        mMap.put(marker, radio);
    	}
    }
    
	/**
	 * Codes 1 to 4 select normal, satellite, terrain and hybrid, and other values change nothing.
	 * getMap must be ready here.
	 */
	public void setMapType(int type) {
		if(type == 1) {
			getMap().setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL);
		} else if(type == 2) {
			getMap().setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE);
		} else if(type == 3) {
			getMap().setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_TERRAIN);
		} else if(type == 4) {
			getMap().setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_HYBRID);
		}
	}
	
	/**
	 * Opens the conversation with the radio of the clicked marker.
	 */
	@Override
    public void onInfoWindowClick(Marker marker) {
		// Open conversation for radio 
		// Throws if the marker is not in the map, so markers must only be added through addMarker.
		ConversationActivity.start(getActivity(), Subscriber.fromRadio(mMap.get(marker)));
    }

	/** Shows the device's own position and moves there when it is known. */
	public void showMyLocation() {
		// Assumes a ready map. The camera moves only when the passive provider has a last known
		// fix.
		getMap().setMyLocationEnabled(true);
		LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		Location location = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		if (location != null) {
			moveTo(new LatLng(location.getLatitude(), location.getLongitude()));
		}
	}

	/**
	 * Moves the camera at once, with no animation, to zoom 17.
	 */
	private void moveTo(LatLng latLng) {
		getMap().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(17).build()));
	}

	/** The radios on the map that the search text finds, offered as suggestions. */
	private List<Radio> mSuggestions;

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting only refreshes the suggestions for the final text.
		return onQueryTextChange(query);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Cursor rows follow the order of mSuggestions, so a suggestion's position indexes that
		// list directly.
		mSuggestions = DatabaseHelper.get(getActivity()).getRadioListWithGps(newText);
		// Cursor adapters need the _ID column. The host must be MainActivity because of the cast
		// below.
		MatrixCursor cursor = new MatrixCursor(new String[] {BaseColumns._ID, "name"});
		for (Radio radio : mSuggestions) {
			cursor.addRow(new Object[] {radio.getId(), radio.getDisplayName()});
		}
		((MainActivity) getActivity()).setSuggestionsAdapter(new SimpleCursorAdapter(getActivity(),
				android.R.layout.simple_list_item_1, cursor, new String[] {"name"}, new int[] {android.R.id.text1}, 0));
		// Returning true marks the text change as handled here.
		return true;
	}

	@Override
	public boolean onClose() {
		// Dropping the list makes later onSuggestionSelect calls return false. Returning false
		// lets the SearchView close as usual.
		mSuggestions = null;
		return false;
	}

	/** Moves to the suggested radio and shows its marker's info window. */
	public boolean onSuggestionSelect(int position) {
		// A position outside the current suggestions, or no list at all, is reported as unhandled.
		if (mSuggestions == null || position < 0 || position >= mSuggestions.size()) {
			return false;
		}
		Radio radio = mSuggestions.get(position);
		// The camera moves even when the radio has no marker on the map, for example when the
		// filter hides it.
		moveTo(new LatLng(radio.getLat(), radio.getLng()));
		// Matches by id rather than by object because the suggestion list comes from its own
		// query. Every matching marker opens its info window.
		for (java.util.Map.Entry<Marker, Radio> entry : mMap.entrySet()) {
			if (entry.getValue().getId() == radio.getId()) {
				entry.getKey().showInfoWindow();
			}
		}
		return true;
	}
}
