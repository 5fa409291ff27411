package com.obrotro.data.connection;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import com.obrotro.data.DataManager;
import com.obrotro.data.bluetooth.BluetoothService;
import com.obrotro.data.location.TCGeoLocation;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.utilities.logging.TCLogger;

import java.util.Date;

public class BackgroundUpdates extends Service {
	
	public static TextToSpeech tts;
	/** Milliseconds between two runs: each run that does not stop everything starts the next. */
	private static final long INTERVAL = 60 * 1000;
	private Date now;

	/**
	 * Each start checks how long the user has been idle. For example, a last activity 7 hours ago
	 * gives 25200 seconds, which is above 21600, so everything stops.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		TCLogger.logd(this, "onStartCommand");
		
		now = new Date();
		long timeDif = (now.getTime() - TCActivity.getInstance().getLastActivity().getTime()) / 1000;
		TCLogger.logd(this, "send updateLocation timedif " + timeDif);
		
		// stop everything after six hours without user activity
		if(timeDif > (60 * 60 * 6)){
			stopAppInterval();
		}
		else{
			try {
				// Failures are printed and swallowed so that the start command still returns
				// normally.
				updateLocation();
			} catch (Exception e) {
				e.printStackTrace();
			}
			((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL,
					PendingIntent.getService(this, 0, new Intent(this, BackgroundUpdates.class), PendingIntent.FLAG_IMMUTABLE));
		}
		// Not sticky, so the system does not restart the service after killing it; the alarm
		// above starts the next run.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void updateLocation(){
		TCLogger.logd(this, "NewTCLOCATIONMan updateGeoLocation now");
		DataManager.getInstance().frequentlyWitoutLocation();
		TCGeoLocation.getInstance().start(getApplicationContext());
	}
	
	/**
	 * Stops Bluetooth, location and the socket first, then stops the service itself.
	 */
	private void stopAppInterval(){
		BluetoothService.getInstance().stopServiceNow();
		
		TCGeoLocation.getInstance().stop();
		
		TCSocket.getInstance().disconnect();
		
		stopSelf();
	}

}
