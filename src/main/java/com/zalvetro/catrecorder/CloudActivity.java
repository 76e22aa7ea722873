/*
 * Sign-in state lives in the default preferences. The redirect writes the token, the signed-in
 * flag and the platform, and the sign-out button removes these along with the last-backup time. A
 * manual backup starts CloudSyncService. The ACTION_SYNC_COMPELETE and ACTION_SYNC_FAILED local
 * broadcasts reach the receiver, which shows a toast and redraws the labels. The receiver is
 * registered only on the signed-in path and is unregistered in onDestroy.
 */
package com.zalvetro.catrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.db.Constant;
import com.zalvetro.service.CloudSyncService;
import com.zalvetro.untils.StringUntil;

/**
 * The cloud account ("platform" extra: the R.string.google_drive or R.string.DropBox label).
 * Signed out, it opens the platform's OAuth 2 page in the browser and closes; the page's redirect
 * (the manifest's intent filter) brings the access token back here, with the platform as state.
 * Signed in, it shows the platform and the last backup, backs up now and signs out.
 */
public class CloudActivity extends ActivitySupport {

	/**
	 * Sent as redirect_uri, the platform returns the token to this URI, so it has to equal the one
	 * registered for the client id.
	 */
	public static final String REDIRECT_URI = "com.zalvetro.catrecoder.pro://oauth2redirect";
	public static final String googleClientId = "YOUR_CLIENT_ID";

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the two registered actions arrive. Anything other than complete counts as
			// failed, and the labels are redrawn either way, so a new last-backup time shows.
			if (intent.getAction().equals(Constant.ACTION_SYNC_COMPELETE))
				showToast(getString(R.string.cloud_sync_compelete));
			else
				showToast(getString(R.string.cloud_sync_failed));
			initLayout();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri data = getIntent().getData();
		if (data != null) {
			// The redirect carries #access_token=...&token_type=bearer&state=<platform>
			Uri answer = Uri.parse("?" + data.getEncodedFragment());
			// Prefixing "?" turns the fragment into a query string that getQueryParameter can
			// read. For example, the fragment access_token=abc&state=X stores token abc and
			// platform X. A redirect without access_token stores nothing.
			if (answer.getQueryParameter("access_token") != null)
				preferences.edit().putString("prefence_cloud_token", answer.getQueryParameter("access_token"))
						.putBoolean(Constant.PREFENCE_CLOUD_LOGINED, true)
						.putString(Constant.PREFENCE_CLOUD_PLATFORM, answer.getQueryParameter("state")).commit();
		}
		// When not signed in, a plain launch opens the browser, and a redirect that brought no
		// token shows a toast. Both paths finish before any layout is set.
		if (!preferences.getBoolean(Constant.PREFENCE_CLOUD_LOGINED, false)) {
			if (data == null)
				startActivity(new Intent(Intent.ACTION_VIEW, authUri(getIntent().getStringExtra("platform"))));
			else
				showToast(getString(R.string.not_logged_cloud));
			finish();
			return;
		}
		setContentView(R.layout.activity_cloud);
		Toolbar toolbar = (Toolbar) findViewById(R.id.tl_custom);
		toolbar.setTitle(R.string.cloud_backup);
		setSupportActionBar(toolbar);

		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The manual backup passes the "all" extra as true.
				startService(new Intent(context, CloudSyncService.class).putExtra("all", true));
				sendClickAction("CloudActivity", "backup");
			}
		});
		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The last-backup time is removed too, so after the next sign-in the label shows
				// "never" until a backup succeeds.
				preferences.edit().remove("prefence_cloud_token").remove(Constant.PREFENCE_CLOUD_LOGINED)
						.remove(Constant.PREFENCE_CLOUD_PLATFORM).remove(Constant.PREFENCE_LAST_CLOUD_UPDATE).commit();
				sendClickAction("CloudActivity", "logout");
				finish();
			}
		});
		initLayout();

		IntentFilter filter = new IntentFilter(Constant.ACTION_SYNC_COMPELETE);
		filter.addAction(Constant.ACTION_SYNC_FAILED);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	/**
	 * Builds the implicit-grant URL. Any platform that is not the google_drive label, including
	 * null, goes to Dropbox. The label travels as state so the redirect can store it.
	 */
	private Uri authUri(String platform) {
		Uri.Builder builder;
		if (getString(R.string.google_drive).equals(platform))
			builder = Uri.parse("https://accounts.google.com/o/oauth2/v2/auth").buildUpon()
					.appendQueryParameter("client_id", googleClientId)
					.appendQueryParameter("scope", "https://www.googleapis.com/auth/drive.file");
		else
			builder = Uri.parse("https://www.dropbox.com/oauth2/authorize").buildUpon()
					.appendQueryParameter("client_id", Constant.appKey);
		// response_type=token makes the platform put the token in the redirect's fragment, which
		// onCreate parses.
		return builder.appendQueryParameter("response_type", "token")
				.appendQueryParameter("redirect_uri", REDIRECT_URI)
				.appendQueryParameter("state", platform).build();
	}

	private void initLayout() {
		((TextView) findViewById(R.id.textView1)).setText(preferences.getString(Constant.PREFENCE_CLOUD_PLATFORM, ""));
		// A stored 0 means no backup has succeeded yet, so the label shows the "never" string.
		long last = preferences.getLong(Constant.PREFENCE_LAST_CLOUD_UPDATE, 0);
		((TextView) findViewById(R.id.textView2)).setText(getString(R.string.last_backup, last == 0
				? getString(R.string.never) : StringUntil.long2date(last) + " " + StringUntil.long2TimeShort(last)));
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		super.onDestroy();
	}
}
