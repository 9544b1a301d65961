package standin;

/**
 * Part of the STAND-IN HSM: the commands of the job symmetric-keys: generate, hold, read, delete, import and derive keys.
 */
public class KeyCommands {

	static void register(Device device) {
	}
}
