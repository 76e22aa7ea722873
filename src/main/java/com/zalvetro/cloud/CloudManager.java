package com.zalvetro.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.zalvetro.db.Constant;
import com.zalvetro.db.Item;
import com.zalvetro.db.ItemDAO;
import com.zalvetro.untils.StorePathUntil;
import com.zalvetro.untils.StringUntil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * What both platforms share: which saved recordings go up, the Wi-Fi rule, the rows and the result
 * broadcasts. A subclass speaks its platform's HTTP API with the token stored at sign-in.
 */
public abstract class CloudManager {

	protected Context context;
	protected SharedPreferences preferences;
	protected ItemDAO itemDAO;

	public CloudManager(Context context) {
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		itemDAO = new ItemDAO(context);
	}

	/** Uploads the recording's file; true when the platform took it. */
	protected abstract boolean upload(Item item, File file) throws IOException;

	/** Deletes the recording's file from the platform; true when it is gone. */
	protected abstract boolean delete(Item item) throws IOException;

	/**
	 * Uploads the saved recordings flagged for upload (cloud 1), or with all every saved one not
	 * yet backed up. With onlyWifi and no Wi-Fi connection nothing is sent and the sync fails.
	 */
	public void syncFileTask(final boolean onlyWifi, final boolean all) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				if (onlyWifi && !isWifi())
					return false;
				try {
					for (Item item : itemDAO.getAllStore(1)) {
						if (item.getCloud() == 1 || (all && item.getCloud() != 2)) {
							if (!upload(item, new File(StorePathUntil.getSetPath(context, preferences)
									+ StringUntil.long2dateStr(item.getDatetime()) + "/" + item.getFileName())))
								return false;
							item.setCloud(2);
							itemDAO.update(ItemDAO.TABLE_NAME, item);
						}
					}
					return true;
				} catch (Exception e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				if (ok)
					preferences.edit().putLong(Constant.PREFENCE_LAST_CLOUD_UPDATE, new Date().getTime()).commit();
				sendBroadcast(Constant.ACTION_UPDATE_DATA2);
				sendBroadcast(ok ? Constant.ACTION_SYNC_COMPELETE : Constant.ACTION_SYNC_FAILED);
			}
		}.execute();
	}

	/** Deletes each from the cloud, then moves it to the trashcan; stops at the first failure. */
	public void deleteFileTask(final Item... items) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					for (Item item : items) {
						if (!delete(item))
							return false;
						itemDAO.delete2Trashcan(ItemDAO.TABLE_NAME, item.getId());
					}
					return true;
				} catch (Exception e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				sendBroadcast(Constant.ACTION_UPDATE_DATA2);
				sendBroadcast(ok ? Constant.ACTION_SYNC_DELETE_COMPELETE : Constant.ACTION_SYNC_DELETE_FAILED);
			}
		}.execute();
	}

	private boolean isWifi() {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private void sendBroadcast(String action) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
	}

	/** A request to host + path, or to the "prefence_cloud_server" base address when one is set. */
	protected HttpURLConnection open(String host, String path, String method) throws IOException {
		String server = preferences.getString("prefence_cloud_server", "").trim().replaceAll("/+$", "");
		HttpURLConnection conn = (HttpURLConnection) new URL((server.length() > 0 ? server : host) + path)
				.openConnection();
		conn.setRequestMethod(method);
		conn.setRequestProperty("Authorization", "Bearer " + preferences.getString("prefence_cloud_token", ""));
		return conn;
	}

	/** Sends head, the file (when not null) and tail as the body; returns the response code. */
	protected static int send(HttpURLConnection conn, String type, String head, File file, String tail)
			throws IOException {
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", type);
		OutputStream out = conn.getOutputStream();
		out.write(head.getBytes("UTF-8"));
		if (file != null)
			copy(new FileInputStream(file), out);
		out.write(tail.getBytes("UTF-8"));
		out.close();
		return conn.getResponseCode();
	}

	protected static String read(HttpURLConnection conn) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(conn.getInputStream(), out);
		return out.toString("UTF-8");
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
	}
}
