/*
 * Derives the theme from one preference and hands out the matching drawable suffix and fixed
 * colours for the background, the boxes and the text.
 */
package com.zalvetro.untils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.zalvetro.db.Constant;

/**
 * "prefence_theme" "0" is the light theme, "1" the dark one. getType gives the suffix of the
 * themed drawable names.
 */
public class ThemeUntil {

	public static String getType(SharedPreferences preferences) {
		return isDark(preferences) ? "dark" : "light";
	}

	private static boolean isDark(SharedPreferences preferences) {
		// Any stored value other than "1", including a missing one, counts as light because the
		// default is "0".
		return "1".equals(preferences.getString(Constant.PREFENCE_THEME, "0"));
	}

	public static int getBGColor(SharedPreferences preferences) {
		return isDark(preferences) ? Color.rgb(0xCF, 0xD8, 0xDC) : Color.rgb(0xF5, 0xF5, 0xF5);
	}

	public static int getThemeBox(SharedPreferences preferences) {
		return isDark(preferences) ? Color.rgb(0xB0, 0xBE, 0xC5) : Color.rgb(0xE3, 0xF2, 0xFD);
	}

	public static int getTextColor(SharedPreferences preferences) {
		return isDark(preferences) ? Color.rgb(0x26, 0x32, 0x38) : Color.rgb(0x21, 0x21, 0x21);
	}

	/**
	 * Delegates to LanguageUntil; nothing here reads the theme.
	 */
	public static void changeToTheme(Activity activity) {
		LanguageUntil.changeToTheme(activity);
	}
}
