package com.att.connecttocell;

import static com.att.connecttocell.TestSupport.chooseBase;
import static com.att.connecttocell.TestSupport.click;
import static com.att.connecttocell.TestSupport.text;
import static com.att.connecttocell.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import com.zenrira.connecttocell.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.DectBase;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

	private static View row(CallerIDManager screen, int position) {
		return TestSupport.row(screen.findViewById(R.id.calllog_list), position);
	}

	@Test
	public void refreshWithNoBaseShowsNoDeviceSelected() {
		CallerIDManager screen = Robolectric.setupActivity(CallerIDManager.class);
		click(screen, "Refresh");
		View dialog = screen.findViewById(R.id.alert_dialog);
		assertEquals(View.VISIBLE, dialog.getVisibility());
		assertEquals("No device selected", text(dialog, R.id.dialog_title));
	}

	@Test
	public void refreshDownloadsCachesAndShowsTheBaseLog() throws InterruptedException {
		chooseBase();
		DectBase base = new DectBase();
		base.addCall("Alice", "5551234", 3, 14, 9, 5);
		base.addCall("", "5559876", 12, 1, 18, 30);
		base.addCall("Bob", "", 7, 4, 0, 0);
		base.start();
		BluetoothAppActivity main = Robolectric.setupActivity(BluetoothAppActivity.class);
		click(main, "Call log");
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		CallerIDManager screen = Robolectric.buildActivity(CallerIDManager.class, request.intent).setup().get();
		click(screen, "Refresh");
		assertTrue(screen.isFinishing());
		shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), null);
		waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		base.stop();
		assertEquals(
				Arrays.asList(DectBase.CALL_LOG_COUNT_REQ, DectBase.CALL_LOG_REQ, DectBase.CALL_LOG_REQ, DectBase.CALL_LOG_REQ),
				base.requests());

		screen = Robolectric.buildActivity(CallerIDManager.class, shadowOf(main).getNextStartedActivityForResult().intent)
				.setup().get();
		assertTrue(text(screen, R.id.last_update).startsWith("Last updated: "));
		assertEquals("Alice", text(row(screen, 0), R.id.text));
		assertEquals("5551234", text(row(screen, 0), R.id.text2));
		assertEquals("March 14 9:05 AM", text(row(screen, 0), R.id.text3));
		assertEquals("5559876", text(row(screen, 1), R.id.text));
		assertEquals("December 01 6:30 PM", text(row(screen, 1), R.id.text3));
		assertEquals("Bob", text(row(screen, 2), R.id.text));
		assertEquals(View.GONE, row(screen, 2).findViewById(R.id.text2).getVisibility());
		assertEquals(View.GONE, row(screen, 2).findViewById(R.id.button_add).getVisibility());

		// The next start shows the cached log
		BluetoothAppActivity.calllogArray.clear();
		Robolectric.setupActivity(BluetoothAppActivity.class);
		assertEquals(3, BluetoothAppActivity.calllogArray.size());
		assertEquals("5559876", BluetoothAppActivity.calllogArray.get(1).pcid);
	}

	@Test
	public void anEntryCallsTextsAddsAndClearEmptiesTheLog() {
		byte[] reply = new byte[48];
		reply[2] = 0x0B;
		System.arraycopy("Alice           ".getBytes(), 0, reply, 11, 16);
		reply[27] = 3;
		reply[28] = 0x55;
		reply[29] = 0x51;
		reply[44] = 3;
		reply[45] = 14;
		BTPacket entry = BTPacket.parse(reply);
		assertEquals("555", entry.pcid);
		assertEquals("14/3 00:00", entry.ptime);
		BluetoothAppActivity.calllogArray.clear();
		BluetoothAppActivity.calllogArray.add(entry);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("cached_call_log", "[]").commit();
		CallerIDManager screen = Robolectric.setupActivity(CallerIDManager.class);

		row(screen, 0).findViewById(R.id.listitem).performClick();
		assertEquals("555", text(screen.findViewById(R.id.menu_dialog), R.id.menu_title));
		click(screen, "Call");
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:555", call.getDataString());
		assertEquals(View.GONE, screen.findViewById(R.id.menu_dialog).getVisibility());
		row(screen, 0).findViewById(R.id.listitem).performClick();
		click(screen, "Send SMS");
		assertEquals("sms:555", shadowOf(screen).getNextStartedActivity().getDataString());
		row(screen, 0).findViewById(R.id.listitem).performClick();
		click(screen, "Edit number before SMS");
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText number = edit.findViewById(R.id.username_edit);
		assertEquals("555", number.getText().toString());
		number.setText("5556");
		edit.findViewById(R.id.dialog_positivebtn).performClick();
		assertEquals("sms:5556", shadowOf(screen).getNextStartedActivity().getDataString());
		row(screen, 0).findViewById(R.id.button_add).performClick();
		Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ContactsContract.Intents.Insert.ACTION, add.getAction());
		assertEquals("555", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		click(screen, "Clear");
		screen.findViewById(R.id.alert_dialog).findViewById(R.id.dialog_positivebtn).performClick();
		assertEquals(0, BluetoothAppActivity.calllogArray.size());
		assertNull(PreferenceManager.getDefaultSharedPreferences(screen).getString("cached_call_log", null));
		assertEquals("No calls. Tap Refresh to download the call log from your base.", text(row(screen, 0), R.id.text5));
	}

	@Test
	public void incompleteRepliesAreIgnored() {
		assertEquals(0, BTPacket.parse(new byte[] { 2, 1, 9, 0, 8, 0, 0, 3 }).msg_id);
		assertEquals(0, BTPacket.parse(new byte[40]).msg_id);
		assertEquals(0, BTPacket.parse(new byte[] { 2, 1 }).msg_id);
	}
}
