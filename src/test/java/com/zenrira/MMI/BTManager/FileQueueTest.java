package com.zenrira.MMI.BTManager;

import static com.att.connecttocell.TestSupport.pair;
import static com.zenrira.MMI.ContactShare.ContactShareSupport.PHONE_ADDRESS;
import static com.zenrira.MMI.ContactShare.ContactShareSupport.PHONE_NAME;
import static com.zenrira.MMI.ContactShare.ContactShareSupport.waitForObjects;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.att.connecttocell.TestSupport;
import com.zenrira.MMI.BTManager.BluetoothOppPacket.OPP_PACKET_ERROR;
import com.zenrira.MMI.ContactShare.ContactShareSupport;
import com.zenrira.MMI.ContactShare.module.Contact;
import com.zenrira.MMI.ContactShare.module.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ReceivingPhone;

@RunWith(RobolectricTestRunner.class)
public class FileQueueTest {
	/** A device whose RFCOMM socket can't be made, as when Bluetooth has just gone off. */
	@Implements(BluetoothDevice.class)
	public static class ShadowDeviceWithoutSocket extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			throw new IOException("Bluetooth is off");
		}
	}

	/** An adapter that can't listen, as when Bluetooth is off. */
	@Implements(BluetoothAdapter.class)
	public static class ShadowAdapterThatCantListen extends ShadowBluetoothAdapter {
		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			throw new IOException("Bluetooth is off");
		}
	}

	private final ReceivingPhone phone = new ReceivingPhone();
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final ConnectionManager.OnOppObjectSendListener listener = new ConnectionManager.OnOppObjectSendListener() {
		public void OnOppObjectSendStart(String fileName) {
		}

		public void OnOppObjectSendProcessing(String fileName, int total, int sent) {
		}

		public void OnOppObjectSendFinish(String fileName, int length) {
			events.add(fileName + " sent");
		}

		public void OnOppObjectSendError(String fileName, OPP_PACKET_ERROR error) {
			events.add(fileName + " " + error);
		}
	};
	private Activity activity;

	@Before
	public void setUp() {
		ContactShareSupport.reset();
		pair(PHONE_NAME, PHONE_ADDRESS);
		phone.start();
		activity = Robolectric.setupActivity(Activity.class);
		DeviceManager.currentActivity = activity;
		ConnectionManager.getDefaultManager(activity, PHONE_ADDRESS);
	}

	@After
	public void tearDown() throws InterruptedException {
		phone.stop();
	}

	private static File daveVCard() {
		HashMap<String, String> numbers = new HashMap<>();
		numbers.put("1", "555-0801");
		return new Contact("8", "Dave", numbers).genateFile();
	}

	@Test
	public void queuedFilesArePushedOneAfterAnotherInPacketsOfTheMaximumSize() throws Exception {
		HashMap<String, String> numbers = new HashMap<>();
		numbers.put("2", "555-0701");
		File vCard = new Contact("7", "Carol", numbers).genateFile();
		byte[] photo = new byte[5000];
		for (int i = 0; i < photo.length; i++)
			photo[i] = (byte) i;
		File big = new File(activity.getFilesDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(big)) {
			out.write(photo);
		}

		ConnectionManager.addFileQueryReadyToSend(vCard, listener);
		ConnectionManager.addFileQueryReadyToSend(big, null);
		assertTrue(ConnectionManager.sendQueryFiles(true));
		waitForObjects(phone, 2);
		List<ReceivingPhone.Received> objects = phone.objects();
		assertEquals("7.vcf", objects.get(0).name);
		assertEquals("*/*", objects.get(0).type);
		assertEquals("BEGIN:VCARD\nVERSION:2.1\nFN:Carol\nTEL;CELL:555-0701\nEND:VCARD\n", objects.get(0).text());
		assertEquals("photo.jpg", objects.get(1).name);
		assertArrayEquals(photo, objects.get(1).body);
		assertEquals("[7.vcf sent]", events.toString());
	}

	@Test
	public void vCardsCanBeHandedToTheBluetoothShareInstead() {
		HashMap<String, String> numbers = new HashMap<>();
		numbers.put("1", "555-0901");
		File vCard = new Contact("9", "Eve", numbers).genateFile();
		ConnectionManager.getDefaultManager().sendVCardToDeviceIntent(vCard);
		ContentValues queued = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(Uri.fromFile(vCard).toString(), queued.getAsString("uri"));

		Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/x-vcard");
		ResolveInfo bluetooth = new ResolveInfo();
		bluetooth.activityInfo = new ActivityInfo();
		bluetooth.activityInfo.packageName = "com.android.bluetooth";
		bluetooth.activityInfo.name = "com.android.bluetooth.opp.BluetoothOppLauncherActivity";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(share, bluetooth);
		ConnectionManager.getDefaultManager().sendVCardsToDeviceIntent(new ArrayList<>(Arrays.asList(vCard)));
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.android.bluetooth", target.getPackage());
		assertEquals(PHONE_ADDRESS, ((BluetoothDevice) target.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getAddress());
		assertEquals(Uri.fromFile(vCard), target.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
		assertEquals(PHONE_ADDRESS, shadowOf(activity.getContentResolver()).getInsertStatements().get(1)
				.getContentValues().getAsString("destination"));
	}

	@Test
	public void aRefusedFileIsReportedWithThePhonesCode() {
		ConnectionManager.addFileQueryReadyToSend(daveVCard(), listener);
		phone.refuseNextObjects(1);
		ConnectionManager.sendQueryFiles();
		TestSupport.waitFor(() -> !events.isEmpty() && !ConnectionManager.isConnectedSocket());
		assertEquals("[8.vcf OPP_PACKET_ERROR_CONNECT_RESPONSE_ERROR]", events.toString());
		assertEquals(0xC3, ConnectionManager.getOppErrorCode());
		assertEquals(0, phone.objects().size());
	}

	@Test
	public void aFailedLinkForAByteObjectKeepsTheFileQueue() throws Exception {
		ConnectionManager.addFileQueryReadyToSend(daveVCard(), listener);
		ConnectionManager.getDefaultManager().setOnOppSocketStateChangeListener(null);
		phone.setReachable(false);
		ConnectionManager.sendOppObjectInByte("testingConnection.txt", "*/*", "Testing connection".getBytes(), null);
		TestSupport.waitFor(() -> !ConnectionManager.isConnectedSocket());
		phone.setReachable(true);
		ConnectionManager.sendQueryFiles();
		waitForObjects(phone, 1);
		assertEquals("8.vcf", phone.objects().get(0).name);
	}

	@Test
	public void theOnlyObjectAtTheFrontCanBeTakenBackAndFilesFollowTheBytes() {
		ConnectionManager.addByteArrayAtBeganQueryReadyToSend("BEGIN:VCARD\nEND:VCARD\n".getBytes(), "1_0.vcf", null);
		ConnectionManager.popByteArrayAtBeganSendingQuery();
		ConnectionManager.addByteArrayQueryReadyToSend("BEGIN:VCARD\nEND:VCARD\n".getBytes(), "2_0.vcf", listener);
		assertTrue(ConnectionManager.sendQueryByteList());
		waitForObjects(phone, 1);
		assertEquals("2_0.vcf", phone.objects().get(0).name);

		// Files sent after the byte list are taken off their own queue
		ConnectionManager.addFileQueryReadyToSend(daveVCard(), listener);
		ConnectionManager.addFileQueryReadyToSend(new Contact("9", "Eve", new HashMap<>()).genateFile(), listener);
		ConnectionManager.sendQueryFiles();
		waitForObjects(phone, 3);
		assertEquals("[2_0.vcf sent, 8.vcf sent, 9.vcf sent]", events.toString());
	}

	@Test
	@Config(shadows = ShadowDeviceWithoutSocket.class)
	public void aSocketThatCantBeMadeFailsTheFile() {
		ConnectionManager.addFileQueryReadyToSend(daveVCard(), listener);
		ConnectionManager.sendQueryFiles();
		TestSupport.waitFor(() -> !events.isEmpty() && !ConnectionManager.isConnectedSocket());
		assertEquals("[8.vcf OPP_PACKET_ERROR_CONNECT_REFULE]", events.toString());
	}

	@Test
	@Config(shadows = ShadowAdapterThatCantListen.class)
	public void listeningWithoutBluetoothLeavesNoConnectionOpen() throws Exception {
		try {
			ConnectionManager.getDefaultManager().openListenThreadToAcceptConnection();
			TestSupport.waitFor(() -> !ConnectionManager.isConnectedSocket());
		} finally {
			// Listening turns the manager into a server for good: back to an OPP client for the other tests
			Field serviceType = ConnectionManager.class.getDeclaredField("serviceType");
			serviceType.setAccessible(true);
			serviceType.set(null, ConnectionManager.CONNECTION_TYPE_PROFILE.CONNECTION_SERVICE_PROFILE_OPEX_OPP_CLIENT);
		}
	}
}
