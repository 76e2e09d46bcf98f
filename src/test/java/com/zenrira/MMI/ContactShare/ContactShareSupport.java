package com.zenrira.MMI.ContactShare;

import static com.att.connecttocell.TestSupport.text;
import static com.att.connecttocell.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.att.connecttocell.TestSupport;
import com.zenrira.MMI.BTManager.ConnectionManager;
import com.zenrira.MMI.ContactShare.module.Contact;
import com.zenrira.MMI.ContactShare.module.DeviceManager;
import com.zenrira.MMI.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import standin.ReceivingPhone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Helpers of the ContactShare tests; the app keeps its selection and link in static fields. */
public class ContactShareSupport {
	public static final String PHONE_ADDRESS = "66:77:88:99:AA:BB";
	public static final String PHONE_NAME = "Receiving phone";

	public static void reset() {
		DeviceManager.contactList = new ArrayList<>();
		DeviceManager.currentBtDeviceAddress = null;
		DeviceManager.currentBtDeviceName = null;
		ConnectionManager.shutDownConnection();
		ConnectionManager.clearFileQueryReadyToSend();
	}

	/** Row texts of a device list: the device's name and its state. */
	public static String deviceRow(ListView list, int position) {
		RelativeLayout row = (RelativeLayout) TestSupport.row(list, position);
		return ((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText();
	}

	/** Waits until the phone holds that many objects and the app has closed the link. */
	public static void waitForObjects(ReceivingPhone phone, int count) {
		waitFor(() -> phone.objects().size() == count && !ConnectionManager.isConnectedSocket());
	}

	/** Picks the paired phone from the main screen, waits for its test object, and comes back. */
	public static void choosePhone(MainScreenActivity main, ReceivingPhone phone) {
		int received = phone.objects().size();
		main.findViewById(R.id.HOME_BUTTON_SELECT).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		DeviceConnectionActivity devices = Robolectric.buildActivity(DeviceConnectionActivity.class, request.intent)
				.setup().get();
		ListView list = devices.findViewById(R.id.device_list_view);
		shadowOf(list).performItemClick(0);
		waitFor(() -> deviceRow(list, 0).equals(PHONE_NAME + " Connected"));
		waitForObjects(phone, received + 1);
		devices.findViewById(R.id.device_button_done).performClick();
		assertTrue(devices.isFinishing());
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
	}

	/** Opens the contacts screen from the main screen, leaves what its save leaves, and comes back. */
	public static void selectContacts(MainScreenActivity main, Contact... contacts) {
		main.findViewById(R.id.BUTTON_EDIT).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		DeviceManager.contactList = new ArrayList<>(Arrays.asList(contacts));
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		int count = 0;
		for (Contact contact : contacts)
			count += contact.getPhoneListMap().size();
		String counted = "Contacts(" + count + ")";
		waitFor(() -> text(main, R.id.HOME_CONTACT_TEXTVIEW).equals(counted));
	}
}
