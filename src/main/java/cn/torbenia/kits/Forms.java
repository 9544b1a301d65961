package cn.torbenia.kits;

/**
 * Conversions between bytes, hex text and numbers.
 */
public class Forms {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** Upper-case hex of the bytes; "" for null. */
	public static String byteToHexString(byte[] data) {
		if (data == null) {
			return "";
		}
		char[] text = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The mask removes the sign extension of negative bytes, so (byte) 0xA5 gives "A5".
			text[2 * i] = HEX[(data[i] >> 4) & 0x0f];
			text[2 * i + 1] = HEX[data[i] & 0x0f];
		}
		return new String(text);
	}

	/** The bytes of hex text (either case); an odd last digit is dropped. */
	public static byte[] hexStringToByte(String hex) {
		// "ABC" gives {0xAB}. A non-hex pair throws NumberFormatException.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	public static byte[] hexStringToByteArray(String hex) {
		return hexStringToByte(hex);
	}

	/** A number as big-endian bytes without leading zero bytes (at least one byte). */
	public static byte[] int2bytes(int value) {
		int size = 4;
		// The unsigned shift makes a negative value keep all 4 bytes. 0 gives {0x00}, and 300
		// gives {0x01, 0x2C}.
		while (size > 1 && (value >>> ((size - 1) * 8)) == 0) {
			size--;
		}
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = (byte) (value >>> ((size - 1 - i) * 8));
		}
		return data;
	}

	/** a[offA..offA+lenA) XOR b[offB..offB+lenB), as long as the shorter. */
	public static byte[] bytesXor(byte[] a, int offA, int lenA, byte[] b, int offB, int lenB) {
		// Offsets and lengths are not checked; a range past either array throws
		// ArrayIndexOutOfBoundsException.
		byte[] result = new byte[Math.min(lenA, lenB)];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) (a[offA + i] ^ b[offB + i]);
		}
		return result;
	}
}
