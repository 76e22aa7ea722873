/*
 * Robolectric tests of the search and select screen reached from the main toolbar. check reads the
 * counter, shown as (selected/listed), and the visible row texts, while type sets the query and
 * waits before settling. The delete, share and save actions work on the selected rows, and their
 * effects are checked in the database and the main tabs.
 */
package com.zalvetro.catrecorder;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.zalvetro.AppTestSupport;
import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.db.Item;
import com.zalvetro.db.ItemDAO;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Arrays;

import static com.zalvetro.catrecorder.DetailTest.NOW;
import static com.zalvetro.catrecorder.DetailTest.list;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SearchSelectTest extends AppTestSupport {

	/**
	 * Set by each test once the screen starts; the helpers read it.
	 */
	private SearchRecordActivity search;

	/** Types into the search box and waits out the pause the screen waits before searching. */
	private void type(String text) throws InterruptedException {
		search.searchText.setText(text);
		Thread.sleep(1000);
		settle();
	}

	private void check(String count, String... shown) {
		assertEquals(count, ((TextView) search.findViewById(R.id.textView1)).getText().toString());
		assertTrue(texts(search.recyclerView).containsAll(Arrays.asList(shown)));
	}

	@Test
	public void searchFiltersSwitchesListsAndDeletesTheSelected() throws Exception {
		// The provider names 0912345678, so that row shows the contact name and the query Ali can
		// find it.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new DetailTest.Contacts());
		Item lawyer = addRecording(NOW - 7200000, "0223334444", "Out", "Lawyer", 0);
		addRecording(NOW - 3600000, "0912345678", "In", "", 0);
		addRecording(NOW, "0355556666", "In", "", 1);
		MainActivity main = launchMain();
		shadowOf(main).clickMenuItem(R.id.action_search);
		search = startNext(main, SearchRecordActivity.class);
		// Only the two unsaved recordings are listed; the saved 0355556666 appears after the
		// spinner switches to entry 1.
		check("(0/2)", "Alice", "0223334444", "Lawyer");
		// Queries match the number, the contact name and the memo in turn; an empty query lists
		// both again.
		type("0223");
		check("(0/1)", "0223334444");
		type("Ali");
		check("(0/1)", "Alice");
		type("Law");
		check("(0/1)", "Lawyer");
		type("");
		check("(0/2)", "Alice", "Lawyer");
		search.spinner.setSelection(1);
		settle();
		check("(0/1)", "0355556666");
		search.spinner.setSelection(0);
		settle();

		search.allCheckBox.performClick();
		settle();
		check("(2/2)");
		// Select all gives (2/2); clicking row 0's contact icon, the newer call the provider
		// names, deselects it to (1/2), so delete removes only the Lawyer recording.
		search.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imagecontact).performClick();
		settle();
		check("(1/2)");
		shadowOf(search).clickMenuItem(R.id.action_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		settle();
		check("(0/1)", "Alice");
		// The deleted recording lands in the trashcan and leaves the recent tab.
		assertEquals(lawyer.getFileName(), new ItemDAO(app).getTrashcanAll().get(0).getFileName());
		assertFalse(texts(list(main, 0)).contains("Lawyer"));
	}

	@Test
	public void shareSendsAndSaveMovesTheSelectedRecordings() throws Exception {
		Item older = addRecording(NOW - 3600000, "0223334444", "Out", "", 0);
		Item newer = addRecording(NOW, "0912345678", "In", "", 0);
		MainActivity main = launchMain();
		shadowOf(main).clickMenuItem(R.id.action_selects);
		search = startNext(main, SearchRecordActivity.class);
		search.allCheckBox.performClick();
		shadowOf(search).clickMenuItem(R.id.action_share);
		Intent send = shadowOf(search).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Shared stream URIs come in list order, newest first.
		assertEquals(Arrays.asList(Uri.fromFile(fileOf(newer)), Uri.fromFile(fileOf(older))),
				send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		shadowOf(search).clickMenuItem(R.id.action_save);
		settle();
		// Saving all empties the list to (0/0) and moves both recordings into the saved table and
		// tab.
		check("(0/0)");
		assertEquals(2, new ItemDAO(app).getAllStore(1).size());
		assertTrue(texts(list(main, 1)).containsAll(Arrays.asList("0223334444", "0912345678")));
		assertFalse(texts(list(main, 0)).contains("0912345678"));
	}
}
