package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the cordless phone's DECT base (a device). It takes the app's RFCOMM
 * connections and answers the BTPacket requests in the layout BTPacket.parse reads
 * (msg_id little-endian in bytes 2-3, the packet's length in bytes 4-5): the version, the
 * call-log count and each call-log entry, from the calls its caller hands it. Alerts are
 * recorded, with no answer. It can be left unreachable, or silent (it answers nothing).
 */
public class DectBase extends RfcommPeer {
	public static final int VERSION_REQ = 0x0001, VERSION_CFM = 0x0002;
	public static final int CALL_LOG_COUNT_REQ = 0x0008, CALL_LOG_COUNT_CFM = 0x0009;
	public static final int CALL_LOG_REQ = 0x000A, CALL_LOG_CFM = 0x000B;
	public static final int NEW_ALERT_IND = 0x000D;

	/** An alert the base received. */
	public static class Alert {
		public final int service;
		public final int count;
		public final String time;

		Alert(int service, int count, String time) {
			this.service = service;
			this.count = count;
			this.time = time;
		}
	}

	private final List<byte[]> calls = new CopyOnWriteArrayList<>();
	private final List<Integer> requests = new CopyOnWriteArrayList<>();
	private final List<Alert> alerts = new CopyOnWriteArrayList<>();
	private volatile boolean silent;

	/** Adds a call to the log; an empty name or number is stored as absent. */
	public void addCall(String name, String number, int month, int day, int hour, int minute) {
		byte[] entry = new byte[37];
		byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
		Arrays.fill(entry, 0, 16, (byte) ' ');
		System.arraycopy(nameBytes, 0, entry, 0, Math.min(16, nameBytes.length));
		entry[16] = (byte) number.length();
		for (int i = 0; i < number.length() && i < 32; i++)
			entry[17 + i / 2] |= (number.charAt(i) - '0') << (i % 2 == 0 ? 4 : 0);
		entry[33] = (byte) month;
		entry[34] = (byte) day;
		entry[35] = (byte) hour;
		entry[36] = (byte) minute;
		calls.add(entry);
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	/** The msg_id of every request received, in order. */
	public List<Integer> requests() {
		return new ArrayList<>(requests);
	}

	public List<Alert> alerts() {
		return new ArrayList<>(alerts);
	}

	@Override
	protected int packetLength(byte[] data, int offset) {
		return data.length - offset < 6 ? -1 : shortAt(data, offset + 4);
	}

	@Override
	protected void received(byte[] packet, OutputStream toApp) throws IOException {
		int msgId = shortAt(packet, 2);
		requests.add(msgId);
		if (msgId == NEW_ALERT_IND) {
			alerts.add(new Alert(packet[6], packet[7], new String(packet, 8, packet.length - 8, StandardCharsets.US_ASCII)));
			return;
		}
		if (silent)
			return;
		if (msgId == VERSION_REQ) {
			toApp.write(reply(VERSION_CFM, 6));
		} else if (msgId == CALL_LOG_COUNT_REQ) {
			byte[] reply = reply(CALL_LOG_COUNT_CFM, 9);
			putShort(reply, 7, calls.size());
			toApp.write(reply);
		} else if (msgId == CALL_LOG_REQ && shortAt(packet, 6) < calls.size()) {
			int index = shortAt(packet, 6);
			byte[] reply = reply(CALL_LOG_CFM, 48);
			putShort(reply, 7, index);
			System.arraycopy(calls.get(index), 0, reply, 11, 37);
			toApp.write(reply);
		}
	}

	// Header from the base to the app; byte 6, the result, stays 0 (OK)
	private static byte[] reply(int msgId, int length) {
		byte[] reply = new byte[length];
		reply[0] = 0x02;
		reply[1] = 0x01;
		putShort(reply, 2, msgId);
		putShort(reply, 4, length);
		return reply;
	}

	private static int shortAt(byte[] data, int offset) {
		return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
	}

	private static void putShort(byte[] data, int offset, int value) {
		data[offset] = (byte) value;
		data[offset + 1] = (byte) (value >> 8);
	}
}
