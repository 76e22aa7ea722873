/*
 * Turns recording Items into one string map per item for display, in the same order as the input
 * list. Contact names come from one batched lookup in ContactUntil, and each item is then matched
 * against those rows by exact number. Times, file path and flags are stored as strings under the
 * key constants below.
 */
package com.zalvetro.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.db.Item;
import com.zalvetro.untils.ContactUntil;
import com.zalvetro.untils.StorePathUntil;
import com.zalvetro.untils.StringUntil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MergeDataManager {

	private static final String TAG = "MergeDataManager";

	/**
	 * These constants are the keys of each row map built by mergeData. Every value is stored as a
	 * String, so readers must parse numbers and booleans back.
	 */
	public static String TITLE = "TITLE";
	public static String SUB = "SUB";
	public static String TIME = "TIME";
	public static String MARK = "MARK";
	public static String ID = "ID";
	public static String TYPE = "TYPE";
	public static String PHONE = "PHONE";
	public static String CONTACTID = "CONTACTID";
	public static String STORE = "STORE";
	public static String CLOUD = "CLOUD";
	public static String CHECK = "CHECK";
	public static String DATETIME = "DATETIME";
	public static String FILEPATH = "FILEPATH";
	public static String FILENAME = "FILENAME";
	public static String DELETEDAY = "DELETEDAY";

	public static List<Map<String, String>> mergeData(Context context,
			SharedPreferences preferences, List<Item> items) {

		long start = System.currentTimeMillis();
		// The contacts are loaded once up front, so the per-item loop below scans memory instead
		// of querying the contacts provider for each item.
		ArrayList<Map<String, String>> dataList = ContactUntil
				.getContactInfoByPhone(context, items);

		Log.i(TAG, "load contact time:" + (System.currentTimeMillis() - start));
		start = System.currentTimeMillis();
		List<Map<String, String>> listData = new ArrayList<Map<String, String>>();
		int count = items.size();
		String name;
		Map<String, String> map;
		Item item;
		String[] myInfo;
		for (int i = 0; i < count; i++) {
			map = new HashMap<String, String>();
			item = items.get(i);
			// A null name means no contact matched; in that case CONTACTID receives the empty id.
			myInfo = new String[] { null, "" };
			// The loop has no break, so when several rows carry the same number, the last one in
			// dataList wins. Contact numbers have spaces and hyphens stripped, so an item phone
			// "555 1234" does not equal a row "5551234".
			for (int j = 0; j < dataList.size(); j++) {
				Map<String, String> contact = dataList.get(j);
				if (contact.get("number").equals(item.getPhone())) {
					myInfo[0] = contact.get("name");
					myInfo[1] = contact.get("contact_id");
				}
			}

			if (myInfo[0] == null) {
				name = item.getPhone();
			} else {
				name = myInfo[0];
			}
			// An item whose phone is the literal "Unknown" gets the platform's localized
			// unknown-name string as its title, whatever the contact match gave.
			if (item.getPhone().equals("Unknown")) {

				map.put(TITLE, context.getString(android.R.string.unknownName));
			} else {
				map.put(TITLE, name);
			}

			long dateTime = item.getDatetime();

			map.put(SUB, StringUntil.compareHourTime(context, dateTime) + " "
					+ context.getString(R.string.ago) + ", "
					+ StringUntil.long2TimeShort(dateTime));

			String time = item.getMediaLength();
			map.put(TIME, time);

			// MARK is left out when the title is empty, so readers get null from get(MARK) rather
			// than "".
			if (item.getTitle().length() > 0) {
				map.put(MARK, item.getTitle());
			}
			map.put(CHECK, "false");
			map.put(ID, item.getId() + "");
			map.put(TYPE, item.getType());
			map.put(PHONE, item.getPhone());
			map.put(CONTACTID, myInfo[1]);
			map.put(STORE, item.getStore() + "");
			map.put(CLOUD, item.getCloud() + "");
			map.put(DATETIME, item.getDatetime() + "");
			map.put(FILENAME, item.getFileName());
			// The path is the base store path, then a date folder taken from the item's datetime,
			// then "/" and the file name. No separator is inserted between the base path and the
			// date folder.
			map.put(FILEPATH,
					StorePathUntil.getSetPath(context, preferences)
							+ StringUntil.long2dateStr(item.getDatetime()) + "/"
							+ item.getFileName());
			map.put(DELETEDAY, item.getDeleteDate() + "");
			listData.add(map);
		}
		Log.i(TAG, "merge time:" + (System.currentTimeMillis() - start));
		return listData;
	}

}
