/*
 * A started, unbound service registers a ScreenReceiver at runtime for screen, battery and power
 * broadcasts, then refreshes the widget. The receiver is kept in a static field. onCreate and
 * onStartCommand each unregister the one held there before registering a fresh one, so repeated
 * starts replace it rather than add another. onDestroy unregisters it.
 */
package com.zaltatra.lbldemo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class UpdateService extends Service {
	public static boolean isServiceStarted = false;
	public static BroadcastReceiver mReceiver = null;

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Util.log("### service onCreate");
		
		try {
			//unregister if exist
			if(mReceiver != null){
				// unregisterReceiver throws IllegalArgumentException when the receiver is not
				// registered; that case is silently ignored here and below.
				unregisterReceiver(mReceiver);
			}
		} catch (Exception e) {
		}
		
		try {
			registerScreenReceiver();
		} catch (Exception e) {
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Util.log("### service onStartCommand");

		try {
			//unregister if exist
			if(mReceiver != null){
				unregisterReceiver(mReceiver);
			}
		} catch (Exception e) {
		}

		try {
			registerScreenReceiver();
		} catch (Exception e) {
		}
		
		// START_STICKY asks the system to recreate the service after it is killed, which brings
		// the receiver back without waiting for another system event.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Util.log("### service onDestroy");
		try {
			//unregister if exist
			if(mReceiver != null){
				unregisterReceiver(mReceiver);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Util.log("### service onStart");
		
		// Both branches call super.onStart; the only difference is that the first call sets the
		// static flag, which nothing shown resets.
		if(isServiceStarted==true){
			Util.log("### service is started, nothing todo...");
			super.onStart(intent, startId);
		}else{
			Util.log("### service is started");
			isServiceStarted=true;
			super.onStart(intent, startId);
		}

	}
	
	private void registerScreenReceiver(){
		//init reciever
		IntentFilter filter = new IntentFilter();
		// Screen on/off and battery-change broadcasts reach only receivers registered in code,
		// which is why the running service holds this registration.
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);

		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		
		
		mReceiver = new ScreenReceiver();
		
		registerReceiver(mReceiver, filter);
		
		// Refreshes the widget straight away instead of waiting for the first broadcast.
		updateWidget();
	}
	
	private void updateWidget(){
		try {
			Util.updateWidget(getApplicationContext());
		} catch (Exception e) {
			Util.log("###update widget error:");
			e.printStackTrace();
		}
	}
	
	
}
