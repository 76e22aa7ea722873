package com.zalvetro.untils;

import android.app.Activity;
import android.os.AsyncTask;

public class CheckVersionAsyncTask extends AsyncTask<String, Void, String> {

	private Activity activity;
	private String versionName;

	public CheckVersionAsyncTask(Activity activity, String versionName) {
		this.activity = activity;
		this.versionName = versionName;
	}

	@Override
	protected String doInBackground(String... params) {
		return null;
	}
}
