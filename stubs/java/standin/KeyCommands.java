package standin;

/**
 * Part of the STAND-IN HSM: the symmetric key commands: generate, hold, read, delete, import and derive keys.
 * Computed: KR and A0 (a random key, also under a ZMK in A0 mode 1), KG (a held key's information), KF (delete), KA
 * (import, its check value verified), A8/A6 (a key encrypted under / decrypted from a transport key, OFB with a zero
 * IV, so it keeps its length). Shaped: derivation (KJ, KD, F9, PH), composition and session keys (A4, AM), type
 * transfer (AN), the check of a key (CL) and the ZMK makes and translations (IA, FA, GC, FI, FK, FM, HA, HC, MI).
 */
public class KeyCommands {

	static void register(Device device) {
		// KR: type, flag [K index label]
		device.commands.put("KR", r -> {
			String type = r.text(3);
			Keys.Key key = Keys.random(r.text(1).charAt(0));
			key.type = type;
			keep(r, key);
			r.put(key.cipher()).put(check(key));
		});
		// A0: mode 0: type, flag [K index label]; mode 1: type, flag, ZMK, flag under the ZMK [K index label]
		device.commands.put("A0", r -> {
			int mode = r.dec(1);
			String type = r.text(3);
			Keys.Key key = Keys.random(r.text(1).charAt(0));
			key.type = type;
			String underZmk = "";
			if (mode == 1) {
				Keys.Key zmk = Keys.read(r);
				underZmk = flagged(r.text(1).charAt(0), wrap(true, zmk, key.value));
			} else if (mode != 0) {
				throw new Device.Refused("15");
			}
			keep(r, key);
			r.put(key.cipher()).put(underZmk).put(check(key));
		});
		// KG: index; type, flag, check value, label, an empty header
		device.commands.put("KG", r -> {
			Keys.Key key = Keys.held(r.device, r.dec(4));
			r.put(key.type + key.flag + check(key) + String.format("%02d", key.label.length()) + key.label + "00");
		});
		// KF: catalog, K index
		device.commands.put("KF", r -> {
			r.dec(2);
			if (r.text(1).charAt(0) != 'K' || r.device.keys.remove(r.dec(4)) == null) {
				throw new Device.Refused("45");
			}
		});
		// KA: type, key, check value, K index, label
		device.commands.put("KA", r -> {
			String type = r.text(3);
			Keys.Key key = Keys.read(r);
			key.type = type;
			String kcv = r.text(16);
			if (!kcv.equalsIgnoreCase(check(key))) {
				throw new Device.Refused("01");
			}
			keep(r, key);
			r.put(kcv);
		});
		// A8: type, ZMK, key, flag; the key under the ZMK and its check value
		device.commands.put("A8", r -> {
			r.text(3);
			Keys.Key zmk = Keys.read(r);
			Keys.Key key = Keys.read(r);
			r.put(flagged(r.text(1).charAt(0), wrap(true, zmk, key.value))).put(check(key));
		});
		// A6: type, ZMK, key under the ZMK (flag + hex), flag [K index label]; the key under the LMK and its check value
		device.commands.put("A6", r -> {
			String type = r.text(3);
			Keys.Key zmk = Keys.read(r);
			Integer length = Character.digit(r.peek(), 16) >= 0 ? Keys.LENGTH.get('Z') : Keys.LENGTH.get(r.text(1).charAt(0));
			if (length == null) {
				throw new Device.Refused("26");
			}
			byte[] value = wrap(false, zmk, Crypto.unhex(r.text(2 * length)));
			char flag = r.text(1).charAt(0);
			if (!Keys.LENGTH.containsKey(flag)) {
				throw new Device.Refused("26");
			}
			Keys.Key key = new Keys.Key(flag, value);
			key.type = type;
			keep(r, key);
			r.put(key.cipher()).put(check(key));
		});

		// shaped
		device.commands.put("KJ", r -> {
			r.text(3);
			Keys.read(r);
			r.text(3);
			char flag = r.text(1).charAt(0);
			int mode = r.hex(1);
			if (mode == 5) {
				r.text(32);
			}
			r.text(r.hex(2) * (mode == 2 ? 64 : mode == 0 || mode == 4 ? 16 : 32));
			if (r.remain() > 0) {
				keep(r, null);
			}
			r.put(shapedKeys(r, flag));
		});
		device.commands.put("KD", r -> {
			r.text(3);
			Keys.read(r);
			r.text(3);
			r.put(shapedKeys(r, r.text(1).charAt(0)));
		});
		device.commands.put("F9", r -> {
			r.text(3);
			Keys.read(r);
			r.dec(2);
			r.bytes(r.dec(4));
			StringBuilder flags = new StringBuilder();
			for (int n = r.dec(2); n > 0; n--) {
				r.text(3);
				flags.append(r.text(1));
			}
			String s = r.shape(160 * flags.length());
			for (int i = 0; i < flags.length(); i++) {
				char flag = flags.charAt(i);
				Integer length = Keys.LENGTH.get(flag);
				r.put(flag + s.substring(160 * i, 160 * i + 2 * (length == null ? 16 : length) + 16));
			}
		});
		device.commands.put("PH", r -> {
			char flag = (char) r.body[r.body.length - 1];
			r.put(flag == 'Z' ? r.shape(32) : shapedKeys(r, flag));
		});
		device.commands.put("AM", r -> {
			r.text(3);
			r.put(shapedKeys(r, r.peek()));
		});
		device.commands.put("AN", r -> r.put(shapedKeys(r, (char) r.body[r.body.length - 1])));
		device.commands.put("A4", r -> {
			int parts = r.dec(1);
			r.text(3);
			char flag = r.text(1).charAt(0);
			r.put(flag + r.shape(r.remain() / Math.max(parts, 1) + 15));
		});
		device.commands.put("CL", r -> r.put(r.shape(16)));
		zone(device, "IA", false, 1, 2);
		zone(device, "FA", false, 2, 1);
		zone(device, "GC", false, 2, 1);
		zone(device, "FI", true, 1, 2);
		zone(device, "FK", true, 2, 1);
		zone(device, "FM", true, 2, 1);
		zone(device, "HA", false, 1, 2);
		zone(device, "HC", false, 1, 2);
		zone(device, "MI", false, 2, 1);
	}

