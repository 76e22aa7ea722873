/*
 * Holds values shared across the app: action strings, SharedPreferences keys, and the option lists
 * shown for settings. A few fields are mutable statics (incomingNr, incomingType, countdownDay)
 * that any code in the process can read or overwrite. ItemDAO reads keys from here, such as the
 * temp-limit index and the trashcan switch.
 */
package com.zalvetro.db;

import android.content.Context;

public class Constant {
	
	/**
	 * Action values are matched as exact strings, so editing one breaks any sender or receiver
	 * that still uses the old text.
	 */
	public static String ACTION_UPDATE_DATA1 = "com.zalvetro.catrecoder.liteaction_update_data1";
	public static String ACTION_UPDATE_DATA2 = "com.zalvetro.catrecoder.liteaction_update_data2";
	public static String ACTION_UPDATE_TRASHCAN = "com.zalvetro.catrecoder.proaction_update_trashcan";
	public static String ACTION_SYNC_DELETE_COMPELETE = "com.zalvetro.catrecoder.proaction_sync_delete_compelete";
	public static String ACTION_SYNC_DELETE_FAILED = "com.zalvetro.catrecoder.proaction_sync_delete_failed";
	public static String ACTION_SYNC_COMPELETE = "com.zalvetro.catrecoder.proaction_sync_compelete";
	public static String ACTION_SYNC_FAILED = "com.zalvetro.catrecoder.proaction_sync_failed";	
	public static String ACTION_CHECK_VERSION_NEW = "com.zalvetro.catrecoder.proaction_check_version_new";
	public static String ACTION_CHECK_VERSION_NOT = "com.zalvetro.catrecoder.proaction_check_version_not";	
	public static String MESSAGE_RECORDING_NOT_WORKING = "message_recording_not_working";
	
	/**
	 * Holds no number until some caller assigns one; readers must handle null.
	 */
	public static String incomingNr = null;
	public static String incomingType = "Out";
	public static String memoKey = "(*content*)";
	
	/**
	 * These are the stored preference key names, kept with their current spelling; renaming a
	 * value makes settings already saved under the old key unreachable.
	 */
	public static final String PREFENCE_INIT_APP = "prefence_init_app2";	
	public static final String PREFENCE_STORE_PATH = "prefence_store_path";
	public static final String PREFENCE_FILE_TYPE = "prefence_file_type";
	/**
	 * Stores a string index into fileTempLimitList, not the limit itself; ItemDAO.checkDBLimit
	 * defaults it to "4", which maps to "100", so unstored recordings (store = 0) beyond 100 are
	 * deleted oldest-first.
	 */
	public static final String PREFENCE_FILE_TEMP_LIMIT = "prefence_file_temp_limit";
	public static final String PREFENCE_VOICE_RESOURCE = "prefence_voice_resouce";
	public static final String PREFENCE_IS_AUTO_LOUDSPEAKER = "prefence_is_auto_loudspeaker";
	public static final String PREFENCE_IS_STRONGER_VOICE = "prefence_is_stronger_voice";
	
	public static final String PREFENCE_IS_AUTO_CLOUD_UPDATE = "prefence_is_auto_cloud_update";
	public static final String PREFENCE_CLOUD_PLATFORM = "prefence_cloud_platform";	
	public static final String PREFENCE_CLOUD_LOGINED = "prefence_cloud_logined";
	public static final String PREFENCE_LAST_CLOUD_UPDATE = "prefence_last_cloud_update";

	/**
	 * ItemDAO.delete2Trashcan reads this with default true; when false, the recording file is
	 * removed directly instead of being copied to the trashcan table.
	 */
	public static final String PREFENCE_TRASHCAN = "prefence_trashcan";
	public static final String PREFENCE_TRASHCAN_AUTO = "prefence_trashcan_auto";	
	public static final String PREFENCE_LAST_TRASHCAN_UPDATE = "prefence_last_trashcan_update";

	public static final String PREFENCE_IS_RECORIDNG_ICON = "prefence_is_recording_icon";	
	public static final String PREFENCE_THEME = "prefence_theme";	
	public static final String PREFENCE_ONLY_WIFI_CONNECT = "prefence_only_wifi_connect";
	public static final String PREFENCE_NEW_RECORDING = "prefence_new_recording";
	
	public static final String PREFENCE_IS_RECORD = "prefence_is_record";	
	public static final String PREFENCE_IS_REJECT_BT = "prefence_is_reject_bt";	
	
	public static final String PREFENCE_IS_AFTER_DETAIL = "prefence_is_after_detail";
	public static final String PREFENCE_IS_FIXTURES_NOTI = "prefence_is_fixtures_noti";
	public static final String PREFENCE_SMART_IDENTIFY_VOICE = "prefence_smart_identify_voice";
	public static final String PREFENCE_CHANGE_STORAGE_SUCCESS = "prefence_change_storge_success";
	public static final String PREFENCE_CHANGE_STORAGE_FAILED = "prefence_change_storge_failed";
	public static final String PREFENCE_LANGUAGE = "prefence_language";
	
	public static int countdownDay = 7;
	
	public static final String appKey = "YOUR_APP_KEY";
	
	public static String[] voiceList = { "Voice Call", "Mic", "Voice UpLink", "Voice DownLink", "Voice Communication", "Camcorder", "Voice Recognition"};
	public static String[] fileTypeList = { "AMR", "3GP", "WAV"};
	
	/**
	 * Ignores the context and builds a new array on each call; a saved index outside 0 to 7 makes
	 * checkDBLimit throw.
	 */
	public static String[] fileTempLimitList(Context context) {
		return new String[] { "5", "10", "20", "40", "100", "200", "500", "1000" };
	}

}
