/*
 * Static helpers for the rest of the app: logging gated by a debug switch, reading and toggling
 * Wi-Fi and mobile data, reading battery level and plug state, and redrawing every placed widget.
 * updateWidget and Settings.setChargeValue call each other. The stored charge value stops that
 * cycle once the reading stops changing.
 */
package com.zaltatra.lbldemo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.lang.reflect.Method;

public class Util {
	
	//Warning! Debug switch here!!!
	public static void log(final String text){ 
		  // With Settings.DEBUG_MODE set to false, both log helpers write nothing.
		  if(Settings.DEBUG_MODE){
			  Log.d("LBL_TAG", text);
		  }
	}
	
	public static void logTest(final String text){ 
		if(Settings.DEBUG_MODE){
			Log.d("LBL_TAG. TEST!!!", text);
		}
	}
	
	
	//-WI-FI----
	public static boolean isWifiEnabled (Context c) {
		WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
		return wm.isWifiEnabled();
	}

	public static void setWifiEnabled(Context c, boolean isEnable) {
		WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(isEnable);
	}
	
	
	//-MOBILE DATA----
	public static boolean isMobileDataEnabled (Context c) {
		final ConnectivityManager mgr = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);

		/* Reflection is used, because getMobileDataEnabled()
		 *  is a hidden method and not accessible
		 *  via Android SDK.
		 */
		boolean out=false;
		try{
			// The lookup uses the manager's runtime class, and getDeclaredMethod finds only
			// methods declared on that class itself; any lookup or call failure leaves the result
			// false.
			Class<?> clazz = Class.forName(mgr.getClass().getName());
			final Method method = clazz.getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true); // Make the method callable
	        // get the setting for "mobile data"
	        out = (Boolean)method.invoke(mgr);
		}catch(Exception e){
			//if error - the feature not supported on this device (absent SIM card, etc)
			e.printStackTrace();
			out=false;
		}

		return out;
		
	}
	
	
	public static void setMobileDataEnabled (Context c, boolean isEnable) {
		final ConnectivityManager mgr = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		try{
			// Unlike the getter, this looks the method up on ConnectivityManager itself; any
			// failure is printed and the call returns normally.
			Method dataMtd =  ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
			dataMtd.setAccessible(true);
			dataMtd.invoke(mgr, isEnable);
		}catch(Exception e){
			e.printStackTrace();
			
		}
	}
	
	//-OTHER----
	public static int getBatteryChargeValue(Context c){
		int out = -1;
		try{
			// A null receiver returns the last sticky battery broadcast without registering
			// anything; if that is null, the next line throws inside the try and -1 is returned.
			Intent batteryIntent = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// Example: level 45 of scale 100 gives 45; level 3 of scale 4 gives 300/4 = 75;
			// integer division truncates, so level 2 of scale 3 gives 66.
			out= (level*100)/scale;
			
			log("### battery charge: "+out);
		}catch(Exception e){
			e.printStackTrace();
		}
		return out;
	}
	

	public static boolean isBatteryCharging(Context c){
		boolean isCharging=false;
		try {
			Intent batteryIntent = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		    int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		    // Only the USB and AC plug values count; a missing extra yields -1 and reads as not
		    // charging.
		    isCharging = (status == BatteryManager.BATTERY_PLUGGED_USB) || (status == BatteryManager.BATTERY_PLUGGED_AC);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return isCharging;
	}

	public static void updateWidget(Context c){
		Util.log("## try update widget");
		ComponentName thisWidget = new ComponentName(c, LblWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(c);
        int[] allWidgetIds = manager.getAppWidgetIds(thisWidget);
        // With no widgets placed the loop body never runs, so no battery reading is taken.
        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(c.getPackageName(), R.layout.widget_layout);
            // Each pass hands a fresh reading to setChargeValue, whose nested updateWidget call
            // sees no change once the value is stored; the text then shows the stored value, e.g.
            // "45%".
            Settings.setChargeValue(c, Util.getBatteryChargeValue(c));
            remoteViews.setTextViewText(R.id.widget_text, Settings.getChargeValue()+"%");
            remoteViews.setImageViewResource(R.id.widget_image, Settings.getEnabled(c)?R.drawable.widget_on:R.drawable.widget_off);

            log("### WIDGET update from service");

            // Register an onClickListener
            Intent intent = new Intent(c.getApplicationContext(), LongBatteryLifeActivity.class);
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, intent, 0); 

            // Tapping either the image or the percentage text opens LongBatteryLifeActivity.
            remoteViews.setOnClickPendingIntent(R.id.widget_image, pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_text, pendingIntent);
            manager.updateAppWidget(widgetId, remoteViews);
        }
        Util.log("## done update widget");
}
	
	
	
}
