package standin;

/**
 * Part of the STAND-IN HSM: the printing commands: key letters, PIN mailers, print formats.
 * All shaped, and nothing is printed. NF, A2, PE and JK end with a second frame, sent on the
 * client's dedicated connection.
 */
public class PrintCommands {

	static void register(Device device) {
		device.commands.put("PA", r -> {
		});
		// NF: the 8-character result. The key-letter clients read a second frame on a dedicated
		// connection; NF_printKeyLetterWithInData sends the very same request on the shared one and
		// reads one frame. The request does not tell them apart, so the second frame goes only
		// where NF is the first request after the heartbeat (as on a connection just opened for
		// it), never on a connection that has carried other requests.
		device.commands.put("NF", r -> {
			r.put(r.shape(8));
			if (r.before <= 1) {
				r.then("NZ00");
			}
		});
		// A2: key type, key flag; the key under the LMK (16 for Z, 33 for X and U, 49 for Y and
		// T, a flag ahead of the hex) and an 8-character check value.
		device.commands.put("A2", r -> {
			r.text(3);
			char flag = r.text(1).charAt(0);
			String s = r.shape(56);
			r.put(flag == 'Z' ? s.substring(0, 16) : flag + s.substring(0, "XU".indexOf(flag) >= 0 ? 32 : 48));
			r.put(s.substring(48));
			r.then("AZ00");
		});
		device.commands.put("PE", r -> r.then("PZ00"));
		device.commands.put("JK", r -> r.then("JZ00"));
	}
}
