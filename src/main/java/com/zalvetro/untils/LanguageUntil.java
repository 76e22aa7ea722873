package com.zalvetro.untils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.catrecorder.MainActivity;

import java.util.Locale;

public class LanguageUntil {

	private static final String TAG = "LanguageUntil";

	/**
	 * Entry 0 is the system language, and entry i shows getLocales()[i - 1]. These are the same
	 * positions the other methods take.
	 */
	public static String[] getDisplayList(Context context) {
		Locale[] locales = getLocales();
		String[] arrayString = new String[locales.length + 1];
		for (int i = 0; i < arrayString.length; i++) {
			if (i == 0) {
				arrayString[0] = context.getString(R.string.system_language);
			} else {
				arrayString[i] = locales[i - 1].getDisplayName(context
						.getResources().getConfiguration().locale);
			}

		}
		return arrayString;
	}

	public static void changeToTheme(Activity activity) {

		// Finishes the current activity and starts MainActivity again in a cleared task, so no
		// screen is left with the old settings.
		activity.finish();
		Intent intent = new Intent(activity,
				MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);

	}

	/**
	 * use to active activity setting resource language
	 */
	public static void onActivityCreateSetLanguage(Context context, int position) {
		Resources res = context.getResources();
		Configuration conf = res.getConfiguration();
		String language = getLanguage(position);
		String country = getCountry(position);
		// Both the language and the country are compared, so the two zh entries differ.
		if (!conf.locale.getLanguage().equals(language) || !conf.locale.getCountry().equalsIgnoreCase(country)) {
			conf.locale = new Locale(language.toLowerCase(),
					country.toLowerCase());

			DisplayMetrics dm = res.getDisplayMetrics();
			res.updateConfiguration(conf, dm);
			// Dates formatted with the default locale follow the chosen language too.
			Locale.setDefault(conf.locale);
			Log.i(TAG, "Set language: " + conf.locale.getDisplayName());

		}
	}

	private static String getLanguage(int position) {
		String language;
		if (position == 0) {
			language = Resources.getSystem().getConfiguration().locale.getLanguage();
		} else {
			// Positions below 0 or above the number of locales throw
			// ArrayIndexOutOfBoundsException.
			language = getLocales()[position - 1].getLanguage();
		}
		return language;
	}

	private static String getCountry(int position) {
		String country;
		if (position == 0) {
			country = Resources.getSystem().getConfiguration().locale.getCountry();
		} else {
			country = getLocales()[position - 1].getCountry();
		}
		return country;
	}

	/**
	 * This order defines the positions: adding or moving an entry shifts every position after it.
	 * A new array is built on each call.
	 */
	public static Locale[] getLocales() {
		Locale[] la = new Locale[] {
				new Locale("en", ""), // English
				new Locale("fr", ""), // French
				new Locale("es", ""), // Spanish
				new Locale("pt", ""), // Portuguese
				new Locale("ja", ""), // Japanese
				new Locale("ko", ""), // Korean
				new Locale("de", ""), // Deutsch
				new Locale("ru", ""), // Russian
				new Locale("ar", ""), // Arabic
				new Locale("zh", "CN"), // China
				new Locale("zh", "TW") // Taiwan
		};
		return la;
	}

}
