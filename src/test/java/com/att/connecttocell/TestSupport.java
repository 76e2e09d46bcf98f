package com.att.connecttocell;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: paired devices, waiting on the app's threads, clicks by label. */
public class TestSupport {
	public static final String BASE_ADDRESS = "00:11:22:33:44:55";
	public static final String BASE_NAME = "DECT base";

	/** Turns Bluetooth on and pairs devices: name, address, name, address... */
	public static BluetoothDevice[] pair(String... namesAndAddresses) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Set<BluetoothDevice> bonded = new HashSet<>();
		BluetoothDevice[] devices = new BluetoothDevice[namesAndAddresses.length / 2];
		for (int i = 0; i < devices.length; i++) {
			devices[i] = adapter.getRemoteDevice(namesAndAddresses[2 * i + 1]);
			shadowOf(devices[i]).setName(namesAndAddresses[2 * i]);
			shadowOf(devices[i]).setBondState(BluetoothDevice.BOND_BONDED);
			bonded.add(devices[i]);
		}
		shadowOf(adapter).setBondedDevices(bonded);
		return devices;
	}

	/** Pairs the base and saves it as the chosen one. */
	public static void chooseBase() {
		pair(BASE_NAME, BASE_ADDRESS);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("address", BASE_ADDRESS).commit();
	}

	/** Runs the main looper as time passes until the condition holds, for at most 20 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		ShadowLooper.idleMainLooper();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
	}

	/** Lets the app's threads run for a while, with the main looper idle. */
	public static void settle() {
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Clicks the shown view labelled with the text. */
	public static void click(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null)
			fail("no view shows " + text);
		view.performClick();
	}

	private static View find(View view, String text) {
		if (!view.isShown())
			return null;
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** A list's row as its adapter makes it. */
	public static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}
}
