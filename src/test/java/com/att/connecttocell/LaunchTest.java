package com.att.connecttocell;

import static com.att.connecttocell.TestSupport.chooseBase;
import static com.att.connecttocell.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.zenrira.connecttocell.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void splashOpensTheMainScreen() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ImageSplash splash = Robolectric.setupActivity(ImageSplash.class);
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(BluetoothAppActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void bluetoothOffAsksToTurnItOnAndARefusalLeaves() {
		BluetoothAppActivity main = Robolectric.setupActivity(BluetoothAppActivity.class);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

		shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Bluetooth was not turned on. Leaving ConnectToCell.", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void connectButtonNamesTheChosenBaseOrNoDevice() {
		// A base chosen once but no longer paired is forgotten
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("address", TestSupport.BASE_ADDRESS).commit();
		BluetoothAppActivity main = Robolectric.setupActivity(BluetoothAppActivity.class);
		assertEquals("No device", text(main, R.id.button_connect));
		assertNull(BluetoothAppActivity.getSelectedAddress(main));

		chooseBase();
		main = Robolectric.setupActivity(BluetoothAppActivity.class);
		assertEquals("Base: DECT base", text(main, R.id.button_connect));
	}
}
