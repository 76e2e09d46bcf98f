package com.zenrira.MMI.ContactShare;

import static com.att.connecttocell.TestSupport.pair;
import static com.att.connecttocell.TestSupport.text;
import static com.att.connecttocell.TestSupport.waitFor;
import static com.zenrira.MMI.ContactShare.ContactShareSupport.PHONE_ADDRESS;
import static com.zenrira.MMI.ContactShare.ContactShareSupport.PHONE_NAME;
import static com.zenrira.MMI.ContactShare.ContactShareSupport.choosePhone;
import static com.zenrira.MMI.ContactShare.ContactShareSupport.selectContacts;
import static com.zenrira.MMI.ContactShare.ContactShareSupport.waitForObjects;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.att.connecttocell.TestSupport;
import com.zenrira.MMI.ContactShare.module.Contact;
import com.zenrira.MMI.ContactShare.module.DeviceManager;
import com.zenrira.MMI.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;

import standin.ReceivingPhone;

@RunWith(RobolectricTestRunner.class)
public class SendContactsTest {
	private static final String ALICE = "BEGIN:VCARD\nVERSION:2.1\nFN:Alice\nTEL;CELL:555-0101\nEND:VCARD\n";
	private static final String BOB = "BEGIN:VCARD\nVERSION:2.1\nFN:Bob\nTEL;WORK;VOICE:555-0201\nEND:VCARD\n";
	private final ReceivingPhone phone = new ReceivingPhone();
	private MainScreenActivity main;

	@Before
	public void setUp() {
		ContactShareSupport.reset();
		pair(PHONE_NAME, PHONE_ADDRESS);
		phone.start();
		main = Robolectric.setupActivity(MainScreenActivity.class);
	}

	@After
	public void tearDown() throws InterruptedException {
		phone.stop();
	}

	private static Contact contact(String id, String name, int type, String number) {
		HashMap<String, String> numbers = new HashMap<>();
		numbers.put(String.valueOf(type), number);
		Contact contact = new Contact(id, name, numbers);
		contact.setOrdering(Integer.parseInt(id));
		return contact;
	}

	private void send() {
		main.findViewById(R.id.HOME_BUTTON_SEND_CONTACTS).performClick();
	}

	private String sendButton() {
		return text(main, R.id.HOME_BUTTON_SEND_CONTACTS);
	}

	/** The names of the objects received since the phone's test object, and the text of the real ones. */
	private String received() {
		StringBuilder text = new StringBuilder();
		List<ReceivingPhone.Received> objects = phone.objects();
		for (ReceivingPhone.Received object : objects.subList(1, objects.size()))
			text.append(object.name).append(object.text().contains("FN:\n") ? " blank\n" : "\n" + object.text());
		return text.toString();
	}

	/** The state icon of a listed number: the drawable behind it, or none. */
	private int stateOf(int row) {
		ListView list = main.findViewById(R.id.HOME_CONTACT_LISTVIEW);
		ViewGroup number = (ViewGroup) ((ViewGroup) TestSupport.row(list, row)).getChildAt(1);
		return number.getChildCount() == 2 ? 0 : shadowOf(number.getChildAt(0).getBackground()).getCreatedFromResId();
	}

	@Test
	public void sendingWithoutContactsOrPhoneWarns() {
		send();
		assertEquals("No contacts or device selected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		choosePhone(main, phone);
		send();
		assertEquals("No contacts selected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		DeviceManager.currentBtDeviceAddress = null;
		selectContacts(main, contact("1", "Alice", Phone.TYPE_MOBILE, "555-0101"));
		send();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No device", shadowOf(dialog).getTitle());
		assertEquals(1, phone.objects().size());
	}

	@Test
	public void sendPushesAVCardForEachNumberAndTicksIt() {
		choosePhone(main, phone);
		selectContacts(main, contact("2", "Bob", Phone.TYPE_WORK, "555-0201"), contact("1", "Alice", Phone.TYPE_MOBILE, "555-0101"));
		send();
		waitFor(() -> sendButton().equals("Cancel sending"));
		assertTrue(text(main, R.id.HOME_CONTACT_TEXTVIEW).startsWith("Sending("));
		waitFor(() -> text(main, R.id.HOME_ACTION_STATE_TEXTVIEW).equals("All 2 contacts were sent successfully"));
		waitForObjects(phone, 7);
		assertEquals("1_0.vcf\n" + ALICE + "1_0.vcf blank\n1_0.vcf blank\n2_0.vcf\n" + BOB + "2_0.vcf blank\n2_0.vcf blank\n",
				received());
		assertEquals("Sending succeeded", text(main, R.id.HOME_CONTACT_TEXTVIEW));
		assertEquals(R.drawable.tick_icon, stateOf(0));
		assertEquals(R.drawable.tick_icon, stateOf(1));

		assertEquals("Clear the list", sendButton());
		send();
		waitFor(() -> sendButton().equals("Send contacts"));
		assertEquals(0, DeviceManager.contactList.size());
		assertEquals("Contacts(0)", text(main, R.id.HOME_CONTACT_TEXTVIEW));
		ListView list = main.findViewById(R.id.HOME_CONTACT_LISTVIEW);
		assertEquals("No contacts selected",
				((TextView) ((ViewGroup) TestSupport.row(list, 0)).getChildAt(0)).getText());
	}

	@Test
	public void aRefusedNumberFailsAndIsSentAgainOnResend() {
		choosePhone(main, phone);
		selectContacts(main, contact("1", "Alice", Phone.TYPE_MOBILE, "555-0101"));
		phone.refuseNextObjects(1);
		send();
		waitFor(() -> text(main, R.id.HOME_CONTACT_TEXTVIEW).equals("Sending failed"));
		assertEquals("Resend failed items", sendButton());
		assertEquals(View.VISIBLE, main.findViewById(R.id.temp_clean_button).getVisibility());
		assertEquals(R.drawable.cross_icon, stateOf(0));
		assertEquals(1, phone.objects().size());

		send();
		waitFor(() -> text(main, R.id.HOME_ACTION_STATE_TEXTVIEW).equals("All 1 contacts were sent successfully"));
		waitForObjects(phone, 4);
		assertEquals("1_0.vcf\n" + ALICE + "1_0.vcf blank\n1_0.vcf blank\n", received());
		assertEquals(R.drawable.tick_icon, stateOf(0));
	}

	@Test
	public void cancelStopsAfterTheCurrentNumberAndTheRestIsSentLater() {
		choosePhone(main, phone);
		selectContacts(main, contact("1", "Alice", Phone.TYPE_MOBILE, "555-0101"), contact("2", "Bob", Phone.TYPE_WORK, "555-0201"));
		send();
		waitFor(() -> phone.objects().size() == 2);
		send();
		waitFor(() -> text(main, R.id.HOME_CONTACT_TEXTVIEW).equals("Sending cancelled"));
		assertEquals("Send unsent numbers", sendButton());
		assertEquals("1 out of 2 contacts were sent so far", text(main, R.id.HOME_ACTION_STATE_TEXTVIEW));
		waitForObjects(phone, 4);
		assertEquals("1_0.vcf\n" + ALICE + "1_0.vcf blank\n1_0.vcf blank\n", received());
		assertEquals(R.drawable.tick_icon, stateOf(0));

		send();
		waitFor(() -> text(main, R.id.HOME_ACTION_STATE_TEXTVIEW).equals("All 2 contacts were sent successfully"));
		waitForObjects(phone, 7);
		assertTrue(received().endsWith("2_0.vcf\n" + BOB + "2_0.vcf blank\n2_0.vcf blank\n"));
	}
}
