package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the STAND-IN HSM: the symmetric data commands: encrypt, decrypt and translate data.
 * Computed for real in the plain case (no dispersal, session flag 0, a key other than SM1): the key's
 * flag picks the cipher, the mode flag ECB/CBC/CFB/OFB, the pad flag the padding. Otherwise, and for
 * XB XC XE XF, only the layout the client parses is answered.
 */
public class SymmetricCommands {

	static void register(Device device) {
		device.commands.put("S3", r -> s3(r, true));
		device.commands.put("S4", r -> s3(r, false));
		device.commands.put("Q4", r -> {
			int mode = r.hex(2);
			while (r.remain() > 0 && Character.digit(r.peek(), 16) >= 0) {
				r.pos++; // the key identifier
			}
			Op op = fields(r, mode);
			byte[] data = r.bytes(r.hex(4));
			op.iv = mode == 0 ? null : iv(r.text(r.remain()));
			reply(r, op.real() ? op.run(false, data) : shaped(r, data.length));
		});
		device.commands.put("S5", r -> {
			Op src = s5Side(r);
			Op dst = s5Side(r);
			byte[] data = r.bytes(r.hex(4));
			reply(r, src.real() && dst.real() ? dst.run(true, src.run(false, data)) : shaped(r, data.length));
		});
		device.commands.put("SW", r -> {
			boolean encrypt = r.text(1).equals("0");
			int mode = r.hex(2);
			r.text(3);
			Op op = fields(r, mode);
			byte[][] blocks = new byte[r.dec(2)][];
			for (int i = 0; i < blocks.length; i++) {
				blocks[i] = r.bytes(r.hex(4));
			}
			op.iv = mode == 0 ? null : iv(r.text(r.remain()));
			for (byte[] block : blocks) {
				reply(r, op.real() ? op.run(encrypt, block) : shaped(r, block.length));
			}
		});
		device.commands.put("D3", r -> d3(r, true));
		device.commands.put("D4", r -> d3(r, false));
		device.commands.put("E0", SymmetricCommands::e0);
		device.commands.put("I3", r -> i3(r, true));
		device.commands.put("I4", r -> i3(r, false));
		device.commands.put("I5", r -> {
			Op src = vsmSide(r, true);
			Op dst = vsmSide(r, true);
			byte[] data = Crypto.unhex(r.text(2 * r.hex(4)));
			byte[] out = src.real() && dst.real() ? dst.run(true, src.run(false, data)) : shaped(r, data.length);
			r.put(String.format("%04X", out.length)).put(Crypto.hex(out));
		});
		device.commands.put("T2", r -> gcm(r, true));
		device.commands.put("T3", r -> gcm(r, false));
		// shaped: %04d n and 2n digits, n the data's length
		for (String code : new String[] { "XB", "XC", "XE", "XF" }) {
			// This stub ignores the key, random and seed and answers 2n characters of filler,
			// while the device computes the result.
			device.commands.put(code, r -> {
				r.text(5);
				Keys.read(r);
				r.text(2 * r.dec(4)); // random
				r.text(2 * r.dec(4)); // seed
				r.text(code.equals("XC") || code.equals("XF") ? 2 * r.dec(4) : 32); // IV
				int n = r.dec(4);
				r.put(String.format("%04d", n)).put(r.shape(2 * n));
			});
		}
	}

	/** One key with its mode, padding and IV; plain when neither dispersal nor a session key is asked. */
	static class Op {
		int mode;
		Keys.Key key;
		int pad;
		byte[] iv;
		boolean plain;

		boolean real() {
			return plain && key.flag != 'P';
		}

		byte[] run(boolean encrypt, byte[] data) throws Exception {
			if (encrypt) {
				return Crypto.cipher(true, key.flag, key.value, mode, iv, Crypto.pad(pad, data, Crypto.blockSize(key.flag)));
			}
			return Crypto.unpad(pad, Crypto.cipher(false, key.flag, key.value, mode, iv, data));
		}
	}

