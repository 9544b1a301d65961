package standin;

/**
 * Part of the STAND-IN HSM: the device's own commands. NC (device information, ending in the
 * 12-character serial), CR (random bytes, also the heartbeat; at most 4096) and NP (function
 * state, shaped).
 */
public class DeviceCommands {
	static final String SERIAL = "SN2026000001";

	static void register(Device device) {
		device.commands.put("NC", r -> r.put("Stand-in HSM " + r.device.model + " V1.0 " + SERIAL));
		device.commands.put("CR", r -> {
			int length = r.dec(r.remain());
			if (length > 4096) {
				throw new Device.Refused("15");
			}
			r.put(Crypto.random(length));
		});
		device.commands.put("NP", r -> r.put(r.shape(44)));
	}
}
