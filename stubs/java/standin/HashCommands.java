package standin;

/**
 * Part of the STAND-IN HSM: the commands of the job hash: digests and HMAC.
 */
public class HashCommands {

	static void register(Device device) {
	}
}
