package com.zaltatra.lbldemo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * One-shot system alarm for the screen-off delay; when it fires, ScreenReceiver turns the
 * connections off.
 */
public class Alarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Util.log("### alarm fired");
		// The screen-off work runs only when the delay has run out.
		ScreenReceiver.screenOff(context);
	}

	public void setAlarm(Context c, long time) {
		Util.log("### set alarm in " + time + " ms");
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME_WAKEUP counts from boot, so changes to the wall clock do not move the
		// alarm, and it wakes the device. Setting it again with the same PendingIntent replaces
		// the pending alarm.
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, getPendingIntent(c));
	}

	public void cancelAlarm(Context c) {
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getPendingIntent(c));
	}

	/**
	 * The same request code and intent each time, so cancelAlarm reaches the alarm that setAlarm set.
	 */
	private PendingIntent getPendingIntent(Context c) {
		return PendingIntent.getBroadcast(c, 0, new Intent(c, Alarm.class), 0);
	}
}
