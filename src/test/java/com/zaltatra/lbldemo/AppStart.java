/*
 * Runs the app once inside Robolectric and prints what its main screen shows, so the start can be
 * checked by eye instead of by assertions. The start test gives the device a battery level and
 * mobile data, launches the activity through the package's launcher intent, then starts each
 * service the launch asked for and idles the main looper before printing. giveDevice is also the
 * common device setup of the other test classes, which call it in setUp so the sticky battery
 * state exists before the app registers for it.
 */
package com.zaltatra.lbldemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part (battery state, launcher, service start) and prints the screen.
 * Run with: mvn -q test -Dtest=AppStart [-Dcharge=NN]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		// The level comes from the system property charge, as in -Dcharge=NN, and is 80 when that
		// property is unset or not an integer.
		giveDevice(app, Integer.getInteger("charge", 80));
		shadowOf(app.getSystemService(TelephonyManager.class)).setDataEnabled(true);

		// Launched with the intent a launcher would use, so the manifest's launcher entry is
		// exercised; setup() runs the lifecycle through resume.
		LongBatteryLifeActivity activity = Robolectric.buildActivity(LongBatteryLifeActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		Intent service;
		// Robolectric only records startService calls, so each recorded start is created and given
		// a start command by hand; reading until the queue is empty also picks up services started
		// by those services.
		while ((service = shadowOf(app).getNextStartedService()) != null)
			Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
		// Runs the work the activity and services posted to the main thread, so the views hold
		// their final values when printed.
		shadowOf(activity.getMainLooper()).idle();

		System.out.println("battery_status: " + text(activity, R.id.battery_status));
		System.out.println("mode_info:      " + text(activity, R.id.mode_info));
		System.out.println("about:          " + text(activity, R.id.about));
		PreferenceScreen screen = activity.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference p = screen.getPreference(i);
			CharSequence summary = p.getSummary();
			// List preferences print their stored value in brackets; other kinds start with no
			// state.
			String state = p instanceof ListPreference ? "[" + ((ListPreference) p).getValue() + "]" : "";
			if (p instanceof TwoStatePreference) {
				TwoStatePreference box = (TwoStatePreference) p;
				// A box shows its on or off summary, and when that one is null the plain summary
				// is kept.
				CharSequence shown = box.isChecked() ? box.getSummaryOn() : box.getSummaryOff();
				summary = shown != null ? shown : summary;
				state = box.isChecked() ? "[x]" : "[ ]";
			}
			System.out.println(state + " " + p.getTitle() + " - " + summary);
		}
	}

	/** The device's telephony, and its battery state as the system keeps it: a sticky ACTION_BATTERY_CHANGED. */
	static void giveDevice(Context c, int level) {
		TelephonyManager phone = c.getSystemService(TelephonyManager.class);
		// Registers the manager for the default data subscription, so a lookup of the
		// per-subscription TelephonyManager returns this same shadowed one.
		shadowOf(phone).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), phone);
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
		// Scale 100 makes the level the percentage itself, so level 55 reads as 55%.
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		// Sticky, so a receiver registered later still receives the last battery state when it
		// registers.
		c.sendStickyBroadcast(battery);
		// Delivers the broadcast to receivers that are already registered before the method
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(LongBatteryLifeActivity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		// Newlines become " / " so each field stays on one printed line; a view hidden by itself
		// or by a parent prints as (hidden).
		return view.isShown() ? view.getText().toString().replace("\n", " / ") : "(hidden)";
	}
}
