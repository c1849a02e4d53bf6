/*
 * Redraws each home-screen widget of this provider with an on/off image and the battery charge
 * percentage, and makes both views open the settings activity when tapped. The charge is read and
 * stored once, before the loop, so every widget in one update shows the same value.
 */
package com.zaltatra.lbldemo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class LblWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Util.log("### onupdate WIDGET");

		final int appWidgetIdsLength = appWidgetIds.length;

		// Stored first so that Settings.getChargeValue inside the loop reads this fresh value.
		Settings.setChargeValue(context.getApplicationContext(), Util.getBatteryChargeValue(context.getApplicationContext()));
		
		// Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<appWidgetIdsLength; i++) {

            RemoteViews remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_layout);
            
            remoteViews.setImageViewResource(R.id.widget_image, (Settings.getEnabled(context.getApplicationContext()))? R.drawable.widget_on : R.drawable.widget_off);
            remoteViews.setTextViewText(R.id.widget_text,  Settings.getChargeValue()+"%");
            
            // When user clicks on the widget image or text, start activity
            Util.log("### WIDGET register on click 1");
			Intent launchIntent = new Intent(context.getApplicationContext(), LongBatteryLifeActivity.class);
			// The pending intent starts the activity from outside an activity context, so the
			// launch needs a new task.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent launchPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, launchIntent, 0);
			remoteViews.setOnClickPendingIntent(R.id.widget_image, launchPendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.widget_text, launchPendingIntent);
             
             // An empty id array still stores the charge but updates no widget.
             appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
             
	        }
		
	}

	@Override
	public void onDisabled(Context context) {
		Util.log("### ondisable WIDGET");
	}
	
	

}
