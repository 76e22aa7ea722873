/*
 * Finds the Item by the table and id extras and builds its file path from the store folder, a
 * folder named from the recording's date and the file name. It prepares a MediaPlayer and starts
 * playback by calling onClick itself. Each press toggles play and pause and restarts updateTime on
 * the main Handler. Completion resets the button, and onDestroy stops the updates and releases the
 * player.
 */
package com.zalvetro.catrecorder;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.db.Item;
import com.zalvetro.untils.StorePathUntil;
import com.zalvetro.untils.StringUntil;

import java.util.Locale;

/**
 * Plays the recording found by the "table" and "id" extras, with one play/pause button and the
 * elapsed and total time.
 */
public class MyPlayerActivity extends ActivitySupport implements View.OnClickListener,
		MediaPlayer.OnCompletionListener {
	MediaPlayer player;
	Button playButton;
	TextView timeText;
	Handler handler = new Handler();
	// Redraws the time every second while the player runs.
	Runnable updateTime = new Runnable() {
		@Override
		public void run() {
			showTime();
			// Rescheduling stops once the player is paused or finished, so no updates run while
			// idle.
			if (player.isPlaying())
				handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		Toolbar toolbar = (Toolbar) findViewById(R.id.tl_custom);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		playButton = (Button) findViewById(R.id.button1);
		timeText = (TextView) findViewById(R.id.textView1);

		// A missing id extra becomes 0. When no row matches, get returns null and the screen
		// closes.
		Item item = itemDAO.get(getIntent().getStringExtra("table"), getIntent().getLongExtra("id", 0));
		if (item == null) {
			finish();
			return;
		}
		setTitle(item.getPhone());
		player = new MediaPlayer();
		try {
			player.setDataSource(StorePathUntil.getSetPath(context, preferences)
					+ StringUntil.long2dateStr(item.getDatetime()) + "/" + item.getFileName());
			// prepare runs synchronously. A missing or unreadable file shows a toast and closes
			// the screen.
			player.prepare();
		} catch (Exception e) {
			showToast(getString(R.string.file_not_found));
			finish();
			return;
		}
		player.setOnCompletionListener(this);
		playButton.setOnClickListener(this);
		// The player is not yet playing here, so this call starts playback and sets the button to
		// pause.
		onClick(playButton);
	}

	@Override
	public void onClick(View v) {
		if (player.isPlaying()) {
			player.pause();
			playButton.setText(R.string.play);
		} else {
			player.start();
			playButton.setText(R.string.pause);
		}
		// Removing the pending update first keeps at most one update queued after repeated
		// presses.
		handler.removeCallbacks(updateTime);
		handler.post(updateTime);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playButton.setText(R.string.play);
		showTime();
	}

	private void showTime() {
		timeText.setText(minutes(player.getCurrentPosition()) + " / " + minutes(player.getDuration()));
	}

	private static String minutes(int millis) {
		// For example, 125000 ms gives 125000/60000 = 2 and 125000/1000 % 60 = 5, shown as
		// "02:05". The minutes do not wrap, so 3600000 ms shows "60:00".
		return String.format(Locale.US, "%02d:%02d", millis / 60000, millis / 1000 % 60);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(updateTime);
		// The player is null when the screen closed before creating it, for example when no row
		// was found.
		if (player != null)
			player.release();
		player = null;
	}
}
