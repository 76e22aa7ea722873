package com.zalvetro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.zalvetro.db.Constant;

import java.util.Date;

/**
 * Follows the call state: an outgoing call or a ringing phone keeps the number and its type in
 * Constant, offhook starts RecorderServicePro with the "filename" extra <time>_<In|Out>_<number>,
 * and idle starts it with "stop".
 */
public class PhoneCallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			Constant.incomingNr = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			Constant.incomingType = "Out";
			return;
		}
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			// A withheld number arrives empty or not at all.
			Constant.incomingNr = number == null || number.length() == 0 ? "Unknown" : number;
			Constant.incomingType = "In";
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			Intent service = new Intent(context, RecorderServicePro.class);
			service.putExtra("filename", new Date().getTime() + "_" + Constant.incomingType + "_" + Constant.incomingNr);
			context.startService(service);
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			Intent service = new Intent(context, RecorderServicePro.class);
			service.putExtra("stop", true);
			context.startService(service);
		}
	}
}
