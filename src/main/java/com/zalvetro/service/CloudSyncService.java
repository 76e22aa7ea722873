/*
 * Foreground service that starts one cloud upload pass and waits for its outcome. onStartCommand
 * checks the login and auto-upload preferences, then passes the wifi-only and "all" options to the
 * Google Drive or Dropbox manager and posts a foreground notification. A local broadcast of sync
 * complete or sync failed stops the service through the receiver, which onCreate registers and
 * onDestroy removes.
 */
package com.zalvetro.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.catrecorder.MainActivity;
import com.zalvetro.cloud.DropboxManager;
import com.zalvetro.cloud.GoogleDriveManager;
import com.zalvetro.db.Constant;
import com.zalvetro.db.ItemDAO;

import java.util.Date;

public class CloudSyncService extends Service {

	private final String TAG = "CloudSyncService";
	protected ItemDAO itemDAO;

	private Context context;
	protected SharedPreferences preferences;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent , int flags , int startId) {

		/**
		 * sync recordings to the selected cloud platform
		 */
		try {
			// A null intent makes this call throw; the catch below then stops the service.
			boolean isall = intent.getBooleanExtra("all", false) ;
			boolean logined = preferences.getBoolean(
					Constant.PREFENCE_CLOUD_LOGINED , false) ;
			boolean auto_upload = preferences.getBoolean(
					Constant.PREFENCE_IS_AUTO_CLOUD_UPDATE , true) ;
			// If the user is not logged in or auto upload is off, the service ends at once. Auto
			// upload counts as on when the preference was never saved.
			if (!logined || !auto_upload)
				stopSelf() ;
			else {
				String platform = preferences.getString(
						Constant.PREFENCE_CLOUD_PLATFORM , "") ;
				// Drive is chosen only when the stored platform exactly equals the localized
				// Google Drive label. Any other value, including the empty default, goes to
				// Dropbox.
				if (platform.equals(getString(R.string.google_drive))) {
					GoogleDriveManager driveManager = new GoogleDriveManager(
							this) ;
					// Wifi-only defaults to true when it was never set. The Drive manager gets the
					// service itself as its context, while Dropbox gets the application context.
					driveManager
							.syncFileTask(
									preferences.getBoolean(
											Constant.PREFENCE_ONLY_WIFI_CONNECT ,
											true) , isall) ;
				} else {
					DropboxManager dropboxManager = new DropboxManager(
							getApplicationContext()) ;
					dropboxManager
							.syncFileTask(
									preferences.getBoolean(
											Constant.PREFENCE_ONLY_WIFI_CONNECT ,
											true) , isall) ;
				}

				// The notification is posted after syncFileTask returns, so the service enters the
				// foreground only once the task has been handed off.
				showNotification(
						this ,
						R.drawable.uploading_anim ,
						getString(R.string.app_name) ,
						getString(R.string.cloud_backup) ,
						MainActivity.class) ;
			}

		} catch (Exception e) {
			stopSelf() ;
		}
		return super.onStartCommand(intent , flags , startId) ;
	}

	public void showNotification(Context context , int icon ,
			String contentTitle , String contentText , Class<?> show_class) {
		Intent notifyIntent = new Intent(context , show_class) ;
		notifyIntent
				.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP) ;
		PendingIntent appIntent = PendingIntent.getActivity(context , 0 ,
				notifyIntent , 0) ;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context) ;
		Notification myNoti = builder.setContentIntent(appIntent).setSmallIcon(icon)
				.setTicker(contentText).setWhen(new Date().getTime())
				.setAutoCancel(true).setContentTitle(contentTitle)
				.setContentText(contentText).build() ;
		// startForeground posts the notification under id 102 and keeps the service in the
		// foreground until it stops. The id differs from the recorder service's 101.
		startForeground(102 , myNoti) ;
	}

	@Override
	public void onCreate() {
		super.onCreate() ;
		Log.v(TAG , "onCreate()") ;
		// context must be set before registerBroadcast, which gets the LocalBroadcastManager from
		// it. preferences is needed by every onStartCommand, which Android always runs after
		// onCreate.
		context = this ;
		preferences = PreferenceManager.getDefaultSharedPreferences(this) ;
		itemDAO = new ItemDAO(this) ;
		registerBroadcast() ;

	}

	@Override
	public void onDestroy() {
		super.onDestroy() ;
		Log.v(TAG , "onDestroy()") ;
		unregister() ;
	}

	/**
	 * Either registered action, success or failure alike, ends the service, and its foreground
	 * notification goes with it.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context , Intent intent) {
			stopSelf() ;
		}
	} ;

	public void registerBroadcast() {
		IntentFilter intentFilter = new IntentFilter() ;
		intentFilter.addAction(Constant.ACTION_SYNC_COMPELETE) ;
		intentFilter.addAction(Constant.ACTION_SYNC_FAILED) ;
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context) ;
		lbm.registerReceiver(receiver , intentFilter) ;
	}

	public void unregister() {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context) ;
		lbm.unregisterReceiver(receiver) ;
	}

}
