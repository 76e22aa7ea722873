/*
 * Checks and requests the runtime permissions the recorder needs, all of them together through
 * PERMISSIONS, with a separate check for the microphone alone.
 */
package com.zalvetro.untils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUntil {

	/**
	 * The array is shared by checkAllPermission, requestAllPermission and the tests, which grant
	 * exactly these five; adding an entry changes all three.
	 */
	public static final String[] PERMISSIONS = {
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.PROCESS_OUTGOING_CALLS
	};

	public static boolean checkAllPermission(Context context) {
		for (String permission : PERMISSIONS) {
			// Stops at the first permission not granted, so the result is true only when all five
			// are.
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	/**
	 * The answer arrives in the activity's onRequestPermissionsResult with request code 0.
	 */
	public static void requestAllPermission(Activity activity) {
		ActivityCompat.requestPermissions(activity, PERMISSIONS, 0);
	}

	public static boolean checkRecord_audio(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
	}
}
