package com.att.connecttocell;

import static com.att.connecttocell.TestSupport.chooseBase;
import static com.att.connecttocell.TestSupport.settle;
import static com.att.connecttocell.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import com.zenrira.connecttocell.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.DectBase;

@RunWith(RobolectricTestRunner.class)
public class AlertForwardingTest {
	private final DectBase base = new DectBase();
	private BluetoothAppActivity main;
	private BluetoothAccessibilityService service;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		chooseBase();
		base.start();
		main = Robolectric.setupActivity(BluetoothAppActivity.class);
		service = Robolectric.setupService(BluetoothAccessibilityService.class);
		prefs = PreferenceManager.getDefaultSharedPreferences(main);
		prefs.edit().putBoolean("parent_checkbox_preference", true).commit();
	}

	@After
	public void tearDown() throws InterruptedException {
		base.stop();
	}

	private void notification(String packageName, String className, long time) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(packageName);
		event.setClassName(className);
		event.setEventTime(time);
		service.onAccessibilityEvent(event);
		ShadowLooper.idleMainLooper();
	}

	private void notification(String packageName) {
		notification(packageName, "android.app.Notification", 1000);
	}

	@Test
	public void anEnabledAppsNotificationReachesTheBaseAsItsAlert() {
		prefs.edit().putBoolean("parent_checkbox_preference", false).commit();
		notification("com.facebook.katana");
		prefs.edit().putBoolean("parent_checkbox_preference", true).putBoolean("child_checkbox_preference_whatsapp", false).commit();
		notification("com.whatsapp");
		notification("com.facebook.katana", "android.widget.Toast$TN", 1000);
		settle();
		assertEquals(0, base.requests().size());
		notification("com.facebook.katana");
		waitFor(() -> base.alerts().size() == 1);
		DectBase.Alert alert = base.alerts().get(0);
		assertEquals(0x0A, alert.service);
		assertEquals(1, alert.count);
		assertEquals(14, alert.time.length());
	}

	@Test
	public void calendarAlertsTurnedOffInTheAlertsManagerAreNotSent() {
		AlertsManagerTest.install("com.google.android.calendar");
		BluetoothPreferences screen = Robolectric.setupActivity(BluetoothPreferences.class);
		screen.findViewById(R.id.setting7).performClick();
		notification("com.google.android.calendar");
		settle();
		notification("com.google.android.gm");
		waitFor(() -> base.alerts().size() == 1);
		assertEquals(0x02, base.alerts().get(0).service);
	}

	@Test
	public void anAlertWaitsForTheOneInFlightUntilTheLinkDropsTenSecondsLater() {
		main.sendBroadcast(new Intent("android.intent.action.ACTION_POWER_CONNECTED"));
		waitFor(() -> base.alerts().size() == 1);
		main.sendBroadcast(new Intent("android.intent.action.BATTERY_LOW"));
		settle();
		assertEquals(1, base.alerts().size());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		waitFor(() -> base.alerts().size() == 2);
		assertEquals(0x08, base.alerts().get(0).service);
		assertEquals(1, base.alerts().get(0).count);
		assertEquals(0x08, base.alerts().get(1).service);
		assertEquals(0, base.alerts().get(1).count);
	}

	@Test
	public void aFailedLinkIsTriedAgainTenSecondsLaterWithEveryAlertThatWaited() throws Exception {
		base.setReachable(false);
		notification("com.google.android.gm");
		notification("com.facebook.katana");
		settle();
		base.setReachable(true);
		assertEquals(0, base.alerts().size());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		waitFor(() -> base.alerts().size() == 1);
		assertEquals(0x02, base.alerts().get(0).service);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		waitFor(() -> base.alerts().size() == 2);
		assertEquals(0x0A, base.alerts().get(1).service);
	}
}
