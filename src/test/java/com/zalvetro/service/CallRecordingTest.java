/*
 * Plays whole phone calls through the app's broadcasts and recording service under Robolectric,
 * then checks the resulting database rows, files, notifications and screens. Each call is a run of
 * phone-state broadcasts from call and phoneState. phoneState also starts, feeds and destroys
 * RecorderServicePro, keeping the live controller in the service field between states. Before each
 * test the microphone is replaced by a paced source of constant bytes. Recorder shadows that throw
 * on start simulate a busy microphone for the fallback tests, and preferences written before a
 * call choose whether and how it is recorded.
 */
package com.zalvetro.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;

import com.zalvetro.AppTestSupport;
import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.catrecorder.DetailActivity;
import com.zalvetro.catrecorder.MainActivity;
import com.zalvetro.db.Item;
import com.zalvetro.db.ItemDAO;
import com.zalvetro.fragment.Fragment_Tab_1;
import com.zalvetro.fragment.Fragment_Tab_2;
import com.zalvetro.manager.CallRecorderManager;
import com.zalvetro.untils.NotiUntil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallRecordingTest extends AppTestSupport {

	private SharedPreferences preferences;
	/**
	 * Controller of the running service, kept across phoneState calls so OFFHOOK and IDLE reach
	 * the same instance that RINGING started; null while no service runs.
	 */
	private ServiceController<RecorderServicePro> service;

	@Before
	public void feedMicrophone() {
		preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// 20 ms of 8 kHz 16-bit samples per read, paced like a microphone.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// 8000 samples/s × 0.02 s = 160 samples, × 2 bytes = 320 bytes per read; parking
				// 20 ms keeps a recording's length tied to elapsed time.
				LockSupport.parkNanos(20000000);
				int n = Math.min(size, 320);
				// The constant byte 7 lets the WAV test recognise a recorded sample right after
				// the header.
				Arrays.fill(data, offset, offset + n, (byte) 7);
				return n;
			}
		});
	}

	@After
	public void clearManager() {
		// The manager comes from getInstance as a shared instance, so clearing it keeps one test's
		// call state out of the next.
		CallRecorderManager.getInstance(app).clear();
	}

	@Test
	public void answeredAndDialledCallsAreRecordedListedAndCounted() throws Exception {
		call("0912345678", false);
		call("0223334444", true);

		// Rows come newest first: the dialled call, made second, is at index 0.
		List<Item> rows = new ItemDAO(app).getAllStore(0);
		assertEquals(2, rows.size());
		assertRow(rows.get(1), "0912345678", "In");
		assertRow(rows.get(0), "0223334444", "Out");
		assertEquals("2 new recordings", text(NotiUntil.NORMAL));
		MainActivity main = launchMain();
		assertTrue(tab(main, Fragment_Tab_1.class).containsAll(Arrays.asList("0912345678", "0223334444")));
		// Launching the main screen must cancel the new-recordings notification.
		assertNull(notification(NotiUntil.NORMAL));
	}

	@Test
	public void autosavedNumberGoesToTheSavedListMarkedForTheCloud() throws Exception {
		addContact("autosave", "0955000111");
		// Being logged in to the cloud is what marks the autosaved row with cloud 1.
		preferences.edit().putBoolean("prefence_cloud_logined", true).commit();
		call("0955000111", false);

		Item row = new ItemDAO(app).getAllStore(1).get(0);
		assertRow(row, "0955000111", "In");
		assertEquals(1, row.getCloud());
		MainActivity main = launchMain();
		assertTrue(tab(main, Fragment_Tab_2.class).contains("0955000111"));
		assertFalse(tab(main, Fragment_Tab_1.class).contains("0955000111"));
	}

	@Test
	public void wavFileTypeWritesAValidWavFile() throws Exception {
		// File type "2" selects WAV, with smart voice identification turned off for this call.
		preferences.edit().putBoolean("prefence_smart_identify_voice", false).putString("prefence_file_type", "2").commit();
		call("0912345678", false);

		File file = fileOf(new ItemDAO(app).getAllStore(0).get(0));
		assertTrue(file.getName().endsWith(".wav"));
		byte[] wav = Files.readAllBytes(file.toPath());
		// A canonical WAV header is 44 bytes, so byte 44 is the first sample and must be the 7 the
		// microphone fed.
		assertTrue(wav.length > 44 && wav[44] == 7);
		// The RIFF size at offset 4 counts everything after the 8-byte tag and size field, hence
		// length − 8.
		assertEquals(wav.length - 8, ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
		AudioInputStream in = AudioSystem.getAudioInputStream(file);
		assertEquals(8000f, in.getFormat().getSampleRate(), 0f);
		// Two bytes per frame means 16-bit mono: a 3244-byte file holds (3244 − 44) / 2 = 1600
		// frames.
		assertEquals((wav.length - 44) / 2, in.getFrameLength());
	}

	@Test
	public void offIgnoredOrBluetoothCallsRecordNothing() throws Exception {
		// With recording switched off, a full call must leave no row.
		preferences.edit().putBoolean("prefence_is_record", false).commit();
		call("0912345678", false);
		preferences.edit().putBoolean("prefence_is_record", true).commit();

		addContact("ignore", "0966777888");
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0966777888");
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		// Notification 101 carries the reason a call is skipped: here the ignore list, later the
		// connected headset.
		assertEquals(app.getString(R.string.ignore_recorder), text(101));
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0912345678");
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		assertEquals(app.getString(R.string.bt_unenable_descrip), text(101));
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

		// getAll spans every list, so none of the three calls may have stored anything.
		assertTrue(new ItemDAO(app).getAll().isEmpty());
		assertNull(notification(NotiUntil.NORMAL));
	}

	@Implements(MediaRecorder.class)
	public static class BrokenMediaRecorder {
		@Implementation
		protected void start() {
			throw new IllegalStateException("in use");
		}
	}

	@Implements(AudioRecord.class)
	public static class BrokenAudioRecord {
		@Implementation
		protected void startRecording() {
			throw new IllegalStateException("in use");
		}
	}

	@Test
	@Config(shadows = BrokenMediaRecorder.class)
	public void failingRecorderFallsBackToTheNextSettings() throws Exception {
		call("0912345678", false);

		// With MediaRecorder failing, the call is still recorded as WAV, and the settings that
		// worked ("2" and "0") are saved for later calls.
		assertEquals(".wav", new ItemDAO(app).getAllStore(0).get(0).getExtension());
		assertEquals("2", preferences.getString("prefence_file_type", null));
		assertEquals("0", preferences.getString("prefence_voice_resouce", null));
	}

	@Test
	@Config(shadows = { BrokenMediaRecorder.class, BrokenAudioRecord.class })
	public void allRecordersFailingWarnsAndRestoresTheSettings() throws Exception {
		// Non-default settings are written first, so the assertions show the fallback put them
		// back after every attempt failed.
		preferences.edit().putString("prefence_file_type", "1").putString("prefence_voice_resouce", "1").commit();
		call("0912345678", false);

		assertTrue(new ItemDAO(app).getAll().isEmpty());
		assertEquals("1", preferences.getString("prefence_file_type", null));
		assertEquals("1", preferences.getString("prefence_voice_resouce", null));
		assertEquals(app.getString(R.string.dialog_not_support_device), text(NotiUntil.WARNING));
		// Tapping the warning opens the main screen with its saved intent, which must show the
		// not-working dialog.
		Intent tap = shadowOf(notification(NotiUntil.WARNING).contentIntent).getSavedIntent();
		Robolectric.buildActivity(MainActivity.class, tap).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialog_recording_not_working), shadowOf(dialog).getMessage());
	}

	@Test
	public void fullTempBoxEvictsTheOldestRecentRecordingWithItsFile() throws Exception {
		// With the temp limit at "0" and five recent recordings (9 days old, then 8 down to 5),
		// the new call must evict the oldest: 5 + 1 − 1 = 5 rows remain.
		preferences.edit().putString("prefence_file_temp_limit", "0").commit();
		long day = 24 * 3600 * 1000L;
		Item oldest = addRecording(System.currentTimeMillis() - 9 * day, "0911111111", "In", "", 0);
		for (int i = 8; i > 4; i--)
			addRecording(System.currentTimeMillis() - i * day, "0922222222", "Out", "", 0);
		// An empty incoming number is stored as "Unknown".
		call("", false);

		List<Item> rows = new ItemDAO(app).getAllStore(0);
		assertEquals(5, rows.size());
		assertRow(rows.get(0), "Unknown", "In");
		assertFalse(fileOf(oldest).exists());
		assertNull(new ItemDAO(app).get("item", oldest.getId()));
	}

	@Test
	public void detailAfterCallOpensTheNewRecording() throws Exception {
		preferences.edit().putBoolean("prefence_is_after_detail", true).commit();
		call("0912345678", false);

		// The app, not the test, starts the after-call detail screen, so its intent is taken from
		// the started-activities queue.
		Intent intent = shadowOf(app).getNextStartedActivity();
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		assertFalse(detail.isFinishing());
		assertEquals("0912345678", detail.getTitle().toString());
	}

	/** Rings with number (or dials it), answers and hangs up. */
	private void call(String number, boolean outgoing) {
		// A dialled call announces its number through NEW_OUTGOING_CALL and an answered one
		// through the ringing state; either way OFFHOOK starts the call and IDLE ends it.
		if (outgoing) {
			app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
		} else {
			phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
		}
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
	}

	/** Broadcasts a call state, then runs the service starts and stop it leads to as Android would. */
	private void phoneState(String state, String number) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		settle();
		Intent start;
		// Each queued start is delivered in order; the service is created on the first one and
		// then reused while it runs.
		while ((start = shadowOf(app).getNextStartedService()) != null) {
			if (service == null)
				service = Robolectric.buildService(RecorderServicePro.class, start).create();
			service.withIntent(start).startCommand(0, 1);
		}
		// Stops are checked only after all starts are delivered, and the field is cleared so the
		// next call builds a fresh service.
		if (service != null && shadowOf(app).getNextStoppedService() != null) {
			service.destroy();
			service = null;
			shadowOf(app).getNextStoppedService(); // the stop request onDestroy makes
		}
	}

	private void assertRow(Item row, String phone, String type) {
		assertEquals(phone, row.getPhone());
		assertEquals(type, row.getType());
		// The file name ends with type and phone, e.g. "_In_0912345678.wav" for an answered call
		// saved as WAV.
		assertTrue(row.getFileName().endsWith("_" + type + "_" + phone + row.getExtension()));
		assertTrue(fileOf(row).isFile());
	}

	private void addContact(String table, String phone) {
		// Only datetime and phone are set; the table name picks the list, such as "autosave" or
		// "ignore".
		Item contact = new Item();
		contact.setDatetime(System.currentTimeMillis());
		contact.setPhone(phone);
		new ItemDAO(app).insertOther(contact, table);
	}

	private Notification notification(int id) {
		// Returns null when no notification with that id is posted, which the assertNull checks
		// rely on.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private String text(int id) {
		// String.valueOf turns a missing text into "null", so the comparison fails instead of
		// throwing; a missing notification still throws.
		return String.valueOf(notification(id).extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static List<String> tab(MainActivity main, Class<?> tab) {
		// Returns the texts of the first attached fragment of that class, and fails with
		// AssertionError when none is attached.
		for (Fragment fragment : main.getSupportFragmentManager().getFragments())
			if (tab.isInstance(fragment))
				return texts(fragment.getView());
		throw new AssertionError(tab + " not shown");
	}
}
