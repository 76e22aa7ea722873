package com.zalvetro.untils;

import android.content.Context;

public class ResourcesUntil {

	/**
	 * 0 when no drawable has that name.
	 */
	public static int getDrawable(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
