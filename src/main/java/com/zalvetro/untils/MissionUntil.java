package com.zalvetro.untils;

import android.content.Context;
import android.content.SharedPreferences;

public class MissionUntil {

	public static void startMission(SharedPreferences preferences, Context context) {
	}
}
