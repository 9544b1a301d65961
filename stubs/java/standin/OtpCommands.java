package standin;

/**
 * Part of the STAND-IN HSM: the commands of the job otp: OTP seeds, generation and verification.
 */
public class OtpCommands {

	static void register(Device device) {
	}
}
