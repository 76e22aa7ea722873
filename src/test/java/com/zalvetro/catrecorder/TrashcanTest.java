/*
 * Drives the trashcan through the UI and checks its day-based expiry. One test deletes a recording
 * from the detail screen, finds it in the trashcan with its days-left label, restores it, and
 * deletes the rest for good. The other tests seed trashcan rows directly through trashed and
 * relaunch the main screen. That checks the purge: it removes rows past the window and their
 * files, keeps files a saved recording still uses, and is skipped when it already ran that day or
 * auto-empty is off.
 */
package com.zalvetro.catrecorder;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.zalvetro.AppTestSupport;
import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.db.Item;
import com.zalvetro.db.ItemDAO;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrashcanTest extends AppTestSupport {

	/**
	 * One day in milliseconds; the long literal makes products with it, such as daysAgo * DAY, run
	 * in long arithmetic.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;
	/**
	 * Taken once per test, so every relative time and days-left label is computed from the same
	 * instant.
	 */
	private final long now = System.currentTimeMillis();

	/** A recording of the given day that went to the trashcan daysAgo days ago. */
	private Item trashed(long datetime, String phone, int daysAgo) throws IOException {
		Item item = addRecording(datetime, phone, "Out", "", 0);
		ItemDAO dao = new ItemDAO(app);
		// Moving the row from the item table into the trashcan leaves the recording's file on
		// disk, which the purge tests then check.
		dao.delete("item", item.getId());
		// The delete date is what the expiry counts from, e.g. daysAgo 3 gives now minus three
		// days.
		item.setDeleteDate(now - daysAgo * DAY);
		return dao.insertTrashcan(item);
	}

	@Test
	public void deletedRecordingWaitsInTrashcanToBeRestoredOrDeletedForGood() throws Exception {
		Item recent = addRecording(now - 60000, "0911111111", "In", "", 0);
		Item older = trashed(now - 5 * DAY, "0922222222", 3);
		MainActivity main = launchMain();
		RecyclerView recentList = (RecyclerView) main.findViewById(R.id.recyclerView);
		recentList.getChildAt(0).performClick();
		settle();
		DetailActivity detail = startNext(main, DetailActivity.class);
		((ListView) detail.findViewById(R.id.listView1)).performItemClick(null, 3, 3);
		// The neutral button of the dialog opened from the detail list sends the recording to the
		// trashcan, as the next assertion checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		settle();
		assertFalse(texts(recentList).contains("0911111111"));

		main.lvLeftMenu.performItemClick(null, 0, 0);
		TrashcanActivity trashcan = startNext(main, TrashcanActivity.class);
		RecyclerView trashList = (RecyclerView) trashcan.findViewById(R.id.recyclerView);
		List<String> shown = texts(trashList);
		assertTrue(shown.contains("0911111111"));
		// The labels imply a seven-day window: the row just deleted has 7 − 0 = 7 days left, the
		// one deleted three days ago 7 − 3 = 4.
		assertTrue(shown.contains("7 days left"));
		assertTrue(shown.contains("4 days left"));

		// Tapping the first row's contact image marks it for the menu action that follows.
		trashList.getChildAt(0).findViewById(R.id.imagecontact).performClick();
		shadowOf(trashcan).clickMenuItem(R.id.action_restore);
		settle();
		assertFalse(texts(trashList).contains("0911111111"));
		assertTrue(texts(recentList).contains("0911111111"));

		// After the restore only the older row is left, so checkBox1 plus delete must empty the
		// list while the restored recording's file survives.
		trashcan.findViewById(R.id.checkBox1).performClick();
		shadowOf(trashcan).clickMenuItem(R.id.action_delete);
		settle();
		assertTrue(texts(trashcan.findViewById(R.id.textView1)).contains(main.getString(R.string.no_data)));
		assertFalse(fileOf(older).exists());
		assertTrue(fileOf(recent).exists());
	}

	@Test
	public void resumingMainScreenPurgesExpiredRowsAndTheirFilesUnlessASavedRecordingUsesThem() throws Exception {
		// Eight days is past the seven-day window and six days is inside it. The third row is
		// expired too, but a saved recording (last argument 1) with its datetime and phone is
		// added next, so its row goes while its file stays.
		Item expired = trashed(now - 9 * DAY, "0911111111", 8);
		Item newer = trashed(now - 9 * DAY - 60000, "0922222222", 6);
		Item shared = trashed(now - 10 * DAY, "0933333333", 8);
		addRecording(shared.getDatetime(), "0933333333", "Out", "", 1);

		launchMain();

		List<Item> left = new ItemDAO(app).getTrashcanAll();
		assertEquals(1, left.size());
		assertEquals("0922222222", left.get(0).getPhone());
		assertFalse(fileOf(expired).exists());
		assertTrue(fileOf(newer).exists());
		assertTrue(fileOf(shared).exists());
	}

	@Test
	public void purgeRunsOnceADayAndNotWithAutoEmptyOff() throws Exception {
		// The first launch runs the purge and marks the day, so the expired row trashed afterwards
		// survives the second launch.
		launchMain();
		Item expired = trashed(now - 9 * DAY, "0911111111", 8);
		launchMain();
		assertTrue(fileOf(expired).exists());

		// Removing the last-update mark lifts the once-a-day block, leaving auto-empty being off
		// as the only reason the purge is skipped.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("prefence_last_trashcan_update")
				.putBoolean("prefence_trashcan_auto", false).commit();
		launchMain();
		assertTrue(fileOf(expired).exists());

		// With auto-empty back on and no last-update mark, this launch purges.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefence_trashcan_auto", true).commit();
		launchMain();
		assertFalse(fileOf(expired).exists());
		assertTrue(new ItemDAO(app).getTrashcanAll().isEmpty());
	}
}
