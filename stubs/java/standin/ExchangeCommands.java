package standin;

import java.util.Arrays;

/**
 * Part of the STAND-IN HSM: the key exchange commands: keys exported and imported under protection.
 * All are shaped: status 00 and the layout the client parses, the fields drawn from a digest of
 * the request. A request field is read only where it decides that layout (an imported key's
 * algorithm flag, a count of parts, a key usage).
 */
public class ExchangeCommands {

	static void register(Device device) {
		// rsaExportSymmKey, TX_sm2ExportSymmKey: the key under the RSA or SM2 public key, then its KCV
		device.commands.put("TV", r -> cipherAndKcv(r, 128));
		device.commands.put("TX", r -> cipherAndKcv(r, 112));
		// rsaImportSymmKey, TY_*ImportSymmKey: the key under the LMK (its flag is the 8th character) and its KCV
		device.commands.put("TW", r -> underLmk(r, (char) r.body[7]));
		device.commands.put("TY", r -> underLmk(r, (char) r.body[7]));
		device.commands.put("KI", r -> {
			int inputType = r.hex(1);
			r.text(inputType == 1 ? 6 : 2);
			r.text(3);
			skipKey(r);
			r.text(16 * r.hex(2));
			r.text(3);
			underLmk(r, r.text(1).charAt(0));
		});
		device.commands.put("SI", r -> r.put(r.shape(48)));
		device.commands.put("KE", r -> {
			r.text(3);
			skipKey(r);
			r.text(3);
			char scheme = r.text(1).charAt(0);
			int parts = r.body[r.body.length - 1] - '0';
			int width = scheme == 'N' ? 64 : 32;
			String s = r.shape(16 + parts * (width + 8));
			r.put(s.substring(0, 16));
			for (int i = 0, at = 16; i < parts; i++, at += width + 8) {
				r.put(scheme + s.substring(at, at + width + 8));
			}
		});
		// G1, G8: three keys, each 32 characters and a 16-character check value
		device.commands.put("G1", r -> r.put(r.shape(144)));
		device.commands.put("G8", r -> r.put(r.shape(144)));
		device.commands.put("KH", r -> r.put("0010").put(r.shape(56)));
		device.commands.put("SH", r -> r.put("0010").put(r.shape(48)));
		device.commands.put("SD", r -> r.put("0010").put(r.shapeBytes(16)));
		// DS, G0: an SM2 public key (DER) and the private key under protection
		device.commands.put("DS", r -> sm2Pair(r));
		device.commands.put("G0", r -> {
			r.text(2);
			skipKey(r);
			r.text(16);
			// the key usage, 0x0007 (signing) or 0x0100 (encryption), in hex
			String usage = r.text(2);
			if (usage.equals("10")) {
				usage += r.text(1);
			}
			if (!usage.equals("07") && !usage.equals("100")) {
				throw new Device.Refused("15");
			}
			sm2Pair(r);
		});
		device.commands.put("G2", r -> {
			r.text(2);
			skipKey(r);
			r.text(16);
			r.dec(2);
			r.text(32 * r.dec(2));
			int keys = r.dec(2);
			String s = r.shape(32 + 16 * keys);
			r.put("0010").put(s);
		});
		device.commands.put("GF", r -> {
			int bytes = r.dec(2) == 1 ? 256 : 128;
			byte[] n = Crypto.unhex("00" + r.shape(2 * bytes));
			n[1] |= (byte) 0x80;
			r.put(der(0x30, cat(der(0x02, n), der(0x02, new byte[] { 1, 0, 1 }))));
			byte[] parts = r.shapeBytes(bytes + 5 * bytes / 2);
			for (int i = 0, at = 0; i < 6; i++) {
				int length = i == 0 ? bytes : bytes / 2;
				r.counted(Arrays.copyOfRange(parts, at, at + length));
				at += length;
			}
		});
		device.commands.put("GD", r -> r.put(r.shape(16)));
		// lodingRsaKeyOld_EK, lodingRsaKey_EJ: the index of the loaded key
		device.commands.put("EK", r -> r.put(digits(r.shape(4))));
		device.commands.put("EJ", r -> r.put(digits(r.shape(4))));
		device.commands.put("GK", r -> {
			String s = r.shape(16 + 256);
			r.put(s.substring(0, 16)).put("0128").put(Crypto.unhex(s.substring(16)));
		});
		// rsaImportSymKey_GI: a tail of 16 characters when the request ends in ";" and algid '0', else 6
		device.commands.put("GI", r -> {
			int n = r.body.length;
			int tail = r.body[n - 4] == ';' && r.body[n - 1] == '0' ? 16 : 6;
			r.put(r.shape(16 + 32 + tail));
		});
		// GS_getAsymmKeyPubAndPrv: keyFlag 1 (the pair) starts with two bytes
		device.commands.put("GS", r -> {
			int at = r.dec(1) == 1 ? 2 : 0;
			byte[] b = r.shapeBytes(at + 64 + 32);
			r.put(Arrays.copyOf(b, at)).put("0064").put(Arrays.copyOfRange(b, at, b.length));
		});
	}

	/** A cipher of n bytes after its length in four hex digits, then a 16-character check value. */
	private static void cipherAndKcv(Request r, int n) throws Device.Refused {
		String s = r.shape(2 * n + 16);
		r.put(String.format("%04X", n)).put(Crypto.unhex(s.substring(0, 2 * n))).put(s.substring(2 * n));
	}

	/** A key of the flag's length under the LMK (flag and hex), then a 16-character check value. */
	static void underLmk(Request r, char flag) throws Device.Refused {
		Integer length = Keys.LENGTH.get(flag);
		if (length == null) {
			throw new Device.Refused("26");
		}
		r.put(flag + r.shape(2 * length + 16));
	}

	private static void sm2Pair(Request r) throws Device.Refused {
		byte[] b = Crypto.unhex("04" + r.shape(2 * (64 + 32)));
		r.put(der(0x30, der(0x04, Arrays.copyOf(b, 65)))).put("0032").put(Arrays.copyOfRange(b, 65, b.length));
	}

	/** Steps over a key reference: K and four digits, or an algorithm flag and its key in hex. */
	static void skipKey(Request r) throws Device.Refused {
		if (r.peek() == 'K') {
			r.text(5);
			return;
		}
		Integer length = Keys.LENGTH.get(r.peek());
		if (length == null) {
			throw new Device.Refused("26");
		}
		r.text(1 + 2 * length);
	}

	/** Hex digits turned into decimal digits. */
	static String digits(String hex) {
		StringBuilder sb = new StringBuilder();
		for (char c : hex.toCharArray()) {
			sb.append(Character.digit(c, 16) % 10);
		}
		return sb.toString();
	}

	/** One DER element: tag, length (short or long form), content. */
	static byte[] der(int tag, byte[] content) {
		int n = content.length;
		byte[] head = n < 0x80 ? new byte[] { (byte) tag, (byte) n }
				: n < 0x100 ? new byte[] { (byte) tag, (byte) 0x81, (byte) n }
						: new byte[] { (byte) tag, (byte) 0x82, (byte) (n >> 8), (byte) n };
		return cat(head, content);
	}

	private static byte[] cat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
