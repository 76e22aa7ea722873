/*
 * Subclasses extend this activity to get a context, the default preferences and an ItemDAO, all
 * set before the framework's onCreate. It also applies the stored language and offers one-call
 * alert, toast and progress dialogs. Its static hooks write menu, click and select events to the
 * log under one tag.
 */
package com.zalvetro.catrecorder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.db.Constant;
import com.zalvetro.db.ItemDAO;
import com.zalvetro.untils.LanguageUntil;

/**
 * Base of every screen: the shared preferences, database access, the stored language and the
 * common dialogs.
 */
public class ActivitySupport extends AppCompatActivity {

	private static final String TAG = "ActivitySupport";

	public SharedPreferences preferences;
	public Context context;
	public ItemDAO itemDAO;

	private ProgressDialog progDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These fields are set before super.onCreate. A subclass can use them as soon as its own
		// super.onCreate call returns.
		context = this;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		itemDAO = new ItemDAO(this);
		// The language is stored as a string and parsed to an int, with "0" when it is unset. A
		// non-numeric stored value makes parseInt throw.
		LanguageUntil.onActivityCreateSetLanguage(this, Integer.parseInt(preferences.getString(Constant.PREFENCE_LANGUAGE, "0")));
		super.onCreate(savedInstanceState);
	}

	public void showDialog(String message) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public void showProgDialog() {
		// Any earlier dialog is closed first, so repeated calls leave one dialog at most.
		closeProgDialog();
		progDialog = ProgressDialog.show(this, null, getString(R.string.loading), true);
	}

	public void closeProgDialog() {
		if (progDialog != null && progDialog.isShowing())
			progDialog.dismiss();
		// The field is cleared even when the dialog was already hidden, so a second close does
		// nothing.
		progDialog = null;
	}

	// Analytics hooks: the analytics service is not part of this build, so they only log.
	public static void sendMenuAction(String screen, String action) {
		// The hooks are static, so they can be called without an activity instance.
		Log.i(TAG, "menu " + screen + ": " + action);
	}

	public static void sendClickAction(String screen, String action) {
		Log.i(TAG, "click " + screen + ": " + action);
	}

	public static void sendSelectAction(String screen, String action) {
		Log.i(TAG, "select " + screen + ": " + action);
	}
}
