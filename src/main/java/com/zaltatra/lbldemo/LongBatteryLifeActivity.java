/*
 * Settings screen that binds five preferences (power saver switch, saver type list, status bar
 * icon, Wi-Fi and mobile data) to Settings and Util, and shows the battery level and the current
 * saver mode above them. Every preference change goes through one shared listener, which writes
 * the value, may start UpdateService, and then calls synchronizePreferences to redraw summaries,
 * colours and mode text. Demo limits force the saver type to TYPE_0 and the notification icon off,
 * both at creation and whenever the user tries to change them. A battery broadcast receiver lives
 * from onResume to onPause and keeps the percentage text current.
 */
package com.zaltatra.lbldemo;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

public class LongBatteryLifeActivity extends PreferenceActivity {
	
	/** Variables */
	private CheckBoxPreference cbxPower;
	private ListPreference lstSaverType;
	private CheckBoxPreference cbxNotif;
	private CheckBoxPreference cbxWifi;
	private CheckBoxPreference cbxData;
	private TextView infoMode;
	private TextView infoBatteryStatus;
	private TextView infoAbout;
	/**
	 * Set to this activity in onCreate; the listener and synchronizePreferences use it wherever a
	 * Context is needed.
	 */
	public Context thisContext;
	/**
	 * A new instance is made on each onResume and unregistered in onPause, so registrations and
	 * unregistrations stay paired.
	 */
	private BroadcastReceiver batteryReceiver;			/* receive battery change intent */
	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.log("###APP on start");
		thisContext = this;
		// Reset so a fresh instance starts with the quick-leave finish check in onPause active.
		isFinishing = false;
		
		// Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);
        // Must run before the findViewById calls below, which search the main layout.
        setContentView(R.layout.main);
        
        infoBatteryStatus = findViewById(R.id.battery_status);
        infoBatteryStatus.setBackgroundResource(R.drawable.battery_on);
        infoMode = findViewById(R.id.mode_info);
        infoAbout = findViewById(R.id.about);
        infoAbout.setText("DEMO version 2.2\n(c)2013 Sampleworks");
		infoAbout.setTextColor(0xFF808080);
        
        cbxPower = (CheckBoxPreference)getPreferenceScreen().findPreference("power_saver");
        cbxPower.setChecked(Settings.getEnabled(this));		// initialize state (will be replaced in oncreate->synhcronize)
        cbxPower.setOnPreferenceChangeListener(mPreferenceChangeListener);
            
        lstSaverType = (ListPreference)getPreferenceScreen().findPreference("list_saver_types");
        // Written to Settings as well as to the list, so the stored saver type is TYPE_0 even if
        // an earlier value differs; synchronizePreferences and the screen-off timer both read it
        // from Settings.
        Settings.setSaverType(this, Settings.TYPE_0);			/* demo exception, only option 0 is available */
        lstSaverType.setValue(Settings.TYPE_0);
		// The summary shows the label of the selected entry, which exists only after setValue has
		// picked a matching entry.
		lstSaverType.setSummary(lstSaverType.getEntry());
		lstSaverType.setOnPreferenceChangeListener(mPreferenceChangeListener);
		
		cbxNotif = (CheckBoxPreference)getPreferenceScreen().findPreference("notif_icon");
		Settings.setNotifIcon(this, false);			/* demo exception , notification is disabled */
		cbxNotif.setChecked(false);
        cbxNotif.setOnPreferenceChangeListener(mPreferenceChangeListener);
        
        cbxWifi = (CheckBoxPreference)getPreferenceScreen().findPreference("wifi_power");
        // The Wi-Fi and data boxes reflect the live radio state from Util, not a stored setting.
        cbxWifi.setChecked(Util.isWifiEnabled(thisContext));
        cbxWifi.setOnPreferenceChangeListener(mPreferenceChangeListener);
        
        cbxData = (CheckBoxPreference)getPreferenceScreen().findPreference("data_power");
        cbxData.setChecked(Util.isMobileDataEnabled(thisContext));
        cbxData.setOnPreferenceChangeListener(mPreferenceChangeListener);
        
