/*
 * Resolves the folder that recordings live in, moves recordings between storage roots and measures
 * them. getSetPath turns the stored index into a root ending in a separator, and callers append
 * the "<date>/" folder and the file name to it. changeSetPath moves the per-date folders in the
 * background and answers with a success or a failure broadcast. move, sizeOf and
 * deleteFileAndDirectory each walk a directory tree recursively.
 */
package com.zalvetro.untils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.text.format.Formatter;

import com.zalvetro.db.Constant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage roots for the recordings. The chosen root is stored as an index into
 * getStorePathList under "prefence_store_path".
 */
public class StorePathUntil {

	public static String[] getStorePathList(Context context) {
		List<String> list = new ArrayList<String>();
		File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
		// Volumes that are not available come back as null entries and are skipped, so positions
		// in the returned array can shift when a volume appears or disappears.
		for (File dir : dirs) {
			if (dir != null)
				list.add(dir.getAbsolutePath());
		}
		if (list.isEmpty())
			list.add(context.getFilesDir().getAbsolutePath());
		return list.toArray(new String[list.size()]);
	}

	public static String getSetPath(Context context, SharedPreferences preferences) {
		String[] list = getStorePathList(context);
		// The value is kept as a string. A non-numeric one makes parseInt throw, while an index
		// outside the list falls back to the first root.
		int index = Integer.parseInt(preferences.getString(Constant.PREFENCE_STORE_PATH, "0"));
		if (index < 0 || index >= list.length)
			index = 0;
		return list[index] + File.separator;
	}

	/**
	 * Moves the per-date folders to the root at index, then stores the index. The preference
	 * screen persists the new value itself, so a failed move writes the old value back.
	 */
	public static void changeSetPath(final Context context, final SharedPreferences preferences, final int index) {
		final String oldValue = preferences.getString(Constant.PREFENCE_STORE_PATH, "0");
		final String oldPath = getSetPath(context, preferences);
		String[] list = getStorePathList(context);
		final String newPath = index >= 0 && index < list.length ? list[index] + File.separator : null;
		// When the folder is the same there is nothing to move, so the index is stored and success
		// is reported at once. A null newPath never equals oldPath, so that case goes on to the
		// task.
		if (oldPath.equals(newPath)) {
			preferences.edit().putString(Constant.PREFENCE_STORE_PATH, String.valueOf(index)).commit();
			context.sendBroadcast(new Intent(Constant.PREFENCE_CHANGE_STORAGE_SUCCESS));
			return;
		}
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				if (newPath == null)
					return false;
				File to = new File(newPath);
				if (!to.isDirectory() && !to.mkdirs())
					return false;
				// Only the top-level entries, the per-date folders, are moved, and the first one
				// that fails ends the loop with false. A missing old root lists as null and counts
				// as success.
				File[] entries = new File(oldPath).listFiles();
				if (entries != null) {
					for (File entry : entries) {
						if (!move(entry, new File(to, entry.getName())))
							return false;
					}
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success) {
					preferences.edit().putString(Constant.PREFENCE_STORE_PATH, String.valueOf(index)).commit();
					context.sendBroadcast(new Intent(Constant.PREFENCE_CHANGE_STORAGE_SUCCESS));
				} else {
					preferences.edit().putString(Constant.PREFENCE_STORE_PATH, oldValue).commit();
					context.sendBroadcast(new Intent(Constant.PREFENCE_CHANGE_STORAGE_FAILED));
				}
			}
		}.execute();
	}

	private static boolean move(File src, File dst) {
		if (src.renameTo(dst))
			return true;
		// renameTo fails across volumes: copy, then delete the source
		if (src.isDirectory()) {
			// The directory is recreated and filled child by child; src.delete succeeds only once
			// every child has left it.
			if (!dst.isDirectory() && !dst.mkdirs())
				return false;
			File[] children = src.listFiles();
			if (children != null) {
				for (File child : children) {
					if (!move(child, new File(dst, child.getName())))
						return false;
				}
			}
			return src.delete();
		}
		// Both streams are closed before src.delete, so the source is removed only after a
		// complete copy; a failed copy returns false and leaves the source in place.
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0)
				out.write(buffer, 0, len);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return src.delete();
	}

	public static String getTotalStorage(Context context, SharedPreferences preferences) {
		StatFs stat = new StatFs(getSetPath(context, preferences));
		return Formatter.formatFileSize(context, stat.getTotalBytes());
	}

	public static String getFreeStorage(Context context, SharedPreferences preferences) {
		StatFs stat = new StatFs(getSetPath(context, preferences));
		return Formatter.formatFileSize(context, stat.getAvailableBytes());
	}

	public static String getRecordStorage(Context context, SharedPreferences preferences) {
		return Formatter.formatFileSize(context, sizeOf(new File(getSetPath(context, preferences))));
	}

	private static long sizeOf(File file) {
		// A plain file, or a path that does not exist, adds its length, which is 0 for a missing
		// one.
		if (!file.isDirectory())
			return file.length();
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				size += sizeOf(child);
		}
		return size;
	}

	public static boolean deleteFileAndDirectory(String path) {
		File file = new File(path);
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children)
					deleteFileAndDirectory(child.getAbsolutePath());
			}
		}
		// Children are deleted first because File.delete fails on a non-empty directory. The
		// return value covers only path itself and is false when it did not exist.
		return file.delete();
	}
}
