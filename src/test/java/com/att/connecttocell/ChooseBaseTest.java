package com.att.connecttocell;

import static com.att.connecttocell.TestSupport.BASE_ADDRESS;
import static com.att.connecttocell.TestSupport.BASE_NAME;
import static com.att.connecttocell.TestSupport.click;
import static com.att.connecttocell.TestSupport.pair;
import static com.att.connecttocell.TestSupport.row;
import static com.att.connecttocell.TestSupport.text;
import static com.att.connecttocell.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.zenrira.connecttocell.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.DectBase;

@RunWith(RobolectricTestRunner.class)
public class ChooseBaseTest {
	private final DectBase base = new DectBase();
	private BluetoothAppActivity main;

	@Before
	public void setUp() {
		pair(BASE_NAME, BASE_ADDRESS, "Other phone", "66:77:88:99:AA:BB");
		base.start();
		main = Robolectric.setupActivity(BluetoothAppActivity.class);
	}

	@After
	public void tearDown() throws InterruptedException {
		base.stop();
	}

	/** Opens the device list from the main screen and picks the base in it. */
	private void pickTheBase() {
		click(main, "Choose base");
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		BluetoothDeviceListActivity list = Robolectric.buildActivity(BluetoothDeviceListActivity.class, request.intent)
				.setup().get();
		ListView paired = list.findViewById(R.id.paired_devices);
		shadowOf(paired).performItemClick(rowOf(paired, BASE_NAME));
		shadowOf(main).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	private static int rowOf(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text(row(list, i), R.id.tv1).equals(name))
				return i;
		throw new AssertionError(name + " is not listed");
	}

	@Test
	public void listShowsThePairedDevicesAndPickingTheBaseConfirmsTheLink() {
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("address", BASE_ADDRESS).commit();
		main = Robolectric.setupActivity(BluetoothAppActivity.class);
		click(main, "Choose base");
		BluetoothDeviceListActivity list = Robolectric.buildActivity(BluetoothDeviceListActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		ListView paired = list.findViewById(R.id.paired_devices);
		ListAdapter rows = paired.getAdapter();
		assertEquals(2, rows.getCount());
		int baseRow = rowOf(paired, BASE_NAME);
		assertTrue(((RadioButton) row(paired, baseRow).findViewById(R.id.radioBox)).isChecked());
		assertFalse(((RadioButton) row(paired, 1 - baseRow).findViewById(R.id.radioBox)).isChecked());
		click(list, "Discoverable");
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(list).getNextStartedActivity().getAction());
		click(list, "Scan");
		ShadowActivity.IntentForResult settings = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.intent.getAction());
		pair(BASE_NAME, BASE_ADDRESS);
		shadowOf(list).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertEquals(1, rows.getCount());
		list.finish();

		PreferenceManager.getDefaultSharedPreferences(main).edit().clear().commit();
		pickTheBase();
		assertEquals(BASE_ADDRESS, BluetoothAppActivity.getSelectedAddress(main));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(DectBase.VERSION_REQ, (int) base.requests().get(0));
		assertEquals(View.GONE, main.findViewById(R.id.alert_dialog).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.function_dialog).getVisibility());
		assertEquals("Base: DECT base", text(main, R.id.button_connect));
	}

	@Test
	public void anUnreachableBaseIsNotAvailableUntilTryAgainReachesIt() throws Exception {
		base.setReachable(false);
		pickTheBase();
		View dialog = main.findViewById(R.id.alert_dialog);
		waitFor(() -> dialog.getVisibility() == View.VISIBLE);
		assertEquals("Device not available", text(dialog, R.id.dialog_title));
		assertTrue(text(dialog, R.id.dialog_message).startsWith(BASE_NAME + " cannot be reached"));

		base.setReachable(true);
		click(main, "Try again");
		assertEquals(View.GONE, dialog.getVisibility());
		waitFor(() -> base.requests().contains(DectBase.VERSION_REQ) && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aSilentBaseDoesNotSupportTheFunctionAfterTenSeconds() {
		base.setSilent(true);
		pickTheBase();
		long asked = SystemClock.uptimeMillis();
		waitFor(() -> base.requests().contains(DectBase.VERSION_REQ));
		View dialog = main.findViewById(R.id.function_dialog);
		ShadowLooper.idleMainLooper(asked + 9900 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, dialog.getVisibility());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, dialog.getVisibility());
		assertEquals("Function not supported", text(dialog, R.id.dialog_title));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
