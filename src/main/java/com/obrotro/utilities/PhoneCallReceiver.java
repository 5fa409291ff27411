/*
 * Ends phone calls while a scan runs with the app in the foreground, returning early if the app is
 * in the background or scanning is reported off. On ringing, killCall ends the incoming call
 * through the telephony service reached by reflection; outgoing calls are cancelled by clearing
 * the broadcast's result data. Idle, off-hook and unexpected actions are only logged.
 */
package com.obrotro.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.obrotro.data.scan.Scan;
import com.obrotro.ui.utilities.consts.AppConsts;
import com.obrotro.utilities.logging.TCLogger;

import java.lang.reflect.Method;

public class PhoneCallReceiver extends BroadcastReceiver {
	public static String TAG = "PhoneTCStateReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		
		TCLogger.logd(TAG, "1 " + AppConsts.inBackground); 
		TCLogger
				.logd(TAG, "onScanning " + Scan.getInstance().getOnScanning()); 
		
		if (AppConsts.inBackground)// app in background
			return;
		// A null scanning flag does not return here, so calls are blocked then too; only an
		// explicit false lets the call through.
		if (Scan.getInstance().getOnScanning() != null
				&& Scan.getInstance().getOnScanning() == false) {
			// no
			// Scaning
			return;
		}

		TCLogger.logd(TAG, "2");

		TCLogger.logd(TAG, "3");

		if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
			TCLogger.logd("onReceive", "4");

			String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			TCLogger.logd(TAG, "PhoneStateReceiver**Call State=" + phoneState);

			if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				TCLogger.logd(TAG, "PhoneStateReceiver**Idle");
			} else if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

				String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
				TCLogger.logd(TAG, "PhoneStateReceiver**Incoming call " + phoneNumber);

				// A false result means some reflective step failed; the call keeps ringing and
				// only this log line records it.
				if (!killCall(context)) // Using the method defined below
					TCLogger.logd(TAG, "PhoneStateReceiver **Unable to kill incoming call");

			} else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				TCLogger.logd(TAG, "PhoneStateReceiver **Offhook");
			}

		} else if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
			TCLogger.logd("onReceive", "5");
			String out = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			TCLogger.logd(TAG, "PhoneStateReceiver **Outgoing call " + out);
			// NEW_OUTGOING_CALL is an ordered broadcast, so a null result number stops the call
			// from being placed.
			setResultData(null);//null is Kill call, else ""
			
		} else {
			TCLogger.logd(TAG, "PhoneStateReceiver **unexpected intent.action=" + intent.getAction());
		}

	}

	/**
	 * Returns true only if every reflective step succeeds; any exception, such as a missing method
	 * or a refused access, is logged and turns into false.
	 */
	public boolean killCall(Context context) {
		try {
			// Get the boring old TelephonyManager.
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			// Get the getITelephony() method.
			Class<?> classTelephony = Class.forName(telephonyManager.getClass().getName());
			// getDeclaredMethod searches only the runtime class itself, so the method must be
			// declared there rather than inherited.
			Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");

			// Ignore that the method is supposed to be private.
			methodGetITelephony.setAccessible(true);

			// Invoke getITelephony() to get the ITelephony interface.
			Object telephonyInterface = methodGetITelephony.invoke(telephonyManager);

			// Get the endCall method from ITelephony.
			Class<?> telephonyInterfaceClass = Class.forName(telephonyInterface.getClass().getName());
			Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");

			// Invoke endCall on the remote service.
			methodEndCall.invoke(telephonyInterface);
			return true;
		} catch (Exception ex) { // Many things can go wrong with reflection
			TCLogger.logd(TAG, "PhoneStateReceiver **" + ex.toString());
			return false;
		}
	}

}
