/*
 * Drives one recordings list: a RecyclerView with sticky section headers over ItemDAO records for
 * one store value, plus a text shown when the list is empty. The constructor makes a handler for
 * row clicks and adapter updates and registers a local broadcast receiver. initLayout binds the
 * views, builds the adapter and starts the first load after 250 ms. Each load runs in
 * LoadingDataAsyncTask, which reads and merges data in the background, swaps the adapter data
 * through the handler and then toggles the empty text. A matching broadcast starts another load,
 * and onDestroy unregisters the receiver.
 */
package com.zalvetro.manager;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalvetro.adapter.MySectionAdapter;
import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.catrecorder.DetailActivity;
import com.zalvetro.db.Constant;
import com.zalvetro.db.Item;
import com.zalvetro.db.ItemDAO;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.List;
import java.util.Map;

public class LayoutManager {

    private final String TAG = "LayoutManager";
    /**
     * Keys for the row maps. Only ID is read in this class, to get the clicked row's database id.
     */
    private String TITLE = "TITLE";
    private String SUB = "SUB";
    private String TIME = "TIME";
    private String MARK = "MARK";
    private String ID = "ID";
    private String TYPE = "TYPE";
    private String PHONE = "PHONE";
    private String CONTACTID = "CONTACTID";
    private String STORE = "STORE";
    private String CLOUD = "CLOUD";
    private String DATETIME = "DATETIME";

    @BindView(R.id.recyclerView)
    public RecyclerView recyclerView;
    @BindView(R.id.textView1)
    public TextView noDataTextView;

    /**
     * Uses the looper of the thread that runs the constructor. loadData's posted update and the
     * adapter's messages run there.
     */
    Handler handler;

    private Context context;
    private SharedPreferences preferences;
    private MySectionAdapter sectionAdapter;
    private GridLayoutManager layoutManager;
    private ItemDAO itemDAO;
    /**
     * Picks the records getAllStore returns and the action the receiver listens for: 0 means
     * ACTION_UPDATE_DATA1, and any other value means ACTION_UPDATE_DATA2.
     */
    int store = 0;


    public LayoutManager(Context context, SharedPreferences preferences, int store) {
        this.context = context;
        this.store = store;
        this.preferences = preferences;
        this.itemDAO = new ItemDAO(context);
        // This handler is passed to MySectionAdapter in initLayout. A row click opens the detail
        // page of the item at position arg1, and an update redraws the list.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MySectionAdapter.ACTION_CLICK_ROW:
                        // open the detail page of the clicked item
                        Map<String, String> map = sectionAdapter.getItem(msg.arg1);
                        Intent intent = new Intent(LayoutManager.this.context, DetailActivity.class);
                        intent.putExtra("table", ItemDAO.TABLE_NAME);
                        // The ID entry must hold a parseable long, or parseLong throws
                        // NumberFormatException.
                        intent.putExtra("id", Long.parseLong(map.get(ID)));
                        LayoutManager.this.context.startActivity(intent);
                        break;
                    case MySectionAdapter.ACTION_UPDATE:
                        sectionAdapter.notifyDataSetChanged();
                        break;
                }
                super.handleMessage(msg);
            }

        };
        // The receiver stays registered until onDestroy calls unregister.
        registerBroadcast();
    }

    /**
     * Called from LoadingDataAsyncTask's background thread. The adapter's data is replaced on the
     * handler's (main) thread, before the task's progress update runs there.
     */
    public void loadData() {
        List<Item> list = itemDAO.getAllStore(store);
        Log.i(TAG, "Data type:" + store + ", size:" + list.size());
        // Merging into row maps happens on the background thread too; only the finished list is
        // handed to the handler.
        final List<Map<String, String>> data = MergeDataManager.mergeData(context, preferences, list);
        handler.post(new Runnable() {
            @Override
            public void run() {
                sectionAdapter.clearDataSource();
                sectionAdapter.setDataSource(data);
                sectionAdapter.update();
            }
        });
    }

    public void initLayout(View view) {
        // Must run first, because recyclerView and noDataTextView stay null until binding.
        ButterKnife.bind(this, view);
        sectionAdapter = new MySectionAdapter(context, handler, 0);
        // A single-column grid, so rows stack vertically like a plain list.
        layoutManager = new GridLayoutManager(context, 1);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setRecycleChildrenOnDetach(true);
        recyclerView.setLayoutManager(layoutManager);
        // The decoration draws section headers from the same adapter that supplies the rows.
        StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(sectionAdapter);
        recyclerView.addItemDecoration(headersDecor);
        recyclerView.setAdapter(sectionAdapter);
        recyclerView.setHasFixedSize(true);
        noDataTextView.setVisibility(View.GONE);
        // The first load is posted on the RecyclerView to start 250 ms later rather than inside
        // this call.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                new LoadingDataAsyncTask().execute();
            }
        }, 250);
    }

    public void onPause() {

    }

    public void onResume() {

    }

    public void onDestroy() {
        try {
            // Any exception from unregister is caught and ignored, so destroy always completes.
            unregister();
        } catch (Exception e) {

        }
    }

    //////////////////////////////////////Broadcast//////////////////////////////////////
    public void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        if (store == 0)
            filter.addAction(Constant.ACTION_UPDATE_DATA1);
        else
            filter.addAction(Constant.ACTION_UPDATE_DATA2);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Each matching broadcast starts a new load, and each load shows its own progress dialog.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new LoadingDataAsyncTask().execute();
        }
    };

    /**
     * Called on the main thread from onProgressUpdate. Shows the empty-state text when the adapter
     * has no items and hides it otherwise.
     */
    public void refresh() {
        if (sectionAdapter.getItemCount() > 0) {
            noDataTextView.setVisibility(View.GONE);

        } else {
            noDataTextView.setVisibility(View.VISIBLE);
        }
        Log.i(TAG, "refresh");
    }

    class LoadingDataAsyncTask extends AsyncTask<String, Integer, Integer> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An indeterminate dialog opens on the main thread before loading starts;
            // onPostExecute closes it.
            dialog = ProgressDialog.show(context, null, context.getString(R.string.loading), true);
        }

        @Override
        protected Integer doInBackground(String... params) {
            loadData();
            // No values are published; this call only serves to run refresh on the main thread.
            publishProgress();
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            dialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            refresh();
        }

    }

}
