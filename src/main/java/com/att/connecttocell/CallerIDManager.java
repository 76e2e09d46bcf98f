/*
 * Shows the cached call log held in BluetoothAppActivity's static calllogArray. It displays when
 * the log was last updated and lets the user act on each entry: dial, text, text an edited number,
 * or add it as a contact. The adapter holds the same list object as the static field. Clearing the
 * list in place and then calling notifyDataSetChanged is therefore enough to empty the screen.
 * When the list is empty, a single placeholder row asks the user to refresh. Refresh closes this
 * screen with RESULT_OK after setting fallbackActivity, so the caller fetches the log again. A row
 * tap shows the in-layout menu and stores the row's number in cid, which the menu handlers read
 * afterwards.
 */
package com.att.connecttocell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrira.connecttocell.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CallerIDManager extends Activity {
	View clearBtn;
	EfficientAdapter adapter;
	View menu;
	/**
	 * Number of the last row tapped, set in the row click handler. The dial and text handlers read
	 * it.
	 */
	String cid;

	@Override
	public void onBackPressed() {

		// Back closes the in-screen dialog first
		if (findViewById(R.id.alert_dialog).getVisibility() == View.VISIBLE) {
			findViewById(R.id.alert_dialog).setVisibility(View.GONE);
			return;
		}
		finish();
	}

	/**
	 * Closes the menu and takes no other action.
	 */
	public void menuFunction1(View v) {
		menuFunction5(null);

	}

	public void menuFunction2(View v) {
		menuFunction5(null);
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
		Uri uri = Uri.parse("tel:" + cid);
		Intent intent = new Intent(Intent.ACTION_DIAL, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(intent);
	}

	public void menuFunction3(View v) {
		menuFunction5(null);
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + cid));
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(it);
	}

	/**
	 * Opens a dialog prefilled with cid so the number can be edited before texting. The negative
	 * button only dismisses the dialog.
	 */
	public void menuFunction4(View v) {

		final View layout = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry, null);
		final EditText username = (EditText) layout.findViewById(R.id.username_edit);
		username.setText(cid);
		final android.app.AlertDialog editNum = new android.app.AlertDialog.Builder(this).create();
		((Button) layout.findViewById(R.id.dialog_negativebtn)).setText(getResources().getString(
				R.string.caller_id_manager_add_item_5));
		((Button) layout.findViewById(R.id.dialog_positivebtn)).setText(getResources().getString(
				R.string.caller_id_manager_add_item_alert_ok));
		((Button) layout.findViewById(R.id.dialog_negativebtn)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editNum.dismiss();
			}
		});
		
		((Button) layout.findViewById(R.id.dialog_positivebtn)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menuFunction5(null);
				// The message goes to the edited text, not to cid.
				Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + username.getText().toString()));
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(it);
				editNum.dismiss();
			}
		});
		editNum.setView(layout);
		editNum.show();
	}

	/**
	 * Hides the in-layout menu. The null check covers a layout that has no menu view.
	 */
	public void menuFunction5(View v) {
		if (menu != null) {
			menu.setVisibility(View.GONE);
		}
	}

	ImageView iv1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.calllog_list);
		clearBtn = findViewById(R.id.clearLty);
		menu = findViewById(R.id.menu_dialog);
		iv1 = (ImageView) findViewById(R.id.iv1);
		// The list is passed by reference, so later changes to calllogArray show up here once the
		// adapter is notified.
		adapter = new EfficientAdapter(this, BluetoothAppActivity.calllogArray);
		((ListView) findViewById(R.id.calllog_list)).setAdapter(adapter);

		// The "never" string doubles as the default, so a missing stored value is displayed as is
		// and never parsed.
		String latestCachedCallLog = PreferenceManager.getDefaultSharedPreferences(CallerIDManager.this).getString(
				"last_update", getString(R.string.last_update_never));
		if (!latestCachedCallLog.equals(getString(R.string.last_update_never))) {

			// The time returned is in 24 hour format
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy kk:mm");
			try {

				// With the stored time at 21:30, today's entry reads "9:30 PM". An entry from an
				// earlier day shows as day, full month name and year.
				Date date1 = formatter.parse(latestCachedCallLog);
				if (DateFormat.format("dd/MM/yyyy", date1).equals(
						DateFormat.format("dd/MM/yyyy", new Date()))) {
					SimpleDateFormat format = new SimpleDateFormat("h:mm aa", Locale.ENGLISH);
					latestCachedCallLog = format.format(date1);
				}
				else {
					SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
					latestCachedCallLog = format.format(date1);
				}

			}
			catch (ParseException e) {
				// When parsing fails, the raw stored string is displayed.
				e.printStackTrace();
			}

		}

		((TextView) findViewById(R.id.last_update)).setText(getString(R.string.last_updated_on) + latestCachedCallLog);

	}

	/**
	 * The same handoff as the preferences screen. It does nothing when dialogNoDevice returns
	 * true, and overridePendingTransition(0, 0) turns off the closing animation.
	 */
	public void refreshBtn(View view) {

		// Check for the bluetooth first
		if (BluetoothAppActivity.dialogNoDevice(CallerIDManager.this, findViewById(R.id.alert_dialog))) {
			return;
		}
		BluetoothAppService.fallbackActivity = "CallerIDManager";
		this.setResult(RESULT_OK);
		finish();
		overridePendingTransition(0, 0);
	}

	public void backBtn(View view) {
		finish();
	}

	public void clearBtn(View view) {
		BluetoothAppActivity.showAlertDialogView(findViewById(R.id.alert_dialog), getString(R.string.clear_btn),
				getString(R.string.clear_btn_message), getString(R.string.clear_btn_ok), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((View) v.getParent().getParent().getParent()).setVisibility(View.GONE);

						// Both the in-memory list and the stored "cached_call_log" are cleared, so
						// the entries do not return from the cache.
						BluetoothAppActivity.calllogArray.clear();
						PreferenceManager.getDefaultSharedPreferences(CallerIDManager.this).edit()
								.remove("cached_call_log").commit();
						adapter.notifyDataSetChanged();

					}
				}, getString(R.string.caller_id_manager_add_item_5), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((View) v.getParent().getParent().getParent()).setVisibility(View.GONE);
					}
				});
	}

	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<BTPacket> DATA;
		private Context context;

		public EfficientAdapter(Context context, ArrayList<BTPacket> results) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
			DATA = results;
		}

		@Override
		public int getCount() {

			// An empty list still reports one row, so getView can draw the placeholder.
			if (DATA.size() != 0) {
				return DATA.size();
			}

			return 1;

		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the packet; rows read DATA directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_icon_text, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(com.zenrira.MMI.R.id.text);
				holder.text2 = (TextView) convertView.findViewById(com.zenrira.MMI.R.id.text2);
				holder.text3 = (TextView) convertView.findViewById(R.id.text3);
				holder.text4 = (TextView) convertView.findViewById(R.id.text4);
				holder.text5 = (TextView) convertView.findViewById(R.id.text5);
				holder.line = convertView.findViewById(R.id.line);
				holder.add = (Button) convertView.findViewById(R.id.button_add);
				holder.listitem = (LinearLayout) convertView.findViewById(R.id.listitem);
				convertView.setTag(holder);
			}
			else {
				// Recycled rows may have been hidden or wired by the placeholder case or by an
				// earlier entry, so every view and listener is reset before the row is filled.
				holder = (ViewHolder) convertView.getTag();

				// This is to reset views that may have been changed.
				holder.text.setVisibility(View.VISIBLE);
				holder.text2.setVisibility(View.VISIBLE);
				holder.text3.setVisibility(View.VISIBLE);
				holder.text5.setVisibility(View.GONE);
				holder.text4.setVisibility(View.GONE);
				holder.add.setVisibility(View.VISIBLE);
				holder.listitem.setOnClickListener(null);
				holder.add.setOnClickListener(null);
				holder.line.setVisibility(View.VISIBLE);

				convertView.setBackgroundResource(0);
			}

			// The placeholder case also toggles the activity-level image and clear button from
			// inside the adapter, so their visibility follows whether the list is empty.
			if (DATA.size() == 0) {
				// There is no items in the array
				holder.text5.setText(R.string.caller_id_manager_refresh_msg);
				holder.text2.setVisibility(View.GONE);
				holder.text3.setVisibility(View.GONE);
				holder.text.setVisibility(View.GONE);
				iv1.setVisibility(View.VISIBLE);
				holder.text4.setVisibility(View.VISIBLE);
				holder.text5.setVisibility(View.VISIBLE);
				holder.line.setVisibility(View.GONE);
				holder.add.setVisibility(View.GONE);
				if (clearBtn != null) {
					clearBtn.setVisibility(View.GONE);
				}
				return convertView;
			}
			iv1.setVisibility(View.GONE);
			if (clearBtn != null) {
				clearBtn.setVisibility(View.VISIBLE);
			}
			// These are the default texts, adjusted below for the "NO NAME" and "NO NUMBER" marker
			// values.
			holder.text.setText(DATA.get(position).pName);
			holder.text2.setText(DATA.get(position).pcid);
			holder.text3.setText(DATA.get(position).ptime);
			// If both markers are present, the row shows the no-number text. If only the number is
			// missing, the number line is hidden. If only the name is missing, the number takes
			// the name's place.
			if (DATA.get(position).pcid.equals("NO NUMBER") && DATA.get(position).pName.equals("NO NAME")) {
				holder.text.setText(R.string.no_number);
				holder.text2.setVisibility(View.GONE);
			}
			else if (DATA.get(position).pcid.equals("NO NUMBER")) {
				holder.text2.setVisibility(View.GONE);
			}
			else if (DATA.get(position).pName.equals("NO NAME")) {
				holder.text.setText(DATA.get(position).pcid);
			}

			// Parsing and formatting both use GMT, so the time is not shifted. For example, "05/03
			// 21:30" becomes "March 05 9:30 PM".
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM HH:mm", Locale.ENGLISH);
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

			String nowis = "";
			try {
				Date date1 = formatter.parse(DATA.get(position).ptime);
				SimpleDateFormat format = new SimpleDateFormat("MMMM dd h:mm aa", Locale.ENGLISH);
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				nowis = format.format(date1);
				holder.text3.setText(nowis);
			}
			catch (ParseException e) {
				e.printStackTrace();
			}

			// No number so don't let them add number
			if (DATA.get(position).pcid.equals("NO NUMBER")) {
				holder.add.setVisibility(View.GONE);
			}
			else {
				// Opens the contact insert screen with the phone number, adding the name only when
				// it is not the "NO NAME" marker.
				holder.add.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent in = new Intent(ContactsContract.Intents.Insert.ACTION);
						in.setType(ContactsContract.Contacts.CONTENT_TYPE);
						in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						if (!DATA.get(position).pName.equals("NO NAME"))
							in.putExtra(ContactsContract.Intents.Insert.NAME, DATA.get(position).pName);
						in.putExtra(ContactsContract.Intents.Insert.PHONE, DATA.get(position).pcid);
						context.startActivity(in);

					}
				});

				holder.listitem.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Bring up a selector
						final String[] array = {
								context.getString(R.string.caller_id_manager_add_item_1),
								context.getString(R.string.caller_id_manager_add_item_2),
								context.getString(R.string.caller_id_manager_add_item_3),
								context.getString(R.string.caller_id_manager_add_item_4),
								context.getString(R.string.caller_id_manager_add_item_5) };

						// The number is read from the static list, which is the same object as
						// DATA, at this row's position.
						cid = BluetoothAppActivity.calllogArray.get(position).pcid;

						String title = context.getString(R.string.caller_id_manager_add_item_alert_title, cid);

						if (menu != null) {
							menu.setVisibility(View.VISIBLE);
							((TextView) menu.findViewById(R.id.menu_title)).setText(cid);
							((TextView) menu.findViewById(R.id.menu_message)).setText(title);
						}

					}
				});
			}

			return convertView;
		}

		/**
		 * Caches each row's child views in the row's tag, so a recycled row skips the findViewById
		 * lookups.
		 */
		class ViewHolder {
			TextView text;
			TextView text2;
			TextView text3;
			TextView text4;
			TextView text5;
			View line;
			Button add;
			LinearLayout listitem;
		}

	}

}
