/*
 * Settings screen for the recorder. The activity builds a toolbar, a themed background, a record
 * checkbox that writes straight to preferences and three storage figures, then hosts a preference
 * fragment. The fragment wires listeners to the preferences inflated from XML and re-runs its
 * whole setup whenever any shared preference changes while it is resumed. The fragment is static,
 * so it reaches the activity's preferences, DAO and dialogs through the static `activity` field
 * set in onCreate. A broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * handles storage-change and version-check results: it closes the progress dialog and refreshes
 * the storage figures or shows a message.
 */
package com.zalvetro.catrecorder;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.db.Constant;
import com.zalvetro.untils.CheckVersionAsyncTask;
import com.zalvetro.untils.LanguageUntil;
import com.zalvetro.untils.NotiUntil;
import com.zalvetro.untils.StorePathUntil;
import com.zalvetro.untils.ThemeUntil;
import com.google.android.gms.ads.AdView;

/**
 * Hosts the settings fragment and owns the receiver that reports the results of storage changes
 * and version checks started from the fragment.
 */
public class SettingActivity extends ActivitySupport {
	private static final String TAG = "SettingActivity";
	/**
	 * Created in registerBroadcast and removed in unregister; the same instance must reach both
	 * calls or unregisterReceiver throws IllegalArgumentException.
	 */
	BroadcastReceiver receiver;
	/**
	 * Holds the most recently created instance, which the static nested fragment needs in order to
	 * reach the activity's preferences, itemDAO and dialog helpers.
	 */
	private static SettingActivity activity = null;
	AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be assigned before super.onCreate, which recreates a saved fragment, and before the
		// fragment is committed below, because the fragment's setup and listeners dereference it.
		activity = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		//注册receiver
		registerBroadcast();
		
		Toolbar t = (Toolbar)findViewById(R.id.tl_custom);
		t.setTitle(R.string.action_settings);
		setSupportActionBar(t);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		//更换背景色
		findViewById(R.id.linearLayout1).setBackgroundColor(ThemeUntil.getThemeBox(preferences));
		
