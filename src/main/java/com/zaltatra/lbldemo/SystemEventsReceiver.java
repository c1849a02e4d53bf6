/*
 * Starts UpdateService for any broadcast that reaches it, whatever the action, which is only
 * logged; the service then re-registers its runtime receiver and refreshes the widget.
 */
package com.zaltatra.lbldemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SystemEventsReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		//BCR only start service and not processing anything
		Util.log("### on SYSTEM EVENT, try to start service. Event: "+intent.getAction());
		Intent i = new Intent(context, UpdateService.class);
		context.startService(i);
	}
	

}
