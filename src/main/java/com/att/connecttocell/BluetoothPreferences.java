/*
 * Shows a screen of alert toggles: one master toggle and a child toggle for each alert source. The
 * three arrays are parallel, so index i gives a row's stored preference key, its row view id and
 * the package that must be installed for the row to show. onCreate reads each stored value, ticks
 * the matching checkbox, wires a click handler on each row and hides rows whose package is absent.
 * Turning the master on is not saved here; it first checks accessibility and the device, then
 * returns RESULT_OK so the calling activity can test the connection. The master is saved as on
 * when this screen is started with the "tick" extra set.
 */
package com.att.connecttocell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrira.connecttocell.R;

import java.util.ArrayList;

public class BluetoothPreferences extends Activity {

	Context context;
	SharedPreferences prefs;

	/**
	 * Assigned only after the row loop in onCreate; the click handlers that use it can only run
	 * once onCreate has returned, so it is set by then.
	 */
	TextView tv;

	//@formatter:off
	String settingArray[] = { 
			"parent_checkbox_preference",
			"child_checkbox_preference_email",
			"child_checkbox_preference_gmail",
			"child_checkbox_preference_hotmail",
			"child_checkbox_preference_yahoomail",
			"child_checkbox_preference_aolmail",
			"child_checkbox_preference_sms",
			"child_checkbox_preference_calendar",
			"child_checkbox_preference_battery",
			"child_checkbox_preference_whatsapp",
			"child_checkbox_preference_facebook",
			"child_checkbox_preference_line",
			"child_checkbox_preference_twitter",
			"child_checkbox_preference_instagram",
			"child_checkbox_preference_email" 
	};
	
	// The ids of the views in the settings
	int layoutIdArray[] = {
			R.id.settingAll,
			R.id.setting1,
			R.id.setting2,
			R.id.setting3,
			R.id.setting4,
			R.id.setting5,
			R.id.setting6,
			R.id.setting7,
			R.id.setting8,
			R.id.setting9,
			R.id.setting10,
			R.id.setting11,
			R.id.setting12,
			R.id.setting13,
			R.id.setting14
	};
	
	// The app ids matched to the app settings
	String appIdArray[] = {
			null,
			"com.google.android.email",
			"com.google.android.gm",
			"com.hotmail.Z7",
			"com.yahoo.mobile.client.android.mail",
			"com.aol.mobile.aim",
			null,
			"com.google.android.calendar",
			null,
			"com.whatsapp",
			"com.facebook.katana",
			"jp.naver.line.android",
			"com.twitter.android",
			"com.instagram.android",
			"com.android.email"
	};
	//@formatter:on

