/*
 * Shows one call recording's details and a ten-row action list (play, save, memo, delete, share,
 * call, history, contact, ignore and auto-save toggles). onCreate loads the item from the "table"
 * and "id" extras, then fills the header and builds the list. Row positions in loadData must match
 * the cases in onItemClick. Local broadcasts keep the screen current: one receiver reloads the
 * item and redraws the header, another ends a cloud delete. The receivers are registered only when
 * the item loads, and onDestroy unregisters them.
 */
package com.zalvetro.catrecorder;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.db.Constant;
import com.zalvetro.db.Item;
import com.zalvetro.db.ItemDAO;
import com.zalvetro.service.CloudSyncService;
import com.zalvetro.untils.ContactUntil;
import com.zalvetro.untils.ResourcesUntil;
import com.zalvetro.untils.StorePathUntil;
import com.zalvetro.untils.StringUntil;
import com.zalvetro.untils.ThemeUntil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The item, file path and contact lookup are set once in onCreate and read by every handler; the
 * list and adapter persist so loadData can edit rows in place.
 */
public class DetailActivity extends CloudSupportActivity implements
		AdapterView.OnItemClickListener {
	Item item;
	String filePath;
	/**
	 * Index 0 holds the contact name and is null when the number matches no contact; index 1 is
	 * appended to the contacts URI as the contact id.
	 */
	String[] contactInfo;
	ArrayList<HashMap<String, Object>> list;
	SimpleAdapter sa;
	/**
	 * Reloads the item from the launching intent's extras when an update action arrives, so a save
	 * or memo edit elsewhere shows in the header without recreating the activity.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			item = itemDAO.get(getIntent().getStringExtra("table"),
					getIntent().getLongExtra("id", 0));
			initTopBar();
		}
	};
	/**
	 * Completes the device-plus-cloud delete started from row 3: success shows a toast and closes
	 * the screen, failure only shows a toast, and either way the progress dialog is dismissed.
	 */
	BroadcastReceiver syncDeleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Constant.ACTION_SYNC_DELETE_COMPELETE)) {
				showToast(getString(R.string.cloud_sync_compelete));
				finish();
			} else if (intent.getAction().equals(Constant.ACTION_SYNC_DELETE_FAILED)) {
				showToast(getString(R.string.cloud_sync_failed));
			}
			closeProgDialog();

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);

		Toolbar toolbar = (Toolbar) findViewById(R.id.tl_custom);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true); // 设置返回键可用
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A failing lookup is swallowed and leaves item null, which the next check treats like a
		// missing record.
		try {
			item = itemDAO.get(getIntent().getStringExtra("table"),
					getIntent().getLongExtra("id", 0));
		} catch (Exception e) {
		}

		// With no item the activity finishes before any view setup or receiver registration.
		if (item == null) {
			finish();
		} else {

			// The recording lives in a per-day folder under the configured store path: store path,
			// then the date string of the item's timestamp, then "/" and the file name.
			filePath = StorePathUntil.getSetPath(context, preferences)
					+ StringUntil.long2dateStr(item.getDatetime()) + "/"
					+ item.getFileName();
			contactInfo = ContactUntil.getContactInfoByPhone(context,
					item.getPhone());
			initTopBar();
			initListView();

			// Registration is last so that the item and its store flag are already known when the
			// filter is chosen.
			registerBroadcast();
		}
	}

	/**
	 * Also runs from the update receiver, so each step must tolerate being repeated on a view
	 * already filled in.
	 */
	private void initTopBar() {
		if (item != null) {
			findViewById(R.id.linearLayout1).setBackgroundColor(
					ThemeUntil.getThemeBox(preferences));

			ImageView type = (ImageView) findViewById(R.id.imageView1);
			// Any call type containing "In" gets the incoming arrow; every other value is treated
			// as outgoing.
			if (item.getType().indexOf("In") > -1)
				type.setImageResource(android.R.drawable.sym_call_incoming);
			else
				type.setImageResource(android.R.drawable.sym_call_outgoing);

			TextView incomingTime = (TextView) findViewById(R.id.textView1);

			TextView recordTime = (TextView) findViewById(R.id.textView2);

			TextView size = (TextView) findViewById(R.id.textView3);

			TextView remark = (TextView) findViewById(R.id.textView4);

			// The remark line appears only for a non-empty title and is hidden rather than left
			// blank.
			if (item.getTitle() != null && !item.getTitle().equals("")) {
				remark.setVisibility(View.VISIBLE);
				remark.setText(item.getTitle());
			} else {
				remark.setVisibility(View.GONE);
			}
			String title;
			// With a known contact the title reads "name(phone)"; otherwise it is the bare number.
			if (contactInfo[0] == null) {
				title = item.getPhone();
			} else {
				title = contactInfo[0] + "(" + item.getPhone() + ")";
			}

			// The literal "Unknown" number overrides either form with the platform's unknown-name
			// string.
			if (item.getPhone().equals("Unknown"))
				setTitle(getString(android.R.string.unknownName));
			else
				setTitle(title);

			incomingTime.setText(item.getLocaleDatetime());
			// A failure reading the duration or file info is logged and the remaining header
			// fields are still filled.
			try {
				recordTime.setText(item.getMediaLength());

				size.setText(StringUntil.getFileInfo(filePath));

			} catch (Exception e) {
				e.printStackTrace();
			}

			Uri contactUri = Uri.withAppendedPath(
					ContactsContract.Contacts.CONTENT_URI, contactInfo[1]);

			QuickContactBadge badgeMedium = (QuickContactBadge) findViewById(R.id.quickcontact);
			badgeMedium.setMode(ContactsContract.QuickContact.MODE_MEDIUM);
			badgeMedium.assignContactUri(contactUri);
			// A missing contact photo is ignored and the badge keeps its default image.
			try {
				badgeMedium.setImageBitmap(ContactUntil
						.getContactBitmapFromURI(context, contactUri));
			} catch (Exception e) {
			}
		}
	}

	private void initListView() {

		loadData();

		
		// Maps each row's "title" and "icon" keys to the text and image views of item_detail.
		sa = new SimpleAdapter(this, list, R.layout.item_detail, new String[] {
				"title", "icon" }, new int[] { R.id.textView1, R.id.imageView1 }) {

		};

		ListView lv = (ListView) findViewById(R.id.listView1);
		lv.setAdapter(sa);
		lv.setOnItemClickListener(this);
	}

	/**
	 * The first call builds all ten rows; later calls only rewrite the state-dependent rows 1, 8
	 * and 9, keeping the adapter's list instance.
	 */
	public void loadData() {
		String save = getString(R.string.save);
		// A non-zero store flag means already saved, so row 1 reads "saved" instead of "save".
		if (item.getStore() != 0) {
			save = getString(R.string.saved);
		}
		String ignore = getString(R.string.no_record_contact);
		// Drawable names are the theme type appended to a prefix; the ignore row starts with the
		// save-remove icon and switches to the save icon when the number is already in the ignore
		// table.
		int ignore_im = ResourcesUntil.getDrawable(context, "menu_save_remove_"
				+ ThemeUntil.getType(preferences));

		if (itemDAO.getContactByPhone(ItemDAO.IGNORE_TABLE_NAME, item.getPhone()) != null) {
			ignore = getString(R.string.record_contact);
			ignore_im = ResourcesUntil.getDrawable(context, "menu_save_"
					+ ThemeUntil.getType(preferences));
		}
		String autoSave = getString(R.string.autosave_the_contact);
		if (itemDAO.getContactByPhone(ItemDAO.AUTOSAVE_TABLE_NAME, item.getPhone()) != null) {
			autoSave = getString(R.string.cancel_autosave_the_contact);
		}

		if (list != null) {

			// Positions 1, 8 and 9 are the save, ignore and auto-save rows and must stay aligned
			// with the title and icon arrays below.
			HashMap<String, Object> map = list.get(1);
			map.put("title", save);
			list.set(1, map);

			HashMap<String, Object> map2 = list.get(8);
			map2.put("title", ignore);
			map2.put("icon", ignore_im);
			list.set(8, map2);

			HashMap<String, Object> map3 = list.get(9);
			map3.put("title", autoSave);
			list.set(9, map3);

		} else {
			// Title and icon arrays are paired by index, so both must keep ten entries in the same
			// order.
			String[] title = { getString(R.string.play), save,
					getString(R.string.edit_memo), getString(R.string.delete),
					getString(R.string.share), getString(R.string.callout),
					getString(R.string.recording_record),
					getString(R.string.contact_data), ignore, autoSave, };

			int[] icon = {
					ResourcesUntil.getDrawable(context, "menu_play_"
							+ ThemeUntil.getType(preferences)),
					ResourcesUntil.getDrawable(context, "menu_save_"
							+ ThemeUntil.getType(preferences)),
					ResourcesUntil.getDrawable(context, "menu_edit_"
							+ ThemeUntil.getType(preferences)),
					ResourcesUntil.getDrawable(context, "menu_trash_"
							+ ThemeUntil.getType(preferences)),
					ResourcesUntil.getDrawable(context, "menu_share_"
							+ ThemeUntil.getType(preferences)),
					ResourcesUntil.getDrawable(context, "menu_call_"
							+ ThemeUntil.getType(preferences)),
					ResourcesUntil.getDrawable(context, "menu_history_"
							+ ThemeUntil.getType(preferences)),
					ResourcesUntil.getDrawable(context, "menu_person_"
							+ ThemeUntil.getType(preferences)), ignore_im,
					ResourcesUntil.getDrawable(context, "menu_pin_"
							+ ThemeUntil.getType(preferences)), };
			list = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < title.length; i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("title", title[i]);
				map.put("icon", icon[i]);
				list.add(map);
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (position) {
		case 0:
			Intent playerIntent = new Intent(context, MyPlayerActivity.class);
			playerIntent.putExtra("id", item.getId());
			playerIntent.putExtra("table", getIntent()
					.getStringExtra("table"));
			startActivity(playerIntent);
			sendClickAction("DetailActivity", "play");
			break;
		case 1:
			// Saving happens only once; tapping an already saved item does nothing.
			if (item.getStore() == 0) {
				// When a cloud account is logged in the item's cloud flag is set to 1 before the
				// write, so it is stored together with the store flag.
				if(preferences.getBoolean(Constant.PREFENCE_CLOUD_LOGINED, false))
					item.setCloud(1);
				
				item.setStore(1);
				// The update always goes to the main table, whatever table the item was opened
				// from.
				itemDAO.update(ItemDAO.TABLE_NAME, item);
				loadData();
				sa.notifyDataSetChanged();
				startService(new Intent(context,
						CloudSyncService.class));
				// Both update actions are sent so that listeners for either one refresh; this
				// activity's own receiver also hears the action it was registered for.
				LocalBroadcastManager.getInstance(context).sendBroadcast(
						new Intent(Constant.ACTION_UPDATE_DATA1));
				LocalBroadcastManager.getInstance(context).sendBroadcast(
						new Intent(Constant.ACTION_UPDATE_DATA2));

				sendClickAction("DetailActivity", "save");
			}
			break;
		case 2:
			Intent memoIntent = new Intent(context, MemoActivity.class);
			memoIntent.putExtra("table", getIntent()
					.getStringExtra("table"));
			memoIntent.putExtra("id", item.getId());
			startActivity(memoIntent);

			sendClickAction("DetailActivity", "note");
			break;
		case 3:
			// The positive button is labelled cancel and does nothing; the neutral button deletes
			// on the device only.
			AlertDialog.Builder dialog = new AlertDialog.Builder(context)
			.setTitle(getString(R.string.dialog_delete_file))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					})
			.setNeutralButton(getString(R.string.form_device),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// deleteDB must run before finish so that its broadcast is sent while
							// the item is still held.
							deleteDB();
							finish();
						}
					});
			// The device-plus-cloud option appears only when the cloud flag is 2. Completion
			// arrives later through syncDeleteReceiver.
			if(item.getCloud() == 2){
				// Whether the device-plus-cloud option exists is decided when the dialog is built.
				dialog.setNegativeButton(getString(R.string.form_device_cloud),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (preferences.getBoolean(Constant.PREFENCE_CLOUD_LOGINED,
								false)) {
							showProgDialog();
							// Any platform value other than the Google Drive string, including the
							// empty default, goes to the Dropbox manager.
							if(preferences.getString(Constant.PREFENCE_CLOUD_PLATFORM, "").equals(getString(R.string.google_drive)))
								googleDriveManager.deleteFileTask(item);
							else
								dropboxManager.deleteFileTask(item);
						} else {
							showToast(getString(R.string.not_logged_cloud));

						}
					}
				});
			}
			
			dialog.show();
			sendClickAction("DetailActivity", "delete");
			
			break;
		case 4:
			// Rebuilds the same path as filePath from the current item fields.
			String path = StorePathUntil.getSetPath(context, preferences)
					+ StringUntil.long2dateStr(item.getDatetime()) + "/"
					+ item.getFileName();
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("audio/mp3");
			// The subject is the memo title when it is non-empty, otherwise the file name.
			send.putExtra(Intent.EXTRA_SUBJECT, item.getTitle() != null && item.getTitle().length() > 0 ? item
					.getTitle() : item.getFileName());
			send.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + path));

			startActivity(Intent.createChooser(send, getString(R.string.share)));

			sendClickAction("DetailActivity", "share");
			break;
		case 5:
			Intent callphone = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + item.getPhone()));
			startActivity(callphone);
			sendClickAction("DetailActivity", "call");
			break;

		case 6:
			Intent userRecordIntent = new Intent(context,
					SearchRecordActivity.class);
			userRecordIntent.putExtra("phone", item.getPhone());
			startActivity(userRecordIntent);
			sendClickAction("DetailActivity", "record");
			break;

		case 7:
			// An unknown number opens the insert-contact screen with the phone filled in; a known
			// one opens that contact.
			if (contactInfo[0] == null) {
				Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
				addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
				addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, item.getPhone());

				startActivity(addContactIntent);
			} else {
				Intent opencontactdetail = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.withAppendedPath(
						ContactsContract.Contacts.CONTENT_URI, contactInfo[1]);
				opencontactdetail.setData(uri);

				startActivity(opencontactdetail);
			}
			sendClickAction("DetailActivity", "contact");
			break;

		case 8:
			// Toggles the number's membership in the ignore table: an existing row is deleted by
			// its id, otherwise the item is re-read from the main table and copied in.
			Item tempItem = itemDAO.getContactByPhone(ItemDAO.IGNORE_TABLE_NAME,item.getPhone());
			if (tempItem != null) {
				itemDAO.delete(ItemDAO.IGNORE_TABLE_NAME, tempItem.getId());
			} else {
				itemDAO.insertOther(itemDAO.get(ItemDAO.TABLE_NAME, item.getId()), ItemDAO.IGNORE_TABLE_NAME);
			}
			// Reloading then notifying updates row 8's title and icon to the new state.
			loadData();
			sa.notifyDataSetChanged();
			sendClickAction("DetailActivity", "skip");
			break;
		case 9:
			// The same toggle as row 8, applied to the auto-save table.
			Item tempItem2 = itemDAO.getContactByPhone(ItemDAO.AUTOSAVE_TABLE_NAME,item.getPhone());
			if (tempItem2 != null) {
				itemDAO.delete(ItemDAO.AUTOSAVE_TABLE_NAME, tempItem2.getId());
			} else {
				itemDAO.insertOther(itemDAO.get(ItemDAO.TABLE_NAME, item.getId()), ItemDAO.AUTOSAVE_TABLE_NAME);
			}
			loadData();
			sa.notifyDataSetInvalidated();
			sendClickAction("DetailActivity", "auto");
			break;
		}

	}

	/**
	 * Moves the item to the trash table and notifies the list that matches its store flag: DATA1
	 * for unsaved items, DATA2 for saved ones.
	 */
	private void deleteDB() {
		itemDAO.delete2Trashcan(ItemDAO.TABLE_NAME, item.getId());
		if(item.getStore() == 0)
			LocalBroadcastManager.getInstance(context).sendBroadcast(
					new Intent(Constant.ACTION_UPDATE_DATA1));
		else
			LocalBroadcastManager.getInstance(context).sendBroadcast(
					new Intent(Constant.ACTION_UPDATE_DATA2));
	}

	/**
	 * Returning to this screen re-reads the item and closes if the record no longer exists.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		item = itemDAO.get(getIntent().getStringExtra("table"),
				getIntent().getLongExtra("id", 0));
		if (item == null)
			finish();
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Errors from unregistering are swallowed so teardown always reaches the next step.
		try {
			unregister();
		} catch (Exception e) {
		}

		item = null;
	}

	/**
	 * 实现重写onOptionsItemSelected(MenuItem item)方法，用来处理菜单Item的点击事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// 实现返回键的功能，此处的ID为android.R.id.home
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The update filter is chosen from the store flag at registration and is not changed when the
	 * item is later saved.
	 */
	public void registerBroadcast() {
		IntentFilter intentFilter = new IntentFilter();
		if(item.getStore() == 0)
			intentFilter.addAction(Constant.ACTION_UPDATE_DATA1);
		else
			intentFilter.addAction(Constant.ACTION_UPDATE_DATA2);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
				intentFilter);
		IntentFilter intentFilter2 = new IntentFilter();
		intentFilter2.addAction(Constant.ACTION_SYNC_DELETE_COMPELETE);
		intentFilter2.addAction(Constant.ACTION_SYNC_DELETE_FAILED);
		LocalBroadcastManager.getInstance(context).registerReceiver(syncDeleteReceiver,
				intentFilter2);
	}

	/**
	 * Both receivers are removed together, matching the two registrations above.
	 */
	public void unregister() {
		LocalBroadcastManager.getInstance(context)
				.unregisterReceiver(receiver);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(
				syncDeleteReceiver);
	}
}
