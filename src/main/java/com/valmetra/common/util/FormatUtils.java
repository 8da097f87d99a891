/*
 * Stateless static helpers that move between hex text, byte arrays and numbers, all
 * most-significant-first. They chain: isHex checks text, addPre0ForHexString pads it to a fixed
 * width and hexString2ByteArray turns it into bytes. bytesToHexString and byte2Int go the other
 * way, for values read back.
 */
package com.valmetra.common.util;

import java.util.Locale;

/**
 * Conversions between hex strings, bytes and numbers as the beacon sends and takes them.
 */
public class FormatUtils {

	/**
	 * A 16-bit id on the Bluetooth base UUID: "FFF0" gives
	 * "0000fff0-0000-1000-8000-00805f9b34fb".
	 */
	public static String convert16to128UUID(String uuid16) {
		return "0000" + uuid16.toLowerCase(Locale.US) + "-0000-1000-8000-00805f9b34fb";
	}

	/**
	 * True for a non-empty string of hex digits only, in either case.
	 */
	public static boolean isHex(String str) {
		return str != null && str.matches("[0-9a-fA-F]+");
	}

	/**
	 * Left-pads hex with '0' up to length; a longer string is returned as it is.
	 */
	public static String addPre0ForHexString(String hex, int length) {
		StringBuilder builder = new StringBuilder(hex);
		while (builder.length() < length) {
			builder.insert(0, '0');
		}
		return builder.toString();
	}

	/**
	 * "0aff" gives { 0x0a, 0xff }: two hex digits a byte.
	 */
	public static byte[] hexString2ByteArray(String hex) {
		// An odd length drops the last digit: "abc" gives one byte, 0xab. Text that is not hex
		// throws NumberFormatException from parseInt.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * Lower-case hex, two digits a byte; "" for null.
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		if (bytes != null) {
			for (byte b : bytes) {
				// The mask stops a negative byte being printed sign-extended: (byte) 0xaa prints
				// as "aa".
				builder.append(String.format("%02x", b & 0xff));
			}
		}
		return builder.toString();
	}

	/**
	 * Two bytes, most significant first, as iBeacon sends major and minor.
	 */
	public static byte[] short2Byte(short value) {
		byte[] bytes = new byte[2];
		short2Byte(value, bytes, 0);
		return bytes;
	}

	public static void short2Byte(short value, byte[] into, int offset) {
		// Only the low 16 bits are kept: 10001 gives 0x27, 0x11.
		into[offset] = (byte) (value >> 8);
		into[offset + 1] = (byte) value;
	}

	/**
	 * An empty array counts as zero.
	 */
	public static boolean isZero(byte[] bytes) {
		for (byte b : bytes) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The bytes as an unsigned number, most significant first.
	 */
	public static int byte2Int(byte[] bytes) {
		int value = 0;
		for (byte b : bytes) {
			// Beyond four bytes the earlier bytes shift out of the int, and four bytes of 0xff
			// give -1.
			value = (value << 8) | (b & 0xff);
		}
		return value;
	}
}
