package standin;

/**
 * Part of the STAND-IN HSM: the commands of the job pin: PIN generation, encryption, translation and verification.
 */
public class PinCommands {

	static void register(Device device) {
	}
}
