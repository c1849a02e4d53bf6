/*
 * Drives the settings screen through its preference listeners, menu, dialogs and lifecycle,
 * checking what each user action stores in Settings and what it changes on the device. open builds
 * and resumes a fresh activity, then clears the service starts it made, so a test sees only the
 * starts caused by its own actions. change calls the preference's own listener directly, so a
 * false return stands for a refused change; the main looper is idled afterwards so posted work
 * such as widget updates and dialogs has happened before the asserts. Several tests hold the demo
 * limits: only saver type 0 is accepted and the notification icon cannot be turned on.
 */
package com.zaltatra.lbldemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LongBatteryLifeActivityTest {

	private Application app;
	private ActivityController<LongBatteryLifeActivity> controller;
	private LongBatteryLifeActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every test starts at 80%, which the opening screen is expected to show.
		AppStart.giveDevice(app, 80);
	}

	private void open() {
		controller = Robolectric.buildActivity(LongBatteryLifeActivity.class).setup();
		activity = controller.get();
		// Clears the service starts made while opening.
		shadowOf(app).clearStartedServices();
	}

	/** A user's change, as the preference applies it: the listener decides. */
	private boolean change(String key, Object value) {
		Preference p = activity.getPreferenceScreen().findPreference(key);
		// The listener is called instead of the preference's setter, so the stored value changes
		// only through what the listener itself does; a preference with no listener throws here.
		boolean accepted = p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
		shadowOf(Looper.getMainLooper()).idle();
		return accepted;
	}

	private CheckBoxPreference box(String key) {
		return (CheckBoxPreference) activity.getPreferenceScreen().findPreference(key);
	}

	private TextView view(int id) {
		return (TextView) activity.findViewById(id);
	}

	@Test
	public void opensWithPreferencesInfoAndDemoResets() {
		// Values the demo does not keep: opening is expected to reset the saver type to 0 and the
		// icon setting to off.
		Settings.setSaverType(app, Settings.TYPE_10_MIN);
		Settings.setNotifIcon(app, true);
		open();

		PreferenceScreen screen = activity.getPreferenceScreen();
		// The expected keys in their order on the screen.
		String[] keys = {"power_saver", "list_saver_types", "notif_icon", "wifi_power", "data_power"};
		assertEquals(keys.length, screen.getPreferenceCount());
		for (int i = 0; i < keys.length; i++)
			assertEquals(keys[i], screen.getPreference(i).getKey());
		assertEquals("80%", view(R.id.battery_status).getText().toString());
		assertTrue(view(R.id.mode_info).getText().toString().startsWith("Immediately disable"));
		assertTrue(view(R.id.about).getText().toString().startsWith("DEMO version"));
		assertEquals("0", Settings.getSaverType(app));
		// The entry is the label shown for the stored value 0.
		assertEquals("Disconnect immediately", ((ListPreference) screen.findPreference("list_saver_types")).getEntry());
		assertFalse(Settings.getNotifIcon(app));
		assertFalse(box("notif_icon").isChecked());
	}

	@Test
	public void powerSaverStoresStartsServiceAndShowsState() {
		// The widget exists before the switch, so its image can follow the change to on and back.
		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(LblWidgetProvider.class, R.layout.widget_layout);
		open();

		assertTrue(change("power_saver", true));
		assertTrue(Settings.getEnabled(app));
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(R.drawable.widget_on, widgetImage(widget));
		assertEquals(View.VISIBLE, view(R.id.mode_info).getVisibility());
		// The text color of the mode info differs between saver on and saver off.
		assertEquals(0xFF21B726, view(R.id.mode_info).getCurrentTextColor());
		// With the saver on, the wifi box's on summary says wifi stays on only while the screen is
		// on.
		assertEquals("when screen is ON", box("wifi_power").getSummaryOn());

		assertTrue(change("power_saver", false));
		assertFalse(Settings.getEnabled(app));
		assertEquals(R.drawable.widget_off, widgetImage(widget));
		assertEquals(View.GONE, view(R.id.mode_info).getVisibility());
		assertEquals(0xFF606060, view(R.id.mode_info).getCurrentTextColor());
	}

	private int widgetImage(int widget) {
		View v = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
		return shadowOf(((ImageView) v.findViewById(R.id.widget_image)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void saverTypeTakesOnlyZeroAndRefusesOthersWithDemoDialog() {
		open();
		assertTrue(change("list_saver_types", "0"));
		assertEquals("0", Settings.getSaverType(app));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Any type other than 0 is refused: the listener returns false, the stored and shown value
		// stay 0, and a demo dialog names the allowed choice.
		assertFalse(change("list_saver_types", Settings.TYPE_30_SEC));
		assertEquals("0", Settings.getSaverType(app));
		assertEquals("0", ((ListPreference) activity.getPreferenceScreen().findPreference("list_saver_types")).getValue());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("DEMO version", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("'Disconnect immediately'"));
	}

	@Test
	public void notificationIconRefusesOnAndClearsOnOff() {
		open();
		// Turning the icon on is refused with a dialog, while turning it off is accepted.
		assertFalse(change("notif_icon", true));
		assertFalse(box("notif_icon").isChecked());
		assertFalse(Settings.getNotifIcon(app));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("status bar"));

		// A notification is raised first, so the test can see that switching the icon off removes
		// it.
		new ChargeNotifier().raiseSystemNotification(app, 80);
		assertTrue(change("notif_icon", false));
		assertFalse(Settings.getNotifIcon(app));
		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(ChargeNotifier.NOTIFICATION_ID));
	}

	@Test
	public void wifiSwitchTurnsWifiOffAndOn() {
		WifiManager wifi = app.getSystemService(WifiManager.class);
		open();
		// The wifi box switches the radio directly, and the box follows the new state.
		assertTrue(change("wifi_power", false));
		assertFalse(wifi.isWifiEnabled());
		assertFalse(box("wifi_power").isChecked());

		assertTrue(change("wifi_power", true));
		assertTrue(wifi.isWifiEnabled());
		assertTrue(box("wifi_power").isChecked());
		assertEquals("Enabled", box("wifi_power").getSummaryOn());
	}

	@Test
	public void mobileDataSwitchReachesTheHiddenSetter() {
		open();
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The reflective setter's failure is only printed, not thrown, so System.err is captured
		// to see it; the finally restores it even when the change throws.
		System.setErr(new PrintStream(printed, true));
		try {
			assertTrue(change("data_power", true));
		} finally {
			System.setErr(err);
		}
		// The box is checked although the setter is missing, so the listener accepts the change
		// either way.
		assertTrue(box("data_power").isChecked());
		// SDK 35 no longer has the setter that Util looks up by reflection: Android removed it after API 20.
		assertTrue(printed.toString().contains("NoSuchMethodException: android.net.ConnectivityManager.setMobileDataEnabled"));
	}

	@Test
	public void menuAndDialogOpenTheMarket() {
		open();
		// RoboMenu lets the activity inflate its options menu without a window, so items can be
		// found and selected directly.
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		activity.onOptionsItemSelected(menu.findItem(R.id.full_version));
		assertMarket("market://details?id=com.sampleworks.lbl");
		activity.onOptionsItemSelected(menu.findItem(R.id.more_apps));
		assertMarket("market://search?q=sampleworks");

		change("list_saver_types", Settings.TYPE_30_SEC);
		// The neutral button of the refusal dialog leads to the same market page as the menu's
		// full-version item.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertMarket("market://details?id=com.sampleworks.lbl");
	}

	private void assertMarket(String uri) {
		// Reads and removes the next started activity, so successive calls check the starts in
		// order.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(uri, started.getDataString());
	}

	@Test
	public void liveChargeFollowsBroadcastsUntilPause() {
		open();
		AppStart.giveDevice(app, 42);
		assertEquals("42%", view(R.id.battery_status).getText().toString());

		// After pause the activity no longer follows battery broadcasts, so the text stays at 42%.
		controller.pause();
		AppStart.giveDevice(app, 30);
		assertEquals("42%", view(R.id.battery_status).getText().toString());
	}

	@Test
	public void backFinishes() {
		open();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseFinishesOnlyWithin300msOfATouch() throws InterruptedException {
		open();
		// A pause with no touch since opening does not finish.
		controller.pause();
		assertFalse(activity.isFinishing());

		// The activity reads the wall clock, which Robolectric leaves running.
		controller.resume();
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Thread.sleep(350);
		controller.pause();
		assertFalse(activity.isFinishing());

		controller.resume();
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// A pause straight after the touch, well within 300 ms, finishes the activity.
		controller.pause();
		assertTrue(activity.isFinishing());
	}
}
