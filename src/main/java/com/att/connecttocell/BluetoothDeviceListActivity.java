package com.att.connecttocell;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenrira.connecttocell.R;

import java.util.ArrayList;
import java.util.Set;

/**
 * This Activity lists paired devices. When a device is chosen by the
 * user, its address is saved and sent back to the parent Activity in
 * the result Intent.
 */
public class BluetoothDeviceListActivity extends Activity {
	// Debugging
	private static final String TAG = "DeviceListActivity";
	/**
	 * Gates the debug log calls in this class.
	 */
	private static final boolean D = true;

	// Return Intent extra
	public String EXTRA_DEVICE_ADDRESS = "device_address";

	// Member fields
	private BluetoothAdapter mBtAdapter;
	/**
	 * Backs the paired list; the click listener indexes its addresses list by row position.
	 */
	private EfficientAdapter mPairedDevicesArrayAdapter;

	View scanButton;
	/**
	 * Name of the device shown as selected. It comes from the launching intent, or else from the
	 * saved address in getDeviceName.
	 */
	String devicename = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		devicename = getIntent().getStringExtra("devicename");
		// Setup the window
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_list);

		// Set result CANCELED in case the user backs out
		setResult(Activity.RESULT_CANCELED);

		scanButton = findViewById(R.id.button_scan);
		// Pairing happens in the system Bluetooth settings. Request code 1 makes onActivityResult
		// rebuild the list on return, whatever the result code, so newly paired devices show up.
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent settingsIntent = new Intent(
						android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
				settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivityForResult(settingsIntent, 1);
			}
		});

		((Button) findViewById(R.id.discover))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ensureDiscoverable();
					}
				});

		// Initialize the adapter for paired devices
		mPairedDevicesArrayAdapter = new EfficientAdapter(this);
		// Find and set up the ListView for paired devices
		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		// Find and set up the ListView for newly discovered devices
		((ListView) findViewById(R.id.new_devices)).setOnItemClickListener(mDeviceClickListener);

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// Both registrations use the same receiver, so the single unregisterReceiver in onDestroy
		// removes them together.
		this.registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);

		// Get the local Bluetooth adapter
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// Must run after mBtAdapter is assigned, since it reads the bonded devices from it.
		refreshDeivce();
	}

	public void backBtn(View v) {
		finish();
	}

	public void refreshDeivce() {
		// Resolve devicename first so the Connected labels below can use it.
		getDeviceName();
		// Cleared first so repeated refreshes after returning from settings do not duplicate rows.
		mPairedDevicesArrayAdapter.clear();
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		// Add previously paired devices to the array
		if (pairedDevices.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				String name = BluetoothAppActivity.getShownName(device);
				// The status uses a substring match on the shown name, while getView checks the
				// radio only on exact equality.
				mPairedDevicesArrayAdapter.add(
						name, device.getAddress(), ( devicename != null && name.contains(devicename)) ? "Connected":"");
			}
			String noDevices = getResources().getText(R.string.title_paired_devices).toString();
			((TextView) findViewById(R.id.title_paired_devices)).setText(noDevices);
		} else {
			String noDevices = getResources().getText(R.string.none_paired).toString();
			((TextView) findViewById(R.id.title_paired_devices)).setText(noDevices);
		}
		mPairedDevicesArrayAdapter.notifyDataSetChanged();
	}

	/**
	 * Fills devicename only if the intent gave none, and only when the saved address still belongs
	 * to a bonded device.
	 */
	public void getDeviceName() {
		String preferenceAddress = BluetoothAppActivity.getSelectedAddress(this);
		if (preferenceAddress != null && mBtAdapter != null) {
			BluetoothDevice tempDevice = mBtAdapter
					.getRemoteDevice(preferenceAddress);
			if (tempDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
				String nameStr = BluetoothAppActivity.getShownName(tempDevice);
				if(devicename == null)
				devicename = nameStr;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Make sure we're not doing discovery anymore
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}

		// Unregister broadcast listeners
		this.unregisterReceiver(mReceiver);
	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private void doDiscovery() {
		if (D)
			Log.d(TAG, "doDiscovery()");

		// Indicate scanning in the title
		setProgressBarIndeterminateVisibility(true);
		setTitle("scanning");

		// Turn on sub-title for new devices
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
			((TextView) findViewById(R.id.settingsName)).setText("button_scan");
		} else {
			((TextView) findViewById(R.id.settingsName)).setText("scanning");
		}

		// Request discover from BluetoothAdapter
		mBtAdapter.startDiscovery();
	}

	private void ensureDiscoverable() {
		if (D)
			Log.d(TAG, "ensure discoverable");
		// Asks the user only when the adapter is not already discoverable; the request is for 300
		// seconds.
		if (mBtAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}

	// The on-click listener for all devices in the ListViews
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			// Cancel discovery before returning the selection
			mBtAdapter.cancelDiscovery();

			// Get the address of the selected device
			String address = mPairedDevicesArrayAdapter.addresses.get(arg2);

			// Rows added without an address store an empty string; clicking one saves nothing and
			// keeps the activity open.
			if (address != null && address.length() > 0) {
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(BluetoothDeviceListActivity.this);
				// commit writes synchronously, so the address is stored before the activity
				// finishes.
				preferences.edit().putString("address", address).commit();
			} else {
				return;
			}
			// Create the result Intent and include the address
			Intent intent = new Intent();
			// The parent reads the chosen address under this key.
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);

			// Set result and finish this Activity
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	// The BroadcastReceiver that listens for discovered devices and
	// changes the title when discovery is finished
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				// Discovery is over, so the title progress indicator is turned off.
				setProgressBarIndeterminateVisibility(false);
				setTitle("select_device");
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			refreshDeivce();
		}
	}

	/**
	 * Holds three parallel lists with one entry per row. add and clear always change all three
	 * together, so a position indexes the same device in each.
	 */
	private class EfficientAdapter extends BaseAdapter {
		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> statuses = new ArrayList<String>();
		ArrayList<String> addresses = new ArrayList<String>();

		private LayoutInflater mInflater;

		public void add(String string, String address, String status) {
			names.add(string);
			statuses.add(status);
			addresses.add(address);
			notifyDataSetChanged();
		}
		
		public void add(String string) {
			names.add(string);
			statuses.add("");
			addresses.add("");
			notifyDataSetChanged();
		}

		public void clear() {
			names.clear();
			statuses.clear();
			addresses.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return names.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; row data is read from the lists directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflate only when there is no recycled view; the holder cached in the tag saves
			// repeated view lookups.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.device_name, null);
				holder = new ViewHolder();
				holder.text1 = (TextView) convertView.findViewById(R.id.tv1);
				holder.text2 = (TextView) convertView.findViewById(R.id.tv2);
				holder.radio = (RadioButton) convertView.findViewById(R.id.radioBox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The check is set both ways because a recycled row keeps the state of the row it last
			// showed.
			if( devicename != null && devicename.equals(names.get(position)))
				holder.radio.setChecked(true);
			else
				holder.radio.setChecked(false);
			holder.text1.setText(names.get(position));
			holder.text2.setText(statuses.get(position));
			// The status line is always hidden, though its text is still set.
			holder.text2.setVisibility(View.GONE);
			return convertView;
		}

		class ViewHolder {
			TextView text1;
			TextView text2;
			RadioButton radio;
		}
	}
}
