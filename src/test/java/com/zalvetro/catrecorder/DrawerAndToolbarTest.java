/*
 * Robolectric tests of the main screen's recording switch, drawer rows, toolbar menu, storage
 * figure and the clearing of the new-recordings notification. Each navigation check clicks
 * something on MainActivity and then pops the next started intent, so each click is followed by
 * one read.
 */
package com.zalvetro.catrecorder;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.zalvetro.AppTestSupport;
import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.untils.NotiUntil;
import com.zalvetro.untils.StorePathUntil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerAndToolbarTest extends AppTestSupport {

	/**
	 * Pops the next started intent and returns its class name; each call consumes one intent, so
	 * reads line up with clicks.
	 */
	private static String started(MainActivity main) {
		settle();
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void recordingSwitchIsStoredAndOfferedBackWhenOff() {
		MainActivity main = launchMain();
		// Turning the switch off stores false under prefence_is_record.
		main.recordingCheckBox.performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefence_is_record", true));

		// A fresh main screen with recording off offers to turn it back on; its neutral button
		// stores true and rechecks the switch.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(again.getString(R.string.dialog_enable_recording), shadowOf(offer).getMessage());
		offer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		settle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefence_is_record", false));
		assertTrue(again.recordingCheckBox.isChecked());
	}

	@Test
	public void drawerRowsToolbarMenuAndStorageFigure() throws Exception {
		addRecording(System.currentTimeMillis(), "5550001", "In", "", 0);
		MainActivity main = launchMain();
		// The storage text is the computed figure, a space, then the record_time label; with one
		// recording it begins with "1.".
		assertEquals(StorePathUntil.getRecordStorage(main, main.preferences) + " " + main.getString(R.string.record_time),
				texts(main.findViewById(R.id.storeTime)).get(0));
		assertTrue(StorePathUntil.getRecordStorage(main, main.preferences).startsWith("1."));

		ListView drawer = main.lvLeftMenu;
		// Drawer rows by position: 0 trashcan, 2 settings, 3 share chooser, 1 cloud picker.
		drawer.performItemClick(null, 0, 0);
		assertEquals(TrashcanActivity.class.getName(), started(main));
		drawer.performItemClick(null, 2, 2);
		assertEquals(SettingActivity.class.getName(), started(main));
		drawer.performItemClick(null, 3, 3);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		drawer.performItemClick(null, 1, 1);
		// The cloud row opens a two-entry platform list; entry 1 starts the cloud screen with the
		// DropBox label as its platform extra.
		AlertDialog platforms = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, platforms.getListView().getCount());
		platforms.getListView().performItemClick(null, 1, 1);
		Intent cloud = shadowOf(main).getNextStartedActivity();
		assertEquals(CloudActivity.class.getName(), cloud.getComponent().getClassName());
		assertEquals(main.getString(R.string.DropBox), cloud.getStringExtra("platform"));

		shadowOf(main).clickMenuItem(R.id.action_settings);
		assertEquals(SettingActivity.class.getName(), started(main));
		shadowOf(main).clickMenuItem(R.id.action_search);
		assertEquals(SearchRecordActivity.class.getName(), started(main));
		// Both the search and the select menu items open the search screen.
		shadowOf(main).clickMenuItem(R.id.action_selects);
		assertEquals(SearchRecordActivity.class.getName(), started(main));
	}

	@Test
	public void openingTheAppClearsTheNewRecordingsNotificationAndCount() {
		// Posts one notification and sets the unread count to 3 before launch.
		NotiUntil.setNotiType(app, R.drawable.ic_noti, "Call Recorder", "3 new recordings", MainActivity.class);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("prefence_new_recording", 3).commit();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());

		launchMain();
		assertNull(shadowOf(manager).getNotification(NotiUntil.NORMAL));
		// The default of -1 shows the count was written as 0 rather than removed.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("prefence_new_recording", -1));
	}
}
