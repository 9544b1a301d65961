package standin;

/**
 * Part of the STAND-IN HSM: the commands of the job sm2-ecc: SM2/ECC key pairs, signatures, encryption.
 */
public class Sm2Commands {

	static void register(Device device) {
	}
}
