/*
 * Keeps a Bluetooth link to the paired device whose address is saved under "address" in the
 * default shared preferences, turns broadcast intents into notification packets for that device,
 * and downloads the device's call log. Outgoing bytes go through sendMessage, which either writes
 * them through BluetoothAppService or holds them and reconnects. Service events come back to
 * mHandler, which flushes the held message once connected, parses replies with BTPacket and drives
 * the next step. Call-log paging bounces between mHandler and notifactionReceiver through
 * "DOWNLOAD_CALLLOG" broadcasts. One Handler runs the 10-second timers: two close the progress
 * dialog and show an in-layout error panel, and one stops the service when idle and sends the next
 * queued alert.
 */
package com.att.connecttocell;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zenrira.MMI.ContactShare.MainScreenActivity;
import com.zenrira.connecttocell.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * The lifecycle sets up in order: onCreate registers the receiver and loads the cached log,
 * onStart makes sure Bluetooth is on and builds the service, and onResume restarts the service if
 * it has not started.
 */
public class BluetoothAppActivity extends Activity {
	private static final String TAG = "BluetoothChat";
	private static final boolean D = true;
	/**
	 * Static, so it outlives any one instance of the activity. It is loaded from the
	 * "cached_call_log" JSON in onCreate, cleared when a new count reply arrives, and grows by one
	 * entry per BTAPPS_GET_CALL_LOG_CFM reply.
	 */
	public static ArrayList<BTPacket> calllogArray = new ArrayList<BTPacket>();
	/**
	 * calllogSize is the count the device reports and receiveCalllog is the index of the next
	 * entry to request. For a count of 3, indexes 0, 1 and 2 are requested, and the broadcast
	 * after the third reply finds 3 == 3 and saves. A count of 0 saves an empty list at once.
	 */
	public static int calllogSize = 0, receiveCalllog = 0;
	// Message types sent from the BluetoothAppService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	/**
	 * MESSAGE_NOT_SUPPORT leads to a delayed retry for notification sends, or to the not-available
	 * panel for other sends.
	 */
	public static final int MESSAGE_NOT_SUPPORT = 6;
	// Key names received from the BluetoothAppService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	private static final int REQUEST_ALERTMANAGER = 2;
	/**
	 * The call-log screen is started with the literal request code 9998, which onActivityResult
	 * also handles.
	 */
	private static final int REQUEST_ENABLE_BT = 3;
	/**
	 * Set on the first onCreate and never cleared here. Because it is static, it stays set for the
	 * life of the process.
	 */
	static boolean started = false;
	// Layout Views
	private ListView mConversationView;
	private EditText mOutEditText;
	private Button mSendButton;
	/**
	 * awaitingSend and awaitingSendData hold one message that is waiting for the link. It is sent
	 * from the connected case of mHandler with its saved alert flag, awaitingSendDataBoolean.
	 */
	boolean awaitingSend = false;
	byte[] awaitingSendData = null;
	/**
	 * FIFO of alerts that arrive while another message is pending or in flight. disconnectRunnable
	 * takes one entry each time it runs.
	 */
	ArrayList<byte[]> awaitingSendDataArray = new ArrayList<byte[]>();
	boolean awaitingSendDataBoolean = false;
	private Handler handler;
	/**
	 * Cannot be cancelled by the user. While it is showing, autoDisconnect does nothing, and the
	 * timeout runnables act only while it is showing.
	 */
	private ProgressDialog pd;
	/**
	 * True while a notification send is under way. It decides whether MESSAGE_NOT_SUPPORT retries
	 * quietly or shows the not-available panel.
	 */
	public boolean sending_noti = false;
	/**
	 * Set when a write starts and cleared by a reply (MESSAGE_READ) or by MESSAGE_NOT_SUPPORT.
	 * While it is set, new alerts are queued and non-alert messages are dropped.
	 */
	boolean sendingMessage = false;
	// Name of the connected device
	private static String mConnectedDeviceName = null;
	// Array adapter for the conversation thread
	private ArrayAdapter<String> mConversationArrayAdapter;
	// String buffer for outgoing messages
	private StringBuffer mOutStringBuffer;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the chat services
	private BluetoothAppService mChatService = null;
	private Button mConnectButton;
	static String LOGTAG = "isAccessibilityEnabled";

	/**
	 * While the alert_dialog panel is visible, Back is consumed so the user must use the panel's
	 * buttons. Otherwise the task goes to the background instead of finishing, so the receiver and
	 * the service stay alive.
	 */
	@Override
	public void onBackPressed() {
		// if alert is showing disable
		if (findViewById(R.id.alert_dialog).getVisibility() == View.VISIBLE) {

		} else {
			moveTaskToBack(true);
		}
	}

	/**
	 * Does nothing when no address is saved. It needs mBluetoothAdapter and mChatService to be set
	 * already, which onCreate and setupChat do.
	 */
	private void reconnectDevice() {
		String addr = getSelectedAddress(this);
		if (addr != null) {
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(addr);
			mChatService.connect(device, true);
		}
	}

