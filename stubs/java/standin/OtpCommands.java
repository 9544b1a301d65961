package standin;

/**
 * Part of the STAND-IN HSM: the OTP commands: OTP seeds, generation and verification.
 * All are shaped: status 00 and the layout the client parses, the fields drawn from a digest of
 * the request.
 */
public class OtpCommands {

	static void register(Device device) {
		// F3: value, seed 1, value, seed 2, value; a value is 32 characters for a seed key of flag
		// P L M T N R (a held key's own flag for K and an index), else 16; the seeds have the
		// requested length, the request's last five characters being that length and the seed type
		device.commands.put("F3", r -> {
			r.text(3);
			char flag = r.peek() == 'K' ? Keys.held(r.device, Integer.parseInt(r.text(5).substring(1))).flag : r.peek();
			int item = "PLMTNR".indexOf(flag) >= 0 ? 32 : 16;
			int seed = Integer.parseInt(new String(r.body, r.body.length - 5, 3, "ISO-8859-1"));
			String s = r.shape(3 * item + 4 * seed);
			String length = String.format("%03d", seed);
			r.put(s.substring(0, item)).put(length).put(s.substring(item, item + 2 * seed));
			r.put(s.substring(item + 2 * seed, 2 * item + 2 * seed)).put(length);
			r.put(s.substring(2 * item + 2 * seed));
		});
		// F4: the clear seed, as long as the seed cipher, then the clear MAC when it is asked for
		device.commands.put("F4", r -> {
			r.text(3);
			ExchangeCommands.skipKey(r);
			r.text(32 * r.hex(2));
			r.text(r.hex(2) == 1 ? 32 : 0);
			int seed = r.dec(3);
			r.text(2 * seed + 32 + 2);
			String s = r.shape(2 * seed + 32);
			r.put(String.format("%03d", seed)).put(r.hex(2) == 1 ? s : s.substring(0, 2 * seed));
		});
		// F7: an OTP of the digit count that ends the request
		device.commands.put("F7", r -> {
			int n = Integer.parseInt(new String(r.body, r.body.length - 2, 2, "ISO-8859-1"));
			r.put(String.format("%02d", n)).put(ExchangeCommands.digits(r.shape(n)));
		});
		// F8: the time and the event offset, each a sign digit (0 none, 1 ahead, 2 behind) and
		// three digits unless 0
		device.commands.put("F8", r -> {
			String d = ExchangeCommands.digits(r.shape(8));
			for (int i = 0; i < 8; i += 4) {
				int sign = (d.charAt(i) - '0') % 3;
				r.put(sign == 0 ? "0" : sign + d.substring(i + 1, i + 4));
			}
		});
	}
}
