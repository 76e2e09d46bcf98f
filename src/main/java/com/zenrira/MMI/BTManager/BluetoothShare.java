package com.zenrira.MMI.BTManager;

import android.net.Uri;

/**
 * The Bluetooth share provider that queues objects for OBEX Object Push.
 */
public class BluetoothShare {
	public static final Uri CONTENT_URI = Uri.parse("content://com.android.bluetooth.opp/btopp");
}
