package com.att.connecttocell;

import static com.att.connecttocell.TestSupport.chooseBase;
import static com.att.connecttocell.TestSupport.click;
import static com.att.connecttocell.TestSupport.text;
import static com.att.connecttocell.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;

import com.zenrira.connecttocell.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import standin.DectBase;

@RunWith(RobolectricTestRunner.class)
public class AlertsManagerTest {

	/** Turns the app's accessibility service on, as the user does in the system settings. */
	static void enableAccessibilityService() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"com.zenrira.connecttocell/com.att.connecttocell.BluetoothAccessibilityService");
	}

	static void install(String packageName) {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		packages.installPackage(info);
	}

	private static boolean checked(BluetoothPreferences screen, int row) {
		return ((CheckBox) screen.findViewById(row).findViewById(R.id.checkBox)).isChecked();
	}

	@Test
	public void switchingAlertsOnNeedsTheAccessibilityServiceAndABaseThatAnswers() throws InterruptedException {
		BluetoothPreferences screen = Robolectric.setupActivity(BluetoothPreferences.class);
		screen.findViewById(R.id.settingAll).performClick();
		View dialog = screen.findViewById(R.id.alert_dialog);
		assertEquals("Accessibility service", text(dialog, R.id.dialog_title));
		click(screen, "Settings");
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

		enableAccessibilityService();
		screen.findViewById(R.id.settingAll).performClick();
		assertEquals("No device selected", text(dialog, R.id.dialog_title));
		assertFalse(checked(screen, R.id.settingAll));

		chooseBase();
		DectBase base = new DectBase();
		base.start();
		BluetoothAppActivity main = Robolectric.setupActivity(BluetoothAppActivity.class);
		click(main, "Alerts manager");
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		screen = Robolectric.buildActivity(BluetoothPreferences.class, request.intent).setup().get();
		screen.findViewById(R.id.settingAll).performClick();
		assertTrue(screen.isFinishing());
		shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), null);
		waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		base.stop();
		assertTrue(base.requests().contains(DectBase.VERSION_REQ));

		Intent ticked = shadowOf(main).getNextStartedActivityForResult().intent;
		screen = Robolectric.buildActivity(BluetoothPreferences.class, ticked).setup().get();
		assertTrue(checked(screen, R.id.settingAll));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.settingChild).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.alert_dialog).getVisibility());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("parent_checkbox_preference", false));
	}

	@Test
	public void appTogglesPersistAndAppsNotInstalledAreHidden() {
		install("com.google.android.calendar");
		BluetoothPreferences screen = Robolectric.setupActivity(BluetoothPreferences.class);
		assertEquals(View.GONE, screen.findViewById(R.id.setting2).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.setting7).getVisibility());
		assertTrue(checked(screen, R.id.setting7));

		screen.findViewById(R.id.setting7).performClick();
		screen.findViewById(R.id.setting6).performClick();
		screen.findViewById(R.id.setting6).performClick();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
		assertFalse(prefs.getBoolean("child_checkbox_preference_calendar", true));
		assertTrue(prefs.getBoolean("child_checkbox_preference_sms", false));

		screen = Robolectric.setupActivity(BluetoothPreferences.class);
		assertFalse(checked(screen, R.id.setting7));
		assertTrue(checked(screen, R.id.setting6));

		// Switching off hides the apps
		prefs.edit().putBoolean("parent_checkbox_preference", true).commit();
		enableAccessibilityService();
		screen = Robolectric.setupActivity(BluetoothPreferences.class);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.settingChild).getVisibility());
		screen.findViewById(R.id.settingAll).performClick();
		assertEquals(View.GONE, screen.findViewById(R.id.settingChild).getVisibility());
		assertFalse(prefs.getBoolean("parent_checkbox_preference", true));
	}
}
