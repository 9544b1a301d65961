package standin;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the STAND-IN HSM: symmetric keys. A key "under the LMK" is its algorithm flag followed
 * by the clear key in hex (the stand-in has no LMK); K followed by four digits names a key held
 * at that index.
 */
public class Keys {
	/** Key length in bytes by algorithm flag. */
	static final Map<Character, Integer> LENGTH = new HashMap<Character, Integer>();
	static {
		for (char c : "Z".toCharArray()) LENGTH.put(c, 8);
		for (char c : "XUPRL".toCharArray()) LENGTH.put(c, 16);
		for (char c : "YTM".toCharArray()) LENGTH.put(c, 24);
		LENGTH.put('N', 32);
	}

	public static class Key {
		final char flag;
		final byte[] value;
		String type = "000";
		String label = "";

		Key(char flag, byte[] value) {
			this.flag = flag;
			this.value = value;
		}

		/** The key under the LMK: flag and hex; a single-length DES key (Z) is its 16 hex digits alone. */
		public String cipher() {
			// The clear key in hex stands for the LMK form here, where an HSM returns the key
			// encrypted under its LMK.
			return (flag == 'Z' ? "" : String.valueOf(flag)) + Crypto.hex(value);
		}

		public String kcv() throws Exception {
			return Crypto.kcv(flag, value);
		}
	}

	/**
	 * Reads a key reference at the cursor: K and an index of a held key, flag and hex, or 16 hex
	 * digits alone (a single-length DES key).
	 */
	public static Key read(Request r) throws Device.Refused {
		char c = r.peek();
		if (c == 'K') {
			r.pos++;
			return held(r.device, r.dec(4));
		}
		if (Character.digit(c, 16) >= 0) {
			return new Key('Z', Crypto.unhex(r.text(16)));
		}
		Integer length = LENGTH.get(c);
		if (length == null) {
			throw new Device.Refused("26");
		}
		r.pos++;
		return new Key(c, Crypto.unhex(r.text(2 * length)));
	}

	/** Parses a key under the LMK given whole. */
	public static Key parse(String cipher) throws Device.Refused {
		if (cipher.isEmpty() || !LENGTH.containsKey(cipher.charAt(0))) {
			throw new Device.Refused("26");
		}
		return new Key(cipher.charAt(0), Crypto.unhex(cipher.substring(1)));
	}

	public static Key held(Device device, int index) throws Device.Refused {
		Key key = device.keys.get(index);
		if (key == null) {
			throw new Device.Refused("45");
		}
		return key;
	}

	/** A new random key of the flag's algorithm. */
	public static Key random(char flag) throws Device.Refused {
		Integer length = LENGTH.get(flag);
		if (length == null) {
			throw new Device.Refused("26");
		}
		return new Key(flag, Crypto.random(length));
	}
}
