package standin;

/**
 * Part of the STAND-IN HSM: the commands of the job symmetric-data: encrypt, decrypt and translate data.
 */
public class SymmetricCommands {

	static void register(Device device) {
	}
}
