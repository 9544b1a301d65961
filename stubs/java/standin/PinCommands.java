package standin;

/**
 * Part of the STAND-IN HSM: the PIN commands: PIN generation, encryption, translation and verification.
 * BA and NG are computed: a PIN under the LMK is the clear PIN. The others are shaped; the
 * stand-in makes no PIN decisions (every check passes).
 */
public class PinCommands {


	static void register(Device device) {
		// BA: PIN, 'F', 12-character account; the PIN under the LMK is the PIN itself.
		device.commands.put("BA", r -> {
			String body = r.text(r.remain());
			int end = body.length() - 13;
			if (end < 1 || body.charAt(end) != 'F') {
				throw new Device.Refused("15");
			}
			r.put(body.substring(0, end));
		});
		// NG: 12-character account, PIN under the LMK; gives the clear PIN.
		device.commands.put("NG", r -> {
			r.text(12);
			r.put(r.rest());
		});

		// status only
		for (String code : "SP CP DA EA EC".split(" ")) {
			// An empty handler, so these always answer status 00 and never refuse, where an HSM
			// verifying a PIN refuses one that does not match.
			device.commands.put(code, r -> {
			});
		}
		// the rest as text
		for (String code : "JE JC DE EE DG D7 S7 JJ".split(" ")) {
			device.commands.put(code, r -> r.put(r.shape(16)));
		}
		// two-digit byte count, then that many bytes as hex
		for (String code : "P6 P0".split(" ")) {
			device.commands.put(code, r -> r.put("08" + r.shape(16)));
		}
		// four-digit byte count, then the bytes
		for (String code : "N7 N5".split(" ")) {
			device.commands.put(code, r -> r.put("0016").put(r.shapeBytes(16)));
		}
		device.commands.put("CB", r -> r.put("08").put(r.shapeBytes(8)));
		device.commands.put("JI", r -> r.put("0008" + r.shape(16)));
		device.commands.put("P7", r -> r.put(r.digits(2) + "08" + r.shape(18).substring(2)));
		device.commands.put("CA", r -> r.put(r.shape(20)));
		// JA: account, two-digit PIN length; a PIN of that length.
		device.commands.put("JA", r -> {
			r.text(12);
			r.put(r.digits(r.dec(2)));
		});
		// JG: ZPK first; the PIN block under it.
		device.commands.put("JG", r -> r.put(r.shape(2 * Crypto.blockSize(Keys.read(r).flag))));
		// TI: source type and ZPK, target type and ZPK; the PIN block under the target.
		device.commands.put("TI", r -> {
			r.text(1);
			Keys.read(r);
			r.text(1);
			r.put(r.shape(2 * Crypto.blockSize(Keys.read(r).flag)));
		});
		// CC: source and target ZPK; a code, the PIN block under the target, a code.
		device.commands.put("CC", r -> {
			Keys.read(r);
			int width = 2 * Crypto.blockSize(Keys.read(r).flag);
			String s = r.shape(width + 4);
			r.put(s.substring(0, 2) + s.substring(4) + s.substring(2, 4));
		});
		// N8: algorithm, private key, PIN cipher type; a second value for type 0.
		device.commands.put("N8", r -> {
			r.dec(2);
			if (r.text(4).equals("9999")) {
				r.bytes(r.dec(4));
			}
			int type = r.dec(2);
			String s = r.shape(34);
			r.put(s.substring(0, 2) + "08" + s.substring(2, 18));
			if (type == 0) {
				r.put("08" + s.substring(18));
			}
		});
		// N6: as N8, a second value for types 0 and 2, and a MAC after a trailing tag 'T'.
		device.commands.put("N6", r -> {
			int alg = r.dec(2);
			if (r.text(4).equals("9999")) {
				r.bytes(r.dec(4));
			}
			int type = r.dec(2);
			if (alg == 1) {
				r.dec(2);
			}
			Keys.read(r);
			r.dec(2);
			r.text(r.dec(2));
			r.bytes(r.dec(4));
			String s = r.shape(50);
			r.put(s.substring(0, 2) + "08" + s.substring(2, 18));
			if (type != 1) {
				r.put("08" + s.substring(18, 34));
			}
			if (r.remain() > 0 && r.peek() == 'T') {
				r.put(s.substring(34));
			}
		});
	}
}