	/** IV hex text; none is zeros. */
	static byte[] iv(String hex) throws Device.Refused {
		return hex.isEmpty() ? null : Crypto.unhex(hex);
	}

	/** The shape of n bytes of output. */
	static byte[] shaped(Request r, int n) {
		return r.shape(n).getBytes(StandardCharsets.ISO_8859_1);
	}

	/** %04X length and the bytes. */
	static void reply(Request r, byte[] out) {
		r.put(String.format("%04X", out.length)).put(out);
	}

	/**
	 * The S3 fields from the key on: key, %02X count of 32-digit dispersal factors, %02X session
	 * flag with its factor (16 digits for 1, 32 for 2 and 5), %02X pad flag.
	 */
	static Op fields(Request r, int mode) throws Device.Refused {
		return fields(r, mode, Keys.read(r));
	}

	static Op fields(Request r, int mode, Keys.Key key) throws Device.Refused {
		Op op = new Op();
		op.mode = mode;
		op.key = key;
		int count = r.hex(2);
		r.text(32 * count);
		int session = r.hex(2);
		r.text(session == 1 ? 16 : session == 2 || session == 5 ? 32 : 0);
		op.pad = r.hex(2);
		// Only with no dispersal factor and session flag 0 does this stub compute. Otherwise it
		// answers filler of the data's length, while the device computes with the key the factors
		// give.
		op.plain = count == 0 && session == 0;
		return op;
	}

	/** S3, S4: mode, key type, fields, %04X n, n bytes, the IV to the end. */
	static void s3(Request r, boolean encrypt) throws Exception {
		int mode = r.hex(2);
		r.text(3);
		Op op = fields(r, mode);
		byte[] data = r.bytes(r.hex(4));
		op.iv = mode == 0 ? null : iv(r.text(r.remain()));
		reply(r, op.real() ? op.run(encrypt, data) : shaped(r, data.length));
	}

	/** One side of S5: mode, key type, fields, and an IV of the key's block unless mode 0. */
	static Op s5Side(Request r) throws Device.Refused {
		int mode = r.hex(2);
		r.text(3);
		Op op = fields(r, mode);
		op.iv = mode == 0 ? null : Crypto.unhex(r.text(2 * Crypto.blockSize(op.key.flag)));
		return op;
	}

	/**
	 * D3, D4: %02d mode, key type, key, %02d count of 16-digit dispersal factors, %02d session type
	 * (1 and 2 with a 4-digit factor), pad flag, %04X n, 2n hex digits, the IV to the end. Replies
	 * %04X n and 2n hex digits.
	 */
	static void d3(Request r, boolean encrypt) throws Exception {
		Op op = new Op();
		op.mode = r.dec(2);
		r.text(3);
		op.key = Keys.read(r);
		int count = r.dec(2);
		r.text(16 * count);
		int session = r.dec(2);
		r.text(session == 1 || session == 2 ? 4 : 0);
		op.pad = r.hex(2);
		op.plain = count == 0 && session == 0;
		byte[] data = Crypto.unhex(r.text(2 * r.hex(4)));
		op.iv = op.mode == 0 ? null : iv(r.text(r.remain()));
		byte[] out = op.real() ? op.run(encrypt, data) : shaped(r, data.length);
		r.put(String.format("%04X", out.length)).put(Crypto.hex(out));
	}

