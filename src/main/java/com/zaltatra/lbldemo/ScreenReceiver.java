package com.zaltatra.lbldemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

import java.util.Calendar;

/**
 * Turns networks off after a delay when the screen is off and no charger is connected, and
 * restores them when that ends.
 */
public class ScreenReceiver extends BroadcastReceiver {

	
	/**
	 * Static, so the state survives between broadcasts even though each one can reach a new
	 * receiver object.
	 */
	private static boolean isScreenOn = true;
	private static boolean isCharging = false;
	public static CountDownTimer offTimer;
	public Context thisContext;
	
	// -100 on start, 0 while off timer is pending, -1 after off action, 1 after on action
	private static int flagState = -100;
	
	private static Alarm alarm;
	

	
	@Override
	public void onReceive(Context context, Intent intent)
	{

		// Kept so screenOn and the timer methods can reach settings and services.
		thisContext = context;

		// battery change action
		if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
			// just update battery level in prefs (used for widget and activities)
			Settings.setChargeValue(context, Util.getBatteryChargeValue(context));
		}
		
		
		/* SCREEN OFF /ON section
		 * default case is power connected/disc starter
		 */
		
		else {

		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			Util.log("### on receive SCREEN OFF");
			isScreenOn = false;
		}
		else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			Util.log("### on receive SCREEN ON");
			isScreenOn = true;
		}
		else if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
			Util.log("### on receive POWER ON");
			isCharging = true;
		}
		else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
			Util.log("### on receive POWER OFF");
			isCharging = false;
		}
			
			
			// The off process needs both screen off and no charger; any other mix counts as the on
			// case.
			if ((!isScreenOn) && (!isCharging)) {
				/* SCREEN OFF action case */
				Util.log("### Run OFF process: " + ((isScreenOn)?"scr on, ":"scr off, ") + ((isCharging)?"power on":"power off"));
				
				
				// -1 means connections were already turned off, so a second off event does not
				// start another timer.
				if (flagState == -1) {
					Util.log("NO! flag already -1, screen was OFF, ignore this action, return...");
				}
				else startOffTimer();
				
			}
			else {
				/* SCREEN ON action case */
				Util.log("### Run ON process: " + ((isScreenOn)?"scr on, ":"scr off, ") + ((isCharging)?"power on":"power off"));
				
				stopOffTimer();
				screenOn();
				
			}

		}
		
	}
	
	/**
	 * Called when the off alarm fires; flagState -1 marks that the off action ran.
	 */
	public static void screenOff(Context c) {
		flagState = -1;
		Util.log("scr off alarm, is time to disable connections");
		
		if (Settings.getEnabled(c))
		{
    		// Records whether Wi-Fi was on, so screenOn only turns back on what this method turned
    		// off.
    		if (Util.isWifiEnabled(c)) {
    			Util.log("### disable WIFI bcs was enabled");
    			Settings.setWifiSystem(c, true);
    			Util.setWifiEnabled(c, false);
    		}
    		else {
    			Util.log("### not disable WIFI bcs was not enabled");
    			Settings.setWifiSystem(c, false);
    		}
    		
    		if (Util.isMobileDataEnabled(c)) {
    			Util.log("### disable DATA bcs was enabled");
    			Settings.setDataSystem(c, true);
    			Util.setMobileDataEnabled(c, false);
    		}	
    		else {
    			Util.log("### not disable DATA bcs was not enabled or unknown state");
    			Settings.setDataSystem(c, false);
    		}
    		
	    }
		
	}
	
	private void screenOn() {
		Util.log(">>>>>>> screenOn action if needed");
		
		// While a timer is pending (0) or after an earlier on action (1), nothing was turned off,
		// so only the flag is updated.
		if (flagState >= 0) {
			Util.log("### do not screenon action because flagstate: " + flagState);
			flagState = 1;
			Util.log("### (flagState 1)");
			return;
		}
		else {
			Util.log("### flagState was: " + flagState);
			flagState = 1;
			Util.log("### (flagState 1)");
		}
			
		

		// Restoring only happens while the saver is enabled; the stored Wi-Fi and data flags come
		// from the last screenOff.
		if (Settings.getEnabled(thisContext)) {
			
			if (Settings.getWifiSystem(thisContext)) {
				Util.log("### enable WIFI if not enabled");
    			if (!Util.isWifiEnabled(thisContext))
    				Util.setWifiEnabled(thisContext, true);
    		}
			else
				Util.log("### not enable WIFI, was not enabled before");
    		
    		if (Settings.getDataSystem(thisContext)) {
    			Util.log("### enable DATA if not enabled");
    			if (!Util.isMobileDataEnabled(thisContext))
    				Util.setMobileDataEnabled(thisContext, true);
    		}
			else
				Util.log("### not enable DATA, was not enabled before or was unknown");

			thisContext.startService(new Intent(thisContext, UpdateService.class));
	    }
		
	}
	
	/**
	 * flagState 0 means an alarm is already pending, so a second one is not set.
	 */
	private void startOffTimer() {
		if (flagState == 0) {
			Util.log("## no start off timer, is one already in progress");
			return;
		}
		Util.log("###on timer start");
		
		long time;
		if (Settings.getSaverType(thisContext).equals(Settings.TYPE_0))	// time 1 sec
			time = 1000;
		else if (Settings.getSaverType(thisContext).equals(Settings.TYPE_30_SEC))	// time 30 sec
			time = 30000;
		else if (Settings.getSaverType(thisContext).equals(Settings.TYPE_3_MIN))	// time 180 sec
			time = 180000;
		else if (Settings.getSaverType(thisContext).equals(Settings.TYPE_10_MIN))	// time 600 sec
			time = 600000;
		else if (Settings.getSaverType(thisContext).equals(Settings.TYPE_30_MIN))	// time 1800 sec
			time = 1800000;
		else if (Settings.getSaverType(thisContext).equals(Settings.TYPE_60_MIN))	// time 3600 sec
			time = 3600000;
		else						// time until 22:59
		{
			int current_hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			int current_min = Calendar.getInstance().get(Calendar.MINUTE);
			// Between 23:00 and 06:59 the alarm fires after 2 seconds.
			if (current_hours >= 23 || current_hours < 7)
				time = 2000;
			else
			{
				int alarm_hours = 22 - current_hours;
				int alarm_min = 59 - current_min;
				// Counts down to 22:59; e.g. at 14:20 it gives 8 h 39 min, which is 31,140,000 ms.
				time = alarm_hours*1000*60*60 + alarm_min*1000*60;
			}
		}
		
		
		alarm = new Alarm();
		alarm.setAlarm(thisContext.getApplicationContext(), time);

		// Marks the alarm as pending so further off events do not set another one.
		flagState = 0; 
		
	}
	
	private void stopOffTimer() {
		// The alarm field is static, so a new receiver object still cancels the pending alarm.
		if (alarm!=null)
		{
			Util.log("###on alarm: cancel");
			alarm.cancelAlarm(thisContext.getApplicationContext());
		}
	}


}
