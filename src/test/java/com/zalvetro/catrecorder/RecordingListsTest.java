/*
 * Robolectric tests of the two recording tabs: rows newest first with one header per day, a
 * no-data label when a tab is empty, and a reload on a local update broadcast. The last
 * addRecording argument decides the tab, 0 for the recent list and 1 for the saved list.
 */
package com.zalvetro.catrecorder;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalvetro.AppTestSupport;
import com.zalvetro.adapter.MySectionAdapter;
import com.zalvetro.adapter.ViewPager_Adapter;
import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.db.Constant;
import com.zalvetro.db.Item;
import com.zalvetro.untils.StringUntil;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordingListsTest extends AppTestSupport {

	private static final long HOUR = 3600000L;

	/**
	 * Reads the fragment view for the page at position straight from the pager's adapter.
	 */
	private View tab(MainActivity main, int position) {
		return ((ViewPager_Adapter) main.viewPager.getAdapter()).getItem(position).getView();
	}

	@Test
	public void listsShowTheirRowsNewestFirstAndOpenTheDetailScreen() throws Exception {
		long now = System.currentTimeMillis();
		// 50 hours back falls on another day than 2 hours back, so their headers differ; the
		// 3-hour-old one is saved and stays out of the recent list of two.
		addRecording(now - 50 * HOUR, "5550001", "In", "", 0);
		Item newest = addRecording(now - 2 * HOUR, "5550002", "Out", "Dentist", 0);
		addRecording(now - 3 * HOUR, "5550003", "In", "", 1);

		MainActivity main = launchMain();
		RecyclerView recent = (RecyclerView) tab(main, 0).findViewById(R.id.recyclerView);
		assertEquals(2, recent.getAdapter().getItemCount());
		List<String> row = texts(recent.getChildAt(0));
		// A recent row shows number, relative time with clock time, memo and duration in that
		// order.
		assertEquals(Arrays.asList("5550002", "2 hours ago, " + StringUntil.long2TimeShort(newest.getDatetime()),
				"Dentist", "00:01:05"), row);
		assertEquals("5550001", texts(recent.getChildAt(1)).get(0));
		MySectionAdapter adapter = (MySectionAdapter) recent.getAdapter();
		// The header is built and bound by hand for position 0 to read its weekday and date,
		// joined by three spaces.
		RecyclerView.ViewHolder header = adapter.onCreateHeaderViewHolder(recent);
		adapter.onBindHeaderViewHolder(header, 0);
		assertEquals(Arrays.asList(StringUntil.getDayOfWeek(main, newest.getDatetime()) + "   "
				+ StringUntil.long2date(newest.getDatetime())), texts(header.itemView));
		assertTrue(adapter.getHeaderId(0) != adapter.getHeaderId(1));
		assertEquals(View.GONE, tab(main, 0).findViewById(R.id.textView1).getVisibility());

		RecyclerView saved = (RecyclerView) tab(main, 1).findViewById(R.id.recyclerView);
		assertEquals("5550003", texts(saved.getChildAt(0)).get(0));
		assertEquals(View.VISIBLE, saved.getChildAt(0).findViewById(R.id.imageView3).getVisibility());

		// Clicking a row starts the detail screen with the table name and the row's id as extras.
		recent.getChildAt(0).performClick();
		settle();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("item", detail.getStringExtra("table"));
		assertEquals(newest.getId(), detail.getLongExtra("id", 0));
	}

	@Test
	public void emptyListShowsNoDataUntilAnUpdateBroadcastBringsARow() throws Exception {
		MainActivity main = launchMain();
		assertEquals(View.VISIBLE, tab(main, 1).findViewById(R.id.textView1).getVisibility());

		addRecording(System.currentTimeMillis(), "5550009", "In", "", 1);
		// The update broadcast makes the saved tab reload, hide its no-data text and show the new
		// row.
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(Constant.ACTION_UPDATE_DATA2));
		settle();
		assertEquals(View.GONE, tab(main, 1).findViewById(R.id.textView1).getVisibility());
		RecyclerView saved = (RecyclerView) tab(main, 1).findViewById(R.id.recyclerView);
		assertEquals("5550009", texts(saved.getChildAt(0)).get(0));
	}
}