	/**
	 * E0: mode flag, 0 encrypt or 1 decrypt, IV flag (1 none, 2-4 an IV of the key's block; 2 with
	 * CBC or CFB also returns the next IV), dispersal count (0), key, data in (0 bytes, 1 hex), data
	 * out, for ECB and OFB a padding field (on, length, 000, type: 0 80 00.., 1 PKCS#5; to the
	 * cipher's block), the IV, %03X n and the data. Replies one character, %03X n and the result.
	 */
	static void e0(Request r) throws Exception {
		Op op = new Op();
		op.mode = r.dec(1);
		boolean encrypt = r.dec(1) == 0;
		int ivFlag = r.dec(1);
		op.plain = r.dec(1) == 0;
		op.key = Keys.read(r);
		int in = r.dec(1);
		int out = r.dec(1);
		op.pad = 5;
		if (op.mode == 0 || op.mode == 3) {
			String padding = r.text(6);
			op.pad = padding.charAt(0) == '0' ? 5 : padding.charAt(5) == '1' ? 4 : 1;
		}
		op.iv = ivFlag == 1 ? null : Crypto.unhex(r.text(2 * Crypto.blockSize(op.key.flag)));
		int n = r.hex(3);
		byte[] data = in == 0 ? r.bytes(n) : Crypto.unhex(r.text(2 * n));
		byte[] result = op.real() ? op.run(encrypt, data) : shaped(r, data.length);
		r.put(r.shape(1)).put(String.format("%03X", result.length));
		r.put(out == 0 ? result : Crypto.hex(result).getBytes(StandardCharsets.ISO_8859_1));
		if (ivFlag == 2 && (op.mode == 1 || op.mode == 2)) {
			byte[] cipher = encrypt ? result : data;
			r.put(Crypto.hex(Arrays.copyOfRange(cipher, Math.max(0, cipher.length - Crypto.blockSize(op.key.flag)), cipher.length)));
		}
	}

	/**
	 * I3, I4. The two clients lay them out differently; after the key, a VSM1310 request is hex
	 * digits only and its length field accounts for all the rest (see vsm).
	 * SJJ1310 I3: mode and key type, fields, %04X n, n bytes, IV; mode flag 0 decrypt, 1 encrypt
	 * ECB, 2 encrypt CBC, 3 decrypt ECB; replies %04X n, n bytes and one key-version byte. A bare
	 * I3 (the isSupportI3I4 probe) is answered with status 15.
	 * SJJ1310 I4: mode, key type, key, %02d key version, fields, %04X n, n bytes, IV, P%04d and an
	 * end text; decrypts; replies %04X n and n bytes.
	 * VSM1310: see vsmSide, then %04X n, 2n hex digits and the IV; replies %04X n, 2n hex digits.
	 */
	static void i3(Request r, boolean encrypt) throws Exception {
		if (encrypt && r.remain() == 0) {
			throw new Device.Refused("15");
		}
		int start = r.pos;
		int mode = r.hex(2);
		r.text(3);
		Keys.read(r);
		boolean vsm = vsm(r);
		r.pos = start;
		if (vsm) {
			Op op = vsmSide(r, false);
			byte[] data = Crypto.unhex(r.text(2 * r.hex(4)));
			op.iv = op.mode == 0 ? null : iv(r.text(r.remain()));
			byte[] out = op.real() ? op.run(encrypt, data) : shaped(r, data.length);
			r.put(String.format("%04X", out.length)).put(Crypto.hex(out));
			return;
		}
		r.text(5);
		if (encrypt) {
			Op op = fields(r, mode == 2 ? 1 : 0);
			byte[] data = r.bytes(r.hex(4));
			op.iv = op.mode == 0 ? null : iv(r.text(r.remain()));
			reply(r, op.real() ? op.run(mode == 1 || mode == 2, data) : shaped(r, data.length));
			r.put(r.shape(1));
		} else {
			Keys.Key key = Keys.read(r);
			r.dec(2); // key version
			Op op = fields(r, mode, key);
			byte[] data = r.bytes(r.hex(4));
			int end = r.pos;
			while (end < r.body.length && r.body[end] != 'P') {
				end++;
			}
			op.iv = mode == 0 ? null : iv(r.text(end - r.pos));
			reply(r, op.real() ? op.run(false, data) : shaped(r, data.length));
		}
	}