        // Needs every checkbox field and info view assigned above, because it reads their checked
        // states and writes to the views.
        synchronizePreferences();
        
        // Takes the same path as a user toggle, so the service is started and the widget redrawn
        // on every creation.
        onPowerClick(Settings.getEnabled(this));
        
	}
	
	
	
	/**
	 *  if anything is changed
	 */
	private OnPreferenceChangeListener mPreferenceChangeListener = new OnPreferenceChangeListener() {
		 // Returning true lets the framework store newValue for the preference; the demo branches
		 // return false, so the rejected value is not stored and synchronizePreferences is skipped
		 // for them.
		 public boolean onPreferenceChange(Preference p, final Object newValue) {
			 
			 if (p.equals(cbxPower)) {
	            	boolean new_state = (Boolean)(newValue);
	            	onPowerClick(new_state);
			 }
			 else if (p.equals(lstSaverType)) {
				 String element = (String) newValue;
				 
				 /* DEMO exception, start */
				 if (!element.equals(Settings.TYPE_0)) {
					 // Any value other than TYPE_0 shows the demo dialog and sets both Settings
					 // and the list back to TYPE_0.
					 showDemoMessage("The only supported option in DEMO version is 'Disconnect immediately'");
					 Settings.setSaverType(thisContext, Settings.TYPE_0);
					 lstSaverType.setValue(Settings.TYPE_0);
					 lstSaverType.setSummary(lstSaverType.getEntry());
					 return false;

				 }
				 /* DEMO exception, end */
				 
	            	Settings.setSaverType(thisContext, element);
	            	// Setting the value here lets getEntry on the next line return the new label
	            	// before the framework applies the change.
	            	lstSaverType.setValue(element);
					lstSaverType.setSummary(lstSaverType.getEntry());
			 }
			 else if (p.equals(cbxNotif)) {
				 boolean new_state = (Boolean) newValue;
	            	
	            	/* DEMO disabled, START */
				boolean notif_state = false;

				// Only turning the box on is refused; turning it off falls through, and
				// notif_state keeps the stored setting false in either case.
				if (new_state) {
					showDemoMessage("Battery charge % status bar indicator not supported in DEMO version.");
					return false;
				}
				/* DEMO disabled, END */
	            	
	            	Settings.setNotifIcon(thisContext, notif_state);
	            	cbxNotif.setChecked(notif_state);
	            	
	            	// launch service to show/hide it
					Settings.setChargeValue(thisContext, Util.getBatteryChargeValue(thisContext));
	            	startService(new Intent(LongBatteryLifeActivity.this, UpdateService.class));
			 }
			 else if (p.equals(cbxWifi)) {
				 boolean new_state = (Boolean) newValue;
	            	// Wi-Fi and data changes go straight to the radios through Util and are not
	            	// saved in Settings here.
	            	Util.setWifiEnabled(thisContext, new_state);
	            	cbxWifi.setChecked(new_state);
			 }
			 else if (p.equals(cbxData)) {
				 boolean new_state = (Boolean) newValue;
				 Util.setMobileDataEnabled(thisContext, new_state);
		            cbxData.setChecked(new_state);
			 }

	            // Runs for every accepted change, so the Wi-Fi and data summaries follow the power
	            // switch at once.
	            synchronizePreferences();
	            
	            return true;
		 }
	};
	
	
	
	/**
	 * Starts UpdateService before the new enabled state is written to Settings, then mirrors that
	 * state on the checkbox and the widget.
	 */
	private void onPowerClick(boolean new_state) {
    	startService(new Intent(LongBatteryLifeActivity.this, UpdateService.class));
        Settings.setEnabled(thisContext, new_state);
        cbxPower.setChecked(new_state);
        updateWidget();
	}
	
	
	/**
	 * Update status in widget to match current value
	 */
	private void updateWidget() {
		
            // Any exception while building or sending the views is caught and dropped, so
            // onPowerClick always carries on.
            try
            {
            // Passing a ComponentName for the provider class updates every placed widget of this
            // app in one call.
            ComponentName thisWidget = new ComponentName(this, LblWidgetProvider.class);
            RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);
	            
            remoteViews.setImageViewResource(R.id.widget_image, (Settings.getEnabled(this))? R.drawable.widget_on : R.drawable.widget_off);
			// Stored just before it is read back for the widget text, the same order the widget
			// provider uses.
			Settings.setChargeValue(this, Util.getBatteryChargeValue(this));
	            remoteViews.setTextViewText(R.id.widget_text,  Settings.getChargeValue()+"%");
            
			AppWidgetManager appMgr = AppWidgetManager.getInstance(this);
			appMgr.updateAppWidget(thisWidget, remoteViews);
	        
            }
            catch (Exception e) {
            }
	}
	
	
	
	
	
	
	/**
	 * Prepares preference master view to match current preferences settings
	 */
	private void synchronizePreferences()
	{
		// update summary for wifi and data
		if (cbxWifi.isChecked()) {
			// setSummaryOn changes only the text shown while the box is checked, so it is set only
			// inside the checked branches; an unchecked box keeps its off summary.
			if (cbxPower.isChecked())
			    cbxWifi.setSummaryOn("when screen is ON");
			else
				cbxWifi.setSummaryOn("Enabled");
		}
		if (cbxData.isChecked()) {
			if (cbxPower.isChecked())
			    cbxData.setSummaryOn("when screen is ON");
			else
				cbxData.setSummaryOn("Enabled");
		}
	
		
		// update color for activated-enabled master view
		if (cbxPower.isChecked()) {
			// Power on gives dark text, the on battery background and a green mode line; power off
			// greys these and hides the mode line completely.
			infoBatteryStatus.setTextColor(0xFF000000);
			infoBatteryStatus.setBackgroundResource(R.drawable.battery_on);
			infoMode.setTextColor(0xFF21B726);
			infoMode.setVisibility(View.VISIBLE);
		}
		else {
			infoBatteryStatus.setTextColor(0xFF404040);
			infoBatteryStatus.setBackgroundResource(R.drawable.battery_off);
			infoMode.setTextColor(0xFF606060);
			infoMode.setVisibility(View.GONE);
		}
		
		// Chosen from the stored saver type, not the list view; for example TYPE_3_MIN gives the
		// 3-minute sentence, and a value matching none of the six constants gives the night-time
		// sentence.
		String infoTxt;
		
		// update mode info and set text
		if (Settings.getSaverType(thisContext).equals(Settings.TYPE_0))	// time 1 sec
			infoTxt = "Immediately disable network connections when screen is off";
		else if (Settings.getSaverType(thisContext).equals(Settings.TYPE_30_SEC))	// time 30 sec
			infoTxt = "Disable network connections when screen is off after 30 seconds";
		else if (Settings.getSaverType(thisContext).equals(Settings.TYPE_3_MIN))	// time 180 sec
			infoTxt = "Disable network connections when screen is off after 3 minutes";
		else if (Settings.getSaverType(thisContext).equals(Settings.TYPE_10_MIN))	// time 600 sec
			infoTxt = "Disable network connections when screen is off after 10 minutes";
		else if (Settings.getSaverType(thisContext).equals(Settings.TYPE_30_MIN))	// time 1800 sec
			infoTxt = "Disable network connections when screen is off after 30 minutes";
		else if (Settings.getSaverType(thisContext).equals(Settings.TYPE_60_MIN))	// time 3600 sec
			infoTxt = "Disable network connections when screen is off after 1 hour";
		else						// time until 23h
			infoTxt = "Disable network connections when screen is off only at night time (11pm-7am)";
			
		infoTxt += "\n(Keep connections when charging)";
			
		infoMode.setText(infoTxt);
				
		
	}
	
	


	/**
	 * Updates battery level info and saver service status
	 */
	@Override
	public void onResume() {

        super.onResume();
		
        // Sets a starting percentage from Util; the receiver started next replaces it with its own
        // level*100/scale value on each battery broadcast.
        Settings.setChargeValue(this, Util.getBatteryChargeValue(this));
		((TextView)findViewById(R.id.battery_status)).setText( Settings.getChargeValue()+"%");

		// Start battery receiver to handle current battery status
		onStartBatteryReceiver();
		
	}
	
	
	/**
	 * Set only by onBackPressed.
	 */
	private boolean isFinishing = false;
	/**
	 * Time of the last user interaction in milliseconds, written by onUserInteraction.
	 */
	private long lastTouchTime = 0;
	
	/**
	 * Stops the battery receiver and closes the activity
	 * when it is left right after a user interaction
	 */
	@Override
	public void onPause() {

		// The receiver registered in onResume is removed here, so one resume and pause pair
		// registers exactly one receiver.
		super.onPause();
		
		// stop battery broadcast receiver
		unregisterReceiver(batteryReceiver);
		
		if (!isFinishing)	{
			// Example: an interaction at 10000 ms and a pause at 10200 ms gives 200 < 300, so the
			// activity finishes; a pause 500 ms after the last interaction keeps it.
			if (System.currentTimeMillis() - lastTouchTime < 300)
			{
				Util.log("### FINISH LBL ACTIVITY");
				finish();
			}
		}
	}
	
	
	@Override
	public void onBackPressed() {
		Util.log("### FINISH LBL ACTIVITY ..back..");
		// Marks the finish so the onPause that follows skips the 300 ms check and does not call
		// finish again.
		isFinishing = true;
		finish();
	}
	
	
	
    @Override
    public void onUserInteraction() {
            // Records the time before delegating; onPause compares against this value.
            lastTouchTime = System.currentTimeMillis();
            super.onUserInteraction();
    }
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.demo_menu, menu);
	    return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Only the two demo menu items are handled here; any other id goes to the superclass, and
	    // its result is returned.
	    boolean handledItem = true;

	    switch (item.getItemId()) {
	        case R.id.full_version:
	        	launchMarketForFullVersion();
	            break;
	        case R.id.more_apps:
	        	launchMarketForZaltatra();
	            break;
	        default:
	            handledItem = super.onOptionsItemSelected(item);
	    }
	    
	    return handledItem;
	}
	
	
	

	
	
	/**
	 * When app start, start receiver to get current battery status
	 * and show it in app
	 */
	private void onStartBatteryReceiver() {
		
		// Its level and scale fields start at -1, the same default passed to getIntExtra when an
		// extra is absent.
		batteryReceiver = new BroadcastReceiver() {
			int scale = -1;
			int level = -1;
			@Override
			public void onReceive(Context context, Intent intent) {
				level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				// Example: level 45 of scale 100 shows 45%; level 2 of scale 3 gives 200/3 = 66%
				// after integer division.
				Util.log("### battery level is " + level + "/" + scale);
				// Shows the level as a percentage of the scale extra, as Util.getBatteryChargeValue does.
				infoBatteryStatus.setText((level*100)/scale + "%");
			}
			
		};
		IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the last battery
		// state to onReceive right away.
		this.registerReceiver(batteryReceiver, batteryFilter);
		
	}
	
	private void showDemoMessage(String text) {
	// Both buttons close the dialog and only the neutral one opens the full-version store page;
	// because it is cancelable, Back also dismisses it.
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle("DEMO version")
	       .setMessage(text)
	       .setCancelable(true)
	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	           }
	       })
	       .setNeutralButton("Get full version", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   launchMarketForFullVersion();
	           }
	       });
	AlertDialog alert = builder.create();
	
	alert.show();
    }
	
	protected void launchMarketForFullVersion() {
        // Opened with ACTION_VIEW on a market: URI, which a store app on the device handles.
        Intent openMarketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sampleworks.lbl"));  
        startActivity(openMarketIntent);
        
	}
	private void launchMarketForZaltatra() {
        Intent openMarketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=sampleworks"));  
        startActivity(openMarketIntent);
	}

	
	
}
