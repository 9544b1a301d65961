package standin;

/**
 * Part of the STAND-IN HSM: the commands of the job key-exchange: keys exported and imported under protection.
 */
public class ExchangeCommands {

	static void register(Device device) {
	}
}
