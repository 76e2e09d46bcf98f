package com.zenrira.MMI.ContactShare.module;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {
	private static final String HEAD = "BEGIN:VCARD\nVERSION:2.1\nFN:Eve\n";

	@Test
	public void eachPhoneTypeGivesItsTelLine() {
		int[] types = { Phone.TYPE_WORK, Phone.TYPE_HOME, Phone.TYPE_MOBILE, Phone.TYPE_FAX_HOME, Phone.TYPE_OTHER,
				Phone.TYPE_FAX_WORK };
		String[] lines = { "TEL;WORK;VOICE:1\n", "TEL;HOME;VOICE:1\n", "TEL;CELL:1\n", "TEL;HOME;FAX:1\n",
				"TEL;HOME;VOICE:1\n", "TEL;VOICE:1\n" };
		for (int i = 0; i < types.length; i++) {
			Map<String, String> numbers = new LinkedHashMap<>();
			numbers.put(String.valueOf(types[i]), "1");
			Contact contact = new Contact("9", "Eve", numbers);
			assertEquals(HEAD + lines[i] + "END:VCARD\n", contact.genateVCardString());
			assertEquals(HEAD + lines[i] + "END:VCARD\n", new String(contact.genateVCardByteList().get(0)));
		}
	}

	@Test
	public void severalNumbersMakeOneCardOrOneCardEach() throws Exception {
		Map<String, String> numbers = new LinkedHashMap<>();
		numbers.put(String.valueOf(Phone.TYPE_WORK), "555-0901");
		numbers.put(String.valueOf(Phone.TYPE_HOME), "555-0902");
		Contact contact = new Contact("9", "Eve", numbers);
		assertEquals(HEAD + "TEL;WORK;VOICE:555-0901\nTEL;HOME;VOICE:555-0902\nEND:VCARD\n", contact.genateVCardString());
		assertEquals(2, contact.genateVCardByteList().size());

		DeviceManager.currentActivity = Robolectric.setupActivity(Activity.class);
		// Files shared with all apps are refused from Android 7 on
		DeviceManager.currentActivity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		ArrayList<File> files = contact.genateMultiFile();
		assertEquals("9_0.vcf", files.get(0).getName());
		assertEquals(HEAD + "TEL;WORK;VOICE:555-0901\nEND:VCARD\n", new String(Files.readAllBytes(files.get(0).toPath())));
		assertEquals(HEAD + "TEL;HOME;VOICE:555-0902\nEND:VCARD\n", new String(Files.readAllBytes(files.get(1).toPath())));
		assertEquals(HEAD + "TEL;WORK;VOICE:555-0901\nTEL;HOME;VOICE:555-0902\nEND:VCARD\n",
				new String(Files.readAllBytes(contact.genateFile().toPath())));
	}
}
