/*
 * Shows stored recordings in a sectioned list where the user can search, select, share, save or
 * delete them. Loads start from the spinner, the save action or a broadcast. Each queries itemDAO
 * for the selected tab, optionally narrowed to the "phone" intent extra, and runs a
 * LoadingDataAsyncTask. That task merges the items into row maps, hands them to the adapter, and
 * keeps a copy of the full list as the RecyclerView's tag. Typing is debounced and sent through
 * the handler, and searchItem filters that cached list. Selection lives in each row map's CHECK
 * value, which select-all writes and the menu actions read.
 */
package com.zalvetro.catrecorder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvetro.adapter.MySectionAdapter;
import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.db.Constant;
import com.zalvetro.db.Item;
import com.zalvetro.db.ItemDAO;
import com.zalvetro.manager.MergeDataManager;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own listener for the select-all checkbox and the section spinner; both are wired
 * in initLayout.
 */
public class SearchRecordActivity extends CloudSupportActivity implements CompoundButton.OnCheckedChangeListener,AdapterView.OnItemSelectedListener{
	private final String TAG=SearchRecordActivity.class.getSimpleName();
	
	/**
	 * Keys into the row maps built by MergeDataManager.mergeData. CHECK holds "true" or "false".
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
	private String FILEPATH="FILEPATH";
	private String DATETIME="DATETIME";
	private String CHECK="CHECK";

	EditText searchText;
	Spinner spinner;
	CheckBox allCheckBox;
	
	private GridLayoutManager layoutManager;
	private ArrayAdapter<String> selectAdapter;
    
	RecyclerView recyclerView;
	List<Map<String, String>> listData;
	/**
	 * What-code for a search message posted to the handler by the debounce timer. The same handler
	 * also receives MySectionAdapter's ACTION_SELECT_ROW and ACTION_CLICK_ROW, so this value must
	 * stay distinct from those.
	 */
	public static final int ACTION_SEARCH_LOAD=0;
	private MySectionAdapter sectionAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchrecord);
		Toolbar toolbar=(Toolbar)findViewById(R.id.tl_custom);
		toolbar.setTitle(getString(R.string.recording_record));
		setSupportActionBar(toolbar);
        // Show up button
		getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		initLayout();
		registerBroadcast();
		
			
	}
	/**
	 * The merge runs on the calling thread, which is the AsyncTask's background thread. The tag
	 * gets its own list, so later searches that replace the adapter's data still filter the full
	 * loaded set. The row maps themselves are shared, so CHECK values set while filtered stay on
	 * the cached rows.
	 */
	private void loadData(List<Item> dblist){
		final List<Map<String, String>> mergedData=MergeDataManager.mergeData(context,preferences,dblist);
		// The adapter's data and the list's tag are replaced on the main thread only.
		runOnUiThread(new Runnable() {
			public void run() {
				if (listData==null){
					listData=new ArrayList<Map<String,String>>();
				}else{
					listData.clear();
				}
				sectionAdapter.clearDataSource();
				sectionAdapter.setDataSource(mergedData);
				// Cache source data
				List<Map<String, String>> tempData=new ArrayList<Map<String,String>>();
				for(Map<String, String> data:sectionAdapter.getDataSource()){
					tempData.add(data);
				}
				recyclerView.setTag(tempData);
			}
		});
	}
	/**
	 * Must run before registerBroadcast and before any load, since the handler and receiver use
	 * the adapter, spinner and checkbox set up here.
	 */
	public void initLayout(){
		// Search box; a search runs only after typing pauses for DELAY ms
		searchText = (EditText) findViewById(R.id.editText1);// Search BOX
		searchText.addTextChangedListener(new TextWatcher() {
			private final long DELAY = 300;
			private Timer timer = new Timer();
			
			@Override
			public void onTextChanged(CharSequence s, int start,int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {

				// A cancelled Timer cannot schedule again, so a new one is made on every edit.
				// Typing "abc" quickly cancels the searches for "a" and "ab", leaving one search
				// 300 ms after "c".
				timer.cancel();
				timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						// Runs on the timer thread and reads the box's text when it fires, not the
						// edit's text. toString never returns null here, so an empty box sends "",
						// which indexOf finds at 0 in every row, showing everything.
						Message message=new Message();
						message.what=ACTION_SEARCH_LOAD;
						message.obj=searchText.getText().toString();
						handler.sendMessage(message);
					}
				}, DELAY);
				
			}
		});
		// init selector box
		spinner = (Spinner) findViewById(R.id.spinner1); // selector box
		// Positions 0 and 1 become the store values 0L and 1L in onItemSelected. The delete dialog
		// also uses position 1 to decide whether to offer cloud deletion.
		selectAdapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item, new String[]{ getString(R.string.title_section1), getString(R.string.title_section2)});
		selectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(selectAdapter);
		spinner.setOnItemSelectedListener(this);
		
		// Init Select all box
		allCheckBox=(CheckBox)findViewById(R.id.checkBox1); 
		allCheckBox.setOnCheckedChangeListener(this);
		// recyclerView
		recyclerView=(RecyclerView)findViewById(R.id.list_journal);
		// A single-column grid, so rows stack as a plain vertical list.
		layoutManager=new GridLayoutManager(context, 1);
		layoutManager.setOrientation(GridLayoutManager.VERTICAL);
		layoutManager.setRecycleChildrenOnDetach(true);
		recyclerView.setLayoutManager(layoutManager);
		// The adapter gets the handler so that row clicks and selection changes come back as
		// messages on the main thread.
		sectionAdapter=new MySectionAdapter(context,handler,1);
		StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(sectionAdapter);
		recyclerView.addItemDecoration(headersDecor);
		recyclerView.setAdapter(sectionAdapter);
	}
	/**
	 * Shows, for example, "(2/10)" for two checked rows out of ten adapter items. It counts the
	 * current, possibly filtered, adapter contents rather than the cached list.
	 */
	public void refreshSelectCount(){
		int selectCount=sectionAdapter.getCheckedCount();
		int allCount=sectionAdapter.getItemCount();
		TextView countTextView=(TextView)findViewById(R.id.textView1);
		countTextView.setText("("+selectCount+"/"+allCount+")");
	}
	
	// SeachMethod
	public void searchItem(String keyword){
		long startTime=System.currentTimeMillis();
		// Get cached source data
		@SuppressWarnings("unchecked")
		List<Map<String, String>> oriList=(List<Map<String, String>> )recyclerView.getTag();
		List<Map<String, String>> mSearchList=new ArrayList<Map<String,String>>();
		// Search ORI data
		int count=oriList.size();
		for(int i=0;i<count;i++){
			Map<String, String> cMap=oriList.get(i);
			int index=cMap.get(PHONE).indexOf(keyword);
			
			if (index==-1){
				index=cMap.get(TITLE).toLowerCase().indexOf(keyword.toLowerCase());
				if (index==-1){
					if (cMap.get(MARK)!=null){
						index=cMap.get(MARK).indexOf(keyword);
					}
				}
			}
			
			if (index!=-1){
				mSearchList.add(cMap);
			}
		}
		// Reflush data
		sectionAdapter.clearDataSource();
		sectionAdapter.setDataSource(mSearchList);
		sectionAdapter.notifyDataSetChanged();
		
		refreshSelectCount();

		Log.i(TAG,"Using searchTime:"+(System.currentTimeMillis()-startTime));

	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Add entries to the action bar
		getMenuInflater().inflate(R.menu.select, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		int id = item.getItemId();
		
		// The positive button is labelled cancel and does nothing. The neutral button removes
		// checked rows from the device. The negative button, added only on the second tab, removes
		// them from the cloud.
		if (id == R.id.action_delete) {
			AlertDialog.Builder dialog=new AlertDialog.Builder(context);
			dialog.setMessage(getString(R.string.dialog_delete_file));
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setPositiveButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.setNeutralButton(getString(R.string.form_device),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int count = sectionAdapter.getItemCount();
					// Walks the current adapter rows and acts only on those whose CHECK is "true".
					// An exception on one row, such as an unparsable ID, is printed and the loop
					// moves to the next row.
					for (int i = 0; i < count; i++) {
						try {
							Map<String, String> map = sectionAdapter.getItem(i);
							if (!TextUtils.isEmpty(map.get(CHECK))) {
								if (map.get(CHECK).equals("true")) {
									String filePath=map.get(FILEPATH);
									// Move item to the trash can
									Log.i(TAG, "delete path: " + filePath);
									itemDAO.delete2Trashcan(ItemDAO.TABLE_NAME, Long.parseLong(map.get(ID)));
									}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					// Broadcasts the update action for the current tab. This activity's own
					// receiver is registered for it, so it also reloads the list.
					if(spinner.getSelectedItemPosition()==0){
						LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Constant.ACTION_UPDATE_DATA1));
					}else{
						LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Constant.ACTION_UPDATE_DATA2));
					}
				}
			});
			if(spinner.getSelectedItemPosition()==1){
				dialog.setNegativeButton(getString(R.string.form_device_cloud),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cloud deletion needs a logged-in account. Checked rows are loaded as
						// Items by ID, and if any exist, a progress dialog is shown and the delete
						// task goes to Google Drive when that is the saved platform, otherwise to
						// Dropbox. The result comes back as a sync broadcast to the receiver.
						if (preferences.getBoolean(Constant.PREFENCE_CLOUD_LOGINED, false)) {
							List<Item> list = new ArrayList<Item>();
							int count = sectionAdapter.getItemCount();
							for (int i = 0; i < count; i++) {
								try {
									Map<String, String> map = sectionAdapter.getItem(i);
									if (!TextUtils.isEmpty(map.get(CHECK))) {
										if (map.get(CHECK).equals("true")) {
											Item item = itemDAO.get(ItemDAO.TABLE_NAME,Long.valueOf(map.get(ID)));
											list.add(item);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (list.size() != 0) {
								Item[] buffer = new Item[list.size()];
								Item[] items = list.toArray(buffer);
								showProgDialog();
								if (preferences.getString(Constant.PREFENCE_CLOUD_PLATFORM, "").equals(getString(R.string.google_drive))) {
									googleDriveManager.deleteFileTask(items);
								} else {
									dropboxManager.deleteFileTask(items);
								}
							}
						}else{
							showToast(getString(R.string.not_logged_cloud));
						}
					}
				});
			}
			

			dialog.show();
			ret=true;
		} else if (id == R.id.action_share) {
			// Share files
			ArrayList<Uri> uris=new ArrayList<Uri>();
			int count = sectionAdapter.getItemCount();
			for (int i = 0; i < count; i++) {
				try {
					Map<String, String> map = sectionAdapter.getItem(i);
					if (!TextUtils.isEmpty(map.get(CHECK))) {
						if (map.get(CHECK).equals("true")) {
							String filePath=map.get(FILEPATH);
							Uri uri = Uri.fromFile(new File(filePath));
							uris.add(uri);
							}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Sends every checked row's file as a file URI under one MIME type. The chooser is
			// started even when nothing is checked.
			Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
			send.setType("audio/mp3");
			send.putExtra(Intent.EXTRA_STREAM, uris);
			startActivity(Intent.createChooser(send, getString(R.string.share)));
			ret=true;
		}else if(id == R.id.action_save){
			// Sets the store flag to 1 on each checked row's database item, then reloads the
			// current tab. It also broadcasts both update actions, which this activity's receiver
			// hears too, and each one triggers a further reload.
			int count = sectionAdapter.getItemCount();
			for (int i = 0; i < count; i++) {
				try {
					Map<String, String> map = sectionAdapter.getItem(i);
					if (!TextUtils.isEmpty(map.get(CHECK))) {
						if (map.get(CHECK).equals("true")) {
							Item mItem=itemDAO.get(ItemDAO.TABLE_NAME,Long.parseLong(map.get(ID)));
							mItem.setStore(1L);
							itemDAO.update(ItemDAO.TABLE_NAME,mItem);
							}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
			List<Item> dbList = null ;
			// When the activity was started with a "phone" extra, queries are limited to that
			// number.
			if (TextUtils.isEmpty(getIntent().getStringExtra("phone"))) {
				dbList = itemDAO.getAllStore(spinner.getSelectedItemPosition());
			} else {
				dbList = itemDAO.getAllStoreByPhone(spinner.getSelectedItemPosition(), getIntent().getStringExtra("phone"));
			}
			new LoadingDataAsyncTask(dbList).execute();
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Constant.ACTION_UPDATE_DATA1));
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Constant.ACTION_UPDATE_DATA2));
			ret=true;
		}else if (id == android.R.id.home) {
			finish();
			ret=true;
		}else{
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * Created on the main thread, so handleMessage runs there. That is why the timer thread posts
	 * its search here instead of touching views directly.
	 */
	Handler handler =new Handler(){
		public void handleMessage(android.os.Message msg){
			switch (msg.what) {
			case ACTION_SEARCH_LOAD:{
				String keyword=(String)msg.obj;
				// A null keyword reloads the current tab without the phone filter. Unchecking
				// select-all calls onCheckedChanged only if it was checked, and then clears CHECK
				// on every row now shown.
				if (keyword==null){
					new LoadingDataAsyncTask(itemDAO.getAllStore(spinner.getSelectedItemPosition())).execute();
				}else{
					searchItem(keyword);
				}
				allCheckBox.setChecked(false);
			}
				break;
			// A selection change only refreshes the counter. A row click opens the detail screen for
			// the row at position arg1.
			case MySectionAdapter.ACTION_SELECT_ROW:
				refreshSelectCount();
				break;
			case MySectionAdapter.ACTION_CLICK_ROW:{
				// arg1 is the clicked adapter position. The row's ID is parsed to a long for
				// DetailActivity's "id" extra.
				int index=msg.arg1;
				Map<String, String> map=sectionAdapter.getItem(index);
				Intent intent =new Intent(context, DetailActivity.class);
				intent.putExtra("table", ItemDAO.TABLE_NAME);
				intent.putExtra("id", Long.parseLong(map.get(ID)));
				context.startActivity(intent);
				break;
			}

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Each instance can be executed only once, so every load creates a new task. Its own
	 * ProgressDialog closes in onProgressUpdate. onPostExecute then also closes the activity-level
	 * progress dialog that cloud deletion opens.
	 */
	class LoadingDataAsyncTask extends AsyncTask<String, Integer, Integer>{
		ProgressDialog dialog;
		List<Item> itemList;

		public LoadingDataAsyncTask(List<Item> data){
			itemList=data;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(context, null, context.getString(R.string.loading), true);
		}
		@Override
		protected Integer doInBackground(String... param) {
			// This runs off the main thread. loadData replaces the adapter's data on the main thread,
			// and the adapter is notified in onProgressUpdate, which runs there after it.
			loadData(itemList);
			publishProgress();
			return null;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			refreshSelectCount();
			closeProgDialog();
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			sectionAdapter.notifyDataSetChanged();
			dialog.dismiss();
		}
	}
	/**
	 * Writes "true" or "false" into every row the adapter currently holds. Rows hidden by a search
	 * keep their previous state.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean ischeck) {
		int count=sectionAdapter.getItemCount();
		for(int i=0;i<count;i++){
			sectionAdapter.getItem(i).put(CHECK, ischeck+"");
		}
		sectionAdapter.notifyDataSetChanged();
		refreshSelectCount();
	}

	@Override
	public void onResume(){
		super.onResume();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (listData!=null){
			listData.clear();
			listData=null;
		}
		unregister();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		List<Item> dbList = null ;
		switch (position) {
		case 0:
			if (TextUtils.isEmpty(getIntent().getStringExtra("phone"))) {
				dbList = itemDAO.getAllStore(0L);
			} else {
				dbList = itemDAO.getAllStoreByPhone(0L, getIntent().getStringExtra("phone"));
			}
			break;
		case 1:
			if (TextUtils.isEmpty(getIntent().getStringExtra("phone"))) {
				dbList = itemDAO.getAllStore(1L);
			} else {
				dbList = itemDAO.getAllStoreByPhone(1L, getIntent().getStringExtra("phone"));
			}
			break;
		default:
			break;
		}
		new LoadingDataAsyncTask(dbList).execute();
	}
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/**
	 * Update actions and delete completion all fall through to a reload of the current tab. A
	 * failed delete shows its toast and returns before reloading.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Constant.ACTION_SYNC_DELETE_COMPELETE)) {
				showToast(getString(R.string.cloud_sync_compelete));
			} else if(intent.getAction().equals(Constant.ACTION_SYNC_DELETE_FAILED)){
				showToast(getString(R.string.cloud_sync_failed));
				return;
			}
			List<Item> dbList = null ;
			if (TextUtils.isEmpty(getIntent().getStringExtra("phone"))) {
				dbList = itemDAO.getAllStore(spinner.getSelectedItemPosition());
			} else {
				dbList = itemDAO.getAllStoreByPhone(spinner.getSelectedItemPosition(), getIntent().getStringExtra("phone"));
			}
			new LoadingDataAsyncTask(dbList).execute();
			closeProgDialog();
		};
	};
	/**
	 * Called from onCreate after initLayout, because onReceive uses the spinner and adapter.
	 * unregister in onDestroy removes the same receiver instance.
	 */
	public void registerBroadcast(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.ACTION_UPDATE_DATA1);
		filter.addAction(Constant.ACTION_UPDATE_DATA2);
		filter.addAction(Constant.ACTION_SYNC_DELETE_COMPELETE);
		filter.addAction(Constant.ACTION_SYNC_DELETE_FAILED);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}
	public void unregister(){
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}
	
}
