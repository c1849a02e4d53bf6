/*
 * Checks the screen-off saver end to end: screen and charger broadcasts schedule or cancel the
 * delayed alarm, firing it turns wifi off, and screen on turns it back on. setUp gives an 80%
 * battery, enables the saver, resets ScreenReceiver's static state and starts UpdateService by
 * hand, so the broadcasts sent with send reach a running service. Alarms are read from the shadow
 * AlarmManager and fired with fire, and the main looper is idled after each broadcast or alarm so
 * the receivers have run before the asserts. Delays are measured on SystemClock.elapsedRealtime,
 * the clock Alarm schedules on.
 */
package com.zaltatra.lbldemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ScreenOffSaverTest {

	private Application app;
	private WifiManager wifi;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		wifi = app.getSystemService(WifiManager.class);
		alarms = shadowOf(app.getSystemService(AlarmManager.class));
		AppStart.giveDevice(app, 80);
		Settings.setEnabled(app, true);
		// ScreenReceiver's state is static and outlives a test: bring it back to screen on, no charger.
		new ScreenReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_DISCONNECTED));
		new ScreenReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
		// Clears the starts from the resets, so a test reads only the starts its own broadcasts
		// cause.
		shadowOf(app).clearStartedServices();
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
	}

	private void send(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void fire(ScheduledAlarm alarm) {
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void screenOffAlarmTurnsWifiOffAndScreenOnRestoresIt() {
		send(Intent.ACTION_SCREEN_OFF);
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The default type gives 1000 ms; wifi stays on until the alarm fires.
		assertEquals(1000, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime());
		assertTrue(wifi.isWifiEnabled());

		fire(alarm);
		assertFalse(wifi.isWifiEnabled());
		// The stored flag records that the saver turned wifi off, and screen on restores wifi only
		// when it is set; compare wifiThatWasOffStaysOffAfterScreenOn.
		assertTrue(Settings.getWifiSystem(app));

		send(Intent.ACTION_SCREEN_ON);
		assertTrue(wifi.isWifiEnabled());
		// Screen on also starts the service again.
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void screenOnCancelsTheAlarmAfterTheServiceRestarts() {
		send(Intent.ACTION_SCREEN_OFF);
		// A second service start between off and on still lets screen on cancel the alarm, because
		// Alarm builds the same pending intent for setting and cancelling.
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
		send(Intent.ACTION_SCREEN_ON);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void saverTypesGiveTheirDelays() {
		// Types and expected delays pair by index: 0 is 1 s, 1 is 30 s, 4 is 3 min, 5 is 10 min, 2
		// is 30 min and 6 is 1 h; each pass ends with screen on, which has to cancel that alarm
		// before the next type is tried.
		String[] types = {"0", "1", "4", "5", "2", "6"};
		long[] delays = {1000, 30000, 180000, 600000, 1800000, 3600000};
		for (int i = 0; i < types.length; i++) {
			Settings.setSaverType(app, types[i]);
			send(Intent.ACTION_SCREEN_OFF);
			assertEquals(types[i], delays[i], alarms.peekNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime());
			send(Intent.ACTION_SCREEN_ON);
			assertNull(types[i], alarms.peekNextScheduledAlarm());
		}
	}

	@Test
	public void nightModeWaitsUntil2259AndActsAtOnceAtNight() {
		Settings.setSaverType(app, Settings.TYPE_NIGHT);
		// The expectation is taken both before and after the broadcast, since a minute boundary
		// may pass in between; either value is accepted.
		long before = nightDelay();
		send(Intent.ACTION_SCREEN_OFF);
		long delay = alarms.peekNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime();
		assertTrue(delay + " ms", delay == before || delay == nightDelay());
	}

	/** The code reads the wall clock, so the expectation is taken from it the same way. */
	private static long nightDelay() {
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		// From 23:00 to 06:59 the delay is 2000 ms, otherwise it runs to 22:59 of the same day,
		// ignoring seconds: at 14:20 it is (22-14)*60+59-20 = 519 minutes, 31140000 ms.
		return hour >= 23 || hour < 7 ? 2000 : ((22 - hour) * 60 + 59 - now.get(Calendar.MINUTE)) * 60000L;
	}

	@Test
	public void noSecondAlarmWhilePendingOrAfterTheOffAction() {
		send(Intent.ACTION_SCREEN_OFF);
		long first = alarms.peekNextScheduledAlarm().getTriggerAtMs();
		// Moves elapsed time on by 500 ms, so a second alarm would carry a later trigger.
		SystemClock.sleep(500);
		send(Intent.ACTION_POWER_DISCONNECTED);
		// Unplugging while the alarm is pending adds no alarm and leaves the trigger time as it
		// was.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(first, alarms.peekNextScheduledAlarm().getTriggerAtMs());

		fire(alarms.peekNextScheduledAlarm());
		// Once the alarm has fired, unplugging schedules nothing.
		send(Intent.ACTION_POWER_DISCONNECTED);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void saverOffTurnsNothingOff() {
		Settings.setEnabled(app, false);
		send(Intent.ACTION_SCREEN_OFF);
		// With the saver off an alarm is still scheduled, but firing it changes nothing and sets
		// no wifi flag.
		fire(alarms.peekNextScheduledAlarm());
		assertTrue(wifi.isWifiEnabled());
		assertFalse(Settings.getWifiSystem(app));
	}

	@Test
	public void chargerKeepsConnections() {
		send(Intent.ACTION_SCREEN_OFF);
		// Plugging in cancels the pending alarm, and while charging a screen off schedules none.
		send(Intent.ACTION_POWER_CONNECTED);
		assertNull(alarms.peekNextScheduledAlarm());
		assertTrue(wifi.isWifiEnabled());

		send(Intent.ACTION_SCREEN_OFF);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void wifiThatWasOffStaysOffAfterScreenOn() {
		// Wifi is off before the screen goes off, so the saver records nothing and screen on
		// leaves it off.
		wifi.setWifiEnabled(false);
		send(Intent.ACTION_SCREEN_OFF);
		fire(alarms.peekNextScheduledAlarm());
		assertFalse(Settings.getWifiSystem(app));
		send(Intent.ACTION_SCREEN_ON);
		assertFalse(wifi.isWifiEnabled());
	}
}
