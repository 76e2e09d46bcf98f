package com.zenrira.MMI.ContactShare;

import static com.att.connecttocell.TestSupport.pair;
import static com.att.connecttocell.TestSupport.text;
import static com.att.connecttocell.TestSupport.waitFor;
import static com.zenrira.MMI.ContactShare.ContactShareSupport.PHONE_ADDRESS;
import static com.zenrira.MMI.ContactShare.ContactShareSupport.PHONE_NAME;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.provider.Settings;
import android.widget.ListView;

import com.zenrira.MMI.ContactShare.module.DeviceManager;
import com.zenrira.MMI.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.ReceivingPhone;

@RunWith(RobolectricTestRunner.class)
public class PickPhoneTest {
	private final ReceivingPhone phone = new ReceivingPhone();

	@Before
	public void setUp() {
		ContactShareSupport.reset();
		phone.start();
	}

	@After
	public void tearDown() throws InterruptedException {
		phone.stop();
	}

	@Test
	public void withNoPairedPhoneTheDialogLeadsToBluetoothSettings() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		DeviceConnectionActivity devices = Robolectric.setupActivity(DeviceConnectionActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No paired phone", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(devices).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void tappingThePairedPhoneTestsTheLinkAndDoneNamesIt() {
		pair(PHONE_NAME, PHONE_ADDRESS);
		MainScreenActivity main = Robolectric.setupActivity(MainScreenActivity.class);
		assertEquals("No device", text(main, R.id.HOME_ACTION_STATE_TEXTVIEW));

		ContactShareSupport.choosePhone(main, phone);
		ReceivingPhone.Received test = phone.objects().get(0);
		assertEquals("testingConnection.txt", test.name);
		assertEquals("Testing connection", test.text());
		assertEquals(1, phone.objects().size());
		assertEquals(PHONE_ADDRESS, DeviceManager.currentBtDeviceAddress);
		assertEquals(PHONE_NAME, text(main, R.id.HOME_ACTION_STATE_TEXTVIEW));
	}

	@Test
	public void aPhoneThatCannotBeReachedIsOfferedAgain() throws Exception {
		pair(PHONE_NAME, PHONE_ADDRESS);
		phone.setReachable(false);
		DeviceConnectionActivity devices = Robolectric.setupActivity(DeviceConnectionActivity.class);
		ListView list = devices.findViewById(R.id.device_list_view);
		shadowOf(list).performItemClick(0);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Connection failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertEquals(PHONE_NAME + " Paired", ContactShareSupport.deviceRow(list, 0));

		phone.setReachable(true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ContactShareSupport.waitForObjects(phone, 1);
		assertEquals(PHONE_NAME + " Connected", ContactShareSupport.deviceRow(list, 0));
	}
}
