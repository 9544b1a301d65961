package standin;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the STAND-IN HSM: the MAC commands: MAC generation and verification.
 * A MAC is the CBC-MAC of the key flag's block cipher (ISO 9797-1 MAC algorithm 1), zero IV
 * unless one is sent; algorithm 3 (retail MAC) takes a double-length DES key. Only the plain case
 * is computed: a dispersal factor, a session key or an SM1 key is answered by shape.
 */
public class MacCommands {

	static void register(Device device) {
		device.commands.put("S0", MacCommands::s0);
		device.commands.put("S6", MacCommands::s6);
		device.commands.put("D0", r -> d0d1(r, false));
		device.commands.put("D1", r -> d0d1(r, true));
		// key, data: the first 4 bytes of the MAC, zero padding; MC: key, those 8 hex, data
		device.commands.put("MA", r -> {
			Keys.Key key = Keys.read(r);
			r.put(Crypto.hex(truncate(part(0, key, null, r.rest(), 2), 4)));
		});
		device.commands.put("MC", r -> {
			Keys.Key key = Keys.read(r);
			String mac = r.text(8);
			verify(Crypto.hex(part(0, key, null, r.rest(), 2)), mac);
		});
		device.commands.put("XA", r -> r.put(vd(r)));
		device.commands.put("XD", r -> verify(vd(r).substring(4), r.text(2 * r.dec(4))));
		// flag, key, IV for parts 2 and 3, data: a MAC in parts (see part)
		device.commands.put("MQ", r -> {
			int flag = r.dec(1);
			Keys.Key key = Keys.read(r);
			byte[] iv = iv(r, flag, key);
			r.put(part(flag, key, iv, r.bytes(r.hex(3)), 2));
		});
		device.commands.put("MU", r -> {
			int flag = r.dec(1);
			r.text(3); // key type, key length, data type
			Keys.Key key = Keys.read(r);
			byte[] iv = iv(r, flag, key);
			r.put(Crypto.hex(part(flag, key, iv, r.bytes(r.hex(4)), 2)));
		});
		device.commands.put("UQ", r -> {
			int flag = r.dec(1);
			Keys.Key key = Keys.read(r);
			byte[] iv = iv(r, flag, key);
			byte[] data = r.bytes(r.hex(3));
			r.put(Crypto.hex(part(flag, key, iv, data, r.hex(2))));
		});
		// mode, seed count, pad flag, MAC length in bytes (0: a whole block), key, IV, data
		device.commands.put("MS", r -> {
			int flag = r.dec(1);
			int seeds = r.dec(1);
			int pad = r.dec(1);
			int length = r.dec(1);
			Keys.Key key = Keys.read(r);
			if (seeds != 0) {
				r.put(r.shape(length == 0 ? 16 : 2 * length));
				return;
			}
			byte[] mac = part(flag, key, iv(r, flag, key), r.bytes(r.hex(4)), pad);
			r.put(Crypto.hex(flag == 1 || flag == 2 || length == 0 ? mac : truncate(mac, length)));
		});
		device.commands.put("TQ", r -> r.put(r.shapeBytes(4)));
		device.commands.put("EO", r -> r.put(r.shapeBytes(4)));
	}

	/**
	 * S0: algorithm (1 or 11: algorithm 1, 3: algorithm 3), MAC length m (last digit, 0 = 16),
	 * key type, key, dispersal count and factor, session type, pad flag, data length (4 hex) and
	 * data, IV (none: zeros). Answers the first m bytes of the MAC as hex.
	 */
	static void s0(Request r) throws Exception {
		int alg = r.dec(2);
		int m = r.dec(2) % 10;
		m = m == 0 ? 16 : m;
		r.hex(3);
		Keys.Key key = Keys.read(r);
		int factors = r.hex(2);
		int session = factors == 0 ? r.dec(2) : 0;
		if (factors != 0 || session != 0) {
			// a new session key follows the MAC where there is one
			r.put(r.shape(2 * m + (session != 0 ? 16 : 0)));
			return;
		}
		int pad = r.hex(2);
		byte[] data = r.bytes(r.hex(4));
		byte[] iv = Crypto.unhex(r.text(r.remain()));
		r.put(Crypto.hex(truncate(mac(alg, key, iv, Crypto.pad(pad, data, Crypto.blockSize(key.flag))), m)));
	}

	/**
	 * S6: as S0 with two block counts for the first two fields, then after the data the IV, the
	 * LMK flag and its 3-hex-digit version. Answers the MAC (a whole block) and the key's check
	 * value.
	 */
	static void s6(Request r) throws Exception {
		r.text(4);
		r.hex(3);
		Keys.Key key = Keys.read(r);
		if (r.hex(2) != 0 || r.dec(2) != 0) {
			r.put(r.shape(48));
			return;
		}
		int pad = r.hex(2);
		byte[] data = r.bytes(r.hex(4));
		byte[] iv = Crypto.unhex(r.text(r.remain() - 4));
		r.put(Crypto.hex(mac(1, key, iv, Crypto.pad(pad, data, Crypto.blockSize(key.flag)))) + key.kcv());
	}

