package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the STAND-IN HSM: one request body, read field by field from a cursor after the
 * command code, and the reply the handler builds (status "00" unless refused).
 */
public class Request {
	final Device device;
	final byte[] body;
	final String code;
	int pos = 2;
	private String status = "00";
	private final ByteArrayOutputStream payload = new ByteArrayOutputStream();
	/** Frames sent after the reply, on the same connection. */
	final List<byte[]> frames = new ArrayList<byte[]>();

	Request(Device device, byte[] body) {
		this.device = device;
		this.body = body;
		this.code = new String(body, 0, Math.min(2, body.length), StandardCharsets.ISO_8859_1);
	}

	// reading

	public int remain() {
		return body.length - pos;
	}

	public char peek() {
		return (char) (body[pos] & 0xff);
	}

	public byte[] bytes(int n) throws Device.Refused {
		if (n < 0 || n > remain()) {
			throw new Device.Refused("15");
		}
		pos += n;
		return Arrays.copyOfRange(body, pos - n, pos);
	}

	public String text(int n) throws Device.Refused {
		return new String(bytes(n), StandardCharsets.ISO_8859_1);
	}

	public byte[] rest() throws Device.Refused {
		return bytes(remain());
	}

	/** n decimal digits. */
	public int dec(int n) throws Device.Refused {
		return number(n, 10);
	}

	/** n hex digits. */
	public int hex(int n) throws Device.Refused {
		return number(n, 16);
	}

	/** Reads the text that must stand at the cursor. */
	public void expect(String text) throws Device.Refused {
		if (!text(text.length()).equals(text)) {
			throw new Device.Refused("15");
		}
	}

	private int number(int n, int radix) throws Device.Refused {
		try {
			return Integer.parseInt(text(n).trim(), radix);
		} catch (NumberFormatException e) {
			throw new Device.Refused("15");
		}
	}

	// replying

	public Request put(byte[] data) {
		payload.write(data, 0, data.length);
		return this;
	}

	public Request put(String text) {
		return put(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** A field of this width, filled with hex digits drawn from a digest of the request. */
	public String shape(int width) {
		StringBuilder sb = new StringBuilder();
		byte[] seed = body;
		while (sb.length() < width) {
			seed = Crypto.digest("SHA-256", seed);
			for (byte b : seed) {
				sb.append(String.format("%02X", b));
			}
		}
		return sb.substring(0, width);
	}

	/** n bytes drawn from a digest of the request (those of shape(2n)). */
	public byte[] shapeBytes(int n) {
		String s = shape(2 * n);
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/** Puts the data after its length as four decimal digits. */
	public Request counted(byte[] data) {
		return put(String.format("%04d", data.length)).put(data);
	}

	/** Pushes one more frame (code and status) after the reply. */
	public void then(String frame) {
		frames.add(frame.getBytes(StandardCharsets.ISO_8859_1));
	}

	void refuse(String status) {
		this.status = status;
		payload.reset();
		frames.clear();
	}

	byte[] reply() {
		byte[] data = payload.toByteArray();
		byte[] reply = new byte[4 + data.length];
		reply[0] = body[0];
		reply[1] = (byte) (body[1] + 1);
		reply[2] = (byte) status.charAt(0);
		reply[3] = (byte) status.charAt(1);
		System.arraycopy(data, 0, reply, 4, data.length);
		return reply;
	}

	/** A field of this width, decimal digits drawn from a digest of the request. */
	public String digits(int width) {
		StringBuilder sb = new StringBuilder();
		for (char c : shape(width).toCharArray()) {
			sb.append(Character.digit(c, 16) % 10);
		}
		return sb.toString();
	}

	/** How many requests its connection carried before this one (1 for the first after the heartbeat). */
	int before;
}
