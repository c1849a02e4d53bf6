package com.zaltatra.lbldemo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts and removes the one status bar item that shows the battery charge.
 */
public class ChargeNotifier {
	
	/**
	 * Shared by raise and clear, so a new post replaces the existing item and clearing removes
	 * that same item.
	 */
	public static final int NOTIFICATION_ID = 1001;
	
	
	/**
	 * Raises system notification: shows battery charge percents in top screen bar
	 */
	public void raiseSystemNotification(Context c, int charge) {
		Util.log("### start system notif");

		String title = "Long Battery Life";
		String text = "battery charge " + charge + "%";
		
		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification();
		
		
		// Ongoing and no-clear keep the item in the bar until clearSystemNotification cancels it.
		notification.flags = Notification.FLAG_ONGOING_EVENT;			// ongoing event
		notification.flags |= Notification.FLAG_NO_CLEAR;				// keep this on top bar
		// FLAG_HIGH_PRIORITY is only set on API levels above 10.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)	
			notification.flags |= Notification.FLAG_HIGH_PRIORITY;		// high priority notification
		
		// A timestamp of 0 keeps a time from being shown next to the item.
		notification.when = 0;											// do not show time stamp
		
		notification.icon = getIconId(charge);							// app icon

		// set intent for this notification - when user clicks on it, our activity will be shown
		Intent notificationIntent = new Intent(c, LongBatteryLifeActivity.class);
		// FLAG_UPDATE_CURRENT reuses the existing PendingIntent for request code 0 and refreshes
		// its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(c, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(c, title, text, contentIntent);


		// Send the notification.
		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, notification);
		
	}
	
	
	/**
	 * Clears system notification - disables top screen bar item
	 */
	public void clearSystemNotification(Context c) {
		Util.log("### clear system notif");
		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
	}
	
	/**
	 * Returns the launcher icon for every charge level; the level argument is not used.
	 */
	private int getIconId(int level) {
		return R.drawable.ic_launcher;
	}
	
}
