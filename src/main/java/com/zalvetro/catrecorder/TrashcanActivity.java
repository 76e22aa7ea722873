/*
 * Lists the trashcan table through a sticky-header MySectionAdapter in BOX_TYPE mode.
 * LoadingDataAsyncTask reads and merges the rows off the main thread, and its result replaces the
 * adapter's data. The adapter was given the Handler, which redraws the list on ACTION_UPDATE and
 * toggles the empty-state text. After restore or delete, the screen unticks select-all and checks
 * the empty state again. Restore also broadcasts both list-update actions.
 */
package com.zalvetro.catrecorder;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalvetro.adapter.MyItemHolder;
import com.zalvetro.adapter.MySectionAdapter;
import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.db.Constant;
import com.zalvetro.manager.MergeDataManager;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.List;
import java.util.Map;

/**
 * Deleted recordings with the days left before the purge. The contact picture or the select-all
 * box selects rows; the menu restores them to their list or deletes them for good.
 */
public class TrashcanActivity extends ActivitySupport implements CompoundButton.OnCheckedChangeListener {

	RecyclerView recyclerView;
	TextView noDataTextView;
	CheckBox allCheckBox;
	private MySectionAdapter sectionAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trashcan);
		Toolbar toolbar = (Toolbar) findViewById(R.id.tl_custom);
		toolbar.setTitle(getString(R.string.trashcan));
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		allCheckBox = (CheckBox) findViewById(R.id.checkBox1);
		allCheckBox.setOnCheckedChangeListener(this);
		noDataTextView = (TextView) findViewById(R.id.textView1);
		// The empty text stays hidden until refresh knows whether any rows were loaded.
		noDataTextView.setVisibility(View.GONE);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		// A grid with one column acts as a vertical list.
		GridLayoutManager layoutManager = new GridLayoutManager(context, 1);
		layoutManager.setOrientation(GridLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		// Field initializers run before onCreate, so handler is already set here even though it is
		// declared further down.
		sectionAdapter = new MySectionAdapter(context, handler, MyItemHolder.BOX_TYPE);
		recyclerView.addItemDecoration(new StickyRecyclerHeadersDecoration(sectionAdapter));
		recyclerView.setAdapter(sectionAdapter);

		new LoadingDataAsyncTask().execute();
	}

	public void refresh() {
		// The empty text is visible only when the adapter holds no items.
		noDataTextView.setVisibility(sectionAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
	}

	// Only the refresh is handled: a trashcan row opens nothing, and no count is shown.
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MySectionAdapter.ACTION_UPDATE) {
				sectionAdapter.notifyDataSetChanged();
				refresh();
			}
			super.handleMessage(msg);
		}
	};

	/** Reads the rows off the main thread; the adapter's data is replaced on it. */
	class LoadingDataAsyncTask extends AsyncTask<String, Integer, List<Map<String, String>>> {
		@Override
		protected List<Map<String, String>> doInBackground(String... params) {
			// Runs on a worker thread, reading the trashcan table and merging it with the shared
			// context and preferences.
			return MergeDataManager.mergeData(context, preferences, itemDAO.getTrashcanAll());
		}

		@Override
		protected void onPostExecute(List<Map<String, String>> data) {
			sectionAdapter.clearDataSource();
			sectionAdapter.setDataSource(data);
			sectionAdapter.update();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unticking calls cancelSelectAllRows. This also happens when a menu action unticks the
		// box.
		if (isChecked)
			sectionAdapter.selectAllRows();
		else
			sectionAdapter.cancelSelectAllRows();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.trashcan, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Restore and delete go on to untick the box and refresh. Home and any other item return
		// early.
		switch (item.getItemId()) {
		case R.id.action_restore:
			sectionAdapter.restoreAllCheck(itemDAO);
			// A restored row may go back to either list.
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Constant.ACTION_UPDATE_DATA1));
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Constant.ACTION_UPDATE_DATA2));
			sendMenuAction("TrashcanActivity", "restore");
			break;
		case R.id.action_delete:
			sectionAdapter.deleteAllCheckAndFiles(itemDAO);
			sendMenuAction("TrashcanActivity", "delete");
			break;
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		// If the box was ticked, this fires onCheckedChanged and clears the selection. If it was
		// already clear, no callback runs.
		allCheckBox.setChecked(false);
		refresh();
		return true;
	}
}
