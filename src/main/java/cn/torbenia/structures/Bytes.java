package cn.torbenia.structures;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import cn.torbenia.duty.Logger;

/**
 * A message buffer: requests are built by appending at the end, replies are read from a cursor.
 * Text is one byte a character (ISO-8859-1) unless a charset is named. A read that runs past the
 * end gives null, or a negative number for an integer, and leaves the cursor where it was.
 */
public class Bytes {
	private byte[] buffer;
	private int length;
	private int offset = 0;

	public Bytes(byte[] data) {
		// The data is copied, so later appends never change the caller's array.
		buffer = (data == null) ? new byte[0] : data.clone();
		length = buffer.length;
	}

	public byte[] getBytes() {
		return Arrays.copyOf(buffer, length);
	}

	/** Appends the bytes; null appends nothing. */
	public void writeBytes(byte[] data) {
		if (data == null) {
			return;
		}
		if (length + data.length > buffer.length) {
			// The buffer at least doubles. For example, a full 4-byte buffer with 10 bytes
			// appended grows to max(8, 14) = 14.
			buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + data.length));
		}
		System.arraycopy(data, 0, buffer, length, data.length);
		length += data.length;
	}

	public void appendBuffer(byte[]... data) {
		for (byte[] b : data) {
			writeBytes(b);
		}
	}

	/** Appends the text, formatted by String.format when arguments are given. */
	public void writeString(String format, Object... args) {
		writeStringBuffer(format, StandardCharsets.ISO_8859_1.name(), args);
	}

	/** Appends the text in the named charset, formatted when arguments are given; a null text appends nothing. */
	public void writeStringBuffer(String format, String charset, Object... args) {
		if (format == null) {
			return;
		}
		// With no arguments the text is used as it is, so a '%' in it is not formatted.
		String text = (args == null || args.length == 0) ? format : String.format(format, args);
		writeBytes(text.getBytes(Charset.forName(charset)));
	}

	/**
	 * setOffset and skipBytes check no bounds. An offset past the end makes remainLength negative,
	 * and every later read gives null or -1.
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void skipBytes(int n) {
		offset += n;
	}

	public int remainLength() {
		return length - offset;
	}

	public String ReadString(int n) {
		byte[] b = ReadByteArray(n);
		return (b == null) ? null : new String(b, StandardCharsets.ISO_8859_1);
	}

	public String ReadString() {
		return ReadString(remainLength());
	}

	/** The next n characters as a decimal number; negative when they are missing or no number. */
	public int ReadInteger(int n) {
		return ReadInteger(n, 10);
	}

	public int ReadInteger(int n, int radix) {
		// On a missing or malformed number the cursor stays put, so the caller can read the same
		// characters another way.
		if (n <= 0 || n > remainLength()) {
			return -1;
		}
		try {
			int value = Integer.parseInt(new String(buffer, offset, n, StandardCharsets.ISO_8859_1), radix);
			offset += n;
			return value;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public byte[] ReadByteArray(int n) {
		// n == 0 gives an empty array and does not move the cursor.
		if (n < 0 || n > remainLength()) {
			return null;
		}
		byte[] b = Arrays.copyOfRange(buffer, offset, offset + n);
		offset += n;
		return b;
	}

	public byte[] ReadByteArray() {
		return ReadByteArray(remainLength());
	}

	/**
	 * The whole size (tag, length and content) of the DER element at the cursor, without moving
	 * it; negative when the header is missing or malformed.
	 */
	public int calcDerBuffLength() {
		if (remainLength() < 2) {
			return -1;
		}
		// The byte after the tag is the DER length. Below 0x80 it is the content length itself: 30
		// 0A gives 12.
		int first = buffer[offset + 1] & 0xff;
		if (first < 0x80) {
			return 2 + first;
		}
		int count = first & 0x7f;
		// At most three length bytes are accepted, so the sum cannot exceed 2 + 3 + 0xFFFFFF and
		// fits in an int. For example, 30 82 01 0A gives 2 + 2 + 266 = 270.
		if (count == 0 || count > 3 || remainLength() < 2 + count) {
			return -1;
		}
		int content = 0;
		for (int i = 0; i < count; i++) {
			content = (content << 8) | (buffer[offset + 2 + i] & 0xff);
		}
		// The content itself may still be shorter than the result; callers compare it with
		// remainLength.
		return 2 + count + content;
	}

	@Override
	public String toString() {
		// The cast passes the array as one argument rather than as the varargs array.
		return Logger.format("%s", (Object) getBytes());
	}
}
