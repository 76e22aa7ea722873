package com.zalvetro;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvetro.catrecorder.MainActivity;
import com.zalvetro.db.Item;
import com.zalvetro.db.ItemDAO;
import com.zalvetro.db.MyDBHelper;
import com.zalvetro.untils.PermissionUntil;
import com.zalvetro.untils.StorePathUntil;
import com.zalvetro.untils.StringUntil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup of the job tests: an installed app past the welcome screen with its permissions
 * granted, AsyncTasks run in place, and recordings stored as a call stores them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	protected Application app;

	@Before
	public void installApp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(PermissionUntil.PERMISSIONS);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefence_init_app2", true).commit();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
	}

	@After
	public void closeDatabase() {
		MyDBHelper.getDatabase(app).close();
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/** Stores a recording with its file in <store path>/<date>/, as a finished call does. */
	protected Item addRecording(long datetime, String phone, String type, String title, long store) throws IOException {
		String fileName = datetime + "_" + type + "_" + phone + ".amr";
		File folder = new File(StorePathUntil.getSetPath(app, PreferenceManager.getDefaultSharedPreferences(app))
				+ StringUntil.long2dateStr(datetime));
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, fileName))) {
			out.write(new byte[1234]);
		}
		Item item = new Item(0L, datetime, title, "", fileName, "00:01:05", phone, type, ".amr", 0, store);
		return new ItemDAO(app).insert(app, item);
	}

	protected File fileOf(Item item) {
		return new File(StorePathUntil.getSetPath(app, PreferenceManager.getDefaultSharedPreferences(app))
				+ StringUntil.long2dateStr(item.getDatetime()), item.getFileName());
	}

	/** Lets posted work (the lists' first load waits 250 ms) run. */
	protected static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	protected MainActivity launchMain() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return activity;
	}

	protected static <T extends Activity> T startNext(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		T activity = Robolectric.buildActivity(expected, intent).setup().get();
		settle();
		return activity;
	}

	/** The texts of the visible views under root, in layout order. */
	protected static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
