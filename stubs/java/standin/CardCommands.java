package standin;

/**
 * Part of the STAND-IN HSM: the card and EMV commands: CVV/CSC, EMV ARQC/ARPC, scripts, secure messaging.
 * All shaped: the stand-in models no card scheme, so every check passes.
 */
public class CardCommands {

	static void register(Device device) {
		// status only
		for (String code : "CY G6".split(" ")) {
			device.commands.put(code, r -> {
			});
		}
		// the rest as text
		for (String code : "K4 K2 G5 G7".split(" ")) {
			device.commands.put(code, r -> r.put(r.shape(16)));
		}
		// a byte count (four decimal or hex digits), then that many bytes as hex
		for (String code : "G3 G4 KX".split(" ")) {
			device.commands.put(code, r -> r.put("0008" + r.shape(16)));
		}
		device.commands.put("CW", r -> r.put(r.shape(3)));
		// SG: key type, key, 32-character cipher and an optional OP key; nothing may follow.
		device.commands.put("SG", r -> {
			r.text(3);
			Keys.read(r);
			r.text(32);
			if (r.remain() > 0) {
				Keys.read(r);
			}
			if (r.remain() > 0) {
				throw new Device.Refused("15");
			}
			r.put(r.shapeBytes(16));
		});
		// K6: mode 0 checks (status only); modes 1 and 2 give the ARPC, 32 wide in mode 2 for a
		// key other than DES (Z).
		device.commands.put("K6", r -> {
			char mode = r.text(1).charAt(0);
			if (mode != '0') {
				r.put(r.shape(mode == '2' && Keys.read(r).flag != 'Z' ? 32 : 16));
			}
		});
		// KW: algorithm (hex digit), plan; two 8-byte values for plan 1, else one.
		device.commands.put("KW", r -> {
			r.hex(1);
			r.put(r.shapeBytes(r.dec(1) == 1 ? 16 : 8));
		});
		// KY: algorithm (hex digit); 8 bytes, and for algorithms 2 and 4 four characters and more bytes.
		device.commands.put("KY", r -> {
			int model = r.hex(1);
			String s = r.shape(36);
			r.put(Crypto.unhex(s.substring(0, 16)));
			if (model == 2 || model == 4) {
				r.put(s.substring(16, 20)).put(Crypto.unhex(s.substring(20)));
			}
		});
		// RY: the mode echoed; mode 3 three codes of 5, 4 and 3 digits, mode 4 three one-digit results.
		device.commands.put("RY", r -> {
			int mode = r.dec(1);
			r.put(Integer.toString(mode));
			if (mode == 3) {
				r.put(r.digits(12));
			} else if (mode == 4) {
				r.put(r.digits(3));
			}
		});
	}
}
