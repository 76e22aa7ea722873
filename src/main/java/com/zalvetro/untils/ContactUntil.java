/*
 * Looks up phone contacts for recorded numbers in the ContactsContract phone table. Both lookups
 * turn a number into a loose LIKE pattern with "%" between its characters, so stored numbers with
 * separators still match. The single lookup returns the first hit as a name and id pair. The batch
 * lookup returns every matching row as a map, with whitespace and hyphens stripped from the
 * number. A third helper loads a contact's photo and falls back to a bundled picture.
 */
package com.zalvetro.untils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.db.Item;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactUntil {
	private static final String TAG = "ContactUntil";

	/**
	 * Returns {name, contactId}. With no match, a null cursor or the literal "Unknown", it returns
	 * {null, ""}, and "Unknown" never reaches the provider.
	 */
	public static String[] getContactInfoByPhone(Context context, String number) {
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, // 0
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID, // 1
				ContactsContract.CommonDataKinds.Phone.NUMBER };// 2
		StringBuilder selection = new StringBuilder();
		String[] info = new String[] { null, "" };
		if (!number.equals("Unknown")) {
			// For example, "123" becomes "1%2%3", which matches "1-2 3" or "12-3". It also matches
			// any longer value that starts with 1, ends with 3 and has a 2 between them, since the
			// pattern has no wildcard at either end.
			char[] numbers = number.toCharArray();
			StringBuilder num = new StringBuilder();
			for (int i = 0; i < numbers.length; i++) {
				if (i == 0) {
					num.append(numbers[i]);
				} else {
					num.append("%" + numbers[i]);
				}

			}
			selection.append(
					ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?");

			Cursor cursor = context.getContentResolver().query(uri, projection,
					selection.toString(), new String[] { num.toString() }, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					// Only the first row is used. No sort order is passed, so when several
					// contacts match, the provider's default order decides which one comes first.
					cursor.moveToPosition(0);
					// 得到联系人名称
					String contactName = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

					// 得到联系人ID
					String contactId = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

					info[0] = contactName;
					info[1] = contactId;
				}
				cursor.close();

			}
		}
		return info;
	}

	/**
	 * Looks up the contacts of all items, querying in batches.
	 */
	public static ArrayList<Map<String, String>> getContactInfoByPhone(
			Context context, List<Item> items) {
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, // 0
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID, // 1
				ContactsContract.CommonDataKinds.Phone.NUMBER };// 2
		ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
		String number;
		int threshold = 0;
		int count = items.size();
		// cmd and args grow together, one OR-joined "NUMBER LIKE ?" clause and one pattern per
		// item. Both are cleared after each query.
		StringBuilder cmd = new StringBuilder();
		List<String> args = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			Item item = items.get(i);
			number = item.getPhone();
			char[] numbers = number.toCharArray();
			StringBuffer madeNumber = new StringBuffer();
			for (int j = 0; j < numbers.length; j++) {
				if (j == 0) {
					madeNumber.append(numbers[j]);
				} else {
					madeNumber.append("%" + numbers[j]);
				}

			}
			number = madeNumber.toString();
			if (cmd.toString().length() == 0) {
				cmd.append(ContactsContract.CommonDataKinds.Phone.NUMBER
						+ " LIKE ?");
			} else {
				cmd.append(" OR "
						+ ContactsContract.CommonDataKinds.Phone.NUMBER
						+ " LIKE ?");
			}
			args.add(number);

			// threshold counts items since the last query. It is 0 for the first item, so the
			// first query holds only item 0; after each reset it reaches 50 on the fiftieth
			// following item. With 120 items the queries hold 1, 50, 50 and 19 patterns, and the
			// last one is sent because i + 1 equals count.
			if (threshold % 50 == 0 || (i + 1) == count) {
				Cursor cursor = context.getContentResolver().query(uri,
						projection, cmd.toString(),
						args.toArray(new String[args.size()]), null);
				Map<String, String> map;
				if (cursor != null) {
					if (cursor.getCount() > 0) {

						// 得到手机号码、联系人名称、联系人ID
						for (int row = 0; row < cursor.getCount(); row++) {
							cursor.moveToPosition(row);
							map = new HashMap<String, String>();
							String contactName = cursor
									.getString(cursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
							String contactId = cursor
									.getString(cursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
							String phoneNumber = cursor
									.getString(cursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							// "\\s*" removes whitespace and the next line removes hyphens, so
							// "555-12 34" is stored as "5551234". Other separators, such as
							// parentheses or dots, stay.
							phoneNumber = phoneNumber.replaceAll("\\s*", "");
							phoneNumber = phoneNumber.replaceAll("-", "");

							map.put("number", phoneNumber);
							map.put("name", contactName);
							map.put("contact_id", contactId);
							// Rows are appended without removing duplicates, so the same contact
							// can appear once for each batch that matched it.
							dataList.add(map);
						}
					}
					cursor.close();

				}
				threshold = 0;
				cmd.delete(0, cmd.length());
				args.clear();
			}
			threshold++;
		}
		return dataList;
	}

	/**
	 * 通过URI获取联系人头像
	 */
	public static Bitmap getContactBitmapFromURI(Context context, Uri uri)
			throws FileNotFoundException {
		InputStream input = null;
		try {
			input = ContactsContract.Contacts.openContactPhotoInputStream(
					context.getContentResolver(), uri);
		} catch (Exception e) {
			// fall back to the default picture below
		}
		if (input == null) {// 如果联系人头像为空，加载默认图像
			return BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ic_contact_picture);
		}
		try {
			// The decodeStream result is returned as it is, so data that cannot be decoded yields
			// null rather than the default picture. The finally block closes the stream whether
			// decoding succeeds or throws.
			return BitmapFactory.decodeStream(input);
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
