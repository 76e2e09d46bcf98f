package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the phone that receives the contacts (a device): an OBEX Object Push server
 * on the app's RFCOMM connections. Each packet is an opcode, a 2-byte big-endian length of
 * the whole packet, then fields and headers. CONNECT, PUT and DISCONNECT are answered; the
 * objects received whole (name and body) are kept in order. It can be told to refuse the
 * next objects, which it answers with Forbidden.
 */
public class ReceivingPhone extends RfcommPeer {
	private static final int CONNECT = 0x80, DISCONNECT = 0x81, PUT = 0x02, PUT_FINAL = 0x82;
	private static final int CONTINUE = 0x90, SUCCESS = 0xA0, FORBIDDEN = 0xC3, BAD_REQUEST = 0xC0;
	private static final int NAME = 0x01, TYPE = 0x42, LENGTH = 0xC3, BODY = 0x48, END_OF_BODY = 0x49;

	/** An object received whole. */
	public static class Received {
		public final String name;
		public final String type;
		public final byte[] body;

		Received(String name, String type, byte[] body) {
			this.name = name;
			this.type = type;
			this.body = body;
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	private final List<Received> objects = new CopyOnWriteArrayList<>();
	private volatile int refusals;
	// The object being put
	private String name;
	private String type;
	private ByteArrayOutputStream body;

	public void refuseNextObjects(int count) {
		refusals = count;
	}

	public List<Received> objects() {
		return new ArrayList<>(objects);
	}

	@Override
	protected int packetLength(byte[] data, int offset) {
		return data.length - offset < 3 ? -1 : (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff);
	}

	@Override
	protected void received(byte[] packet, OutputStream toApp) throws IOException {
		int opcode = packet[0] & 0xff;
		if (opcode == CONNECT) {
			// OBEX 1.0, no flags, packets up to 2048 bytes
			toApp.write(new byte[] { (byte) SUCCESS, 0, 7, 0x10, 0, 0x08, 0 });
		} else if (opcode == DISCONNECT) {
			toApp.write(response(SUCCESS));
		} else if (opcode == PUT || opcode == PUT_FINAL) {
			if (body == null) {
				if (refusals > 0) {
					refusals--;
					toApp.write(response(FORBIDDEN));
					return;
				}
				body = new ByteArrayOutputStream();
			}
			readHeaders(packet);
			if (opcode == PUT) {
				toApp.write(response(CONTINUE));
			} else {
				objects.add(new Received(name, type, body.toByteArray()));
				name = type = null;
				body = null;
				toApp.write(response(SUCCESS));
			}
		} else {
			toApp.write(response(BAD_REQUEST));
		}
	}

	// The two high bits of a header id give its encoding: text or bytes with a 2-byte
	// length, a 1-byte or a 4-byte value
	private void readHeaders(byte[] packet) {
		int i = 3;
		while (i < packet.length) {
			int id = packet[i] & 0xff;
			int encoding = id & 0xC0;
			int length = encoding == 0x80 ? 2 : encoding == 0xC0 ? 5
					: (packet[i + 1] & 0xff) << 8 | (packet[i + 2] & 0xff);
			if (id == NAME)
				name = new String(packet, i + 3, length - 5, StandardCharsets.UTF_16BE);
			else if (id == TYPE)
				type = new String(packet, i + 3, length - 4, StandardCharsets.US_ASCII);
			else if (id == BODY || id == END_OF_BODY)
				body.write(packet, i + 3, length - 3);
			else if (id != LENGTH)
				throw new IllegalArgumentException("unexpected header " + id);
			i += length;
		}
	}

	private static byte[] response(int code) {
		return new byte[] { (byte) code, 0, 3 };
	}
}
