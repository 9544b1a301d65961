package standin;

/**
 * Part of the STAND-IN HSM: the commands of the job mac: MAC generation and verification.
 */
public class MacCommands {

	static void register(Device device) {
	}
}
