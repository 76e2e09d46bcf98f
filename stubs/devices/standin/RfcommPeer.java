package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Common part of the device stand-ins: the far end of the app's RFCOMM connections in
 * Robolectric. Robolectric hands every connection the same socket until
 * ShadowBluetoothDevice.reset(), so the peer takes each socket once the app has connected it,
 * resets at once for the app's next connection, and talks through the socket's pipes until
 * the app closes it.
 */
abstract class RfcommPeer {
	private final BluetoothDevice anyDevice = ShadowBluetoothDevice.newInstance("00:00:00:00:00:00");
	private volatile boolean running;
	private volatile boolean reachable = true;
	private Thread thread;

	/** Length of the packet that starts at offset, or -1 while its header is incomplete. */
	protected abstract int packetLength(byte[] data, int offset);

	/** Handles one whole packet from the app; answers go to toApp. */
	protected abstract void received(byte[] packet, OutputStream toApp) throws IOException;

	public void start() {
		running = true;
		thread = new Thread(this::serve, getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() throws InterruptedException {
		running = false;
		thread.join();
	}

	/** The app's connections to an unreachable peer fail after a while, as a page times out. */
	public synchronized void setReachable(boolean reachable) throws IOException {
		this.reachable = reachable;
		if (reachable) {
			appSocket().close();
			ShadowBluetoothDevice.reset();
		} else {
			shadowOf(appSocket()).blockConnect();
		}
	}

	private BluetoothSocket appSocket() throws IOException {
		return anyDevice.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	private void serve() {
		while (running) {
			try {
				BluetoothSocket socket = appSocket();
				if (!reachable && socket.isConnected()) {
					Thread.sleep(200);
					// Held while the next socket is made and blocked, so that a peer made
					// reachable meanwhile frees the socket that the app's next connection gets
					synchronized (this) {
						if (!reachable) {
							socket.close();
							ShadowBluetoothDevice.reset();
							shadowOf(appSocket()).blockConnect();
						}
					}
				} else if (reachable && socket.isConnected()) {
					ShadowBluetoothDevice.reset();
					// Each link has a thread of its own: once it has ended, the app's reads fail
					// as they do on a closed link
					Thread link = new Thread(() -> talk(socket));
					link.start();
					link.join();
				}
			} catch (IOException e) {
			} catch (InterruptedException e) {
				return;
			}
			pause();
		}
	}

	private void talk(BluetoothSocket socket) {
		InputStream fromApp = shadowOf(socket).getOutputStreamSink();
		OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
		ByteArrayOutputStream pending = new ByteArrayOutputStream();
		try {
			while (running && socket.isConnected()) {
				int available = fromApp.available();
				if (available == 0) {
					pause();
					continue;
				}
				byte[] buffer = new byte[available];
				pending.write(buffer, 0, fromApp.read(buffer));
				byte[] data = pending.toByteArray();
				int offset = 0;
				int length;
				while ((length = packetLength(data, offset)) > 0 && data.length - offset >= length) {
					received(Arrays.copyOfRange(data, offset, offset + length), toApp);
					// A pipe's reader waits up to a second unless the writer flushes
					toApp.flush();
					offset += length;
				}
				pending.reset();
				pending.write(data, offset, data.length - offset);
			}
		} catch (IOException e) {
		}
	}

	private static void pause() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
