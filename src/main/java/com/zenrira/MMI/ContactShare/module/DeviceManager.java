/*
 * Holds process-wide static state: screen size, the current activity, the Bluetooth socket and
 * device identity, and a shared contact list. CharacterSelectionBar reads currentActivity, so it
 * must be set before that view is built.
 */
package com.zenrira.MMI.ContactShare.module;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.view.Display;

import java.util.ArrayList;

public class DeviceManager {
	public static Display screenDisplay;
        public static int deviceHeightPixels = 0;
        public static int deviceWidthPixels = 0;
        
        public static Activity currentActivity;
	public static BluetoothSocket btSocket;
	public static String currentBtDeviceName;
	public static String currentBtDeviceAddress;
	
	public static ArrayList<Contact> contactList = new ArrayList<Contact>();
	
	
	
}