	/**
	 * T2, T3: %02d (not used), key type, key, %02d count of 32-digit dispersal factors, %02d
	 * session flag (2 and 5 with a 32-digit factor), %04d n and n bytes of data, %04d n and 2n hex
	 * digits of IV, the same of AAD; T2 the tag length %02d, T3 the tag as %02d n and 2n hex
	 * digits. GCM with the key's cipher. T2 replies %04d n, n bytes and the tag in hex; T3 %04d n
	 * and n bytes, or status 01 when the tag does not verify.
	 */
	static void gcm(Request r, boolean encrypt) throws Exception {
		r.text(5);
		Keys.Key key = Keys.read(r);
		int count = r.dec(2);
		r.text(32 * count);
		int session = r.dec(2);
		r.text(session == 2 || session == 5 ? 32 : 0);
		byte[] data = r.bytes(r.dec(4));
		byte[] iv = Crypto.unhex(r.text(2 * r.dec(4)));
		byte[] aad = Crypto.unhex(r.text(2 * r.dec(4)));
		int tagLength = r.dec(2);
		byte[] tag = encrypt ? null : Crypto.unhex(r.text(2 * tagLength));
		// With dispersal, a session key or key flag P this stub answers filler for the data and
		// tag. T3 then never reports a bad tag here, while the device checks it.
		if (count != 0 || session != 0 || key.flag == 'P') {
			r.counted(shaped(r, data.length));
			r.put(encrypt ? r.shape(2 * tagLength) : "");
			return;
		}
		String alg = Crypto.algorithm(key.flag, key.value.length);
		Cipher cipher = Cipher.getInstance(alg + "/GCM/NoPadding", "BC");
		cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key.value, alg),
				new GCMParameterSpec(8 * tagLength, iv));
		cipher.updateAAD(aad);
		if (encrypt) {
			byte[] out = cipher.doFinal(data);
			int n = out.length - tagLength;
			r.put(String.format("%04d", n)).put(Arrays.copyOf(out, n)).put(Crypto.hex(Arrays.copyOfRange(out, n, out.length)));
			return;
		}
		try {
			byte[] sealed = Arrays.copyOf(data, data.length + tag.length);
			System.arraycopy(tag, 0, sealed, data.length, tag.length);
			byte[] plain = cipher.doFinal(sealed);
			r.counted(plain);
		} catch (AEADBadTagException e) {
			throw new Device.Refused("01");
		}
	}

	/** Whether an I3/I4 request, read from the cursor (after the key), fits the VSM1310 layout. */
	static boolean vsm(Request r) {
		String s = new String(r.body, r.pos, r.remain(), StandardCharsets.ISO_8859_1);
		try {
			int at = 2 + 16 * Integer.parseInt(s.substring(0, 2));
			int session = Integer.parseInt(s.substring(at, at + 2), 16);
			at += 2 + (session == 1 || session == 2 ? 4 : 0);
			int iv = s.length() - at - 8 - 2 * Integer.parseInt(s.substring(at + 4, at + 8), 16);
			return s.matches("[0-9A-F]*") && s.substring(at, at + 2).matches("00|1[123]") && iv >= 0 && iv % 16 == 0;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * The VSM1310 I3/I4/I5 fields up to the data: %02X mode, key type, key, %02d count of
	 * 16-digit dispersal factors, %02X session flag (1 and 2 with a 4-digit factor), %02X data
	 * form, %02X data flag (the pad flag); for I5 then an IV of the key's block unless mode 0.
	 */
	static Op vsmSide(Request r, boolean withIv) throws Device.Refused {
		Op op = new Op();
		op.mode = r.hex(2);
		r.text(3);
		op.key = Keys.read(r);
		int count = r.dec(2);
		r.text(16 * count);
		int session = r.hex(2);
		r.text(session == 1 || session == 2 ? 4 : 0);
		r.text(2);
		op.pad = r.hex(2);
		op.plain = count == 0 && session == 0;
		if (withIv && op.mode != 0) {
			op.iv = Crypto.unhex(r.text(2 * Crypto.blockSize(op.key.flag)));
		}
		return op;
	}
}
