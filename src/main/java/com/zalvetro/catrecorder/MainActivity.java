/*
 * Main screen: two fragment tabs in a ViewPager with a tab strip, a toolbar with a drawer toggle,
 * a side menu list and a checkbox that switches recording on or off through shared preferences.
 * onCreate sends first-time users to WelcomActivity. Otherwise it binds the views and either
 * builds the screen through initLayout, which calls findViews, or requests permissions and builds
 * it from onRequestPermissionsResult once every permission is granted. onResume refreshes the
 * checkbox and storage text, starts the mission, clears the notification and resets the
 * new-recording counter. Menu and drawer selections open other activities and report the action
 * through sendMenuAction.
 */
package com.zalvetro.catrecorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalvetro.adapter.ViewPager_Adapter;
import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.db.Constant;
import com.zalvetro.fragment.Fragment_Tab_1;
import com.zalvetro.fragment.Fragment_Tab_2;
import com.zalvetro.untils.MissionUntil;
import com.zalvetro.untils.NotiUntil;
import com.zalvetro.untils.PermissionUntil;
import com.zalvetro.untils.ResourcesUntil;
import com.zalvetro.untils.StorePathUntil;
import com.zalvetro.untils.ThemeUntil;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends ActivitySupport implements AdapterView.OnItemClickListener {

    //ButterKnife
    @BindView(R.id.tl_custom) public Toolbar toolbar;
    /**
     * These fields stay public because the view binder assigns them directly from outside the
     * class. They are null until ButterKnife.bind runs in onCreate.
     */
    @BindView(R.id.tabs) public SmartTabLayout slidingTabLayout; 
    @BindView(R.id.container) public ViewPager viewPager;
    @BindView(R.id.recordingCheckbox) public CheckBox recordingCheckBox;
    @BindView(R.id.dl_left) public DrawerLayout mDrawerLayout;
    @BindView(R.id.lv_left_menu) public ListView lvLeftMenu;

    private ViewPager_Adapter viewPager_Adapter;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Holds the two tab fragments in page order. Its size also sets the off-screen page limit.
     */
    private ArrayList<Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // PREFENCE_INIT_APP defaults to false, so on a fresh install the welcome screen opens and
        // this activity finishes without setting a layout or binding views.
        if (!preferences.getBoolean(Constant.PREFENCE_INIT_APP, false)) {
            startActivity(new Intent(context, WelcomActivity.class));
            finish();
        } else {
            setContentView(R.layout.activity_main);
            ButterKnife.bind(this);
            
            // Only the presence of this extra matters, not its value.
            if (getIntent().getStringExtra(Constant.MESSAGE_RECORDING_NOT_WORKING) != null) {
                showDialog(getString(R.string.dialog_recording_not_working));
            }

            //Check permission
    		if(!PermissionUntil.checkAllPermission(context)) {
    			// While any permission is missing the layout stays unbuilt, and it is only built
    			// once onRequestPermissionsResult reports every permission granted.
    			PermissionUntil.requestAllPermission(this);
    		} else {
    			initLayout();
    		}
        }
    }

    /**
     * Reached either from onCreate or from the permission callback. Besides building the toolbar,
     * drawer and menu, it prompts to re-enable recording when recording is off.
     */
    private void initLayout() {
        //find views
        findViews();

        //Setting toolbar
        toolbar.setTitle(getString(R.string.app_name));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toggle ties the toolbar's navigation button to the drawer. syncState then draws the
        // icon for the drawer's current open or closed state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        mDrawerToggle.syncState();
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        //Listview
        String[] lvs = new String[]{
                getString(R.string.trashcan),
                getString(R.string.cloud_backup),
                getString(R.string.action_settings),
                getString(R.string.share)
        };
        // Icon names are a prefix plus the theme type: prefix nav_delete_ with type x gives
        // nav_delete_x, which ResourcesUntil resolves to a drawable id.
        int[] images = new int[]{
                ResourcesUntil.getDrawable(context, "nav_delete_" + ThemeUntil.getType(preferences)),
                ResourcesUntil.getDrawable(context, "nav_upload_" + ThemeUntil.getType(preferences)),
                ResourcesUntil.getDrawable(context, "nav_settings_" + ThemeUntil.getType(preferences)),
                ResourcesUntil.getDrawable(context, "nav_share_" + ThemeUntil.getType(preferences)),
                ResourcesUntil.getDrawable(context, "nav_buy_" + ThemeUntil.getType(preferences))
        };
        List<Map<String, Object>> items = new ArrayList<>();
        // Each row map uses the keys icon and title, which the SimpleAdapter below matches to
        // list_icon and list_title in item_drawer.
        for (int i = 0; i < lvs.length; i++) {
            Map<String, Object> item = new HashMap<>();
            item.put("icon", images[i]);
            item.put("title", lvs[i]);
            items.add(item);
        }
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, items, R.layout.item_drawer,
                new String[]{"icon", "title"}, new int[]{R.id.list_icon, R.id.list_title});
        lvLeftMenu.setAdapter(simpleAdapter);
        lvLeftMenu.setOnItemClickListener(this);

        //Recording prefence check enable
        if (!preferences.getBoolean(Constant.PREFENCE_IS_RECORD, true)) {

            // Shown only when recording was explicitly turned off, since the preference defaults
            // to true. The cancel-labelled positive button does nothing, while the yes-labelled
            // neutral button turns recording back on.
            AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                    .setMessage(getString(R.string.dialog_enable_recording))
                    .setPositiveButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setNeutralButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            preferences.edit().putBoolean(Constant.PREFENCE_IS_RECORD, true).commit();
                            // Re-reading the preference keeps the checkbox matched to what was
                            // stored. setChecked also fires the checkbox listener, which writes
                            // the same value again.
                            recordingCheckBox.setChecked(preferences.getBoolean(Constant.PREFENCE_IS_RECORD, true));
                        }
                    })
            ;
            dialog.show();

        }
    }

    /**
     * Initialises the views that are already bound: it syncs the checkbox with the stored flag,
     * wires the pager to the tab strip, and applies the theme's icon and background colour.
     */
    private void findViews() {
        // The checkbox is set before its listener is attached, so this initial state is not
        // written back.
        recordingCheckBox.setChecked(preferences.getBoolean(Constant.PREFENCE_IS_RECORD, true));
        recordingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // commit writes synchronously on this thread, so the flag is stored before the
                // callback returns.
                preferences.edit().putBoolean(Constant.PREFENCE_IS_RECORD, isChecked).commit();
            }
        });
        ((ImageView)findViewById(R.id.imageView1)).setImageResource(
                ResourcesUntil.getDrawable(context, "nav_recording_" + ThemeUntil.getType(preferences)));

        //viewPager init
        fragments = new ArrayList<>();
        fragments.add(new Fragment_Tab_1());
        fragments.add(new Fragment_Tab_2());
        viewPager_Adapter = new ViewPager_Adapter(getSupportFragmentManager(), fragments, new String[]{
                getString(R.string.title_section1), getString(R.string.title_section2)});
        // A limit equal to the page count, 2 here, keeps both tab fragments alive when switching
        // pages.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(viewPager_Adapter);

        //slidingTabStrip
        slidingTabLayout.setViewPager(viewPager);
        LinearLayout llabout = ((LinearLayout) findViewById(R.id.drawer_layout));
        llabout.setBackgroundColor(ThemeUntil.getBGColor(preferences));
        // Returning true consumes every touch on this layout, so touches inside it do not reach
        // the views beneath.
        llabout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private int getDisplayWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }
    
    @Override 
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Only request code 0 is handled; any other code leaves the switch with no effect.
    	switch(requestCode) {
        case 0:
        	// An empty grantResults (an interrupted request) leaves pass false.
        	boolean pass=grantResults.length > 0;
        	// A single denied result fails the whole request: results of granted then denied leave
        	// pass false.
        	for(int result : grantResults) {
        		if(result != PackageManager.PERMISSION_GRANTED) {
        			pass=false;
        		}
        	}
            if (pass) {
            	initLayout();
            } else {
            	// The dialog cannot be cancelled, so the only way out is the settings button. That
            	// button opens this app's details screen and finishes the activity.
            	new AlertDialog.Builder(context)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.permission_expanation))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.action_settings), new DialogInterface.OnClickListener()  {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", context.getPackageName(), null);
						intent.setData(uri);
						context.startActivity(intent);
						finish();
					}
            	})
            	.show();
            }
            break;
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Settings, search and selects each start an activity and report a menu action. Any other
        // id goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingActivity.class));
                sendMenuAction("MainActivity", "setting");
                break;
            case R.id.action_search:
                startActivity(new Intent(this, SearchRecordActivity.class));
                sendMenuAction("MainActivity", "search");
                break;
            // selects opens the same SearchRecordActivity as search and differs only in the
            // reported action.
            case R.id.action_selects:
                startActivity(new Intent(this, SearchRecordActivity.class));
                sendMenuAction("MainActivity", "selects");
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Views are bound in onCreate before the permission check, so this also runs while
        // permissions are pending. At that point the checkbox listener is not attached yet, so
        // setChecked writes nothing back.
        if (viewPager != null) {
            recordingCheckBox.setChecked(preferences.getBoolean(Constant.PREFENCE_IS_RECORD, true));

            TextView storeTimeTextView = (TextView) findViewById(R.id.storeTime);
            storeTimeTextView.setText(
                    StorePathUntil.getRecordStorage(context, preferences) + " " + getString(R.string.record_time));
        }

        // Runs on every resume, so the mission is started each time the screen returns to the
        // foreground.
        MissionUntil.startMission(preferences, context);

        NotiUntil.cancelNoti(context);
        // Along with cancelling the notification, the new-recording count restarts from 0.
        preferences.edit().putInt(Constant.PREFENCE_NEW_RECORDING, 0).commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Positions follow the order of the menu titles built in initLayout: trashcan, cloud
		// backup, settings, share.
		switch (position) {
        case 0: // Trashcan
            startActivity(new Intent(context, TrashcanActivity.class));
            sendMenuAction("MainActivity", "trashcan");
            break;
        case 1: // Cloud
            // Once logged in, the saved platform goes straight to CloudActivity. The return skips
            // sendMenuAction and the closeDrawers call below.
            if (preferences.getBoolean(Constant.PREFENCE_CLOUD_LOGINED, false)) {
                Intent backupIntent = new Intent(context, CloudActivity.class);
                backupIntent.putExtra("platform",  preferences.getString(Constant.PREFENCE_CLOUD_PLATFORM, null));
                startActivity(backupIntent);
                return;
            } else {
                final CharSequence[] choiceList = {getString(R.string.google_drive), getString(R.string.DropBox)};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.cloud_backup));
                // -1 starts with nothing selected. The chosen label's own text becomes the
                // platform extra, so CloudActivity receives the displayed string.
                builder.setSingleChoiceItems(choiceList, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent backupIntent = new Intent(context, CloudActivity.class);
                        backupIntent.putExtra("platform", choiceList[which].toString());
                        startActivity(backupIntent);
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                sendMenuAction("MainActivity", "cloud");
            }
            break;
        case 2: // setting
            startActivity(new Intent(this, SettingActivity.class));
            sendMenuAction("MainActivity", "setting");
            break;
        case 3: // share
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            // The share text is the promo string followed by a store listing address built from
            // this app's package name.
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.promo_app) + " https://play.google.com/store/apps/details?id=" + getPackageName());
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
            sendMenuAction("MainActivity", "share_app");
            break;
    }
        // Reached after every case except a logged-in cloud tap, which returns early.
        mDrawerLayout.closeDrawers();
	}
}
