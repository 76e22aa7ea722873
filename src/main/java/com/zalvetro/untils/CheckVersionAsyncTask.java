package com.zalvetro.untils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.zalvetro.db.Constant;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the version listed on the store page and answers with ACTION_CHECK_VERSION_NEW when it is
 * higher than the installed one, ACTION_CHECK_VERSION_NOT otherwise or when the page can't be read.
 */
public class CheckVersionAsyncTask extends AsyncTask<String, Void, String> {

	/** The store page's address without the package name. */
	public static String storeUrl = "https://play.google.com/store/apps/details?id=";

	private Activity activity;
	private String versionName;

	public CheckVersionAsyncTask(Activity activity, String versionName) {
		this.activity = activity;
		this.versionName = versionName;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			StringBuilder page = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null)
					page.append(line).append('\n');
			} finally {
				reader.close();
				connection.disconnect();
			}
			int mark = page.indexOf("itemprop=\"softwareVersion\"");
			if (mark < 0)
				return null;
			int start = page.indexOf(">", mark) + 1;
			return page.substring(start, page.indexOf("<", start)).trim();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String storeVersion) {
		boolean isNew = storeVersion != null && compare(storeVersion, versionName) > 0;
		activity.sendBroadcast(new Intent(isNew ? Constant.ACTION_CHECK_VERSION_NEW : Constant.ACTION_CHECK_VERSION_NOT));
	}

	/** Compares "1.10.2" and "1.9" part by part as numbers; a missing part counts as 0. */
	private static int compare(String a, String b) {
		String[] as = a.split("\\."), bs = b.split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			int x = i < as.length ? number(as[i]) : 0, y = i < bs.length ? number(bs[i]) : 0;
			if (x != y)
				return x < y ? -1 : 1;
		}
		return 0;
	}

	private static int number(String part) {
		String digits = part.replaceAll("\\D", "");
		return digits.length() == 0 ? 0 : Integer.parseInt(digits);
	}
}
