/*
 * Robolectric tests that drive the settings screen by preference key and check the stored values,
 * restarts, storage moves, version check, notification and links that follow. tap finds a
 * preference's row in the fragment's list and clicks it, and choose then clicks the first entry of
 * the latest dialog whose text starts with a prefix, so list preferences use the two in pairs.
 * TwoRoots gives the context a second external root, so the storage row has a card to move to.
 */
package com.zalvetro.catrecorder;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.zalvetro.AppTestSupport;
import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.db.Constant;
import com.zalvetro.db.Item;
import com.zalvetro.manager.CallRecorderManager;
import com.zalvetro.untils.CheckVersionAsyncTask;
import com.zalvetro.untils.StorePathUntil;
import com.zalvetro.untils.StringUntil;
import com.zalvetro.untils.ThemeUntil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = SettingsTest.TwoRoots.class)
public class SettingsTest extends AppTestSupport {

	/** A phone with a removable card: a second root beside the primary one. */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class TwoRoots extends ShadowContextImpl {
		/**
		 * Returns the primary external files directory and a sibling named card; the storage test
		 * reads that second path as the card's root.
		 */
		@Implementation
		protected File[] getExternalFilesDirs(String type) {
			File first = getExternalFilesDir(type);
			return new File[] { first, new File(first.getParentFile(), "card") };
		}
	}

	private SettingActivity openSettings() {
		MainActivity main = launchMain();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		return startNext(main, SettingActivity.class);
	}

