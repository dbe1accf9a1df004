package com.ralsaren.android.maps;

import android.support.v4.app.Fragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ralsaren.android.core.database.Radio;

import java.util.List;

public class MapFragmentHelper {

    /**
     * Creates the main map fragment, or a stub when the map cannot be shown.
     */
    public static Fragment checkAndCreateMapFragmentMain(Context c) {
        Fragment result;
        if(shouldUseStub(c)) {
        	result = new MapFragmentStub();
        } else {
        	result = new MapFragmentMain();
        }
        return result;
    }
    
    /**
     * The radio id goes in as a fragment argument so it survives the fragment being recreated by
     * the system.
     */
    public static Fragment checkAndCreateMapFragmentConversation(Context c, long radioId) {
        Fragment result;
        if(shouldUseStub(c)) {
        	result = new MapFragmentStub();
        } else {
            result = new MapFragmentConversation();
            Bundle args = new Bundle();
            args.putLong(MapFragmentConversation.EXTRA_RADIO, radioId);
            result.setArguments(args);
        }
        return result;
    }

    /**
     * A stub is used when Google Play Services are missing or outdated and the
     * Google Play Store is not installed.
     */
    public static boolean shouldUseStub(Context c) {
        boolean showStub = false;
        // A disabled service is not checked here, so a real map fragment is still created in that
        // case, and its own onStart then skips setup.
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(c);
        if (errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            // With the store present a real map fragment is created, leaving Play Services to be
            // installed or updated; only without the store is the stub used.
            showStub = isGooglePlayStoreInstalled(c) ? false : true;
        }
        return showStub;
    }

    /**
     * Checks whether the Google Play Store is installed on the device.
     */
    public static boolean isGooglePlayStoreInstalled(Context c) {
        boolean result = false;
        // Includes packages that were uninstalled but kept their data, so such a store still
        // counts as installed.
        final int flags = PackageManager.GET_UNINSTALLED_PACKAGES;
        final List<PackageInfo> packages = c.getPackageManager().getInstalledPackages(flags);
        for (PackageInfo pi : packages) {
            if (pi.packageName.equals("com.google.market")
                    || pi.packageName.equals("com.android.vending")) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * A radio can be shown on a map when it has a position; a coordinate of 0 means none, as in
     * DatabaseHelper.getRadioListWithGps.
     */
    public static boolean isLegalLocation(Radio radio) {
        return radio != null && radio.getLat() != null && radio.getLng() != null
                && radio.getLat() != 0 && radio.getLng() != 0;
    }
}
