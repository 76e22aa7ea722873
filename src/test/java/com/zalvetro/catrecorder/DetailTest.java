/*
 * Robolectric tests that open the detail screen from the first row of the recent tab and press its
 * list rows by position. They check the database, the two main tabs and the intents each row
 * starts. The helpers chain: openDetail clicks a main-list row and returns the started
 * DetailActivity, tap clicks a detail row and hands back the next intent it started, and rowText
 * reads a row's label so toggles can be checked. Row positions used here are 0 play, 1 save, 2
 * memo, 3 delete, 4 share, 5 call, 6 this number's records, 7 contact, 8 ignore and 9 autosave.
 */
package com.zalvetro.catrecorder;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvetro.AppTestSupport;
import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.db.Item;
import com.zalvetro.db.ItemDAO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DetailTest extends AppTestSupport {

	/**
	 * Taken once when the class loads, so every recording built from it shares one reference time,
	 * here and in SearchSelectTest, which imports it; subtracting 3600000 ms puts a recording one
	 * hour earlier.
	 */
	static final long NOW = System.currentTimeMillis();

	/** One contact, Alice (id 7), holding 0912345678. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Answers only the phone-data URI with its single row; any other URI gets an empty cursor
		 * with the same three columns. The stored number carries a dash and a space, so the
		 * detail-title check relies on the app matching it against the bare digits of the
		 * recording.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(new String[] { Phone.DISPLAY_NAME, Phone.CONTACT_ID, Phone.NUMBER });
			if (uri.equals(Phone.CONTENT_URI))
				cursor.addRow(new Object[] { "Alice", "7", "091-234 5678" });
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Returns the recycler view inside the pager's child at index tab; in these tests 0 gives the
	 * recent list and 1 the saved list.
	 */
	static RecyclerView list(MainActivity main, int tab) {
		return (RecyclerView) main.viewPager.getChildAt(tab).findViewById(R.id.recyclerView);
	}

	/**
	 * The row must already be laid out, because findViewHolderForAdapterPosition returns null for
	 * an unbound position and the click would then throw; settle runs before startNext reads the
	 * intent the click started.
	 */
	static DetailActivity openDetail(MainActivity main, int row) {
		list(main, 0).findViewHolderForAdapterPosition(row).itemView.performClick();
		settle();
		return startNext(main, DetailActivity.class);
	}

	/**
	 * Clicks with a null view and the position as id, then returns the next intent the detail
	 * screen started, or null when the row started none; the save, delete, ignore and autosave
	 * taps ignore the result.
	 */
	static Intent tap(DetailActivity detail, int row) {
		((ListView) detail.findViewById(R.id.listView1)).performItemClick(null, row, row);
		settle();
		return shadowOf(detail).getNextStartedActivity();
	}

	/**
	 * Each list entry is a map whose "title" value is the shown label, which the save, ignore and
	 * autosave rows rewrite.
	 */
	static Object rowText(DetailActivity detail, int row) {
		return ((Map<?, ?>) ((ListView) detail.findViewById(R.id.listView1)).getItemAtPosition(row)).get("title");
	}

	@Test
	public void rowOpensDetailWhoseSaveAndDeleteMoveTheRecording() throws Exception {
		Item item = addRecording(NOW, "0912345678", "In", "", 0);
		// With this flag set, saving also sets the cloud column to 1, as checked below.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefence_cloud_logined", true).commit();
		MainActivity main = launchMain();
		DetailActivity detail = openDetail(main, 0);
		assertEquals("0912345678", detail.getTitle());
		// The header shows the duration, 00:01:05 being 65 seconds, and the file size.
		assertTrue(texts(detail.findViewById(R.id.linearLayout1)).contains("00:01:05"));
		assertTrue(texts(detail.findViewById(R.id.linearLayout1)).contains("1.2 KB"));

		// Saving sets store to 1, relabels the row with the saved text and moves the number from
		// tab 0 to tab 1.
		tap(detail, 1);
		ItemDAO dao = new ItemDAO(app);
		assertEquals(1, dao.get("item", item.getId()).getStore());
		assertEquals(1, dao.get("item", item.getId()).getCloud());
		assertEquals(detail.getString(R.string.saved), rowText(detail, 1));
		assertFalse(texts(list(main, 0)).contains("0912345678"));
		assertTrue(texts(list(main, 1)).contains("0912345678"));

		// Delete asks first and the neutral button confirms; the screen then finishes, the row
		// leaves the item table and its file name is first in the trashcan.
		tap(detail, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		settle();
		assertTrue(detail.isFinishing());
		assertNull(dao.get("item", item.getId()));
		assertEquals(item.getFileName(), dao.getTrashcanAll().get(0).getFileName());
		assertFalse(texts(list(main, 1)).contains("0912345678"));
	}

	@Test
	public void playRowPlaysTheRecordingAndPausesAndResumes() throws Exception {
		Item item = addRecording(NOW, "0912345678", "In", "", 0);
		// Registers 65000 ms, that is 01:05, as the duration with no preparation delay, so the
		// player started from row 0's intent can play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fileOf(item).getPath()),
				new ShadowMediaPlayer.MediaInfo(65000, 0));
		ActivityController<MyPlayerActivity> controller = Robolectric.buildActivity(MyPlayerActivity.class,
				tap(openDetail(launchMain(), 0), 0)).setup();
		MyPlayerActivity player = controller.get();
		MediaPlayer mediaPlayer = player.player;
		TextView time = (TextView) player.findViewById(R.id.textView1);
		TextView button = (TextView) player.findViewById(R.id.button1);
		// Advancing the main looper's clock by 3 s moves playback off 00:00 while the button reads
		// pause.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNotEquals("00:00 / 01:05", time.getText().toString());
		assertEquals(player.getString(R.string.pause), button.getText().toString());
		button.performClick();
		settle();
		// Pausing after 3 s shows 00:03; resuming and playing 2 s more gives 3 + 2 = 5, shown as
		// 00:05.
		assertEquals("00:03 / 01:05", time.getText().toString());
		assertEquals(player.getString(R.string.play), button.getText().toString());
		button.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		button.performClick();
		settle();
		assertEquals("00:05 / 01:05", time.getText().toString());

		// Destroying the activity must take the player to END, the state it reaches once released.
		controller.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
	}

	@Test
	public void playerOnAMissingFileSaysSoAndCloses() throws Exception {
		Item item = addRecording(NOW, "0912345678", "In", "", 0);
		// Making the data source throw must finish the player at once and toast the file-not-found
		// text.
		ShadowMediaPlayer.addException(DataSource.toDataSource(fileOf(item).getPath()), new FileNotFoundException());
		MyPlayerActivity player = Robolectric.buildActivity(MyPlayerActivity.class,
				tap(openDetail(launchMain(), 0), 0)).setup().get();
		assertTrue(player.isFinishing());
		assertEquals(player.getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void memoTypedIsStoredOnLeavingAndShownInTheListAndHeader() throws Exception {
		Item item = addRecording(NOW, "0912345678", "In", "", 0);
		MainActivity main = launchMain();
		DetailActivity detail = openDetail(main, 0);
		// Row 2's intent starts the memo editor, which is built from that intent.
		ActivityController<MemoActivity> memo = Robolectric.buildActivity(MemoActivity.class, tap(detail, 2)).setup();
		((EditText) memo.get().findViewById(R.id.editText1)).setText("Lawyer");
		((EditText) memo.get().findViewById(R.id.editText2)).setText("About the lease");
		// The memo is expected to be stored on leaving, so pause, stop and destroy run before the
		// database and both lists are checked.
		memo.pause().stop().destroy();
		settle();
		Item stored = new ItemDAO(app).get("item", item.getId());
		assertEquals("Lawyer", stored.getTitle());
		assertEquals("About the lease", stored.getContent());
		assertTrue(texts(list(main, 0)).contains("Lawyer"));
		assertTrue(texts(detail.findViewById(R.id.linearLayout1)).contains("Lawyer"));
	}

	@Test
	public void rowsSendThisRecordingToCallShareAndItsNumbersRecords() throws Exception {
		Item item = addRecording(NOW, "0912345678", "In", "", 0);
		// An hour older, with another number, so the records row can be shown to filter by number.
		addRecording(NOW - 3600000, "0223334444", "Out", "", 0);
		DetailActivity detail = openDetail(launchMain(), 0);
		// Row 4 starts a chooser; the wrapped send intent's stream URI must point at this
		// recording's file.
		Intent share = tap(detail, 4).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(fileOf(item), new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
		Intent call = tap(detail, 5);
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:0912345678", call.getDataString());
		// Row 6 opens the search screen limited to this number, so the older call with the other
		// number is absent.
		SearchRecordActivity records = Robolectric.buildActivity(SearchRecordActivity.class, tap(detail, 6)).setup().get();
		settle();
		assertTrue(texts(records.recyclerView).contains("0912345678"));
		assertFalse(texts(records.recyclerView).contains("0223334444"));
	}

	@Test
	public void contactRowOpensTheMatchingContactOrANewContactForm() throws Exception {
		addRecording(NOW, "0912345678", "In", "", 0);
		MainActivity main = launchMain();
		// With no contact provider registered, row 7 offers a new-contact form prefilled with the
		// number.
		Intent add = tap(openDetail(main, 0), 7);
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals("0912345678", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		// Once the provider is in, reopening the screen titles it name(number) and row 7 views
		// contact id 7.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
		DetailActivity detail = openDetail(main, 0);
		assertEquals("Alice(0912345678)", detail.getTitle());
		assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"), tap(detail, 7).getData());
	}

	@Test
	public void ignoreAndAutosaveToggleTheNumberAndLeaveTheOtherRowsOnThisRecording() throws Exception {
		// Inserted first and an hour older, so row 0 of the recent list opens the newer recording.
		Item other = addRecording(NOW - 3600000, "0223334444", "Out", "", 0);
		Item item = addRecording(NOW, "0912345678", "In", "", 0);
		DetailActivity detail = openDetail(launchMain(), 0);
		ItemDAO dao = new ItemDAO(app);
		// Ignore and autosave each add the number to their own table and flip their row labels.
		tap(detail, 8);
		tap(detail, 9);
		assertEquals("0912345678", dao.getContactByPhone("ignore", "0912345678").getPhone());
		assertEquals("0912345678", dao.getContactByPhone("autosave", "0912345678").getPhone());
		assertEquals(detail.getString(R.string.record_contact), rowText(detail, 8));
		assertEquals(detail.getString(R.string.cancel_autosave_the_contact), rowText(detail, 9));

		// Saving touches only this recording; the other number's row keeps store 0.
		tap(detail, 1);
		assertEquals(1, dao.get("item", item.getId()).getStore());
		assertEquals("0223334444", dao.get("item", other.getId()).getPhone());
		assertEquals(0, dao.get("item", other.getId()).getStore());
		// A second tap on ignore removes the entry and restores the original label.
		tap(detail, 8);
		assertNull(dao.getContactByPhone("ignore", "0912345678"));
		assertEquals(detail.getString(R.string.no_record_contact), rowText(detail, 8));
	}
}
