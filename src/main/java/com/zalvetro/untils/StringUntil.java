/*
 * Formats times, durations and file sizes for display, and names the per-day folders that
 * recordings are stored in. The same long2dateStr result rebuilds a recording's path in the
 * trashcan cleanup and in the tests.
 */
package com.zalvetro.untils;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.zalvetro.catrecoder.pro.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUntil {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * The name of a recording's per-day folder, e.g. "2024-05-31".
	 */
	public static String long2dateStr(long time) {
		// Locale.US keeps the folder name's digits the same whatever the device language, so a
		// path built later matches the folder created earlier.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
	}

	public static String getDateStr() {
		return long2dateStr(new Date().getTime());
	}

	public static String getFileInfo(String path) {
		long size = new File(path).length();
		if (size < 1024)
			return size + " B";
		// For example, 1536 bytes gives "1.5 KB" and 3145728 gives "3.0 MB"; a missing file has
		// length 0 and shows "0 B".
		if (size < 1024 * 1024)
			return String.format(Locale.US, "%.1f KB", size / 1024f);
		return String.format(Locale.US, "%.1f MB", size / (1024f * 1024f));
	}

	/**
	 * Throws when the file has no readable duration.
	 */
	public static String getMediaLength(String path) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			long seconds = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
			// For example, a duration of 3725000 ms becomes 3725 s and prints "01:02:05"; the
			// hours are not wrapped at 24.
			return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		} finally {
			retriever.release();
		}
	}

	public static String compareHourTime(Context context, long time) {
		long diff = new Date().getTime() - time;
		if (diff < HOUR)
			return diff / MINUTE + context.getString(R.string.minute);
		if (diff < DAY)
			return diff / HOUR + context.getString(R.string.hour);
		return diff / DAY + context.getString(R.string.days);
	}

	public static String long2TimeShort(long time) {
		return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));
	}

	public static long daysOfTwo(long a, long b) {
		// Whole days come from integer division: 47 hours apart gives 1, so the trashcan's ">=
		// countdownDay" test counts full days only.
		return (b - a) / DAY;
	}

	public static String getDayOfWeek(Context context, long time) {
		return new SimpleDateFormat("EEEE", context.getResources().getConfiguration().locale).format(new Date(time));
	}

	public static String long2date(long time) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(time));
	}
}