	ArrayList<Boolean> settingBooleanArray = new ArrayList<Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alerts_manager);
		context = this;

		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// This write happens before the loop reads the preferences, so the master row loads as
		// ticked and the child group is shown.
		if (getIntent().getBooleanExtra("tick", false)) {
			prefs.edit().putBoolean(settingArray[0], true).commit();
		}

		// Populating the settings
		for (int i = 0; i < layoutIdArray.length; i++) {
			final int layoutId = layoutIdArray[i];
			String setting = settingArray[i];
			// A final copy of the index, so each row's click handler keeps its own position.
			final int finalI = i;

			// The master defaults to off and every child defaults to on. With an empty preference
			// store, only the master is unticked and the child group is hidden.
			if (i == 0) {
				// Let the disable be the default action
				settingBooleanArray.add(prefs.getBoolean(setting, false));
			}
			else {
				settingBooleanArray.add(prefs.getBoolean(setting, true));
			}

			findViewById(layoutId).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The listener is on the whole row, so v is the row and the checkbox is looked
					// up inside it.
					CheckBox chbx = (CheckBox) v.findViewById(R.id.checkBox);
					if (chbx.isChecked()) {
						// Switching the master off also hides the child group and changes the
						// label, matching the state onCreate sets for a stored false.
						if (finalI == 0) {
							findViewById(R.id.settingChild).setVisibility(View.GONE);
							tv.setText(R.string.alerts_tickbox_msg);
						}
						prefs.edit().putBoolean(settingArray[finalI], false).commit();
						chbx.setChecked(false);
					}
					else {
						if (finalI == 0) {
							// Enabling the master needs accessibility. Otherwise the prompt is
							// shown and nothing is stored or ticked.
							if (!BluetoothAppActivity.isAccessibilityEnabled(BluetoothPreferences.this)) {
								accessibilityAlerts(BluetoothPreferences.this);
								return;
							}
							// A true result stops the flow before the handoff.
							if (BluetoothAppActivity.dialogNoDevice(BluetoothPreferences.this, findViewById(R.id.alert_dialog)))
							{
								return;
							}
							// The master is neither stored nor ticked here; the screen closes and
							// hands control to the caller.
							testConnection();
						}
						else {
							prefs.edit().putBoolean(settingArray[finalI], true).commit();
							chbx.setChecked(true);
						}
					}
				}
			});

			CheckBox chbx = (CheckBox) findViewById(layoutId).findViewById(R.id.checkBox);
			// The box cannot be clicked, so only a row click changes it. That keeps the checkbox
			// and the stored preference in step.
			chbx.setClickable(false);

			chbx.setChecked(settingBooleanArray.get(i));

			// A row with a null package id always stays visible.
			if (!checkExternalCanOpen(appIdArray[i])) {
				findViewById(layoutId).setVisibility(View.GONE);
			}

		}

		tv = (TextView) findViewById(R.id.settingAllText);

		if (!settingBooleanArray.get(0)) {
			// Hide the rest of the settings if the toggle is disabled
			findViewById(R.id.settingChild).setVisibility(View.GONE);
			tv.setText(R.string.alerts_tickbox_msg);
		}
		else {
			findViewById(R.id.settingChild).setVisibility(View.VISIBLE);
			tv.setText(R.string.alerts_tickbox_msg_false);
		}

		
		// A master that is stored as on while accessibility is off brings up the prompt as soon as
		// the screen opens.
		if (settingBooleanArray.get(0) && !BluetoothAppActivity.isAccessibilityEnabled(BluetoothPreferences.this)) {
			accessibilityAlerts(BluetoothPreferences.this);
		}

	}

	public void backBtn(View view) {
		finish();
	}

	// Hands back to the calling activity so it can test the connection
	protected void testConnection() {
		// Static field read by the service, marking this screen as the one the handoff came from.
		BluetoothAppService.fallbackActivity = "BluetoothPreferences";
		this.setResult(RESULT_OK);
		finish();
	}

	/**
	 * Returns true for a null id. Otherwise it returns true only if the package manager knows the
	 * package; getPackageInfo throws NameNotFoundException when the package is not installed.
	 */
	private boolean checkExternalCanOpen(String appId) {

		if (appId == null) {
			return true;
		}

		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(appId, PackageManager.GET_META_DATA);
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}

		return true;

	}

	public void accessibilityAlerts(final Activity activity) {

		final String message = activity.getString(R.string.accessibility_dialog);
		final String positiveMsg = activity.getString(R.string.accessibility_dialog_message);
		final String positiveButtonString = activity.getString(R.string.accessibility_dialog_ok);
		// Both buttons climb three parents from the button to hide the in-layout dialog container.
		View.OnClickListener positiveButton = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((View) v.getParent().getParent().getParent()).setVisibility(View.GONE);
				Intent intentt = new Intent(
						Settings.ACTION_ACCESSIBILITY_SETTINGS);
				intentt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				// The accessibility settings screen is opened for a result under request code
				// 9999.
				activity.startActivityForResult(intentt, 9999);
				Toast.makeText(activity, R.string.accessibility_dialog_ok_toast, Toast.LENGTH_SHORT).show();
			}
		};
		final String negativeButtonString = activity.getString(com.zenrira.MMI.R.string.cancel);
		View.OnClickListener negativeButton = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((View) v.getParent().getParent().getParent()).setVisibility(View.GONE);
			}
		};
		BluetoothAppActivity.showAlertDialogView(findViewById(R.id.alert_dialog), message, positiveMsg, positiveButtonString, positiveButton, negativeButtonString, negativeButton);
	}

	@Override
	public void onBackPressed() {
		// While the in-layout dialog is showing, Back is ignored, so the user has to choose a
		// button.
		if (findViewById(R.id.alert_dialog).getVisibility() != View.VISIBLE) {
			finish();
		}
	}

}
