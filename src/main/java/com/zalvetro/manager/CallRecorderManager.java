/*
 * Records call audio to a file and saves each finished recording as a database item. setInit takes
 * a file name, picks the audio source and format from preferences, creates the output file and
 * configures either MediaRecordFunc or AudioMeterThread. start then begins recording, and stop
 * ends it, calls writeDB and stops RecorderServicePro. When start throws and smart identification
 * is on, findRecordingSolution rewrites the format and source preferences and runs setInit and
 * start again. After the last attempt it restores the saved originals. getInstance shares one
 * instance until clear drops it.
 */
package com.zalvetro.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalvetro.audiountils.AudioMeterThread;
import com.zalvetro.audiountils.MediaRecordFunc;
import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.catrecorder.DetailActivity;
import com.zalvetro.catrecorder.MainActivity;
import com.zalvetro.db.Constant;
import com.zalvetro.db.Item;
import com.zalvetro.db.ItemDAO;
import com.zalvetro.service.RecorderServicePro;
import com.zalvetro.untils.NotiUntil;
import com.zalvetro.untils.StorePathUntil;
import com.zalvetro.untils.StringUntil;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class CallRecorderManager {

    /**
     * Created lazily by getInstance and set back to null by clear.
     */
    private static CallRecorderManager callRecorderManager;

    private final String TAG = "CallRecorderManager";

    /**
     * True from a successful start until stop. It stops start from starting twice and tells stop
     * whether there is a recording to finish.
     */
    private boolean isRecording = false;
    private Context context;

    private MediaRecordFunc mediaRecordFunc;
    private AudioMeterThread audioMeterThread;

    /**
     * recordMod holds one of these values: MEDIA_RECORD_MODE drives MediaRecordFunc, and
     * AUDIO_RECORD_MODE (file type 2, .wav) drives AudioMeterThread.
     */
    private final int MEDIA_RECORD_MODE = 0;
    private final int AUDIO_RECORD_MODE = 1;
    /**
     * Bound for reTryIndex. findRecordingSolution tries indices 1 to 5 and gives up when the index
     * reaches 6.
     */
    private final int kindCount = 6;
    private int recordMod = 0;
    /**
     * Is 0 outside a retry sequence. setInit saves the user's settings only while it is 0, and
     * both a successful start and the final failure reset it.
     */
    private int reTryIndex = 0;

    protected SharedPreferences preferences;
    /**
     * Set by setInit and read by start, stop and writeDB. filePath ends up as the full path,
     * including the extension.
     */
    protected String phoneNum, fileName, fileExtension,filePath;
    /**
     * Milliseconds since the epoch at the time setInit ran; writeDB stores it as the recording's
     * time.
     */
    protected long incomingTime;
    private AudioManager audioManager;
    private ItemDAO itemDAO;


    /**
     * Builds the DAO, the default preferences and the AudioManager from the given context. Through
     * getInstance, only the first context passed in is kept.
     */
    public CallRecorderManager(Context context) {
        this.context = context;
        this.itemDAO = new ItemDAO(context);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static CallRecorderManager getInstance(Context c) {
        if (callRecorderManager == null) {
            callRecorderManager = new CallRecorderManager(c);
        }
        return callRecorderManager;
    }

    public void clear() {
        // The next getInstance builds a new instance. This object's own recorder references are
        // dropped as well.
        callRecorderManager = null;
        audioMeterThread = null;
        mediaRecordFunc = null;
    }

    /**
     * Must run before start, because start uses phoneNum and the recorder configured here. fname
     * is expected to have underscore-separated parts: the part after the last underscore becomes
     * the phone number, and writeDB uses the text between the first and last underscore as the
     * type.
     */
    public void setInit(String fname) {
        // On the first attempt with smart identification on (the default), the user's source and
        // type indices are saved to oriSource and oriExtension. Both preferences are then forced
        // to 0 (voice call, AMR) as the first combination to try.
        if (preferences.getBoolean(Constant.PREFENCE_SMART_IDENTIFY_VOICE, true) && reTryIndex == 0) {
            Log.i(TAG, "---Start smart identify voice---");
            oriSource = Integer.valueOf(preferences.getString(Constant.PREFENCE_VOICE_RESOURCE, "0"));
            oriExtension = Integer.valueOf(preferences.getString(Constant.PREFENCE_FILE_TYPE, "0"));
            preferences.edit().putString(Constant.PREFENCE_FILE_TYPE, "0").commit();
            preferences.edit().putString(Constant.PREFENCE_VOICE_RESOURCE, "0").commit();
            Log.i(TAG, "Trying Mediarecord and voice_call.");
        }

        // map the preference index to an audio source value
        int voiceResource = MediaRecorder.AudioSource.VOICE_CALL;
        int prefVoiceResource = Integer.valueOf(preferences.getString(Constant.PREFENCE_VOICE_RESOURCE, "0"));
        switch (prefVoiceResource) {
            case 0:
                voiceResource = MediaRecorder.AudioSource.VOICE_CALL;
                break;
            case 1:
                voiceResource = MediaRecorder.AudioSource.MIC;
                break;
            case 4:
                voiceResource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                break;
            case 3:
                voiceResource = MediaRecorder.AudioSource.VOICE_DOWNLINK;
                break;
            case 6:
                voiceResource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                break;
            case 2:
                voiceResource = MediaRecorder.AudioSource.VOICE_UPLINK;
                break;
            case 5:
                voiceResource = MediaRecorder.AudioSource.CAMCORDER;
                break;
        }

        // By default MediaRecorder writes AMR_NB to .amr. Type 1 gives THREE_GPP in .3gp. Type 2
        // gives .wav and switches to AUDIO_RECORD_MODE, where fileFormat goes unused. Any other
        // value keeps the AMR defaults.
        String extension = ".amr";
        recordMod = MEDIA_RECORD_MODE;
        int fileFormat = MediaRecorder.OutputFormat.AMR_NB;
        switch (Integer.valueOf(preferences.getString(Constant.PREFENCE_FILE_TYPE, "0"))) {
            case 1:
                extension = ".3gp";
                fileFormat = MediaRecorder.OutputFormat.THREE_GPP;
                break;
            case 2:
                extension = ".wav";
                recordMod = AUDIO_RECORD_MODE;
                break;
            case 0:
                fileFormat = MediaRecorder.OutputFormat.AMR_NB;
                extension = ".amr";
                break;
        }
        // Recordings go in a folder named by StringUntil.getDateStr under the configured storage
        // path. mkdirs also creates any missing parent folders.
        filePath = StorePathUntil.getSetPath(context,preferences) + StringUntil.getDateStr();
        File path = new File(filePath);
        if (!path.exists()) {
            path.mkdirs();
        }
        // Example: fname "a_in_42" gives phoneNum "42". With no underscore, lastIndexOf returns -1
        // and phoneNum is the whole name.
        phoneNum = fname.substring(fname.lastIndexOf("_") + 1, fname.length());
        fileName = fname;
        fileExtension = extension;
        filePath = filePath + File.separator + fileName + fileExtension;
        incomingTime = new Date().getTime();

        Log.i(TAG, "---Setting parameters---");
        Log.i(TAG, "Phone Num:" + phoneNum);
        Log.i(TAG, "File Name:" + fileName);
        Log.i(TAG, "File Extension:" + fileExtension);
        Log.i(TAG, "File Path:" + filePath);
        Log.i(TAG, "IncomingTime:" + incomingTime);
        Log.i(TAG, "VoiceResource:" + prefVoiceResource);

        // The empty file is created up front. If creation fails the exception is only printed, and
        // setup goes on.
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Only the recorder for the chosen mode is configured; the other field keeps whatever it
        // held before.
        if (recordMod == AUDIO_RECORD_MODE) {
            audioMeterThread = AudioMeterThread.getInstance();
            audioMeterThread.setVoiceSource(voiceResource);
            audioMeterThread.setOutputFile(StorePathUntil.getSetPath(context,preferences), filePath);
            Log.i(TAG, "AUDIO_RECORD_MODE init done.");
        } else {
            mediaRecordFunc = MediaRecordFunc.getInstance();
            mediaRecordFunc.setVoiceSource(voiceResource);
            mediaRecordFunc.setOutputFile(filePath);
            mediaRecordFunc.setFormat(fileFormat);
            Log.i(TAG, "MEDIA_RECORD_MODE init done.");
        }

        // Switches audio to in-call mode. When the stronger-voice preference is on (the default),
        // it also raises the voice-call stream to its maximum volume with no UI flags.
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        if (preferences.getBoolean(Constant.PREFENCE_IS_STRONGER_VOICE, true)) {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
        }
    }

    /**
     * Records only when nothing is recording yet, the record preference is on, phoneNum is
     * non-empty and the number is not in the ignore table.
     */
    public synchronized void start() {
        if (!isRecording && preferences.getBoolean(Constant.PREFENCE_IS_RECORD, true)) {
            if (phoneNum.length() != 0) {
                if (!isIgnore()) {
                    try {
                        if (recordMod == AUDIO_RECORD_MODE) {
                            Log.i(TAG, "AUDIO_RECORD_MODE staring.");
                            audioMeterThread.startRecording();
                        } else {
                            Log.i(TAG, "MEDIA_RECORD_MODE staring.");
                            mediaRecordFunc.startRecordAndFile();
                        }
                        // Set only after the recorder started without throwing. Clearing
                        // reTryIndex ends any retry sequence.
                        isRecording = true;
                        reTryIndex = 0;
                        Log.i(TAG, "===Start resording===");
                        if (preferences.getBoolean(Constant.PREFENCE_IS_AUTO_LOUDSPEAKER, false)) {
                            audioManager.setSpeakerphoneOn(true);
                        }
                    } catch (Exception e) {
                        if (preferences.getBoolean(Constant.PREFENCE_SMART_IDENTIFY_VOICE, true)) {
                            findRecordingSolution();
                        } else {
                            StorePathUntil.deleteFileAndDirectory(filePath);
                            showExceptionNoti();
                        }
                    }
                }
            } else {
                Log.e(TAG, "Failed to start record=>Number is null");
            }
        }
    }

    /**
     * When nothing is recording, this only stops the service. Any exception is printed and not
     * rethrown, and the recording still ends, so the next call can record.
     */
    public synchronized void stop() {
        try {
            if (!isRecording) {
                context.stopService(new Intent(context, RecorderServicePro.class));
            } else {
                if (recordMod == AUDIO_RECORD_MODE) {
                    audioMeterThread.stopRecording();
                } else {
                    mediaRecordFunc.stopRecordAndFile();
                }
                Log.i(TAG, "===Stop recording===");
                // writeDB runs before isRecording is cleared. If it throws, the catch still clears
                // the flag and stops the service, but the counter and notification below are
                // skipped.
                writeDB();
                // Counts unseen recordings. Example: a stored 2 becomes 3, and the notification
                // reads "3 " followed by the new_recording string.
                int newRecord = preferences.getInt(Constant.PREFENCE_NEW_RECORDING, 0) + 1;
                preferences.edit().putInt(Constant.PREFENCE_NEW_RECORDING, newRecord).commit();
                if (preferences.getBoolean(Constant.PREFENCE_IS_RECORIDNG_ICON, true)) {
                    NotiUntil.setNotiType(context, R.drawable.ic_noti, context.getString(R.string.app_name), newRecord + " " + context.getString(R.string.new_recording), MainActivity.class);
                }
                isRecording = false;
                context.stopService(new Intent(context, RecorderServicePro.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
            isRecording = false;
            context.stopService(new Intent(context, RecorderServicePro.class));
        }
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * True when phoneNum has an entry in the ignore table.
     */
    public boolean isIgnore() {
        return itemDAO.getContactByPhone(ItemDAO.IGNORE_TABLE_NAME, phoneNum) != null;
    }

    public boolean isShowRecordingIcon() {
        return preferences.getBoolean(Constant.PREFENCE_IS_RECORIDNG_ICON, true);
    }

    public boolean isRejectBT() {
        return preferences.getBoolean(Constant.PREFENCE_IS_REJECT_BT, true);
    }

    /**
     * The user's original file type and voice source indices. setInit saves them when a sequence
     * begins, and findRecordingSolution writes them back when it gives up.
     */
    private int oriExtension = 0;
    private int oriSource = 0;

    // tries the next file type / voice source combination, restoring the original settings when all fail
    private void findRecordingSolution() {
        // Order of attempts: index 0 is MediaRecorder with voice call (set in setInit), 1
        // AudioRecord with voice call, 2 MediaRecorder with voice communication, 3 AudioRecord
        // with voice communication, 4 MediaRecorder with mic, and 5 AudioRecord with mic. Below
        // Honeycomb no retry happens.
        reTryIndex++;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && reTryIndex < kindCount) {
            if (reTryIndex == 1) {
                preferences.edit().putString(Constant.PREFENCE_FILE_TYPE, "2").commit();
                preferences.edit().putString(Constant.PREFENCE_VOICE_RESOURCE, "0").commit();
                Log.w(TAG, "retring Audiorecord and voice_call");
            } else if (reTryIndex == 2) {
                preferences.edit().putString(Constant.PREFENCE_FILE_TYPE, "0").commit();
                preferences.edit().putString(Constant.PREFENCE_VOICE_RESOURCE, "4").commit();
                Log.w(TAG, "retring Mediarecord and voice_communication");
            } else if (reTryIndex == 3) {
                preferences.edit().putString(Constant.PREFENCE_FILE_TYPE, "2").commit();
                preferences.edit().putString(Constant.PREFENCE_VOICE_RESOURCE, "4").commit();
                Log.w(TAG, "retring Audiorecord and voice_communication");
            } else if (reTryIndex == 4) {
                preferences.edit().putString(Constant.PREFENCE_FILE_TYPE, "0").commit();
                preferences.edit().putString(Constant.PREFENCE_VOICE_RESOURCE, "1").commit();
                Log.w(TAG, "retring Mediarecord and mic");
            } else if (reTryIndex == 5) {
                preferences.edit().putString(Constant.PREFENCE_FILE_TYPE, "2").commit();
                preferences.edit().putString(Constant.PREFENCE_VOICE_RESOURCE, "1").commit();
                Log.w(TAG, "retring Audiorecord and mic");
            }
            // start may fail again and call back here, so this recursion is bounded by kindCount.
            // The failed attempt's file goes first, as the next one may have another extension.
            StorePathUntil.deleteFileAndDirectory(filePath);
            // reTryIndex is now non-zero, so setInit does not overwrite the saved originals.
            setInit(fileName);
            start();
        } else {
            // Reached after attempt 5 fails, or at once on older platforms. Settings go back to
            // the saved originals, and the counter is reset so the next call starts a fresh
            // sequence.
            Log.i(TAG, "---End smart identify voice---");
            preferences.edit().putString(Constant.PREFENCE_FILE_TYPE, String.valueOf(oriExtension)).commit();
            preferences.edit().putString(Constant.PREFENCE_VOICE_RESOURCE, String.valueOf(oriSource)).commit();
            reTryIndex = 0;
            StorePathUntil.deleteFileAndDirectory(filePath);
            showExceptionNoti();
        }
    }

    private void showExceptionNoti() {
        NotiUntil.setNotiWARNING(context, R.drawable.ic_launcher, context.getString(R.string.app_name), context.getString(R.string.dialog_not_support_device), MainActivity.class);
    }

    /**
     * Saves the finished recording as an Item and tells the matching list to reload. The type is
     * the text between the first and last underscore of fileName; for example, "a_in_42" gives
     * "in". The stored file name is fileName plus the extension.
     */
    private void writeDB() {
        String typeString = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf("_"));
        String numberString = phoneNum;
        String extension = fileExtension;
        String sFileName = fileName + extension;
        String mediaTime;
        // If the duration cannot be read, a placeholder text is stored instead and the insert
        // still goes ahead.
        try {
            mediaTime = StringUntil.getMediaLength(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            mediaTime = "??:??:??";
        }

        // Numbers in the autosave table get store 1, plus cloud 1 when the cloud-logged-in
        // preference is true. All other numbers get store 0 and cloud 0.
        int store = 0;
        int cloud = 0;
        if (itemDAO.getContactByPhone(ItemDAO.AUTOSAVE_TABLE_NAME, numberString) != null) {
            store = 1;
            if (preferences.getBoolean(Constant.PREFENCE_CLOUD_LOGINED, false))
                cloud = 1;
            else
                cloud = 0;
        }

        // Id 0 is passed in; the Item returned by insert supplies the id for the detail page.
        Item item = new Item(0L, incomingTime, "", "", sFileName, mediaTime, numberString, typeString, extension, cloud, store);
        item = itemDAO.insert(context, item);
        // The action matches the store value, so only the list registered for that store in
        // LayoutManager.registerBroadcast reloads.
        if (store == 0) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Constant.ACTION_UPDATE_DATA1));
        } else {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Constant.ACTION_UPDATE_DATA2));
        }
        if (preferences.getBoolean(Constant.PREFENCE_IS_AFTER_DETAIL, false)) {
            Intent intent = new Intent(context, DetailActivity.class);
            intent.putExtra("table", ItemDAO.TABLE_NAME);
            intent.putExtra("id", item.getId());
            // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
            // activity, such as a service.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        Log.i(TAG, "Insert DB:" + sFileName);
    }


}
