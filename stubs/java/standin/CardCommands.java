package standin;

/**
 * Part of the STAND-IN HSM: the commands of the job card-emv: CVV/CSC, EMV ARQC/ARPC, scripts, secure messaging.
 */
public class CardCommands {

	static void register(Device device) {
	}
}
