package com.zenrira.MMI.BTManager;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class BluetoothOppPacketTest {
	private final BluetoothOppPacket packets = new BluetoothOppPacket();

	@Test
	public void connectAndDisconnectPackets() {
		assertArrayEquals(new byte[] { (byte) 0x80, 0, 7, 0x10, 0, 0x08, 0 }, packets.connectPacket((short) 0));
		assertArrayEquals(new byte[] { (byte) 0x81, 0, 3 }, packets.disconnectPacket());
	}

	@Test
	public void putHeaderPacketCarriesTypeLengthAndName() throws Exception {
		byte[] expected = { 0x02, 0, 24, 0x42, 0, 7, '*', '/', '*', 0, (byte) 0xC3, 0, 0, 0x01, 0x2C, 0x01, 0, 11, 0,
				'a', 0, '.', 0, 'b', 0, 0 };
		expected[2] = (byte) expected.length;
		assertArrayEquals(expected, packets.putFileHeaderPacket("a.b", "*/*", false, 303, 300));
	}

	@Test
	public void bodyPacketsEndWithTheFinalBit() {
		byte[] body = "BEGIN:VCARD".getBytes(StandardCharsets.US_ASCII);
		byte[] part = packets.putPartOfFileToPacket(body, 5, false);
		assertArrayEquals(new byte[] { 0x02, 0, 11, 0x48, 0, 8, 'B', 'E', 'G', 'I', 'N' }, part);
		byte[] last = packets.putPartOfFileToPacket(body, 3, true);
		assertArrayEquals(new byte[] { (byte) 0x82, 0, 9, 0x49, 0, 6, 'B', 'E', 'G' }, last);
	}
}
