/*
 * Checks the path from the battery level to what the user sees: the stored charge, the home-screen
 * widget and the ongoing charge notification, plus the boot broadcast that starts the service.
 * Each test begins from an 80% sticky battery state and the saver switched off, so widget and
 * notification changes come from the test's own steps. The tests expect Settings.setChargeValue to
 * refresh the widget and notification only for a value that differs from the stored one, and to
 * post the notification only while both the saver and the icon setting are on.
 */
package com.zaltatra.lbldemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ChargeAndWidgetTest {

	private Application app;
	/**
	 * Shadows of the widget and notification managers, taken in each setUp so a test reads the
	 * views and notifications the app posted in that test.
	 */
	private ShadowAppWidgetManager widgets;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		notifications = shadowOf(app.getSystemService(NotificationManager.class));
		AppStart.giveDevice(app, 80);
		Settings.setEnabled(app, false);
	}

	private String widgetText(int widget) {
		return ((TextView) widgets.getViewFor(widget).findViewById(R.id.widget_text)).getText().toString();
	}

	private Notification chargeNotification() {
		return notifications.getNotification(ChargeNotifier.NOTIFICATION_ID);
	}

	@Test
	public void batteryBroadcastStoresChargeAndRefreshesWidget() {
		// The widget is created before the service starts and before the new level arrives, so the
		// refresh lands on it.
		int widget = widgets.createWidget(LblWidgetProvider.class, R.layout.widget_layout);
		// Started by hand, since Robolectric records a service start without running it; with the
		// service running, the 55% broadcast is expected to be stored and shown.
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
		AppStart.giveDevice(app, 55);
		assertEquals(55, Settings.getChargeValue());
		assertEquals("55%", widgetText(widget));
		// No notification, as the saver is off from setUp.
		assertNull(chargeNotification());
	}

	@Test
	public void notificationOnlyWithSaverAndIconOnAndOnlyForAChangedCharge() {
		// The icon is behind the demo limit: set here directly, as the full version would.
		Settings.setEnabled(app, true);
		Settings.setNotifIcon(app, true);
		Settings.setChargeValue(app, 64);
		assertEquals("battery charge 64%", chargeNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Clearing the posted notification lets the next assert tell whether a repeated 64 posts
		// again.
		app.getSystemService(NotificationManager.class).cancelAll();
		Settings.setChargeValue(app, 64);
		assertNull(chargeNotification());

		// After the icon is switched off no charge notification is expected, whatever the 63 set
		// while it was on had posted.
		Settings.setChargeValue(app, 63);
		Settings.setNotifIcon(app, false);
		Settings.setChargeValue(app, 63);
		assertNull(chargeNotification());

		// The same check with the saver switched off in place of the icon.
		Settings.setNotifIcon(app, true);
		Settings.setChargeValue(app, 62);
		Settings.setEnabled(app, false);
		Settings.setChargeValue(app, 62);
		assertNull(chargeNotification());
	}

	@Test
	public void unchangedChargeLeavesTheWidgetAlone() {
		int widget = widgets.createWidget(LblWidgetProvider.class, R.layout.widget_layout);
		AppStart.giveDevice(app, 50);
		// The battery now reports 50, yet the widget still shows 80%, so no refresh ran for this
		// call.
		Settings.setChargeValue(app, 80);
		assertEquals("80%", widgetText(widget));

		// A different value does refresh, and the widget then shows the 50% the sticky battery
		// reports, not the 79 passed in.
		Settings.setChargeValue(app, 79);
		assertEquals("50%", widgetText(widget));
	}

	@Test
	public void widgetShowsStateAndChargeAndOpensTheScreen() {
		int widget = widgets.createWidget(LblWidgetProvider.class, R.layout.widget_layout);
		View view = widgets.getViewFor(widget);
		assertEquals("80%", widgetText(widget));
		ImageView image = (ImageView) view.findViewById(R.id.widget_image);
		// The saver is off from setUp, so the widget shows the off image.
		assertEquals(R.drawable.widget_off, shadowOf(image.getDrawable()).getCreatedFromResId());

		image.performClick();
		// Delivers the click's intent, after which the settings screen is expected as the next
		// started activity.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LongBatteryLifeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bootStartsTheService() {
		// Drops starts left over from setUp, so only the boot receiver's start is read.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void notifierRaisesAndClearsTheChargeItem() {
		ChargeNotifier notifier = new ChargeNotifier();
		notifier.raiseSystemNotification(app, 64);
		Notification n = chargeNotification();
		assertEquals("battery charge 64%", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Masks out other flags, so the test only requires that both ongoing and no-clear are set.
		assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, n.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR));

		notifier.clearSystemNotification(app);
		assertNull(chargeNotification());
	}
}
