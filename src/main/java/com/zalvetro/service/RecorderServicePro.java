/*
 * Service that starts or stops call recording through the CallRecorderManager singleton. A start
 * command is either a stop request or a start attempt. A start proceeds only when the record-audio
 * permission is held and nothing is recording, and a Bluetooth headset rule may still block it.
 * startRecording then either shows an ignore notice or starts recording, and each notice goes
 * through showNotification, which also puts the service in the foreground. onDestroy stops the
 * recorder as well.
 */
package com.zalvetro.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.catrecorder.MainActivity;
import com.zalvetro.manager.CallRecorderManager;
import com.zalvetro.untils.PermissionUntil;

import java.util.Date;

public class RecorderServicePro extends Service {

	private final String TAG = "RecorderService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent , int flags , int startId) {
		Log.v(TAG , "onStartCommand()") ;
		try {
			// A stop request stops the recorder but leaves the service running; onDestroy calls
			// stop again whenever the service later ends.
			boolean isstop = intent.getBooleanExtra("stop" , false) ;
			if (isstop) {
				CallRecorderManager.getInstance(this).stop() ;
				return super.onStartCommand(intent , flags , startId) ;
			}
			boolean hasRecord_audio = PermissionUntil
					.checkRecord_audio(this) ;
			// Without the permission, the service ends without touching the recorder.
			if (!hasRecord_audio) {
				stopSelf() ;
				return super.onStartCommand(intent , flags , startId) ;
			}
			CallRecorderManager callRecorderManager = CallRecorderManager
					.getInstance(this) ;
			// A second start while recording only logs a warning, so the filename in the new
			// intent is not used.
			if (!callRecorderManager.isRecording()) {
				// With the reject rule on, the blocked branches only post the Bluetooth notice and
				// never call startRecording, so no recording starts for this command.
				if (callRecorderManager.isRejectBT()) {
					BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
							.getDefaultAdapter() ;
					// From API 14 only a connected headset blocks recording. Below that, any
					// enabled adapter blocks it, since profile connection state cannot be queried
					// there. A device without an adapter always records.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						if (mBluetoothAdapter != null && mBluetoothAdapter
								.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
							Log.i(TAG , "Enable reject bt connection.") ;
							showNotification(
									this ,
									R.drawable.ic_noti ,
									getString(R.string.app_name) ,
									getString(R.string.bt_unenable_descrip) ,
									MainActivity.class) ;
						} else {
							startRecording(intent , callRecorderManager) ;
						}
					} else {
						if (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
							Log.i(TAG , "Enable reject bt connection.") ;
							showNotification(
									this ,
									R.drawable.ic_noti ,
									getString(R.string.app_name) ,
									getString(R.string.bt_unenable_descrip) ,
									MainActivity.class) ;
						} else {
							startRecording(intent , callRecorderManager) ;
						}
					}
				} else {
					startRecording(intent , callRecorderManager) ;
				}

			} else {
				Log.w(TAG , "onStartCommand():Recording...") ;
			}
		} catch (Exception e) {

		}
		// Any exception above, including the one from a null intent, is swallowed, and the default
		// start result is returned.
		return super.onStartCommand(intent , flags , startId) ;
	}

	public void startRecording(Intent intent ,
			CallRecorderManager callRecorderManager) {
		String filename = intent.getStringExtra("filename") ;
		// setInit runs before the ignore check and start so both use this filename. The filename
		// is null if the extra is absent.
		callRecorderManager.setInit(filename) ;
		// When the call is ignored, nothing is recorded, but the ignore notice still puts the
		// service in the foreground.
		if (callRecorderManager.isIgnore()) {
			showNotification(
					this ,
					android.R.drawable.presence_audio_online ,
					getString(R.string.app_name) ,
					getString(R.string.ignore_recorder) ,
					MainActivity.class) ;
		} else {
			callRecorderManager.start() ;
			// With the icon option off, recording runs without startForeground ever being called.
			if (callRecorderManager.isShowRecordingIcon())
				showNotification(
						this ,
						android.R.drawable.presence_audio_busy ,
						getString(R.string.app_name) ,
						getString(R.string.recordering) ,
						MainActivity.class) ;
		}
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
		// Id 101 differs from the cloud service's 102, so the two foreground notifications do not
		// replace each other.
		startForeground(101 , myNoti) ;
	}

	@Override
	public void onCreate() {
		super.onCreate() ;
		Log.v(TAG , "onCreate()") ;
	}

	@Override
	public void onDestroy() {
		super.onDestroy() ;
		Log.v(TAG , "onDestroy()") ;
		// Ending the service always ends recording too, whether it stops through stopSelf or is
		// destroyed by the system.
		CallRecorderManager.getInstance(this).stop() ;
	}

}
