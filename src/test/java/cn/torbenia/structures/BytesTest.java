/*
 * Checks that Bytes answers reads beyond its data with null or a negative number instead of
 * throwing, and that a failed read leaves the offset where it was.
 */
package cn.torbenia.structures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Reads past the end give null or a negative number, as the parsers expect. */
public class BytesTest {

	@Test
	public void readsPastTheEndGiveNullOrNegative() {
		Bytes b = new Bytes("ND0012ab".getBytes());
		b.setOffset(4);
		assertNull(b.ReadString(5));
		assertNull(b.ReadString(-1));
		assertNull(b.ReadByteArray(5));
		assertTrue(b.ReadInteger(5) < 0);
		// Failed reads do not move the offset, so the radix-16 read still finds "12ab" and uses up
		// the rest.
		assertTrue(b.ReadInteger(4) < 0); // "12ab" is no decimal number
		assertEquals(0x12ab, b.ReadInteger(4, 16));
		assertEquals("", b.ReadString());
		assertTrue(b.calcDerBuffLength() < 0);
	}

	@Test
	public void derLengthIsMeasuredWithoutMoving() {
		byte[] der = new byte[0x84];
		der[0] = 0x30;
		der[1] = (byte) 0x81;
		// Tag 0x30 and long-form length 0x81 with one byte 0x81: 129 content bytes plus 3 header
		// bytes is 0x84.
		der[2] = (byte) 0x81;
		Bytes b = new Bytes(der);
		assertEquals(0x84, b.calcDerBuffLength());
		assertArrayEquals(der, b.ReadByteArray(b.calcDerBuffLength()));
	}
}
