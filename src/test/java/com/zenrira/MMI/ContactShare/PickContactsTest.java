package com.zenrira.MMI.ContactShare;

import static com.att.connecttocell.TestSupport.row;
import static com.att.connecttocell.TestSupport.text;
import static com.att.connecttocell.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrira.MMI.ContactShare.module.CharacterSelectionBar;
import com.zenrira.MMI.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class PickContactsTest {

	@Before
	public void setUp() {
		ContactShareSupport.reset();
		ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		contacts.addContact("bob", Phone.TYPE_WORK, "555-0201");
		contacts.addContact("Alice", Phone.TYPE_MOBILE, "555-0101", Phone.TYPE_HOME, "555-0102");
		contacts.addContact("Carol");
		contacts.addContact("Zed", Phone.TYPE_OTHER, "555-0301");
	}

	/** The tick box of a number in a contact's row. */
	private static CheckBox tickBox(ListView list, int position, String number) {
		ViewGroup row = (ViewGroup) row(list, position);
		for (int i = 1; i < row.getChildCount(); i++) {
			ViewGroup line = (ViewGroup) row.getChildAt(i);
			if (((TextView) line.getChildAt(0)).getText().toString().equals(number))
				return (CheckBox) line.getChildAt(1);
		}
		throw new AssertionError(number + " is not listed");
	}

	@Test
	public void refusingTheContactsPermissionClosesTheScreen() {
		AddressBookEditActivity edit = Robolectric.setupActivity(AddressBookEditActivity.class);
		ShadowActivity.PermissionsRequest request = shadowOf(edit).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
		edit.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(edit.isFinishing());
	}

	@Test
	public void tickedNumbersAreSavedAndListedOnTheMainScreen() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		MainScreenActivity main = Robolectric.setupActivity(MainScreenActivity.class);
		main.findViewById(R.id.BUTTON_EDIT).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		AddressBookEditActivity edit = Robolectric.buildActivity(AddressBookEditActivity.class, request.intent).setup().get();
		ListView list = edit.findViewById(R.id.edit_contact_listview);
		waitFor(() -> list.getAdapter() != null);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("Phone book(0/4)", text(edit, R.id.edit_address_book_text));
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Alice", ((TextView) ((ViewGroup) row(list, 0)).getChildAt(0)).getText());
		assertEquals(2, ((ViewGroup) row(list, 0)).getChildCount() - 1);

		edit.findViewById(R.id.edit_button_select_all).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Phone book(4/4)", text(edit, R.id.edit_address_book_text));
		assertTrue(tickBox(list, 2, "555-0301").isChecked());
		edit.findViewById(R.id.edit_button_clear_all).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Phone book(0/4)", text(edit, R.id.edit_address_book_text));

		tickBox(list, 2, "555-0301").performClick();
		tickBox(list, 0, "555-0102").performClick();
		tickBox(list, 1, "555-0201").performClick();
		tickBox(list, 1, "555-0201").performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Phone book(2/4)", text(edit, R.id.edit_address_book_text));

		// The letter bar: Z moves the list to Zed, Y keeps the letter before it
		CharacterSelectionBar bar = edit.findViewById(R.id.edit_char_select_bar);
		touch(bar, 'Z');
		assertEquals(2, list.getSelectedItemPosition());
		touch(bar, 'B');
		assertEquals(1, list.getSelectedItemPosition());
		touch(bar, 'Y');
		assertEquals(1, list.getSelectedItemPosition());

		edit.findViewById(R.id.edit_button_save).performClick();
		assertTrue(edit.isFinishing());
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		waitFor(() -> text(main, R.id.HOME_CONTACT_TEXTVIEW).equals("Contacts(2)"));
		ListView selected = main.findViewById(R.id.HOME_CONTACT_LISTVIEW);
		assertEquals(2, selected.getAdapter().getCount());
		assertEquals("Alice", ((TextView) ((ViewGroup) row(selected, 0)).getChildAt(0)).getText());
		assertEquals("Zed", ((TextView) ((ViewGroup) row(selected, 1)).getChildAt(0)).getText());
	}

	private static void touch(CharacterSelectionBar bar, char letter) {
		float x = (letter - 'A' + 0.5f) * (bar.getWidth() / 27);
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
	}
}
