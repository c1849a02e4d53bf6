/*
 * Stores the app's switches and saver type in one private SharedPreferences file, and keeps the
 * last battery reading in a static field shared across the process. Each getter and setter opens
 * the preferences afresh. Every failure is printed and swallowed, so the boolean getters fall back
 * to false and getSaverType falls back to TYPE_0. setChargeValue ties the reading to the
 * home-screen widget and the status-bar notification, refreshing them only when the value changes.
 * setEnabled and setNotifIcon reset the stored reading to -1, so the next reading counts as a
 * change.
 */
package com.zaltatra.lbldemo;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
	private static final String SETTINGS_NAME = "ZALTATRA_LBL_PREF";
	private static final String LBL_ENABLED = "enabled";
	private static final String LBL_NOTIF_ICON = "notif_icon";
	private static final String LBL_WIFI_SYSTEM_ENABLED = "wifi_system";
	private static final String LBL_DATA_SYSTEM_ENABLED = "data_system";
	private static final String LBL_TYPE = "type";

	/**
	 * Saver types are stored as the strings "0" to "6"; TYPE_0 is what getSaverType returns when
	 * nothing is stored yet or reading fails.
	 */
	public static final String TYPE_0 = "0";
	public static final String TYPE_30_SEC = "1";
	public static final String TYPE_30_MIN = "2";
	public static final String TYPE_NIGHT = "3";
	public static final String TYPE_3_MIN = "4";
	public static final String TYPE_10_MIN = "5";
	public static final String TYPE_60_MIN = "6";

	
	public static final boolean DEBUG_MODE = false;
	public static final boolean DEMO_MODE = true;
	
	public static final String LBL_VERSION = "2.2";
	public static final String ABOUT_LBL = "version "+Settings.LBL_VERSION+"\n(c)2013 Example Apps";
	public static final String ABOUT_LBL_DEMO = "DEMO version "+Settings.LBL_VERSION+"\n(c)2013 Example Apps";

	
	/**
	 * -1 means no reading is held yet, so the next setChargeValue call with any other value is
	 * treated as a change.
	 */
	private static int LAST_KNOWN_CHARGE=-1;
	
	public static boolean getEnabled(Context c){
		return getBooleanSetting(c, LBL_ENABLED, false);
	}
	public static void setEnabled(Context c, boolean isEnabled){
		setBooleanSetting(c, LBL_ENABLED, isEnabled);
		//reset "last know charge" to send it to the widget
		LAST_KNOWN_CHARGE = -1;
	}

	public static boolean getNotifIcon(Context c){
		return getBooleanSetting(c, LBL_NOTIF_ICON, false);
	}
	public static void setNotifIcon(Context c, boolean isEnabled){
		setBooleanSetting(c, LBL_NOTIF_ICON, isEnabled);
		//reset "last know charge" to send it to the widget
		LAST_KNOWN_CHARGE = -1;
	}
	
	public static boolean getWifiSystem(Context c){
		return getBooleanSetting(c, LBL_WIFI_SYSTEM_ENABLED, false);
	}
	public static void setWifiSystem(Context c, boolean isEnabled){
		setBooleanSetting(c, LBL_WIFI_SYSTEM_ENABLED, isEnabled);
	}
	
	public static boolean getDataSystem(Context c){
		return getBooleanSetting(c, LBL_DATA_SYSTEM_ENABLED, false);
	}
	public static void setDataSystem(Context c, boolean isEnabled){
		setBooleanSetting(c, LBL_DATA_SYSTEM_ENABLED, isEnabled);
	}
	
	public static String getSaverType(Context c){
		String ret=TYPE_0;
		try {
			SharedPreferences settings = c.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			ret = settings.getString(LBL_TYPE, TYPE_0);	
			
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return ret;
	}
	public static void setSaverType(Context c, String type){
		try {
			SharedPreferences settings = c.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(LBL_TYPE, type);
			// commit() writes synchronously, so the new type is stored before this method returns.
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * The stored value is read with a default of false, so an unset key gives false; failReturn is
	 * returned only when opening or reading the preferences throws.
	 */
	private static boolean getBooleanSetting(Context c, String name, boolean failReturn){
		boolean ret=failReturn;
		try {
			SharedPreferences settings = c.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			if (settings.getBoolean(name, false)) {
				ret=true;
			}else{
				ret=false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return ret;
	}
	private static void setBooleanSetting(Context c, String name, boolean value){
		try {
			SharedPreferences settings = c.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(name, value);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public static void setChargeValue(Context c, int value){
		// Example: with the field at -1 and value 50 the flag is true; the field becomes 50 before
		// Util.updateWidget runs, and that call passes the same reading back here, where the flag
		// is now false, so the refresh does not repeat.
		boolean isNeedUpdateWidget=LAST_KNOWN_CHARGE != value;
		LAST_KNOWN_CHARGE = value;
		if(isNeedUpdateWidget){
			try {
				Util.updateWidget(c.getApplicationContext());
			} catch (Exception e) {
				Util.log("###update widget error:");
				e.printStackTrace();
			}
		}
		
		//additionally raise status bar notification
		ChargeNotifier notif = new ChargeNotifier();
		// Both switches are read from preferences on every call; the notification is raised only
		// when both are on and the reading changed, and turning either one off clears it on the
		// next call.
		if(Settings.getEnabled(c) && Settings.getNotifIcon(c)){
			//only in that case the battery level is shown in the status bar
			if(isNeedUpdateWidget){
				notif.raiseSystemNotification(c,  value);
			}
		}else{
			notif.clearSystemNotification(c);
		}
	}
	
	public static int getChargeValue(){
		return LAST_KNOWN_CHARGE;
	}

}
