/*
 * Robolectric tests of first launch: with no stored preferences the main screen finishes and hands
 * over to the welcome screen, whose button stores prefence_init_app2 and opens the main screen
 * again. When the audio permission is refused, the main screen explains why and its positive
 * button opens this app's system details page; when granted, both tabs appear.
 */
package com.zalvetro.catrecorder;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.zalvetro.AppTestSupport;
import com.zalvetro.catrecoder.pro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirstRunTest extends AppTestSupport {

	@Test
	public void welcomeStartLeadsToMainScreenWhichExplainsARefusedPermission() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		MainActivity launched = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(launched.isFinishing());
		WelcomActivity welcome = startNext(launched, WelcomActivity.class);

		welcome.findViewById(R.id.button1).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefence_init_app2", false));
		shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
		MainActivity main = startNext(welcome, MainActivity.class);

		assertEquals(0, shadowOf(main).getLastRequestedPermission().requestCode);
		// Discards one intent already started by main so the later read returns the one the
		// dialog's button starts.
		shadowOf(main).getNextStartedActivity();
		// Feeds a denial for request code 0, the code the screen asked with, to reach the
		// explanation dialog.
		main.onRequestPermissionsResult(0, new String[] { android.Manifest.permission.RECORD_AUDIO },
				new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.permission_expanation), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
	}

	@Test
	public void grantedMainScreenShowsBothTabs() {
		MainActivity main = launchMain();
		assertNotNull(main.viewPager.getAdapter());
		assertTrue(texts(main.slidingTabLayout).contains(main.getString(R.string.title_section1)));
		assertTrue(texts(main.slidingTabLayout).contains(main.getString(R.string.title_section2)));
	}
}