	/** The check value; SM1 (P) has no cipher here, so its check value is drawn from a digest of the key. */
	static String check(Keys.Key key) throws Exception {
		return key.flag == 'P' ? Crypto.hex(Crypto.digest("SHA-256", key.value)).substring(0, 16) : key.kcv();
	}

	/** Keeps the key at the K index and label that end the request; null only reads them. */
	static void keep(Request r, Keys.Key key) throws Device.Refused {
		if (r.remain() == 0) {
			return;
		}
		if (r.text(1).charAt(0) != 'K') {
			throw new Device.Refused("15");
		}
		int index = r.dec(4);
		String label = r.text(r.dec(2));
		if (r.remain() != 0) {
			throw new Device.Refused("15");
		}
		if (key != null) {
			key.label = label;
			r.device.keys.put(index, key);
		}
	}

	/** A key under a ZMK as the device writes one: flag and hex, a single-length DES key (Z) without its flag. */
	static String flagged(char flag, byte[] cipher) {
		return (flag == 'Z' ? "" : String.valueOf(flag)) + Crypto.hex(cipher);
	}

	/** Encrypts or decrypts a key under a transport key, OFB with a zero IV, so it keeps its length. */
	static byte[] wrap(boolean encrypt, Keys.Key zmk, byte[] data) throws Exception {
		return Crypto.cipher(encrypt, zmk.flag, zmk.value, 3, null, data);
	}

	/** A shaped key of the flag (flag + hex; 16 bytes if the flag is unknown) and a check value. */
	static String shapedKeys(Request r, char flag) {
		Integer length = Keys.LENGTH.get(flag);
		String s = r.shape(2 * (length == null ? 16 : length) + 16);
		return flag + s;
	}

	/**
	 * ZMK makes and translations: [a digit] key references, ';', two flags, the check value kind (0: 16 characters,
	 * 1: 6); one key (two halves if halves) and the check value, shaped.
	 */
	static void zone(Device device, String code, boolean digit, int refs, int halves) {
		device.commands.put(code, r -> {
			if (digit) {
				r.dec(1);
			}
			for (int i = 0; i < refs; i++) {
				Keys.read(r);
			}
			if (r.text(1).charAt(0) != ';') {
				throw new Device.Refused("15");
			}
			r.text(2);
			int check = r.dec(1) == 0 ? 16 : 6;
			if (r.remain() != 0) {
				throw new Device.Refused("15");
			}
			r.put(r.shape(32 * halves + check));
		});
	}
}
