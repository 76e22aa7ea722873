/*
 * Posts and cancels the app's status-bar notifications under three fixed ids: an ongoing one, a
 * normal auto-cancel one, and a warning that opens the target activity with a
 * recording-not-working extra. A new post with the same id replaces the earlier one. Each poster
 * builds an intent for the given activity class with clearing flags and wraps it in a
 * PendingIntent. It fills a Notification by hand before Honeycomb and uses
 * NotificationCompat.Builder from Honeycomb on. The cancel helpers clear the ongoing and normal
 * ids.
 */
package com.zalvetro.untils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.zalvetro.db.Constant;

import java.util.Date;

public class NotiUntil {

	/**
	 * These ids go to NotificationManager notify and cancel; they must stay distinct, since posts
	 * with equal ids replace each other.
	 */
	public static final int ONGOING_ID = 2;
	public static final int NORMAL = 1;
	public static final int WARNING = 3;

	public static void setNotiOngoing(Context context, int icon,
			String contentTitle, String contentText, Class show_class) {

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notifyIntent = new Intent(context, show_class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// FLAG_UPDATE_CURRENT keeps an earlier matching PendingIntent, such as the normal
		// notification's, working.
		PendingIntent appIntent = PendingIntent.getActivity(context, 0,
				notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification myNoti = new Notification();
		// Before Honeycomb, only the raw fields are set: no content title or text is attached, the
		// default sound plays, and the ongoing flag keeps the entry from being swiped away.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			myNoti.icon = icon;
			myNoti.flags = Notification.FLAG_ONGOING_EVENT;
			myNoti.tickerText = contentText;// 通知首次出现在通知栏，带上升动画效果的
			myNoti.defaults = Notification.DEFAULT_SOUND; // 使用默认声音
			myNoti.tickerText = contentText;
			myNoti.contentIntent = appIntent;
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context);
			myNoti = builder.setContentIntent(appIntent).setSmallIcon(icon)
					.setTicker(contentText).setWhen(new Date().getTime())
					.setAutoCancel(false).setContentTitle(contentTitle)
					.setContentText(contentText).build();
			// Assigning flags replaces whatever flags the builder set instead of adding to them,
			// leaving FLAG_ONGOING_EVENT as the only flag.
			myNoti.flags = Notification.FLAG_ONGOING_EVENT;
		}
		// Under ONGOING_ID (2), repeated calls update a single ongoing entry, which stays until
		// cancelNotiOngoing runs.
		notificationManager.notify(ONGOING_ID, myNoti);
	}

	public static void setNotiType(Context context, int icon,
			String contentTitle, String contentText, Class show_class) {

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notifyIntent = new Intent(context, show_class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// With flags 0, an existing PendingIntent for an equal intent is reused as it is rather
		// than updated.
		PendingIntent appIntent = PendingIntent.getActivity(context, 0,
				notifyIntent, 0);
		Notification myNoti = new Notification();
		// Before Honeycomb, the ticker here is the title, while the builder branch uses the
		// content text as the ticker.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			myNoti.icon = icon;
			myNoti.flags = Notification.FLAG_AUTO_CANCEL;
			myNoti.tickerText = contentTitle;// 通知首次出现在通知栏，带上升动画效果的
			myNoti.defaults = Notification.DEFAULT_SOUND; // 使用默认声音
			myNoti.contentIntent = appIntent;
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context);
			myNoti = builder.setContentIntent(appIntent).setSmallIcon(icon)
					.setTicker(contentText).setWhen(new Date().getTime())
					.setAutoCancel(true).setContentTitle(contentTitle)
					.setContentText(contentText).build();
		}
		notificationManager.notify(NORMAL, myNoti);
	}

	/**
	 * Shows a warning that opens the activity with the recording-not-working
	 * extra set.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setNotiWARNING(Context context, int icon,
			String contentTitle, String contentText, Class show_class) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notifyIntent;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			notifyIntent = new Intent(context, show_class);
		} else {
			// From Honeycomb on, the intent comes from makeRestartActivityTask. The setFlags call
			// below replaces the flags that call set with the four listed ones, because setFlags
			// overwrites rather than adds.
			notifyIntent = Intent.makeRestartActivityTask(new ComponentName(
					context, show_class));
		}
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The target activity can read this extra under MESSAGE_RECORDING_NOT_WORKING; its value
		// is always "yes".
		notifyIntent.putExtra(Constant.MESSAGE_RECORDING_NOT_WORKING, "yes");
		PendingIntent appIntent = PendingIntent.getActivity(context, 0,
				notifyIntent, 0);
		Notification myNoti = new Notification();
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			myNoti.icon = icon;
			myNoti.flags = Notification.FLAG_AUTO_CANCEL;
			myNoti.tickerText = contentTitle;// 通知首次出现在通知栏，带上升动画效果的
			myNoti.defaults = Notification.DEFAULT_SOUND; // 使用默认声音
			myNoti.contentIntent = appIntent;
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context);
			myNoti = builder.setContentIntent(appIntent).setSmallIcon(icon)
					.setTicker(contentText).setWhen(new Date().getTime())
					.setAutoCancel(true).setContentTitle(contentTitle)
					.setContentText(contentText).build();
		}
		// The warning is posted under WARNING (3), which neither cancel helper below clears;
		// auto-cancel removes it when tapped.
		notificationManager.notify(WARNING, myNoti);
	}

	public static void cancelNotiOngoing(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(ONGOING_ID);
	}

	public static void cancelNoti(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NORMAL);
	}
}
