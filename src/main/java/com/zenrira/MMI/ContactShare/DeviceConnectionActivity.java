/*
 * Shows the phone's bonded Bluetooth devices in a list and lets the user pick one to share
 * contacts with, checking the pick by sending a small test object over OPP through
 * ConnectionManager. loadingDeviceAdapter builds the list and wires row clicks. The OPP socket
 * listener registered in onCreate then moves rows between the paired, connecting and connected
 * labels as its callbacks arrive. The chosen device is kept in the static
 * DeviceManager.currentBtDeviceAddress and currentBtDeviceName fields, which this screen reads at
 * start and then sets or clears as attempts succeed or fail. The isConnecting, isReConnecting and
 * isConnected flags are shared by the click handlers and the callbacks, and they decide whether
 * Done may close the screen and whether a failed attempt offers a retry.
 */
package com.zenrira.MMI.ContactShare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.zenrira.MMI.BTManager.ConnectionManager;
import com.zenrira.MMI.ContactShare.module.DeviceManager;
import com.zenrira.MMI.R;

import java.util.ArrayList;
import java.util.Set;

public class DeviceConnectionActivity extends Activity {
	/**
	 * The receiver below is registered for this action in onCreate; the two state values are the
	 * disconnected default and the connected value of the headset state extra.
	 */
	private static final String ACTION_BT_HEADSET_STATE_CHANGED = "android.bluetooth.headset.action.STATE_CHANGED";
	private static final String EXTRA_STATE = "android.bluetooth.headset.extra.STATE";
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTED = 2;

