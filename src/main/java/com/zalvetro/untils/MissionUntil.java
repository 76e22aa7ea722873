package com.zalvetro.untils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalvetro.service.CloudSyncService;

public class MissionUntil {

	public static void startMission(SharedPreferences preferences, Context context) {
		// cloud: signed in with auto upload on, the pending uploads go out when the app opens
		{
			if (preferences.getBoolean("prefence_cloud_logined", false)
					&& preferences.getBoolean("prefence_is_auto_cloud_update", true))
				context.startService(new Intent(context, CloudSyncService.class));
		}
	}
}
