package com.zalvetro.untils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.zalvetro.db.Constant;
import com.zalvetro.db.Item;
import com.zalvetro.db.ItemDAO;
import com.zalvetro.service.CloudSyncService;

import java.util.Date;

/**
 * The work the main screen starts each time it resumes.
 */
public class MissionUntil {

	public static void startMission(SharedPreferences preferences, Context context) {
		// Trashcan: at most once a day, the rows deleted Constant.countdownDay days ago or more go.
		if (preferences.getBoolean(Constant.PREFENCE_TRASHCAN_AUTO, true)
				&& !StringUntil.getDateStr().equals(preferences.getString(Constant.PREFENCE_LAST_TRASHCAN_UPDATE, ""))) {
			preferences.edit().putString(Constant.PREFENCE_LAST_TRASHCAN_UPDATE, StringUntil.getDateStr()).commit();
			new ClearTrashcanAsyncTask(context, preferences).execute();
		}
		// Cloud: signed in with auto upload on, the pending uploads go out when the app opens.
		if (preferences.getBoolean(Constant.PREFENCE_CLOUD_LOGINED, false)
				&& preferences.getBoolean(Constant.PREFENCE_IS_AUTO_CLOUD_UPDATE, true))
			context.startService(new Intent(context, CloudSyncService.class));
	}

	static class ClearTrashcanAsyncTask extends AsyncTask<String, Integer, Integer> {
		private Context context;
		private SharedPreferences preferences;

		public ClearTrashcanAsyncTask(Context context, SharedPreferences preferences) {
			this.context = context.getApplicationContext();
			this.preferences = preferences;
		}

		@Override
		protected Integer doInBackground(String... params) {
			ItemDAO itemDAO = new ItemDAO(context);
			String path = StorePathUntil.getSetPath(context, preferences);
			long now = new Date().getTime();
			for (Item item : itemDAO.getTrashcanAll()) {
				if (StringUntil.daysOfTwo(item.getDeleteDate(), now) >= Constant.countdownDay) {
					itemDAO.delete(ItemDAO.TRASHCAN_TABLE_NAME, item.getId());
					// As in the trashcan's delete: the file stays while a saved recording uses it.
					if (itemDAO.getStoreItemByFilename(1L, item.getFileName()) == null)
						StorePathUntil.deleteFileAndDirectory(path + StringUntil.long2dateStr(item.getDatetime()) + "/" + item.getFileName());
				}
			}
			return null;
		}
	}
}
