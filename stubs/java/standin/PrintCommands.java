package standin;

/**
 * Part of the STAND-IN HSM: the commands of the job printing: key letters, PIN mailers, print formats.
 */
public class PrintCommands {

	static void register(Device device) {
	}
}