	/**
	 * Clicks each list row holding this exact preference object and returns it; when no row holds
	 * it, nothing is clicked.
	 */
	private static Preference tap(SettingActivity settings, String key) {
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
		Preference preference = fragment.findPreference(key);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == preference)
				list.performItemClick(null, i, i);
		settle();
		return preference;
	}

	/**
	 * Clicks the first entry whose text starts with entry, so a prefix is enough; if none does,
	 * nothing is clicked.
	 */
	private static void choose(String entry) {
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).toString().startsWith(entry)) {
				list.performItemClick(null, i, i);
				break;
			}
		settle();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void darkThemeRestartsTheMainScreenWithDarkIconsAndColours() {
		SettingActivity settings = openSettings();
		tap(settings, "prefence_theme");
		// Choosing dark finishes settings and restarts the main screen with the dark drawer icon
		// and the theme's background colour; the settings layout takes the theme box colour.
		choose(settings.getString(R.string.theme_dark));
		assertTrue(settings.isFinishing());
		MainActivity main = startNext(settings, MainActivity.class);
		ImageView icon = (ImageView) main.findViewById(R.id.imageView1);
		assertEquals(R.drawable.nav_recording_dark, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(ThemeUntil.getBGColor(prefs()), ((ColorDrawable) main.findViewById(R.id.drawer_layout).getBackground()).getColor());
		assertEquals(ThemeUntil.getThemeBox(prefs()), ((ColorDrawable) openSettings().findViewById(R.id.linearLayout1).getBackground()).getColor());
	}

	@Test
	public void chosenLanguageRestartsInThatLocaleAndSystemGoesBack() throws Exception {
		// A fixed time keeps the header known; in French it must read weekday, three spaces, then
		// the medium date.
		long time = 1700000000000L;
		addRecording(time, "5551234", "In", "", 0);
		SettingActivity settings = openSettings();
		tap(settings, "prefence_language");
		choose("French");
		MainActivity main = startNext(settings, MainActivity.class);
		RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
		String header = texts(((StickyRecyclerHeadersDecoration) list.getItemDecorationAt(0)).getHeaderView(list, 0)).get(0);
		assertEquals(new SimpleDateFormat("EEEE", Locale.FRENCH).format(new Date(time)) + "   "
				+ DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.FRENCH).format(new Date(time)), header);

		// Each pass reopens settings, and each name is computed in the locale that reopened screen
		// is using, matching how the list labels it.
		for (String country : new String[] { "CN", "TW" }) {
			settings = openSettings();
			tap(settings, "prefence_language");
			choose(new Locale("zh", country).getDisplayName(settings.getResources().getConfiguration().locale));
		}
		// The restart clears the task, and the new main screen runs with country TW.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, shadowOf(settings).peekNextStartedActivity().getFlags());
		assertEquals("TW", startNext(settings, MainActivity.class).getResources().getConfiguration().locale.getCountry());

		settings = openSettings();
		tap(settings, "prefence_language");
		// The system choice returns to the test environment's default language, English.
		choose(settings.getString(R.string.system_language));
		assertEquals("en", startNext(settings, MainActivity.class).getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void storagePathMovesTheDateFoldersOrSaysItFailed() throws Exception {
		Item item = addRecording(System.currentTimeMillis(), "5551234", "Out", "", 0);
		File before = fileOf(item);
		// Entry 1 of the path list is the card root from TwoRoots; creating it as a plain file
		// makes the move fail.
		File card = new File(StorePathUntil.getStorePathList(app)[1]);
		card.createNewFile();
		SettingActivity settings = openSettings();
		tap(settings, "prefence_store_path");
		choose("[" + settings.getString(R.string.external_storage) + "]\n" + card);
		// On failure the toast says so, the stored path stays "0" and the recording stays where it
		// was.
		assertEquals(settings.getString(R.string.change_storage_failed), ShadowToast.getTextOfLatestToast());
		assertEquals("0", prefs().getString(Constant.PREFENCE_STORE_PATH, null));
		assertTrue(before.exists());

		// Turning the card into a directory holding a 5000-byte file lets the second choice
		// succeed.
		card.delete();
		card.mkdirs();
		try (RandomAccessFile old = new RandomAccessFile(new File(card, "old.amr"), "rw")) {
			old.setLength(5000);
		}
		tap(settings, "prefence_store_path");
		choose("[" + settings.getString(R.string.external_storage) + "]");
		assertEquals(settings.getString(R.string.change_storage_success), ShadowToast.getTextOfLatestToast());
		assertFalse(before.exists());
		// A successful move puts the file under the card's date folder, and both the set path and
		// the shown storage figure follow the card.
		assertTrue(new File(card, StringUntil.long2dateStr(item.getDatetime()) + "/" + item.getFileName()).exists());
		assertEquals(card + "/", StorePathUntil.getSetPath(app, prefs()));
		assertEquals(StorePathUntil.getRecordStorage(app, prefs()), ((TextView) settings.findViewById(R.id.textView6)).getText().toString());
	}

	/**
	 * Taps the version row, checks no progress dialog is still showing, then returns the latest
	 * alert's message.
	 */
	private static String latestAnswer(SettingActivity settings) {
		tap(settings, "version");
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void versionCheckComparesTheStorePageVersionPartByPart() throws Exception {
		// A one-element array lets the inner handler read the version the test changes between
		// checks; null makes it answer 404.
		final String[] listed = { "1.10" };
		// Port 0 lets the system pick a free port, which is read back for storeUrl.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				byte[] page = ("<div itemprop=\"softwareVersion\"> " + listed[0] + " </div>").getBytes("UTF-8");
				exchange.sendResponseHeaders(listed[0] == null ? 404 : 200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			}
		});
		server.start();
		CheckVersionAsyncTask.storeUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/details?id=";
		// Installed version 1.9: 1.10 is newer because 10 > 9 part by part, 1.9.0 is not newer,
		// and a 404 page also reports no new version.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
		try {
			SettingActivity settings = openSettings();
			assertEquals(settings.getString(R.string.dialog_new_version), latestAnswer(settings));
			listed[0] = "1.9.0";
			assertEquals(settings.getString(R.string.dialog_not_new_version), latestAnswer(settings));
			listed[0] = null;
			assertEquals(settings.getString(R.string.dialog_not_new_version), latestAnswer(settings));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void smartIdentifyLocksVoiceAndTypeWhoseChoicesTheRecorderUses() {
		SettingActivity settings = openSettings();
		// By default the smart option locks both rows at Voice Call and AMR; toggling it unlocks
		// them.
		Preference voice = tap(settings, "prefence_voice_resouce"), type = tap(settings, "prefence_file_type");
		assertFalse(voice.isEnabled() || type.isEnabled());
		assertEquals("Voice Call AMR", voice.getSummary() + " " + type.getSummary());
		tap(settings, "prefence_smart_identify_voice");
		assertTrue(voice.isEnabled() && type.isEnabled());
		tap(settings, "prefence_voice_resouce");
		choose("Mic");
		tap(settings, "prefence_file_type");
		choose("WAV");
		assertEquals("Mic WAV", voice.getSummary() + " " + type.getSummary());

		// Starting a recording with this name must create name.wav under the set path and today's
		// date folder, showing the WAV choice reaches the recorder.
		String name = System.currentTimeMillis() + "_Out_5551234";
		new CallRecorderManager(app).setInit(name);
		assertTrue(new File(StorePathUntil.getSetPath(app, prefs()) + StringUntil.getDateStr(), name + ".wav").exists());
		tap(settings, "prefence_smart_identify_voice");
		assertFalse(voice.isEnabled() || type.isEnabled());
	}

	@Test
	public void ongoingNotificationShowsTheSavedCountUntilTurnedOff() throws Exception {
		// Two of the three recordings have the last flag 1, giving "Saved 2 recordings" in ongoing
		// notification id 2.
		addRecording(1700000000000L, "5551234", "In", "", 1);
		addRecording(1700000100000L, "5554321", "Out", "", 1);
		addRecording(1700000200000L, "5554321", "Out", "", 0);
		SettingActivity settings = openSettings();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		tap(settings, "prefence_is_fixtures_noti");
		assertEquals("Saved 2 recordings", shadowOf(shadowOf(manager).getNotification(2)).getContentText());
		assertTrue(shadowOf(shadowOf(manager).getNotification(2)).isOngoing());
		tap(settings, "prefence_is_fixtures_noti");
		// Turning the row off leaves no notification at all.
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void plainRowsAreStoredUnderTheKeysTheCodeReads() {
		SettingActivity settings = openSettings();
		for (String key : new String[] { Constant.PREFENCE_IS_AUTO_LOUDSPEAKER, Constant.PREFENCE_IS_STRONGER_VOICE,
				Constant.PREFENCE_IS_RECORIDNG_ICON, Constant.PREFENCE_IS_REJECT_BT, Constant.PREFENCE_IS_AFTER_DETAIL,
				Constant.PREFENCE_ONLY_WIFI_CONNECT, Constant.PREFENCE_IS_AUTO_CLOUD_UPDATE, Constant.PREFENCE_TRASHCAN,
				Constant.PREFENCE_TRASHCAN_AUTO }) {
			// Reading back with the old value as default makes a missing key fail as well as an
			// unflipped one; the key is the failure message.
			boolean before = prefs().getBoolean(key, false);
			tap(settings, key);
			assertEquals(key, !before, prefs().getBoolean(key, before));
		}
		Preference limit = tap(settings, Constant.PREFENCE_FILE_TEMP_LIMIT);
		// The entry labelled 20 stores the value "2", while the summary shows the label.
		choose("20");
		assertEquals("2", prefs().getString(Constant.PREFENCE_FILE_TEMP_LIMIT, null));
		assertEquals("20", limit.getSummary());
	}

	@Test
	public void settingsComeBackAfterTheProcessWasKilled() {
		Bundle state = new Bundle();
		// Saves state, then tears the screen down and clears its static activity field, so the
		// restore starts as a new process would.
		Robolectric.buildActivity(SettingActivity.class).setup().saveInstanceState(state).pause().stop().destroy();
		ReflectionHelpers.setStaticField(SettingActivity.class, "activity", null);
		SettingActivity restored = Robolectric.buildActivity(SettingActivity.class).setup(state).get();
		// The restored screen must still handle the about row, which opens the store page for this
		// package.
		tap(restored, "about");
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(restored).getNextStartedActivity().getDataString());
	}

	@Test
	public void cloudShareAndAboutRowsOpenTheirScreens() {
		SettingActivity settings = openSettings();
		tap(settings, "cloud_backup");
		ListView platforms = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Cloud backup lists Google Drive first and DropBox second.
		assertEquals(settings.getString(R.string.google_drive), platforms.getItemAtPosition(0));
		assertEquals(settings.getString(R.string.DropBox), platforms.getItemAtPosition(1));

		tap(settings, "share");
		Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Share sends text ending with the store details path for this package.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + app.getPackageName()));
		tap(settings, "about");
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(settings).getNextStartedActivity().getDataString());
	}
}
