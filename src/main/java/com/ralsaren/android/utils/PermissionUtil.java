package com.ralsaren.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class PermissionUtil {
	public static final String APP_PERMISSIONS[] = {
			Manifest.permission.INTERNET,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.RECORD_AUDIO,
		    Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.CAMERA,
			Manifest.permission.PROCESS_OUTGOING_CALLS
	};

	/**
	 * Check permissions with APP_PERMISSIONS array
	 * @return true - if all permissions are granted
	 */
	public static boolean isAllPermisiionsGranted(Activity activity) {
		// Returns true for an empty array; otherwise stops at the first permission that is not
		// granted.
		boolean isPermitted = true;
		for (String permission : APP_PERMISSIONS) {
			isPermitted = ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
			if (!isPermitted)
				break;
		}

		return isPermitted;
	}

	/**
	 * Check that all given permissions have been granted by verifying that each entry in the
	 * given array is of the value {@link PackageManager#PERMISSION_GRANTED}.
	 */
	public static boolean verifyPermissions(int[] grantResults) {
		// At least one result must be checked.
		if(grantResults.length < 1){
			return false;
		}

		// Verify that each required permission has been granted, otherwise return false.
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
}
