package com.zenrira.MMI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenrira.MMI.ContactShare.HelpPageActivity;
import com.zenrira.MMI.ContactShare.MainScreenActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HomeAndHelpTest {
	private final Locale locale = Locale.getDefault();

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	private static String nextScreen(Activity activity) {
		ShadowLooper.idleMainLooper();
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void startOpensTheMainScreenOnceBluetoothIsOn() {
		MMIappActivity home = Robolectric.setupActivity(MMIappActivity.class);
		home.findViewById(R.id.home_button_start).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bluetooth is off", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(MainScreenActivity.class.getName(), nextScreen(home));

		home.findViewById(R.id.home_button_start).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals(MainScreenActivity.class.getName(), nextScreen(home));

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		home.findViewById(R.id.home_button_start).performClick();
		assertEquals(MainScreenActivity.class.getName(), nextScreen(home));
	}

	@Test
	public void withoutBluetoothStartStillOpensTheMainScreen() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MMIappActivity home = Robolectric.setupActivity(MMIappActivity.class);
		home.findViewById(R.id.home_button_start).performClick();
		ShadowLooper.idleMainLooper();
		MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
		assertEquals("Contacts", ((TextView) main.findViewById(R.id.HOME_CONTACT_TEXTVIEW)).getText());
	}

	@Test
	public void helpShowsThePageOfTheLanguageAndBackGoesOnToTheMainScreen() throws Exception {
		String[][] pages = { { "en", "Help_English.html" }, { "fr", "Help_Fr.html" }, { "es", "Help_Spanish.html" },
				{ "de", "Help_English.html" } };
		for (String[] page : pages) {
			Locale.setDefault(new Locale(page[0]));
			HelpPageActivity help = Robolectric.setupActivity(HelpPageActivity.class);
			WebView webview = help.findViewById(R.id.webview);
			assertEquals("file:///android_asset/" + page[1], shadowOf(webview).getLastLoadedUrl());
			try (InputStream asset = help.getAssets().open(page[1])) {
				assertEquals('<', asset.read());
			}
		}

		MMIappActivity home = Robolectric.setupActivity(MMIappActivity.class);
		home.findViewById(R.id.home_button_help).performClick();
		ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(HelpPageActivity.class.getName(), request.intent.getComponent().getClassName());
		shadowOf(home).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals(MainScreenActivity.class.getName(), nextScreen(home));
	}
}
