package cn.torbenia.duty;

/**
 * The library's own error codes, for what fails before or after the device answers (the device's
 * status codes are the drivers' ErrorCodes).
 */
public enum ErrorCodes implements HsmDriver.ErrorCodes {
	/**
	 * These are the library's own codes and are separate from the status codes a device returns.
	 */
	FRMERR_FAILED("Failed"),
	FRMERR_PARAMETER("Invalid parameter"),
	FRMERR_PARAMETER_NULL("Parameter is null"),
	FRMERR_PARAMETER_VALUE("Invalid parameter value"),
	FRMERR_PARAMETER_LENGTH("Invalid parameter length"),
	FRMERR_ALGORITHM_INVALID("Invalid algorithm"),
	FRMERR_MEM_NULL("Null value"),
	FRMERR_SOCKET("Communication with the device failed");

	private final String describe;

	ErrorCodes(String describe) {
		this.describe = describe;
	}

	@Override
	public String toString() {
		// This gives, for example, "FRMERR_SOCKET ,Communication with the device failed";
		// Logger.format then adds ": " and the message after it.
		return name() + " ," + describe;
	}
}