		CheckBox is_record_check_box = (CheckBox)findViewById(R.id.checkBox1);
		// Defaults to checked when the key has never been written.
		is_record_check_box.setChecked(preferences.getBoolean(Constant.PREFENCE_IS_RECORD, true));
		is_record_check_box.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit writes synchronously, so the flag is stored before the listener returns;
				// its boolean result is ignored.
				preferences.edit().putBoolean(Constant.PREFENCE_IS_RECORD, isChecked).commit();
			}
		});
		
		// Must run after setContentView, because it looks up text views in the activity layout.
		initializeStorage();
		// replace rather than add: on recreation, super.onCreate has already restored the old
		// fragment into content_frame, and replace swaps it out so only one instance stays.
		getFragmentManager().beginTransaction().replace(R.id.content_frame, new Prefs1Fragment()).commit();
	}

	@Override
	public void onPause() {
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
	}

	@Override
	public void onDestroy() {
		if (adView != null)
			adView.destroy();
		// Runs before super.onDestroy so the receiver is removed while the context it was
		// registered on is still valid.
		unregister();
		super.onDestroy();
	}

	/**
	 * Static so the framework can recreate it with its no-argument constructor; this is why it
	 * reaches the activity only through the static field.
	 */
	public static class Prefs1Fragment extends PreferenceFragment implements OnSharedPreferenceChangeListener {
		@Override
		 public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Preferences must be inflated before initLayout, since every findPreference below
			// depends on them.
			addPreferencesFromResource(R.xml.fragmented_preferences);
			initLayout(
				getPreferenceScreen()
				.getSharedPreferences());
		}
		
		/**
		 * Attaches listeners and recomputes entries and summaries. It runs on creation and again
		 * on every preference change; each set call replaces the preference's single listener, and
		 * the store-path labels are rebuilt from a fresh list, so repeated runs do not stack
		 * prefixes.
		 */
		public void initLayout(SharedPreferences sharedPreferences) {
			// cloud backup
			PreferenceScreen pref = (PreferenceScreen) findPreference("cloud_backup");
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// A logged-in flag sends the user straight to CloudActivity with the saved
					// platform; otherwise the user picks one first.
					if (activity.preferences.getBoolean(Constant.PREFENCE_CLOUD_LOGINED, false)) {
						final Intent intent = new Intent(activity, CloudActivity.class);
						intent.putExtra("platform", activity.preferences.getString(Constant.PREFENCE_CLOUD_PLATFORM, null));
						startActivity(intent);
						sendClickAction("SettingActivity", activity.preferences.getString(Constant.PREFENCE_CLOUD_PLATFORM, "") + "_login");
					} else {
						// The chosen label itself becomes the "platform" extra, so CloudActivity
						// receives the localized display string.
						final CharSequence[] choiceList = { getString(R.string.google_drive), getString(R.string.DropBox) };
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(getString(R.string.cloud_backup));
						builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which >= 0 && which < choiceList.length)
									sendSelectAction("SettingActivity", choiceList[which].toString());
							}
						});
						// -1 leaves no item pre-checked. Tapping an item starts CloudActivity at
						// once and dismisses the dialog.
						builder.setSingleChoiceItems(choiceList, -1, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								final Intent intent = new Intent(activity, CloudActivity.class);
								intent.putExtra("platform", choiceList[item].toString());
								startActivity(intent);
								dialog.dismiss();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
					return true;
				}
			});
			
			final ListPreference themelp = (ListPreference) findPreference(Constant.PREFENCE_THEME);
			themelp.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

				@Override
				public boolean onPreferenceChange(
						Preference preference, Object newValue) {
					// onPreferenceChange runs before the value is stored, and returning true is
					// what lets the preference save it. findIndexOfValue gives -1 for a value that
					// is not among the entry values, and then nothing else is done.
					int index = themelp.findIndexOfValue(newValue.toString());
					if (index != -1) {
						ThemeUntil.changeToTheme(getActivity());
						sendClickAction("SettingActivity", "theme");
					}
					return true;
				}
				
			});
			
			final ListPreference languagelp = (ListPreference) findPreference(Constant.PREFENCE_LANGUAGE);
			// Entry values are the label positions as strings: three display names give "0", "1",
			// "2", so the stored language is an index string.
			languagelp.setEntries(LanguageUntil.getDisplayList(getActivity()));
			int index = LanguageUntil.getDisplayList(getActivity()).length;
			String[] values = new String[index];
			for (int i = 0; i < index; i++)
				values[i] = i+"";
			languagelp.setEntryValues(values);
			languagelp.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

				@Override
				public boolean onPreferenceChange(
						Preference preference, Object newValue) {
					int index = languagelp.findIndexOfValue(newValue.toString());
					if (index != -1) {
						LanguageUntil.changeToTheme(getActivity());
						sendClickAction("SettingActivity", "language");
					}
					return true;
				}
				
			});

			// voice(s)
			final ListPreference voicelp = (ListPreference) findPreference(Constant.PREFENCE_VOICE_RESOURCE);
			// Summaries are set only here, but initLayout re-runs on each preference change, so
			// they follow the stored value.
			voicelp.setSummary(voicelp.getEntry().toString());
			final ListPreference filetypelp = (ListPreference) findPreference(Constant.PREFENCE_FILE_TYPE);
			filetypelp.setSummary(filetypelp.getEntry().toString());
			
			//智能录音决定
			final CheckBoxPreference smart_identify_voice = (CheckBoxPreference)findPreference(Constant.PREFENCE_SMART_IDENTIFY_VOICE);
			smart_identify_voice.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// A CheckBoxPreference passes a Boolean, whose toString is "true" or "false".
					if (newValue.toString().equals("true")) {
						voicelp.setEnabled(false);
						filetypelp.setEnabled(false);
					} else {
						voicelp.setEnabled(true);
						filetypelp.setEnabled(true);
					}
					return true;
				}
			});
			// The listener fires only on changes, so the enabled state is also applied here for
			// the value already stored.
			if (smart_identify_voice.isChecked()) {
				voicelp.setEnabled(false);
				filetypelp.setEnabled(false);
			}

			// noti status bar
			final CheckBoxPreference fixtures_noti = (CheckBoxPreference)findPreference(Constant.PREFENCE_IS_FIXTURES_NOTI);
			fixtures_noti.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue.toString().equals("true")) {
						// The ongoing notification text is app strings around the item count; a
						// count of 12 gives saved text, then "12", then record text.
						NotiUntil.setNotiOngoing(getActivity(), 
								R.drawable.ic_launcher, getString(R.string.app_name), 
								getString(R.string.saved) + activity.itemDAO.getCount(1L) + getString(R.string.record), MainActivity.class);
						sendClickAction("SettingActivity", "noti_enable");
					} else {
						NotiUntil.cancelNotiOngoing(getActivity());
						sendClickAction("SettingActivity", "noti_unenable");
					}
					return true;
				}
			});
			
			// Only the display labels are prefixed; the entry values from XML are untouched, so
			// stored values stay comparable. With two paths, the first becomes "[internal
			// label]\n" plus its path and the second "[external label]\n" plus its path.
			final String[] storePathlist = StorePathUntil.getStorePathList(getActivity());
			// label the first path as internal storage, the rest as external storage
			int i = 0;
			for (; i < storePathlist.length; i ++) {
				if (i == 0)
					storePathlist[0] = "[" + getString(R.string.internal_storage) + "]\n" + storePathlist[0];
				else
					storePathlist[i] = "[" + getString(R.string.external_storage) + "]\n" + storePathlist[i];
			}

			final ListPreference changestorepath = (ListPreference) findPreference(Constant.PREFENCE_STORE_PATH);
			changestorepath.setEntries(storePathlist);
			changestorepath.setSummary(changestorepath.getEntry().toString());
			changestorepath.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The position in the list is passed as the path choice; position 0 is the
					// first path returned, which is the one labeled internal.
					int index = changestorepath.findIndexOfValue(newValue.toString());
					if (index != -1) {
						StorePathUntil.changeSetPath(getActivity(), activity.preferences, index);
						// Refreshes the figures at once; the success broadcast refreshes them
						// again when the change is reported.
						activity.initializeStorage();
						if (index == 0)
							sendSelectAction("SettingActivity", "internal_storage");
						else
							sendSelectAction("SettingActivity", "external_storage");
					}
					return true;
				}
			});

			PreferenceScreen share = (PreferenceScreen) findPreference("share");
			share.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
					// The shared text ends with the Play Store web page of this package.
					sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.promo_app) + " https://play.google.com/store/apps/details?id=" + activity.getPackageName());
					startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
					sendClickAction("SettingActivity", "share_app");
					return true;
				}
			});

			// update version
			PreferenceScreen version = (PreferenceScreen) findPreference("version");
			// On failure the error is only logged and the title from XML stays.
			try {
				PackageInfo pInfo;
				pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				version.setTitle(pInfo.versionName + getString(R.string.version));
			} catch (NameNotFoundException e1) {
				e1.printStackTrace();
			}
			version.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The progress dialog stays open until the receiver gets a version-check
					// broadcast and closes it.
					activity.showProgDialog();
					//判断是否有新版本
					try {
						String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
						// The request URL is the task's store URL followed by the package name.
						new CheckVersionAsyncTask(activity, versionName).execute(CheckVersionAsyncTask.storeUrl + activity.getPackageName());
						sendClickAction("SettingActivity", "check_version");
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
					
					return true;
				}
			});
			
			// about: open the store page
			PreferenceScreen about = (PreferenceScreen) findPreference("about");
			about.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The market scheme opens the package's page in an installed store app.
					startActivity(new Intent(Intent.ACTION_VIEW, 
		                     Uri.parse("market://details?id=" + activity.getPackageName())));
					sendClickAction("SettingActivity", "about");
					return true;
				}
			});

			final ListPreference tempboxlp = (ListPreference) findPreference(Constant.PREFENCE_FILE_TEMP_LIMIT);
			// Only the labels come from Constant; the entry values come from the XML.
			tempboxlp.setEntries(Constant.fileTempLimitList(getActivity()));
			tempboxlp.setSummary(tempboxlp.getEntry().toString());
			CheckBoxPreference is_auto_clear_trashcan = (CheckBoxPreference) findPreference(Constant.PREFENCE_TRASHCAN_AUTO);
			is_auto_clear_trashcan.setTitle(getString(R.string.trashcan_auto));
			is_auto_clear_trashcan.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue.toString().equals("true"))
						sendClickAction("SettingActivity", "trashcan_enable");
					else
						sendClickAction("SettingActivity", "trashcan_unenable");
					return true;
				}
			});
			tempboxlp.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Logs the position of the chosen value, or -1 if it is not among the entry
					// values.
					int value = tempboxlp.findIndexOfValue(newValue.toString());
					sendSelectAction("SettingActivity", "tempbox" + "(" + value + ")");
					return true;
				}
			});
			PreferenceScreen autosave = (PreferenceScreen) findPreference("autosave_contact");
			autosave.setTitle(getString(R.string.autosave_contact));
			// Clearing the XML intent means the default click handling that follows the listener's
			// false return has nothing to launch.
			autosave.setIntent(null);
			autosave.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					sendClickAction("SettingActivity", "auto_save");
					return false;
				}
			});
		}

		 @Override
		 public void onResume() {
			 // Listening only between onResume and onPause keeps initLayout from running while the
			 // fragment is not in the foreground.
			 super.onResume();
			 getPreferenceScreen()
			 .getSharedPreferences()
			 .registerOnSharedPreferenceChangeListener(this);
		 }

		 @Override
		 public void onPause() {
			 super.onPause();
			 getPreferenceScreen()
			 .getSharedPreferences()
			 .unregisterOnSharedPreferenceChangeListener(this);
		 }

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Re-running the full setup keeps summaries and enabled states in step with whatever
			// key changed.
			initLayout(sharedPreferences);
		}
	}
	
	/**
	 * Fills the total, free and recording storage figures from the current preferences; needs the
	 * activity layout to be set.
	 */
	private void initializeStorage() {
		//update storage
		TextView tv = (TextView)findViewById(R.id.textView4);
		tv.setText(StorePathUntil.getTotalStorage(context, preferences));
		tv = (TextView)findViewById(R.id.textView5);
		tv.setText(StorePathUntil.getFreeStorage(context, preferences));
		tv = (TextView)findViewById(R.id.textView6);
		tv.setText(StorePathUntil.getRecordStorage(context, preferences));
	}
	
	//=============================================
	// Broadcast
	//=============================================	
	public void registerBroadcast() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, Intent intent) {
				// Closed for every action, so any progress dialog shown before a storage change or
				// version check ends here.
				closeProgDialog();
				// The filter admits only the four actions below, so getAction is never null here.
				if (intent.getAction().equals(Constant.PREFENCE_CHANGE_STORAGE_SUCCESS)) {
					initializeStorage();
					showToast(getString(R.string.change_storage_success));
				} else if (intent.getAction().equals(Constant.PREFENCE_CHANGE_STORAGE_FAILED)) {
					showToast(getString(R.string.change_storage_failed));
				} else if (intent.getAction().equals(Constant.ACTION_CHECK_VERSION_NEW)) {
					closeProgDialog();
					new AlertDialog.Builder(context)
			        .setIcon(android.R.drawable.ic_dialog_alert)
			        .setMessage(getString(R.string.dialog_new_version))
					.setCancelable(false)
			        .setNegativeButton(getString(android.R.string.cancel),
			            new DialogInterface.OnClickListener() {
			        	@Override
			            public void onClick(DialogInterface dialog, int which) {}
			        }).setPositiveButton(getString(android.R.string.yes),
			            new DialogInterface.OnClickListener() {
			        	@Override
			            public void onClick(DialogInterface dialog, int which) {
			        		// Uses the receiver's context to open the store page of this package.
			        		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
			            }
			        }).show();
				} else if (intent.getAction().equals(Constant.ACTION_CHECK_VERSION_NOT)) {
					closeProgDialog();
					showDialog(getString(R.string.dialog_not_new_version));
				}
			}
		};
		// Each action must be listed here or the matching branch in onReceive never runs.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.PREFENCE_CHANGE_STORAGE_SUCCESS);
		filter.addAction(Constant.PREFENCE_CHANGE_STORAGE_FAILED);
		filter.addAction(Constant.ACTION_CHECK_VERSION_NEW);
		filter.addAction(Constant.ACTION_CHECK_VERSION_NOT);
		context.registerReceiver(receiver, filter);
	}
	
	public void unregister() {
		// Uses the same context the receiver was registered on.
		context.unregisterReceiver(receiver);
	}
}