	private BroadcastReceiver mBlueToothHeadSetEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any exception while reading the broadcast is swallowed, so a bad intent cannot crash
			// the activity.
			try {
				String action = intent.getAction();
				if (action == null)
					return;

				else if (action.equals(ACTION_BT_HEADSET_STATE_CHANGED)) {
					intent.getIntExtra(EXTRA_STATE, STATE_DISCONNECTED);
				}
			} catch (Exception e) {
			}

		}
	};

	/**
	 * Kept in a field so that onDestroy can remove the same listener instance it registered.
	 */
	private ConnectionManager.OnOppSocketStateChangeListener listener;
	/**
	 * Set by socketConnected, or by onCreate when DeviceManager already holds a device name. While
	 * it is true, a row click disconnects instead of starting a new attempt.
	 */
	boolean isConnected = false;
	/**
	 * Set by socketConnecting and by the retry button, and cleared by socketConnected and at the
	 * end of every socketdisconnected. While it is true, row clicks are ignored and Done does not
	 * close the screen.
	 */
	boolean isConnecting = false;
	/**
	 * Set whenever a test object is sent. A failed attempt shows the retry dialog only while this
	 * is true.
	 */
	boolean isReConnecting = false;
	/**
	 * Text size applied to both text views in every list row.
	 */
	private static int TEL_TEXT_SIZE = 20;
	private TextView deviceText;
	private DeviceListAdapter deviceListAdapter;
	/**
	 * The device the user tapped. Done copies it into DeviceManager, and socketConnected reads its
	 * address and name.
	 */
	private DeviceObject selectedDevice;
	/**
	 * Progress dialog shown by socketConnecting. Each new one dismisses the previous one first, so
	 * at most one is up.
	 */
	private ProgressDialog dialog;
	/**
	 * Created when the activity is constructed, on the main thread, and used to post UI work from
	 * the socket callbacks.
	 */
	private Handler handler = new Handler();
	private BluetoothAdapter mBluetoothAdapter;
	
	
	/**
	 * Only REQUEST_GO_TO_BLUETOOTH_SETTING is acted on in onActivityResult. The enable request's
	 * result does not reload anything, so the user taps a row again after enabling Bluetooth.
	 */
	private int REQUEST_ENABLE_BT = 1;
	private int REQUEST_GO_TO_BLUETOOTH_SETTING = 2;

	
	
	/**
	 * Builds a fresh adapter on every call, which drops any connecting or connected marks, and
	 * then re-marks the stored device as connected. With firstLoad true (from onCreate), it may
	 * show the no-paired-devices dialog and keeps the stored device even if it is not bonded. With
	 * firstLoad false (back from settings), it clears the stored device once it is no longer
	 * bonded.
	 */
	public void loadingDeviceAdapter(boolean firstLoad) {
		deviceListAdapter = new DeviceListAdapter(this);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		int deviceCounter = 0;
		ArrayList<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
		// The list and the adapter are filled in the same iteration order, so index i in list
		// matches row i.
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
				.getBondedDevices();
		if (pairedDevices.size() > 0) {
			// Loop to get all of the paired devices.
			for (BluetoothDevice device : pairedDevices) {
				list.add(device);
				deviceListAdapter.add(new DeviceObject(device.getAddress(),
						device.getName()));
				deviceCounter++;

			}
		}
		// Check if there is a current device and check if the current device is
		// in the paired devices list.
		if (DeviceManager.currentBtDeviceAddress != null) {
			// If the stored address is not among the bonded devices, setDeviceConnected finds no
			// row and no row is marked.
			deviceListAdapter
					.setDeviceConnected(DeviceManager.currentBtDeviceAddress);
			// Example: bonded devices A and B, stored address C, returning from settings. No entry
			// matches, index stays -1, and both DeviceManager fields are cleared.
			if (!firstLoad) {
				int index = -1;
				// Check if the list contains the current device that the user
				// selected earlier.
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getAddress()
							.contentEquals(
									DeviceManager.currentBtDeviceAddress)) {
						index = i;
						break;
					}
				}
				// if it does not exist then clear the data.
				if (index == -1) {
					DeviceManager.currentBtDeviceAddress = null;
					DeviceManager.currentBtDeviceName = null;
				}
			}
		}
		// If there is no bluetooth device the SCREEN will be blank. This Dialog
		// is display to let the user know to pair with a bluetooth device or go
		// to main screen.
		if (deviceCounter == 0 && firstLoad) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.no_paired_device)
					.setTitle(R.string.no_paired_device_title)
					.setCancelable(false)
					.setPositiveButton(R.string.bluetooth_preferences,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent intent = new Intent(
											Settings.ACTION_BLUETOOTH_SETTINGS);
									startActivityForResult(intent,
											REQUEST_GO_TO_BLUETOOTH_SETTING);
								}
							})
					.setNegativeButton(R.string.go_to_main_screen,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									final Intent intent = new Intent(
											DeviceConnectionActivity.this,
											MainScreenActivity.class);
									startActivity(intent);
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}

		((ListView) findViewById(R.id.device_list_view))
				.setAdapter(deviceListAdapter);
		((ListView) findViewById(R.id.device_list_view))
				.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> dialogC, View arg1,
							int position, long arg3) {
						// With Bluetooth off, the click only asks to enable it and returns without
						// changing any selection or flag.
						if (!mBluetoothAdapter.isEnabled()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									DeviceConnectionActivity.this);
							builder.setMessage(R.string.on_the_bt_ask_text)
									.setCancelable(false)
									.setPositiveButton(
											R.string.button_on_bt,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													Intent enableBtIntent = new Intent(
															BluetoothAdapter.ACTION_REQUEST_ENABLE);
													startActivityForResult(
															enableBtIntent,
															REQUEST_ENABLE_BT);
												}
											})
									.setNegativeButton(
											R.string.button_go_home_page,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													// Uses DeviceManager.currentActivity as the context,
													// which onCreate sets to this activity.
													Intent intent = new Intent(
															DeviceManager.currentActivity,
															MainScreenActivity.class);
													startActivity(intent);
												}
											});
							AlertDialog alert = builder.create();
							alert.show();
							return;
						}
						// Outside an attempt, every click first shuts down any connection and
						// resets all rows to paired. The reset is posted through the label view so
						// that it runs on the UI thread.
						if (!isConnecting) {
							 ConnectionManager.shutDownConnection();
							((TextView) findViewById(R.id.device_text_lable))
									.post(new Runnable() {
										@Override
										public void run() {
											deviceListAdapter
													.setAllDeviceDisconnected();
										}
									});
							// Check if there is a connected device
							if (isConnected) {
								selectedDevice = null;
								isConnected = false;
								isReConnecting = false;
								DeviceManager.currentBtDeviceAddress = null;
								DeviceManager.currentBtDeviceName = null;
							} else {
								DeviceManager.currentBtDeviceName = null;
								DeviceManager.currentBtDeviceAddress = null;
								// The tapped row is read from the adapter passed to the callback,
								// which is the deviceListAdapter set on this list.
								DeviceListAdapter listAdapter = (DeviceListAdapter) dialogC
										.getAdapter();
								BluetoothDevice bluetoothDevice = mBluetoothAdapter
										.getRemoteDevice(((DeviceObject) listAdapter
												.getItem(position))
												.getMacAddress());
								BluetoothDevice device = mBluetoothAdapter
										.getRemoteDevice(bluetoothDevice
												.getAddress());
								selectedDevice = null;
								selectedDevice = new DeviceObject(device
										.getAddress(), device.getName());
								deviceListAdapter
										.setDeviceConnecting(selectedDevice
												.getMacAddress());

								// The result of the test send is not returned here; it arrives
								// later through the socket listener callbacks. The manager's
								// address is set first so the test object goes to the tapped
								// device.
								String temp = new String("Testing connection");
								// Send a small test file over OPP to check
								// the connection.
								ConnectionManager.shutDownConnection();
								ConnectionManager.getDefaultManager()
										.setBluetoothDeviceAddress(device.getAddress());
								ConnectionManager.sendOppObjectInByte(
										"testingConnection.txt", "*/*",
										temp.getBytes(), null);
								isReConnecting = true;
							}
						}
					}
				});
	}

	/**
	 * Back from Bluetooth settings, the list is reloaded, which may clear the stored device. If a
	 * device remains, the test object is resent so its row's state is checked again. No address is
	 * set on the manager before this send.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_GO_TO_BLUETOOTH_SETTING) {
			loadingDeviceAdapter(false);
			if (DeviceManager.currentBtDeviceAddress != null) {

				String temp = new String("Testing connection");
				// Send a small test file over OPP to check the connection.
				ConnectionManager.shutDownConnection();
				ConnectionManager.sendOppObjectInByte("testingConnection.txt",
						"*/*", temp.getBytes(), null);
				isReConnecting = true;
			}
		}
	}
	
	
	/**
	 * setContentView must run before loadingDeviceAdapter, which looks up the list view. Until
	 * loadingDeviceAdapter runs at the end, deviceListAdapter is null, so the socket callbacks
	 * that use it depend on that final call.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceManager.currentActivity = this;
		setContentView(R.layout.contactshare_device_list);
		IntentFilter filter = new IntentFilter(ACTION_BT_HEADSET_STATE_CHANGED);
		registerReceiver(mBlueToothHeadSetEventReceiver, filter);
		((TextView) findViewById(R.id.device_text_lable))
				.setText(R.string.devices);

		((Button) findViewById(R.id.device_bluetooth_preferences))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								Settings.ACTION_BLUETOOTH_SETTINGS);
						startActivityForResult(intent,
								REQUEST_GO_TO_BLUETOOTH_SETTING);

					}
				});
		((Button) findViewById(R.id.device_button_done))
				.setOnClickListener(new View.OnClickListener() {
					// Commits the tapped device to the manager and DeviceManager. The screen
					// closes only when no attempt or retry is pending; otherwise it stays open
					// after committing.
					@Override
					public void onClick(View v) {
						if (selectedDevice != null) {
							ConnectionManager.getDefaultManager()
									.setBluetoothDeviceAddress(
											selectedDevice.getMacAddress());
							DeviceManager.currentBtDeviceAddress = selectedDevice
									.getMacAddress();
							DeviceManager.currentBtDeviceName = selectedDevice
									.getName();

						}
						if (!isConnecting && !isReConnecting) {
							DeviceConnectionActivity.this.finish();
						}

					}
				});

		ConnectionManager.setSendDelayTimes(0);
		ConnectionManager.getDefaultManager()
				.setOnOppSocketStateChangeListener(
						listener = new ConnectionManager.OnOppSocketStateChangeListener() {

							// UI updates are posted through the label view, while the fields are
							// updated directly on the calling thread. Both read selectedDevice, so
							// this callback expects a row to have been tapped or a stored device
							// restored.
							@Override
							public void socketConnected() {
								((TextView) findViewById(R.id.device_text_lable))
										.post(new Runnable() {
											@Override
											public void run() {
												deviceListAdapter
														.setDeviceConnected(selectedDevice
																.getMacAddress());
												if (dialog != null) {
													dialog.dismiss();
												}
											}
										});
								System.out.println("device connecting");

								DeviceManager.currentBtDeviceAddress = selectedDevice
										.getMacAddress();
								DeviceManager.currentBtDeviceName = selectedDevice
										.getName();

								isConnecting = false;
								isReConnecting = false;
								isConnected = true;
							}

							// Replaces any progress dialog with an indeterminate one that shows
							// the loader layout. It marks as connecting the row whose address
							// matches the manager's current address.
							@Override
							public void socketConnecting() {
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (dialog != null) {
											dialog.dismiss();
										}
										dialog = ProgressDialog.show(
												DeviceConnectionActivity.this,
												"", "", true);
										dialog
												.setContentView(R.layout.contactshare_loader);
										deviceListAdapter
												.setDeviceConnecting(ConnectionManager
														.getDefaultManager()
														.getCurentBluetoothDeviceAddress());
									}
								});
								System.out.println("device connecting");

								isConnecting = true;

							}

							// Acts only when an attempt was in progress and never connected.
							// Dropping an established connection just clears isConnecting at the
							// end. The retry prompt is posted 100 ms later and appears only if
							// Bluetooth is still enabled.
							@Override
							public void socketdisconnected() {
								if (isConnected == false && isConnecting) {
									isConnected = false;
									((TextView) findViewById(R.id.device_text_lable))
											.post(new Runnable() {
												@Override
												public void run() {
													if (dialog != null) {
														dialog.dismiss();
													}
													deviceListAdapter
															.setAllDeviceDisconnected();
												}
											});
									
									if (isReConnecting) {
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												if (BluetoothAdapter
														.getDefaultAdapter()
														.isEnabled()) {
													AlertDialog.Builder builder = new AlertDialog.Builder(
															DeviceConnectionActivity.this);
													builder
															.setMessage(
																	R.string.would_you_like_try_connecting)
															.setTitle(
																	R.string.would_you_like_try_connecting_title)
															.setCancelable(
																	false)
															.setPositiveButton(
																	R.string.try_again,
																	new DialogInterface.OnClickListener() {
																		// Retry resends the test object without calling
																		// shutDownConnection first, and it re-marks the
																		// manager's current device as connecting.
																		public void onClick(
																				DialogInterface dialog,
																				int id) {

																			String temp = new String(
																					"Testing connection");
																			ConnectionManager
																					.sendOppObjectInByte(
																							"testingConnection.txt",
																							"*/*",
																							temp.getBytes(),
																							null);
																			isConnecting = true;
																			isReConnecting = true;
																			deviceListAdapter
																					.setDeviceConnecting(ConnectionManager
																							.getDefaultManager()
																							.getCurentBluetoothDeviceAddress());

																		}
																	})
															.setNegativeButton(
																	R.string.go_to_device_screen,
																	new DialogInterface.OnClickListener() {
																		// Giving up forgets the device everywhere:
																		// DeviceManager, the manager's address, the row
																		// marks and the selection.
																		public void onClick(
																				DialogInterface dialog,
																				int id) {
																			DeviceManager.currentBtDeviceAddress = null;
																			DeviceManager.currentBtDeviceName = null;
																			ConnectionManager
																					.getDefaultManager()
																					.setBluetoothDeviceAddress(
																							null);
																			deviceListAdapter
																					.setAllDeviceDisconnected();
																			selectedDevice = null;
																			isReConnecting = false;
																		}
																	});
													AlertDialog alert = builder
															.create();
													alert.show();
												}
											}
										}, 100);
									}
								}
								isConnecting = false;
							}
						});

		// The check is on the stored name, but the stored address is used too. Setting isConnected
		// means the first row click acts as a disconnect.
		if (DeviceManager.currentBtDeviceName != null) {
			selectedDevice = new DeviceObject(
					DeviceManager.currentBtDeviceAddress,
					DeviceManager.currentBtDeviceName);
			isConnected = true;
		}
		loadingDeviceAdapter(true);
	}

	/**
	 * Undoes what onCreate registered: the headset receiver and the socket listener. Later socket
	 * callbacks then no longer reach this activity's views.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		unregisterReceiver(mBlueToothHeadSetEventReceiver);
		ConnectionManager.getDefaultManager().removeOnOppSocketStateChangeListener(listener);
		if (isConnecting) {
			try {
				isConnecting = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	
	/**
	 * Class Representing a Grouping of a MAC address of the bluetooth device
	 * and their Device name(IE Samsung Flipside, LG Synergy)
	 */
	private class DeviceObject {
		/**
		 * The address is the key matched against stored and manager addresses; the name is only
		 * displayed.
		 */
		private String macAddress;
		private String name;

		/**
		 * 
		 * @param macAddress : the MAC address
		 * @param name : The name of the bluetooth device
		 */
		public DeviceObject(String macAddress, String name) {
			super();
			this.macAddress = macAddress;
			this.name = name;
		}

		public String getMacAddress() {
			return macAddress;
		}

		public String getName() {
			return name;
		}

		public void setMacAddress(String macAddress) {
			this.macAddress = macAddress;
		}

		public void setName(String name) {
			this.name = name;
		}

	}

	/**
	 * An adapter that contain the list of bluetooth devices. This is used to
	 * fill the data in the list view of the bluetooth device.
	 */
	private class DeviceListAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<DeviceObject> deviceList;
		/**
		 * Row labelled connected, or -1 for none.
		 */
		private int deviceConnectedIndex = -1;
		/**
		 * Row labelled connecting, or -1 for none. Both indices can point at rows at once, and
		 * getView checks the connected index first.
		 */
		private int deviceConnectingIndex = -1;

		/**
		 * 
		 * @param c paramter refering to the current Activity
		 */
		public DeviceListAdapter(Context c) {
			mContext = c;
			deviceList = new ArrayList<DeviceObject>();
		}

		/**
		 * 
		 * @param c paramter refering to the current Activity 
		 * @param theMessage ArrayList that contains the device objects
		 */
		public DeviceListAdapter(Context c, ArrayList<DeviceObject> theMessage) {
			// Uses the given list itself as the backing list, so later add calls also change the
			// caller's list.
			deviceList = theMessage;
			mContext = c;
		}

		public void add(DeviceObject deviceObject) {
			deviceList.add(deviceObject);
		}

		/**
		 * Return the size of Arraylist statically typecalled DeviceObject
		 */
		public int getCount() {
			return deviceList.size();
		}

		/**
		 * Return a DeviceObject base on the position that was pass parameter
		 */
		public Object getItem(int position) {
			return deviceList.get(position);
		}

		/**
		 * Get the custom view of a bluetooth device object.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			// Each call builds a new row and ignores convertView. The name sits on the left and
			// the status on the right, each with a 10 px side margin.
			LayoutParams layoutRight = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutRight.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutRight.rightMargin = 10;

			LayoutParams layoutLeft = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutLeft.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutLeft.leftMargin = 10;

			RelativeLayout rl = new RelativeLayout(mContext);
			rl.setPadding(0, 10, 0, 10);

			TextView tvLeft = new TextView(mContext);
			tvLeft.setTextColor(Color.BLACK);
			tvLeft.setTextSize(TEL_TEXT_SIZE);

			TextView tvRight = new TextView(mContext);
			tvRight.setTextColor(Color.BLACK);
			tvRight.setTextSize(TEL_TEXT_SIZE);

			rl.addView(tvLeft, layoutLeft);

			rl.addView(tvRight, layoutRight);

			// Example: if connected and connecting are both 2, row 2 shows the connected label. If
			// connected is -1 and connecting is 2, it shows connecting, and every other row shows
			// paired.
			if (deviceConnectedIndex == position) {
				tvLeft.setText(deviceList.get(position).getName());
				tvRight
						.setText(getString(R.string.devices_connected));
			} else if (deviceConnectingIndex == position) {
				tvLeft.setText(deviceList.get(position).getName());
				tvRight
						.setText(getString(R.string.devices_connecting));
			} else {
				// This list will contain device that are not connectect but are
				// paired.
				tvLeft.setText(deviceList.get(position).getName());
				tvRight.setText(getString(R.string.devices_paired));
			}

			return rl;
		}

		/**
		 * Method that can be called to pass a index of which shows that all
		 * devices are disconnected.
		 */
		public void setAllDeviceDisconnected() {
			// Resets both marks together, and the notify call makes the list redraw every row as
			// paired.
			deviceConnectedIndex = deviceConnectingIndex = -1;
			notifyDataSetChanged();
		}

		/**
		 * Method that sets the index of connected device.
		 * @param deviceAddress: Address of the device in paired
		 */
		public void setDeviceConnected(String deviceAddress) {
			// Takes the first row whose address matches. With no match, the old index is kept, not
			// reset. For example, connected 1 plus an unknown address leaves row 1 labelled
			// connected. Passing null makes contentEquals throw a NullPointerException once the
			// list is not empty.
			for (int i = 0; i < deviceList.size(); i++) {
				if (deviceList.get(i).getMacAddress().contentEquals(
						deviceAddress)) {
					deviceConnectedIndex = i;
					break;
				}
			}

			notifyDataSetChanged();
		}

		/**
		 * Method that sets the index of connecting device.
		 * @param deviceAddress: Address of the device in paired
		 */
		public void setDeviceConnecting(String deviceAddress) {
			// Same matching as setDeviceConnected; it does not clear the connected index, so a row
			// can lose its connecting label to an older connected mark.
			for (int i = 0; i < deviceList.size(); i++) {
				if (deviceList.get(i).getMacAddress().contentEquals(
						deviceAddress)) {
					deviceConnectingIndex = i;
					break;
				}
			}
			notifyDataSetChanged();

		}

		/**
		 * A row's id is simply its position, matching the position-based getItem.
		 */
		public long getItemId(int position) {
			return position;
		}
	}

}
