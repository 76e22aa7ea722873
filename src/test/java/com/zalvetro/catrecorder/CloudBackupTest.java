/*
 * Drives cloud backup end to end, through the app's screens and CloudSyncService, against a local
 * HTTP server from CloudServer that writes uploads into a temporary folder. Checking an upload
 * therefore means reading that folder. Each test starts the server, points "prefence_cloud_server"
 * at it and turns Wi-Fi on. Helpers either sign in through the OAuth redirect or write the
 * signed-in preferences directly. As the assertions read it, a row's cloud value is 1 while its
 * upload is pending and 2 once the server holds the file.
 */
package com.zalvetro.catrecorder;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.zalvetro.AppTestSupport;
import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.db.Constant;
import com.zalvetro.db.Item;
import com.zalvetro.db.ItemDAO;
import com.zalvetro.service.CloudSyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import cloudserver.CloudServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CloudBackupTest extends AppTestSupport {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private File cloud;
	private SharedPreferences prefs;
	private ItemDAO dao;

	@Before
	public void startStandIn() throws Exception {
		cloud = tmp.newFolder();
		// Port 0 lets the system choose a free port, which getAddress reads back for the server
		// preference.
		server = CloudServer.start(0, cloud);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("prefence_cloud_server", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
		dao = new ItemDAO(app);
		wifi(true);
	}

	@After
	public void stopStandIn() {
		server.stop(0);
	}

	@Test
	public void savedRecordingIsBackedUpAfterSigningInFromTheDrawer() throws Exception {
		Item item = addRecording(1700000000000L, "5551234", "In", "", 0);
		MainActivity main = launchMain();
		CloudActivity account = signInFromDrawer(main, 1, "www.dropbox.com");
		assertTrue(texts(account.findViewById(R.id.textView1)).contains("Dropbox"));

		find(main.viewPager, R.id.layout).performClick();
		settle();
		DetailActivity detail = startNext(main, DetailActivity.class);
		((ListView) detail.findViewById(R.id.listView1)).performItemClick(null, 1, 1);
		// Row 1 of the detail list starts a sync for this one recording, so the intent does not
		// carry "all" set to true.
		assertFalse(runSync().getBooleanExtra("all", false));

		assertArrayEquals(Files.readAllBytes(fileOf(item).toPath()), Files.readAllBytes(new File(cloud, item.getFileName()).toPath()));
		assertEquals(2, dao.get("item", item.getId()).getCloud());
		ImageView icon = (ImageView) find(main.viewPager, R.id.imageView4);
		// The pinned icon comes in its light variant because no theme preference is set, and
		// ThemeUntil falls back to light.
		assertEquals(R.drawable.ic_cloud_pinned_light, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void backUpNowSendsEverySavedRecordingOnlyOnWifi() throws Exception {
		signedIn(R.string.google_drive);
		// Only the two recordings stored with 1 are expected in the cloud; the third, stored with
		// 0, must not be sent.
		Item a = addRecording(1700000000000L, "5550001", "In", "", 1);
		Item b = addRecording(1700000100000L, "5550002", "Out", "", 1);
		addRecording(1700000200000L, "5550003", "In", "", 0);
		CloudActivity account = Robolectric.buildActivity(CloudActivity.class).setup().get();
		View screen = account.findViewById(android.R.id.content);
		assertTrue(texts(screen).contains("Google Drive"));
		assertTrue(texts(screen).contains(app.getString(R.string.last_backup, app.getString(R.string.never))));

		account.findViewById(R.id.button1).performClick();
		// Wi-Fi goes off after the button press but before the service runs, so the service sees
		// the mobile network and the sync fails.
		wifi(false);
		Intent sync = runSync();
		assertEquals(0, cloud.list().length);
		assertEquals(app.getString(R.string.cloud_sync_failed), ShadowToast.getTextOfLatestToast());

		wifi(true);
		// The intent from the failed run is delivered again with start id 2, now on Wi-Fi.
		Robolectric.buildService(CloudSyncService.class, sync).create().startCommand(0, 2);
		settle();
		assertEquals(new HashSet<String>(Arrays.asList(a.getFileName(), b.getFileName())), new HashSet<String>(Arrays.asList(cloud.list())));
		assertArrayEquals(Files.readAllBytes(fileOf(a).toPath()), Files.readAllBytes(new File(cloud, a.getFileName()).toPath()));
		assertEquals(2, dao.get("item", b.getId()).getCloud());
		assertEquals(app.getString(R.string.cloud_sync_compelete), ShadowToast.getTextOfLatestToast());
		assertFalse(texts(screen).contains(app.getString(R.string.last_backup, app.getString(R.string.never))));
	}

	@Test
	public void deleteFromDeviceAndCloudRemovesTheCloudFileAndTrashesTheRow() throws Exception {
		// The datetime is offset by the platform's resource id, so each pass creates a different
		// file name.
		for (int platform : new int[] { R.string.DropBox, R.string.google_drive }) {
			signedIn(platform);
			Item item = backedUp(addRecording(1700000000000L + platform, "5551234", "In", "", 1));
			DetailActivity detail = deleteFromDeviceAndCloud(item);
			assertFalse(new File(cloud, item.getFileName()).exists());
			assertNull(dao.get("item", item.getId()));
			assertNotNull(dao.getTrashItemByFilename("trashcan", item.getFileName()));
			assertTrue(detail.isFinishing());
			assertEquals(app.getString(R.string.cloud_sync_compelete), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void withTheStandInDownTheFailureToastShowsAndRowsStay() throws Exception {
		// Stopping the server before any request makes every upload and every delete fail to
		// connect.
		server.stop(0);
		signedIn(R.string.DropBox);
		Item pending = addRecording(1700000000000L, "5550001", "In", "", 1);
		pending.setCloud(1);
		dao.update("item", pending);
		Item item = backedUp(addRecording(1700000100000L, "5550002", "In", "", 1));

		Robolectric.buildActivity(CloudActivity.class).setup().get().findViewById(R.id.button1).performClick();
		runSync();
		assertEquals(app.getString(R.string.cloud_sync_failed), ShadowToast.getTextOfLatestToast());
		// The pending row keeps the value 1, so a later sync would still pick it up.
		assertEquals(1, dao.get("item", pending.getId()).getCloud());

		ShadowToast.reset();
		DetailActivity detail = deleteFromDeviceAndCloud(item);
		assertEquals(app.getString(R.string.cloud_sync_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(2, dao.get("item", item.getId()).getCloud());
		assertTrue(fileOf(item).exists());
		// A failed cloud delete keeps the row and the local file and leaves the detail screen
		// open.
		assertFalse(detail.isFinishing());
	}

	@Test
	public void signOutReturnsToThePlatformChoice() {
		signedIn(R.string.DropBox);
		MainActivity main = launchMain();
		// Position 1 of the drawer list is the cloud row. With an account already signed in, it
		// opens CloudActivity directly instead of the platform dialog.
		main.lvLeftMenu.performItemClick(null, 1, 1);
		CloudActivity account = startNext(main, CloudActivity.class);
		account.findViewById(R.id.button2).performClick();
		assertTrue(account.isFinishing());
		assertFalse(prefs.getBoolean("prefence_cloud_logined", false));

		account = signInFromDrawer(main, 0, "accounts.google.com");
		assertTrue(texts(account.findViewById(R.id.textView1)).contains("Google Drive"));
	}

	@Test
	public void openingTheAppSendsPendingUploadsWhenAutoUploadIsOn() throws Exception {
		signedIn(R.string.DropBox);
		Item pending = addRecording(1700000000000L, "5550001", "In", "", 1);
		pending.setCloud(1);
		dao.update("item", pending);
		prefs.edit().putBoolean("prefence_is_auto_cloud_update", false).commit();
		launchMain();
		// With auto upload off, opening the app starts no sync service. The second launch, with it
		// on, does start one, which matches the two preference checks in startMission.
		assertNull(started());

		prefs.edit().putBoolean("prefence_is_auto_cloud_update", true).commit();
		launchMain();
		runSync();
		assertTrue(new File(cloud, pending.getFileName()).exists());
		assertEquals(2, dao.get("item", pending.getId()).getCloud());
	}

	/** Drawer's cloud row, a platform, the browser's OAuth page, then the redirect it delivers. */
	private CloudActivity signInFromDrawer(MainActivity main, int choice, String authHost) {
		main.lvLeftMenu.performItemClick(null, 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog lists Google Drive first, so choice 0 picks Google and choice 1 picks
		// Dropbox.
		assertEquals(Arrays.asList(app.getString(R.string.google_drive), app.getString(R.string.DropBox)),
				Arrays.asList(shadowOf(dialog).getItems()));
		shadowOf(dialog).clickOnItem(choice);
		settle();
		CloudActivity signedOut = startNext(main, CloudActivity.class);
		// Not yet signed in, this CloudActivity finishes and sends the browser to the provider's
		// authorization page.
		assertTrue(signedOut.isFinishing());
		Uri page = shadowOf(signedOut).getNextStartedActivity().getData();
		assertEquals(authHost, page.getHost());
		if (choice == 1)
			assertEquals(Constant.appKey, page.getQueryParameter("client_id"));
		// The redirect copies back the state from the authorization URL and adds a bearer token in
		// the fragment, as the provider would.
		Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getQueryParameter("redirect_uri")
				+ "#access_token=token1&token_type=bearer&state=" + Uri.encode(page.getQueryParameter("state"))));
		// Checks that the manifest routes the redirect URI to CloudActivity, which is what lets
		// the browser return to the app.
		assertEquals(CloudActivity.class.getName(), app.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
		CloudActivity account = Robolectric.buildActivity(CloudActivity.class, redirect).setup().get();
		assertTrue(prefs.getBoolean("prefence_cloud_logined", false));
		return account;
	}

	private void signedIn(int platform) {
		// Skips the OAuth flow by writing the three preferences that a sign-in leaves behind, with
		// the platform stored as its display name.
		prefs.edit().putBoolean("prefence_cloud_logined", true).putString("prefence_cloud_token", "token1")
				.putString("prefence_cloud_platform", app.getString(platform)).commit();
	}

	private Item backedUp(Item item) throws Exception {
		item.setCloud(2);
		dao.update("item", item);
		// The server folder gets a byte-for-byte copy of the local file, as if an earlier sync had
		// uploaded it.
		Files.write(new File(cloud, item.getFileName()).toPath(), Files.readAllBytes(fileOf(item).toPath()));
		return item;
	}

	private DetailActivity deleteFromDeviceAndCloud(Item item) {
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class)
				.putExtra("table", "item").putExtra("id", item.getId())).setup().get();
		((ListView) detail.findViewById(R.id.listView1)).performItemClick(null, 3, 3);
		// Row 3 of the detail list opened the delete dialog, and its negative button is the
		// device-and-cloud choice.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		return detail;
	}

	private void wifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Only the network type differs and both are connected, so the tests tell Wi-Fi from
		// mobile, not online from offline.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The next CloudSyncService start, or null. */
	private Intent started() {
		// Started services are taken off the queue in order, and those of other classes are
		// dropped, so a later call sees only what came after.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;)
			if (intent.getComponent().getClassName().equals(CloudSyncService.class.getName()))
				return intent;
		return null;
	}

	private Intent runSync() {
		Intent sync = started();
		assertNotNull(sync);
		// Calling create and then startCommand with flags 0 and start id 1 runs onStartCommand
		// directly; settle then lets the service's posted work and the resulting toasts run.
		Robolectric.buildService(CloudSyncService.class, sync).create().startCommand(0, 1);
		settle();
		return sync;
	}

	private static View find(View view, int id) {
		// An invisible view hides its whole subtree, and the first match in depth-first order is
		// returned.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view.getId() == id)
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), id);
			if (found != null)
				return found;
		}
		return null;
	}
}
