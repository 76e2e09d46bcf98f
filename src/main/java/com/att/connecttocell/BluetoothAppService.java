package com.att.connecttocell;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The Bluetooth serial (RFCOMM) link to the DECT base. It connects off the main thread,
 * reads what the base sends and writes the app's packets, and reports each step to the
 * Handler with the message types of BluetoothAppActivity.
 * States: 0 not started, 1 started with no link, 2 connecting, 3 connected.
 */
public class BluetoothAppService {
	// Serial port service of the base
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Where BluetoothAppActivity goes on once the link is confirmed
	public static String fallbackActivity = "BluetoothAppActivity";

	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState = 0;

	public BluetoothAppService(Context context, Handler handler) {
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(BluetoothAppActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	public synchronized void start() {
		cancelThreads();
		setState(1);
	}

	public synchronized void connect(BluetoothDevice device, boolean secure) {
		cancelThreads();
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		setState(2);
	}

	public synchronized void stop() {
		cancelThreads();
		setState(0);
	}

	public void write(byte[] out) {
		ConnectedThread connectedThread;
		synchronized (this) {
			if (mState != 3)
				return;
			connectedThread = mConnectedThread;
		}
		connectedThread.write(out);
	}

	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private synchronized void connected(ConnectThread thread, BluetoothSocket socket, BluetoothDevice device) {
		if (mConnectThread != thread) {
			// Dropped while connecting
			close(socket);
			return;
		}
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		Message msg = mHandler.obtainMessage(BluetoothAppActivity.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothAppActivity.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(3);
		mConnectedThread.start();
	}

	private synchronized void connectionFailed(ConnectThread thread) {
		if (mConnectThread != thread)
			return;
		mConnectThread = null;
		mHandler.obtainMessage(BluetoothAppActivity.MESSAGE_NOT_SUPPORT).sendToTarget();
		setState(1);
	}

	private synchronized void connectionLost(ConnectedThread thread) {
		if (mConnectedThread != thread)
			return;
		thread.cancel();
		mConnectedThread = null;
		setState(1);
	}

	private static void close(BluetoothSocket socket) {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private final boolean mmSecure;
		private volatile BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			mmSecure = secure;
		}

		@Override
		public void run() {
			try {
				mmSocket = mmSecure ? mmDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
						: mmDevice.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
				mmSocket.connect();
			} catch (IOException e) {
				close(mmSocket);
				connectionFailed(this);
				return;
			}
			connected(this, mmSocket, mmDevice);
		}

		void cancel() {
			close(mmSocket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
		}

		@Override
		public void run() {
			try {
				InputStream in = mmSocket.getInputStream();
				while (true) {
					byte[] buffer = new byte[1024];
					int bytes = in.read(buffer);
					if (bytes < 0)
						break;
					mHandler.obtainMessage(BluetoothAppActivity.MESSAGE_READ, bytes, -1, buffer).sendToTarget();
				}
			} catch (IOException e) {
			}
			connectionLost(this);
		}

		void write(byte[] buffer) {
			try {
				OutputStream out = mmSocket.getOutputStream();
				out.write(buffer);
				mHandler.obtainMessage(BluetoothAppActivity.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
			}
		}

		void cancel() {
			close(mmSocket);
		}
	}
}
