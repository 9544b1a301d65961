package standin;

/**
 * Part of the STAND-IN HSM: the commands of the job files: the device's file storage.
 */
public class FileCommands {

	static void register(Device device) {
	}
}