	/**
	 * D0 (makes) and D1 (checks): algorithm 1 or 3, mode or MAC type, key type, key, dispersal
	 * count and factor, session type (and factor), pad flag, data length (4 hex) and the data in
	 * hex, the IV; D1 then the MAC, which must begin the computed one. D0 answers the MAC as hex.
	 */
	static void d0d1(Request r, boolean check) throws Exception {
		int alg = r.dec(2);
		r.dec(2);
		r.hex(3);
		Keys.Key key = Keys.read(r);
		if (r.dec(2) != 0 || r.dec(2) != 0) {
			if (!check) {
				r.put(r.shape(2 * Crypto.blockSize(key.flag)));
			}
			return;
		}
		int block = Crypto.blockSize(key.flag);
		int pad = r.hex(2);
		byte[] data = Crypto.unhex(r.text(2 * r.hex(4)));
		byte[] iv = Crypto.unhex(r.text(check ? 2 * block : r.remain()));
		String mac = Crypto.hex(mac(alg, key, iv, Crypto.pad(pad, data, block)));
		if (check) {
			verify(mac, r.text(r.remain()));
		} else {
			r.put(mac);
		}
	}

	/** Status 01 unless the MAC given is a non-empty beginning of the computed one. */
	static void verify(String computed, String given) throws Device.Refused {
		if (given.isEmpty() || !computed.startsWith(given.toUpperCase())) {
			throw new Device.Refused("01");
		}
	}

	/**
	 * XA's verification data, also read by XD: hash flag, key type, key, random and data (each a
	 * 4-digit byte count and hex). The VD is the HMAC by the hash flag over random and data;
	 * answered as a 4-digit byte count and hex.
	 */
	static String vd(Request r) throws Exception {
		String hash = Crypto.hashName(r.dec(2));
		r.hex(3);
		Keys.Key key = Keys.read(r);
		byte[] random = Crypto.unhex(r.text(2 * r.dec(4)));
		byte[] data = Crypto.unhex(r.text(2 * r.dec(4)));
		Mac mac = Mac.getInstance("HMAC" + hash.replace("-", ""), "BC");
		mac.init(new SecretKeySpec(key.value, "HMAC"));
		mac.update(random);
		byte[] vd = mac.doFinal(data);
		return String.format("%04d", vd.length) + Crypto.hex(vd);
	}

	/** The IV of parts 2 and 3 (hex, one block of the key's cipher); none for parts 0 and 1. */
	static byte[] iv(Request r, int flag, Keys.Key key) throws Exception {
		return flag == 2 || flag == 3 ? Crypto.unhex(r.text(2 * Crypto.blockSize(key.flag))) : null;
	}

	/**
	 * A MAC in parts: flag 0 all the data, 1 the first part, 2 a middle part, 3 the last part.
	 * Parts 1 and 2 (whole blocks, no padding) answer the chaining value, the IV of the next
	 * part; 0 and 3 answer the MAC (a whole block).
	 */
	static byte[] part(int flag, Keys.Key key, byte[] iv, byte[] data, int pad) throws Exception {
		switch (flag) {
			case 0:
			case 3:
				return mac(1, key, iv, Crypto.pad(pad, data, Crypto.blockSize(key.flag)));
			case 1:
			case 2:
				return mac(1, key, iv, data);
			default:
				throw new Device.Refused("15");
		}
	}

	/**
	 * ISO 9797-1 MAC algorithm 1 (also 11: the same with a zero IV), the last CBC block, or
	 * algorithm 3, the retail MAC of a double-length DES key: CBC under its first half, then
	 * decrypt under the second and encrypt under the first. No IV or an empty one is zeros.
	 */
	static byte[] mac(int alg, Keys.Key key, byte[] iv, byte[] padded) throws Exception {
		if (padded.length == 0) {
			throw new Device.Refused("15");
		}
		iv = iv != null && iv.length == 0 ? null : iv;
		if (key.flag == 'P') {
			// SM1: no cipher here, so shaped from a digest of key, IV and data
			String seed = key.cipher() + "/" + (iv == null ? "" : Crypto.hex(iv)) + "/" + Crypto.hex(padded);
			return Arrays.copyOf(Crypto.digest("SHA-256", seed.getBytes()), 16);
		}
		if (alg == 3) {
			if (Crypto.blockSize(key.flag) != 8 || key.value.length < 16) {
				throw new Device.Refused("26");
			}
			byte[] k1 = Arrays.copyOf(key.value, 8);
			byte[] cbc = Crypto.cipher(true, 'Z', k1, 1, iv, padded);
			byte[] h = Crypto.cipher(false, 'Z', Arrays.copyOfRange(key.value, 8, 16), 0, null,
					Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length));
			return Crypto.cipher(true, 'Z', k1, 0, null, h);
		}
		if (alg != 1 && alg != 11) {
			throw new Device.Refused("03");
		}
		byte[] cbc = Crypto.cipher(true, key.flag, key.value, 1, iv, padded);
		return Arrays.copyOfRange(cbc, cbc.length - Crypto.blockSize(key.flag), cbc.length);
	}

	/** The cipher block of a key; SM1 (P) has none here but a 16-byte MAC is shaped for it. */

	/** The first m bytes; more than the MAC has is refused. */
	static byte[] truncate(byte[] mac, int m) throws Device.Refused {
		if (m > mac.length) {
			throw new Device.Refused("15");
		}
		return Arrays.copyOf(mac, m);
	}
}