	/**
	 * Reply timeout for call-log steps. downloadCallLog arms it, and each MESSAGE_READ pushes it
	 * back 10 s. It acts only if the progress dialog is still up, and any exception from
	 * dismissing or building the panel is swallowed.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (pd != null && pd.isShowing()) {
				try {
					pd.dismiss();
					showThisNotAvailableDialog(BluetoothAppActivity.this);
				} catch (Exception e) {
				}
			}
		}
	};
	/**
	 * Timeout for sendTestMessage. The version reply cancels it, so it fires only when no
	 * BTAPPS_VERSION_CFM arrives within 10 s.
	 */
	private Runnable testRunnable = new Runnable() {
		@Override
		public void run() {
			if (pd != null && pd.isShowing()) {
				try {
					pd.dismiss();
					showNotSupportDialog(BluetoothAppActivity.this);
				} catch (Exception e) {
				}
			}
		}
	};
	
	/**
	 * Idle close. It stops the service and clears both send flags, then sends the oldest queued
	 * alert as a notification and restarts the idle timer. The entry is removed only after it is
	 * handed to sendMessage. The array clone gives the pending slot its own copy.
	 */
	private Runnable disconnectRunnable = new Runnable() {
		@Override
		public void run() {
			mChatService.stop();
			sending_noti = false;
			sendingMessage = false;
			// Send the next in the queue
			if (awaitingSendDataArray.size() > 0) {
				sending_noti = true;
				sendMessage(awaitingSendDataArray.get(0).clone());
				autoDisconnect();
				awaitingSendDataArray.remove(0);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		started = true;
		// The "minimize" extra sends the task to the background but lets setup carry on, so the
		// receiver still gets registered.
		if (getIntent() != null && getIntent().getBooleanExtra("minimize", false)) {
			moveTaskToBack(true);
		}
		handler = new Handler();
		pd = new ProgressDialog(this);
		pd.setCancelable(false);
		// Clearing first keeps a second onCreate from appending the cached entries twice to the
		// static list.
		calllogArray.clear();
		String json = PreferenceManager.getDefaultSharedPreferences(BluetoothAppActivity.this).getString(
				"cached_call_log", null);
		if (json != null) {
			Gson gson = new Gson();
			BTPacket[] list = gson.fromJson(json,
					BTPacket[].class);
			for (BTPacket call : list) {
				calllogArray.add(call);
			}

		}
		if (D)
			Log.e(TAG, "+++ ON CREATE +++");
		setContentView(R.layout.main_bt);
		String VERSION_NUMBER = "";
		try {
			VERSION_NUMBER= getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}catch (PackageManager.NameNotFoundException regureEx) {}
		// Registered before the adapter check. When the activity finishes just below, onDestroy's
		// unregisterReceiver still has a matching registration.
		registerReceiver(false);
		mSendButton = (Button) findViewById(R.id.button_send);
		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.main_bluetooth_is_not_available, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
	}
	
	

	/**
	 * setupChat runs only once, because mChatService is non-null after it. If Bluetooth is off,
	 * setup waits for the REQUEST_ENABLE_BT result.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (D)
			Log.e(TAG, "++ ON START ++");
		// If BT is not on, request that it be enabled.
		// setupChat() will then be called during onActivityResult
		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				// Otherwise, setup the chat session
			} else {
				if (mChatService == null)
					setupChat();
			}
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		if (D)
			Log.e(TAG, "+ ON RESUME +");
		// State 0 means the service has not been started. connectDevice below only refreshes the
		// device name and button text from the saved address; it does not open a link.
		if (mChatService != null) {
			// Service state 0: not started yet
			if (mChatService.getState() == 0) {
				mChatService.start();
			}
		}
		connectDevice();
	}

	/**
	 * Must run before any send, because sendMessage clears mOutEditText and the handler writes to
	 * mConversationArrayAdapter. Both are created here together with the service.
	 */
	private void setupChat() {
		Log.d(TAG, "setupChat()");
		mConversationArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
		mConversationView = (ListView) findViewById(R.id.in);
		mConversationView.setAdapter(mConversationArrayAdapter);
		mOutEditText = (EditText) findViewById(R.id.edit_text_out);
		mOutEditText.setOnEditorActionListener(mWriteListener);
		mConnectButton = (Button) findViewById(R.id.button_connect);
		Button selectButton = (Button) findViewById(R.id.button_select);
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Launch the BluetoothDeviceListActivity to see devices and do scan
				Intent serverIntent = new Intent(BluetoothAppActivity.this, BluetoothDeviceListActivity.class);
				serverIntent.putExtra("devicename", mConnectedDeviceName);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
			}
		});
		// The service posts all its events to mHandler, so every reply, state change and error is
		// handled on the main thread.
		mChatService = new BluetoothAppService(this, mHandler);
		mOutStringBuffer = new StringBuffer("");
	}

	/**
	 * If no name is known yet, the name of the bonded, saved device is used, or "" if there is
	 * none. Each button hides the panel three parents up from the button. What it does next
	 * depends on BluetoothAppService.fallbackActivity, which records which screen started the
	 * attempt.
	 */
	public void showThisNotAvailableDialog(final Activity activity) {
		if (mConnectedDeviceName == null)
			mConnectedDeviceName = getDeviceName();
		String title = getString(R.string.main_device_not_available);
		String message = getString(R.string.main_device_not_available_message, mConnectedDeviceName);
		String positiveBtnText = getString(R.string.main_try_again);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((View) v.getParent().getParent().getParent()).setVisibility(View.GONE);
				if (BluetoothAppService.fallbackActivity.equals("BluetoothAppActivity")) {
					// Try again reconnects and sends a new test. A successful version reply then
					// continues to the screen named by fallbackActivity.
					connectDevice();
					sendTestMessage();
					findViewById(R.id.dummyLayout).setVisibility(View.GONE);
				} else if (BluetoothAppService.fallbackActivity.equals("CallerIDManager")) {
					connectDevice();
					sendTestMessage();
				} else if (BluetoothAppService.fallbackActivity.equals("BluetoothPreferences")) {
					connectDevice();
					sendTestMessage();
				}

			}
		};
		String negativeBtnText = getString(com.zenrira.MMI.R.string.cancel);
		View.OnClickListener listener1 = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((View) v.getParent().getParent().getParent()).setVisibility(View.GONE);
				if (BluetoothAppService.fallbackActivity.equals("BluetoothAppActivity")) {
					findViewById(R.id.dummyLayout).setVisibility(View.GONE);
				} else if (BluetoothAppService.fallbackActivity.equals("CallerIDManager")) {
				    // Cancelling a call-log attempt drops any partial download. It reloads the
				    // last saved log into the static list and opens the call-log screen without a
				    // transition animation.
				    calllogArray.clear();
					String json = PreferenceManager.getDefaultSharedPreferences(BluetoothAppActivity.this).getString(
							"cached_call_log", null);
					if (json != null) {
						Gson gson = new Gson();
						BTPacket[] list = gson.fromJson(json,
								BTPacket[].class);
						for (BTPacket call : list) {
							calllogArray.add(call);
						}
					}
					calllogBtn(null);
					BluetoothAppActivity.this.overridePendingTransition(0,0);
				} else if (BluetoothAppService.fallbackActivity.equals("BluetoothPreferences")) {
					// Cancelling from preferences reopens that screen with the "tick" extra, as a
					// successful test would.
					Intent alertManager = new Intent(BluetoothAppActivity.this, BluetoothPreferences.class);
					alertManager.putExtra("tick", true);
					startActivityForResult(alertManager, REQUEST_ALERTMANAGER);
				}

			}
		};
		showAlertDialogView(findViewById(R.id.alert_dialog), title, message, positiveBtnText, listener, negativeBtnText,
				listener1);
	}

	/**
	 * Uses the separate function_dialog panel with only one button. The null negative text hides
	 * the second button.
	 */
	public void showNotSupportDialog(final Activity activity) {
		String title = getString(R.string.function_not_supported);
		String message = getString(R.string.function_not_supported_message, mConnectedDeviceName);
		String positiveBtnText = getString(R.string.ok);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((View) v.getParent().getParent().getParent()).setVisibility(View.GONE);
			}
		};
		View.OnClickListener listener1 = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((View) v.getParent().getParent().getParent()).setVisibility(View.GONE);
			}
		};
		showAlertDialogView(findViewById(R.id.function_dialog), title, message, positiveBtnText, listener, null,
				listener1);
	}

	/**
	 * Static, so other activities can fill their own panel, which must have the dialog_title,
	 * dialog_message and two button ids. Each null text hides that view; non-null text is set and
	 * its listener attached.
	 */
	public static void showAlertDialogView(View alert_dialog, String title, String message, String positiveBtnText,
			View.OnClickListener buttonListener1, String negativeBtnText, View.OnClickListener buttonListener2) {
		alert_dialog.setVisibility(View.VISIBLE);
		if (title != null) {
			((TextView) alert_dialog.findViewById(R.id.dialog_title)).setText(title);
		} else {
			alert_dialog.findViewById(R.id.dialog_title).setVisibility(View.GONE);
		}
		if (message != null) {
			((TextView) alert_dialog.findViewById(R.id.dialog_message)).setText(message);
		} else {
			alert_dialog.findViewById(R.id.dialog_message).setVisibility(View.GONE);
		}
		if (positiveBtnText != null) {
			((TextView) alert_dialog.findViewById(R.id.dialog_positivebtn)).setText(positiveBtnText);
			((TextView) alert_dialog.findViewById(R.id.dialog_positivebtn)).setOnClickListener(buttonListener1);
		} else {
			alert_dialog.findViewById(R.id.dialog_positivebtn).setVisibility(View.GONE);
		}
		if (negativeBtnText != null) {
			((TextView) alert_dialog.findViewById(R.id.dialog_negativebtn)).setText(negativeBtnText);
			((TextView) alert_dialog.findViewById(R.id.dialog_negativebtn)).setOnClickListener(buttonListener2);
		} else {
			alert_dialog.findViewById(R.id.dialog_negativebtn).setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true when it had to show the no-device panel because no saved, bonded device exists,
	 * and false when a device is ready. The address is read before connectDevice, which may delete
	 * an unbonded address, so the device list still gets the old value.
	 */
	public static boolean dialogNoDevice(final Activity activity, View dialogNoDevice) {
		final String address = getSelectedAddress(activity);
		if (!connectDevice(activity)) {
			String title = activity.getString(R.string.no_device_selected);
			String message = activity.getString(R.string.no_device_selected_message);
			String positiveBtnText = activity.getString(R.string.no_device_selected_ok);
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent serverIntent = new Intent(activity, BluetoothDeviceListActivity.class);
					serverIntent.putExtra("devicename", address);
					activity.startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
					((View) v.getParent().getParent().getParent()).setVisibility(View.GONE);
				}
			};
			String negativeBtnText = activity.getString(com.zenrira.MMI.R.string.cancel);
			View.OnClickListener listener1 = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((View) v.getParent().getParent().getParent()).setVisibility(View.GONE);
				}
			};
			showAlertDialogView(dialogNoDevice, title, message, positiveBtnText, listener, negativeBtnText, listener1);
			return true;
		}
		return false;

	}

	public void contactShareBtn(View v) {
		Intent intent = new Intent(this, MainScreenActivity.class);
		startActivity(intent);
	}

	/**
	 * A RESULT_OK from this screen starts a call-log download in onActivityResult.
	 */
	public void calllogBtn(View v) {
		Intent bluetoothServerList = new Intent(this, CallerIDManager.class);
		startActivityForResult(bluetoothServerList, 9998);
	}

	public void alertsBtn(View v) {
		Intent intent = new Intent(this, BluetoothPreferences.class);
		startActivityForResult(intent, REQUEST_ALERTMANAGER);

	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		if (D)
			Log.e(TAG, "- ON PAUSE -");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Hides the overlay shown by downloadCallLog, so it does not stay up when the user comes
		// back.
		findViewById(R.id.dummyLayout).setVisibility(View.GONE);
		if (D)
			Log.e(TAG, "-- ON STOP --");
	}

	/**
	 * The service exists only if setupChat ran. The receiver is always unregistered, which matches
	 * the registration in onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop the Bluetooth chat services
		if (mChatService != null)
			mChatService.stop();
		if (D)
			Log.e(TAG, "--- ON DESTROY ---");
		unregisterReceiver(notifactionReceiver);
	}

	// The action listener for the EditText widget, to listen for the return key
	private TextView.OnEditorActionListener mWriteListener = new TextView.OnEditorActionListener() {
		// Always returns true, so the field consumes every editor action, including Enter.
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// On a key-up event on the return key, read the entered text
			if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
				String message = view.getText().toString();
			}
			if (D)
				Log.i(TAG, "END onEditorAction");
			return true;
		}
	};

	/**
	 * Each pair of hex characters becomes one byte, high digit first. A trailing odd character is
	 * ignored. For example, "7f80" gives 0x7F and then 0x80, which the byte cast stores as -128.
	 */
	public byte[] hexToBytes(String str) {
		byte[] bytes;
		char[] chars;
		chars = str.toCharArray();
		bytes = new byte[chars.length / 2];
		for (int x = 0; x < bytes.length; x++) {
			bytes[x] = (byte) (Character.digit(chars[x * 2], 16) << 4 | Character.digit(chars[x * 2 + 1], 16));
			if (bytes[x] > 127)
				bytes[x] -= 256;
		}
		return bytes;
	}

	/**
	 * Adding 0x100 forces three hex digits, and the first is dropped, so every byte gives two
	 * lowercase digits. For example, 0x05 gives 261, "105", then "05", and -1 gives 511, "1ff",
	 * then "ff". An empty array gives "".
	 */
	public static String bytesToHex(byte[] in) {
		String result = "";
		for (int i = 0; i < in.length; i++) {
			result += Integer.toString((in[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}

	BroadcastReceiver notifactionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("onReceive", intent.getAction());
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			// If the master switch "parent_checkbox_preference" is off (it defaults to off), only
			// DOWNLOAD_CALLLOG gets through. Every other action also needs its own child
			// preference, which defaults to on.
			if (!(sharedPref.getBoolean("parent_checkbox_preference", false) || intent.getAction().equals(
					"DOWNLOAD_CALLLOG")))
				return;
			byte[] packet = null;
			// Each notification branch builds a packet for its service type, marks a notification
			// send, sends it as an alert and restarts the idle close. Several alerts in a row are
			// therefore queued, not dropped.
			if (intent.getAction().equals("GMAIL")
					&& sharedPref.getBoolean("child_checkbox_preference_gmail", true)) {
				packet = BTPacket.sendNotifaction(BTPacket.SERVICE_TYPE.GMAIL);
				sending_noti = true;
				sendMessage(packet);
				autoDisconnect();
			} else if (intent.getAction().equals("EMAIL")
					&& sharedPref.getBoolean("child_checkbox_preference_email", true)) {
				packet = BTPacket.sendNotifaction(BTPacket.SERVICE_TYPE.EMAIL);
				sending_noti = true;
				sendMessage(packet);
				autoDisconnect();
			} else if(intent.getAction().equals("HOTMAIL")
					&& sharedPref.getBoolean("child_checkbox_preference_hotmail", true)){
				packet = BTPacket.sendNotifaction(BTPacket.SERVICE_TYPE.HOTMAIL);
				sending_noti = true;
				sendMessage(packet);
				autoDisconnect();
			}else if(intent.getAction().equals("YAHOO_MAIL")
					&& sharedPref.getBoolean("child_checkbox_preference_yahoomail", true)){
				packet = BTPacket.sendNotifaction(BTPacket.SERVICE_TYPE.YAHOO_MAIL);
				sending_noti = true;
				sendMessage(packet);
				autoDisconnect();
			}else if(intent.getAction().equals("AOL_MAIL")
					&& sharedPref.getBoolean("child_checkbox_preference_aolmail", true)){
				packet = BTPacket.sendNotifaction(BTPacket.SERVICE_TYPE.AOL_MAIL);
				sending_noti = true;
				sendMessage(packet);
				autoDisconnect();
			}else if ((intent.getAction().equals("SMS") || intent.getAction().equals(
					"android.provider.Telephony.SMS_RECEIVED"))
					&& sharedPref.getBoolean("child_checkbox_preference_sms", true)) {
				packet = BTPacket.sendNotifaction(BTPacket.SERVICE_TYPE.SMS);
				sending_noti = true;
				sendMessage(packet);
				autoDisconnect();
			} else if (intent.getAction().equals("CALENDAR_ZENRIRA")
					&& sharedPref.getBoolean("child_checkbox_preference_calendar", true)) {
				packet = BTPacket.sendNotifaction(BTPacket.SERVICE_TYPE.CALENDAR);
				sending_noti = true;
				sendMessage(packet);
				autoDisconnect();
			} else if (intent.getAction().equals("WHATSAPP")
					&& sharedPref.getBoolean("child_checkbox_preference_whatsapp", true)) {
				packet = BTPacket.sendNotifaction(BTPacket.SERVICE_TYPE.WHATSAPP);
				sending_noti = true;
				sendMessage(packet);
				autoDisconnect();
			} else if (intent.getAction().equals("FACEBOOK")
					&& sharedPref.getBoolean("child_checkbox_preference_facebook", true)) {
				packet = BTPacket.sendNotifaction(BTPacket.SERVICE_TYPE.FACEBOOK);
				sending_noti = true;
				sendMessage(packet);
				autoDisconnect();
			} else if (intent.getAction().equals("LINE")
					&& sharedPref.getBoolean("child_checkbox_preference_line", true)) {
				packet = BTPacket.sendNotifaction(BTPacket.SERVICE_TYPE.LINE);
				sending_noti = true;
				sendMessage(packet);
				autoDisconnect();
			} else if (intent.getAction().equals("TWITTER")
					&& sharedPref.getBoolean("child_checkbox_preference_twitter", true)) {
				packet = BTPacket.sendNotifaction(BTPacket.SERVICE_TYPE.TWITTER);
				sending_noti = true;
				sendMessage(packet);
				autoDisconnect();
			} else if (intent.getAction().equals("INSTAGRAM")
					&& sharedPref.getBoolean("child_checkbox_preference_instagram", true)) {
				packet = BTPacket.sendNotifaction(BTPacket.SERVICE_TYPE.INSTAGRAM);
				sending_noti = true;
				sendMessage(packet);
				autoDisconnect();
			} else if ((intent.getAction().equals("android.intent.action.ACTION_POWER_CONNECTED") || intent
					.getAction().equals("POWER_CONNECTED"))
					&& sharedPref.getBoolean("child_checkbox_preference_battery", true)) {
				packet = BTPacket.sendNotifaction(BTPacket.SERVICE_TYPE.BATTERY_LEVEL);
				sending_noti = true;
				sendMessage(packet);
				autoDisconnect();

			}else if ((intent.getAction().equals("android.intent.action.BATTERY_LOW") || intent
					.getAction().equals("BATTERY_LOW"))
					&& sharedPref.getBoolean("child_checkbox_preference_battery", true)) {
				packet = BTPacket.clearNotifaction(BTPacket.SERVICE_TYPE.BATTERY_LEVEL);
				sending_noti = true;
				sendMessage(packet);
				autoDisconnect();
			} else if (intent.getAction().equals("DOWNLOAD_CALLLOG")) {
				// All entries are in. The timeout is cancelled, the list is saved as JSON with a
				// "last_update" stamp, the call-log screen opens and the link is closed.
				if(receiveCalllog == calllogSize){
					handler.removeCallbacks(runnable);
					pd.dismiss();
					// Save the calllog into shared preferences if all good

					PreferenceManager.getDefaultSharedPreferences(context).edit()
							.putString("cached_call_log", new Gson().toJson(calllogArray.toArray(new BTPacket[calllogArray.size()]))).commit();
					PreferenceManager.getDefaultSharedPreferences(context).edit()
							.putString("last_update", DateFormat.format("dd/MM/yyyy kk:mm", new Date()).toString()).commit();
					//do with the full array
					calllogBtn(null);
					BluetoothAppActivity.this.overridePendingTransition(0, 0);
					mChatService.stop();
				}else if(receiveCalllog < calllogSize){
					// The index is cast to short for the packet. The request is sent as a
					// non-alert, which is not dropped here because MESSAGE_READ cleared
					// sendingMessage before broadcasting.
					packet = BTPacket.getCallLog((short)receiveCalllog);
					sendMessage(packet, false);
					receiveCalllog++;
				}
			}

		}
	};
	/**
	 * Counts quiet retries after MESSAGE_NOT_SUPPORT on notification sends. It is reset to 0
	 * whenever a send has to reconnect.
	 */
	int retry = 0;

	/**
	 * Restarts the delayed disconnect, unless the progress dialog is showing.
	 */
	public void autoDisconnect() {
		if (!pd.isShowing()) {
			handler.removeCallbacks(disconnectRunnable);
			// Removing before posting means a burst of alerts keeps pushing the close back to 10 s
			// after the latest one.
			handler.postDelayed(disconnectRunnable, 10000);
		}
	}

	public void sendMessage(byte[] message, boolean alert) {
		// Before setupChat there is no service, and the message is dropped.
		if (mChatService == null) {
			return;
		}
		// Not connected (state 3): keep the message and reconnect first
		if (mChatService.getState() != 3) {
			// An alert arriving while an earlier message waits for the link goes after it
			if (awaitingSend && alert) {
				awaitingSendDataArray.add(message);
			} else {
				// Otherwise the message takes the single pending slot and replaces anything held
				// there. For example, a non-alert test sent while an alert waits overwrites that
				// alert.
				awaitingSend = true;
				awaitingSendData = message;
				awaitingSendDataBoolean = alert;
			}
			retry = 0;
			// The held message goes out from the connected case of mHandler once the link is up.
			reconnectDevice();
			return;
		}
		// Queue alerts while another message is in flight
		if (sendingMessage) {
			if (alert) {
				// Alerts wait in the FIFO for disconnectRunnable, while non-alert requests made
				// during a write are discarded.
				awaitingSendDataArray.add(message);
			} else {
				// Don't do anything.
			}
		} else if (!sendingMessage) {
			// Stays set until a reply or MESSAGE_NOT_SUPPORT arrives, so only one write is
			// outstanding at a time.
			sendingMessage = true;
			// Get the message bytes and tell the BluetoothAppService to write
			mChatService.write(message);
			// Reset out string buffer to zero and clear the edit text field
			mOutStringBuffer.setLength(0);
			mOutEditText.setText(mOutStringBuffer);
		} else if (!alert) {
			if (pd != null && pd.isShowing()) {
				try {
					pd.dismiss();
					showThisNotAvailableDialog(BluetoothAppActivity.this);
				} catch (Exception e) {
				}
			}
		}
	}

	public void sendMessage(byte[] message) {
		// Defaults to an alert, so these messages queue instead of being dropped.
		sendMessage(message, true);
	}

	/**
	 * The timeout is armed and the dialog shown before sending, so a fast reply cannot arrive
	 * before the timer that it cancels. The showing dialog also stops autoDisconnect from closing
	 * the link mid-test.
	 */
	public void sendTestMessage() {
		handler.postDelayed(testRunnable, 10000);
		pd.setMessage(getString(R.string.confirming_connection));
		pd.show();
		sendMessage(BTPacket.test(), false);
	}

	// The Handler that gets information back from the BluetoothAppService
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread for every event BluetoothAppService posts through the
			// Handler passed to it in setupChat.
			switch (msg.what) {
				case MESSAGE_STATE_CHANGE:
					if (D)
						Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
					switch (msg.arg1) {
						// On connect, the held message is flushed with its own alert flag.
						// Clearing awaitingSend first lets sendMessage hold a new message if
						// needed.
						case 3: // connected
							BluetoothAppActivity.this.setStatus(BluetoothAppActivity.this.getString(R.string.title_connected_to, mConnectedDeviceName));
							mConversationArrayAdapter.clear();
							// Send the first in the queue
							if (awaitingSend) {
								awaitingSend = false;
								BluetoothAppActivity.this.sendMessage(awaitingSendData, awaitingSendDataBoolean);
							}
							break;
						case 2: // connecting
							BluetoothAppActivity.this.setStatus("title_connecting");
							break;
						case 1:
						// States 0 and 1 both count as no link, and the name is cleared until the
						// next MESSAGE_DEVICE_NAME or connectDevice call.
						case 0:
							BluetoothAppActivity.this.setStatus(R.string.no_device_selected);
							mConnectedDeviceName = null;
							break;
					}
					break;
				case MESSAGE_READ:
					// Any reply ends the current write and pushes the call-log timeout 10 s past
					// this reply, so a long download fails only after 10 s of silence.
					sendingMessage = false;
					handler.removeCallbacks(runnable);
					handler.postDelayed(runnable, 10000);
					byte[] readBuf = (byte[]) msg.obj;
					// construct a string from the valid bytes in the buffer
					byte[] tempBuf = copyOfRange(readBuf, 0, msg.arg1);

					// Only the first arg1 bytes of the read buffer are valid, so they are copied
					// out before parsing.
					BTPacket packet = BTPacket.parse(tempBuf);
					String readMessage = bytesToHex(tempBuf);
					// A count reply resets paging and the static list, then broadcasts to start
					// the first entry request.
					if (packet.msg_id == BTPacket.MESSAGE_ID.BTAPPS_GET_CALL_LOG_COUNT_CFM) {
						readMessage = "\nCall log count: " + packet.num_call_log;
						calllogSize = packet.num_call_log;
						receiveCalllog = 0;
						calllogArray.clear();
						Intent notificationIntent = new Intent();
						notificationIntent.setAction("DOWNLOAD_CALLLOG");
						sendBroadcast(notificationIntent);
					} else if (packet.msg_id == BTPacket.MESSAGE_ID.BTAPPS_GET_CALL_LOG_CFM) {
						readMessage = "\nDownloaded log: " + receiveCalllog + "/" + calllogSize + "\n" + packet.pName + "\n" + packet.pcid + "\n" + packet.ptime;
						calllogArray.add(packet);
						Intent notificationIntent = new Intent();
						notificationIntent.setAction("DOWNLOAD_CALLLOG");
						sendBroadcast(notificationIntent);
					} else if(packet.msg_id == BTPacket.MESSAGE_ID.BTAPPS_VERSION_CFM){
						mChatService.stop();
						handler.removeCallbacks(testRunnable);
						pd.dismiss();
						if (BluetoothAppService.fallbackActivity.equals("BluetoothPreferences")) {
							Intent alertManager = new Intent(BluetoothAppActivity.this, BluetoothPreferences.class);
							alertManager.putExtra("tick", true);
							startActivityForResult(alertManager, REQUEST_ALERTMANAGER);
						} else if (BluetoothAppService.fallbackActivity.equals("CallerIDManager")) {
							downloadCallLog();
						}
					}

					mConversationArrayAdapter.add(mConnectedDeviceName + ":  " + readMessage);
					break;
				// Echoes each written packet as hex into the conversation list.
				case MESSAGE_WRITE:
					byte[] writeBuf = (byte[]) msg.obj;
					// construct a string from the buffer
					readMessage = bytesToHex(writeBuf);
					mConversationArrayAdapter.add("Me:  " + readMessage);
					break;
				case MESSAGE_DEVICE_NAME:
					// save the connected device's name
					mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
					break;
				case MESSAGE_TOAST:
					Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
					break;
				// For notifications, retries are spaced 10, 20 and 30 s (retry × 10 s). A fourth
				// failure resets the counter without retrying. A retry only reconnects, so what is
				// sent is whatever the connected case finds pending.
				case MESSAGE_NOT_SUPPORT:
					sendingMessage = false;
					if (sending_noti) {
						sending_noti = false;
						handler.removeCallbacks(disconnectRunnable);
						retry++;
						if (retry <= 3) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									sending_noti = true;
									reconnectDevice();
									handler.postDelayed(disconnectRunnable, 10000);
								}
							}, retry * 10000);
						}else
							retry = 0;
					}else{
						// For non-notification sends, both timeouts are cancelled and the
						// not-available panel is shown at once.
						handler.removeCallbacks(runnable);
						handler.removeCallbacks(testRunnable);
						pd.dismiss();
						showThisNotAvailableDialog(BluetoothAppActivity.this);
					}
					break;
			}
		}
	};

	/**
	 * Pads with zeros when `to` runs past the source. For example, length 4 with from 0 and to 6
	 * gives 6 bytes, the last two zero. Throws when from is greater than to.
	 */
	public static byte[] copyOfRange(byte[] original, int from, int to) {
		int newLength = to - from;
		if (newLength < 0)
			throw new IllegalArgumentException(from + " > " + to);
		byte[] copy = new byte[newLength];
		System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
		return copy;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D)
			Log.d(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
			case REQUEST_ENABLE_BT:
				// When the request to enable Bluetooth returns
				if (resultCode == Activity.RESULT_OK) {
					// Bluetooth is now enabled, so set up a chat session
					setupChat();
				} else {
					// User did not enable Bluetooth or an error occurred
					Log.d(TAG, "BT not enabled");
					Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			case REQUEST_ALERTMANAGER:
				if (resultCode == Activity.RESULT_OK) {
					connectDevice();
					sendTestMessage();
				}
				break;
			// A device chosen from the list is checked right away with a test message. Recording
			// this activity as the fallback makes a later panel's buttons only hide the overlay.
			case REQUEST_CONNECT_DEVICE_SECURE:
				if (resultCode == Activity.RESULT_OK) {
					BluetoothAppService.fallbackActivity = "BluetoothAppActivity";
					connectDevice();
					sendTestMessage();
				}
				break;
			case 9998:
				if (resultCode == Activity.RESULT_OK) {
					// download the call log from the device
					downloadCallLog();

				}
				break;
		}
	}

	/**
	 * The name in the dialog text comes from connectDevice just above. The overlay stays up until
	 * the download ends, fails or the activity stops. The count request is sent as a non-alert.
	 */
	void downloadCallLog() {
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, 10000);
		connectDevice();
		pd.setMessage(getString(R.string.checking_device, mConnectedDeviceName));
		pd.show();
		findViewById(R.id.dummyLayout).setVisibility(View.VISIBLE);
		byte[] bPacket = BTPacket.getCallLogCount();
		sendMessage(bPacket, false);
	}

	private boolean connectDevice() {
		return connectDevice(this);
	}

	private final void setStatus(int resId) {
	}

	private final void setStatus(CharSequence subTitle) {
	}

	/**
	 * Returns "" when no address is saved or the device is no longer bonded.
	 */
	private String getDeviceName() {
		String addr = getSelectedAddress(this);
		if (addr != null) {
			// Get the BLuetoothDevice object
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(addr);
			if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
				return getShownName(device);
			}
		}
		return "";
	}

	/**
	 * Does not open a link; it only checks that the saved device is still bonded and updates the
	 * static name and any button_connect in the given activity. If the device is unbonded, the
	 * saved address is deleted, so later calls report no device.
	 */
	private static boolean connectDevice(Activity activity) {
		String addr = getSelectedAddress(activity);
		if (addr != null) {
			// Get the BLuetoothDevice object
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);

			if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
				mConnectedDeviceName = getShownName(device);
				if (activity.findViewById(R.id.button_connect) != null)
					((Button) activity.findViewById(R.id.button_connect)).setText(activity.getString(
							R.string.title_connected_to, mConnectedDeviceName));
				return true;
			} else {
				PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("address").commit();
				// This branch has no null check for the button. An exception from a missing button
				// is caught and ignored.
				try {
					((Button) activity.findViewById(R.id.button_connect)).setText(R.string.no_device);
				} catch (Exception e) {
				}
				return false;
			}
		} else {
			if (activity.findViewById(R.id.button_connect) != null)
				((Button) activity.findViewById(R.id.button_connect)).setText(R.string.no_device);
			return false;
		}
	}

	/**
	 * Returns null when no device has been chosen, which every caller treats as "no device".
	 */
	public static String getSelectedAddress(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity).getString("address", null);
	}

	// A paired device whose name is not known yet is shown by its address
	public static String getShownName(BluetoothDevice device) {
		// Trims the name and falls back to the address when the name is null.
		return device.getName() != null ? device.getName().trim() : device.getAddress();
	}

	/**
	 * Reads the global accessibility flag, which counts as 0 if it cannot be read. Only when it is
	 * 1, it splits the enabled services list on ':' and compares each entry, ignoring case, with
	 * this app's accessibility service component.
	 */
	public static boolean isAccessibilityEnabled(Activity activity) {
		int accessibilityEnabled = 0;

		try {
			accessibilityEnabled = Settings.Secure.getInt(activity.getContentResolver(),
					Settings.Secure.ACCESSIBILITY_ENABLED);
			Log.d(LOGTAG, "ACCESSIBILITY: " + accessibilityEnabled);
		} catch (Exception e) {
			Log.d(LOGTAG, "Error finding setting, default accessibility to not found: " + e.getMessage());
		}
		TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

		if (accessibilityEnabled == 1) {
			Log.d(LOGTAG, "***ACCESSIBILIY IS ENABLED***: ");
			String settingValue = Settings.Secure.getString(activity.getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			Log.d(LOGTAG, "Setting: " + settingValue);
			if (settingValue != null) {
				mStringColonSplitter.setString(settingValue);
				while (mStringColonSplitter.hasNext()) {
					String accessibilityService = mStringColonSplitter.next();
					Log.d(LOGTAG, "Setting: " + accessibilityService);
					if (accessibilityService.equalsIgnoreCase("com.zenrira.connecttocell/com.att.connecttocell.BluetoothAccessibilityService")) {
						Log.d(LOGTAG, "We've found the correct setting - accessibility is switched on!");
						return true;
					}
				}
			}
			Log.d(LOGTAG, "***END***");
		} else {
			Log.d(LOGTAG, "***ACCESSIBILIY IS DISABLED***");
		}

		return false;
	}

	/**
	 * true adds the plain "SMS" action and the platform SMS_RECEIVED action; onCreate passes
	 * false. The receiver is registered at run time, so it hears these actions only while the
	 * activity is alive.
	 */
	public void registerReceiver(boolean withSMS) {
		String[] broadcastReceiverValues;
		if (withSMS) {
			broadcastReceiverValues = new String[] { "GMAIL", "EMAIL", "HOTMAIL", "YAHOO_MAIL", "AOL_MAIL", "SMS", "CALENDAR_ZENRIRA", "WHATSAPP", "FACEBOOK",
					"LINE", "TWITTER", "INSTAGRAM", "android.intent.action.BATTERY_LOW" , "android.intent.action.ACTION_POWER_CONNECTED", "DOWNLOAD_CALLLOG",
					"BATTERY_LOW", "POWER_CONNECTED","android.provider.Telephony.SMS_RECEIVED"};
		} else {
			broadcastReceiverValues = new String[] { "GMAIL", "EMAIL","HOTMAIL", "YAHOO_MAIL", "AOL_MAIL", "CALENDAR_ZENRIRA", "WHATSAPP", "FACEBOOK", "LINE",
					"TWITTER", "INSTAGRAM", "android.intent.action.BATTERY_LOW" , "android.intent.action.ACTION_POWER_CONNECTED", "DOWNLOAD_CALLLOG",
					"BATTERY_LOW", "POWER_CONNECTED"};
		}
		IntentFilter intentFilter;
		intentFilter = new IntentFilter();
		int length = broadcastReceiverValues.length;
		for (int i = 0; i < length; i++) {
			intentFilter.addAction(broadcastReceiverValues[i]);
		}
		registerReceiver(notifactionReceiver, intentFilter);
	}
}
