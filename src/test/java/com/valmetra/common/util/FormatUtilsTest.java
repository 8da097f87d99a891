/*
 * Plain JUnit checks of FormatUtils with no Android runtime: one example for each conversion and
 * each predicate.
 */
package com.valmetra.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FormatUtilsTest {

	@Test
	public void convertsIdsHexAndNumbers() {
		assertEquals("0000fff0-0000-1000-8000-00805f9b34fb", FormatUtils.convert16to128UUID("FFF0"));
		assertEquals("00000ab1", FormatUtils.addPre0ForHexString("ab1", 8));
		assertArrayEquals(new byte[] { (byte) 0xaa, 0x14, 0x06, 0x11 },
				FormatUtils.hexString2ByteArray("aa140611"));
		assertEquals("aa140611ff", FormatUtils.bytesToHexString(
				new byte[] { (byte) 0xaa, 0x14, 0x06, 0x11, (byte) 0xff }));
		// 10001 is 0x2711, so the high byte 0x27 comes first, then 0x11.
		assertArrayEquals(new byte[] { 0x27, 0x11 }, FormatUtils.short2Byte((short) 10001));
		byte[] into = new byte[4];
		// The cast turns 65535 into -1, whose two bytes are still 0xff 0xff; they are written at
		// offset 2, and the first two bytes stay untouched.
		FormatUtils.short2Byte((short) 65535, into, 2);
		assertArrayEquals(new byte[] { 0, 0, (byte) 0xff, (byte) 0xff }, into);
		assertEquals(0x0102ff, FormatUtils.byte2Int(new byte[] { 1, 2, (byte) 0xff }));
	}

	@Test
	public void checksHexAndZero() {
		assertTrue(FormatUtils.isHex("e2C56db5"));
		assertFalse(FormatUtils.isHex("e2c56g"));
		// The empty string is not hex, because the pattern needs at least one digit.
		assertFalse(FormatUtils.isHex(""));
		assertTrue(FormatUtils.isZero(new byte[16]));
		assertFalse(FormatUtils.isZero(new byte[] { 0, 0, 1 }));
	}
}
