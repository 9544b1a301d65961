package standin;

/**
 * Part of the STAND-IN HSM: the commands of the job rsa: RSA key pairs, encryption, signatures.
 */
public class RsaCommands {

	static void register(Device device) {
	}
}
